/*
 * Stand-in for LWJGL 2's org.lwjgl.opengl.GL11 (not the real class), written from BridgeLab's calls:
 * only the constants and functions the project uses. There is no OpenGL here, so every function is a no-op.
 */
package org.lwjgl.opengl;

public final class GL11 {

    public static final int GL_ZERO = 0;
    public static final int GL_ONE = 1;
    public static final int GL_TRIANGLE_STRIP = 0x5;
    public static final int GL_TRIANGLE_FAN = 0x6;
    public static final int GL_SRC_ALPHA = 0x302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x303;
    public static final int GL_SCISSOR_TEST = 0xC11;

    private GL11() {
    }

    public static void glEnable(int cap) {
    }

    public static void glDisable(int cap) {
    }

    public static void glScissor(int x, int y, int width, int height) {
    }

    public static void glColor4f(float red, float green, float blue, float alpha) {
    }

    public static void glBegin(int mode) {
    }

    public static void glEnd() {
    }

    public static void glVertex2f(float x, float y) {
    }

    public static void glVertex2d(double x, double y) {
    }
}
