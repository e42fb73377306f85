/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.GlStateManager (not the real
 * class), written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.renderer;

/** Every method is a no-op: nothing is rendered here. */
public class GlStateManager {
    /** pushMatrix, popMatrix. */
    public static void func_179094_E() {
    }

    public static void func_179121_F() {
    }

    /** translate (float and double). */
    public static void func_179109_b(float x, float y, float z) {
    }

    public static void func_179137_b(double x, double y, double z) {
    }

    /** scale. */
    public static void func_179152_a(float x, float y, float z) {
    }

    /** color. */
    public static void func_179131_c(float red, float green, float blue, float alpha) {
    }

    /** enableBlend, disableBlend, tryBlendFuncSeparate. */
    public static void func_179147_l() {
    }

    public static void func_179084_k() {
    }

    public static void func_179120_a(int srcFactor, int dstFactor, int srcFactorAlpha, int dstFactorAlpha) {
    }

    /** enableTexture2D, disableTexture2D. */
    public static void func_179098_w() {
    }

    public static void func_179090_x() {
    }

    /** enableLighting, disableLighting. */
    public static void func_179145_e() {
    }

    public static void func_179140_f() {
    }

    /** enableAlpha, disableAlpha. */
    public static void func_179141_d() {
    }

    public static void func_179118_c() {
    }

    /** enableCull, disableCull. */
    public static void func_179089_o() {
    }

    public static void func_179129_p() {
    }

    /** depthMask, enableDepth, disableDepth. */
    public static void func_179132_a(boolean flag) {
    }

    public static void func_179126_j() {
    }

    public static void func_179097_i() {
    }

    /** shadeModel. */
    public static void func_179103_j(int mode) {
    }
}
