/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.utils.gui.GuiUtils (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.utils.gui;

import org.lwjgl.input.Mouse;

/**
 * The left mouse button as the UI frames saw it: whether it was down at the end of the last frame,
 * and where (LWJGL window pixels) the current press started. A click is "was down, now up".
 */
public final class GuiUtils {
    private static boolean wasMouseDown;
    /** Where the left button went down, or null when no press is known. */
    private static int[] pressPosition;

    private GuiUtils() {
    }

    public static boolean wasMouseDown() {
        return wasMouseDown;
    }

    /** Where the current (or just released) press started, in LWJGL window pixels; null if unknown. */
    public static int[] pressPosition() {
        return pressPosition;
    }

    /** A press event (OneUIScreen's mouseClicked) at x, y. */
    static void mousePressed(int x, int y) {
        pressPosition = new int[] { x, y };
    }

    /** After each frame: remembers the button state; a press first seen by a frame starts here. */
    static void endFrame() {
        boolean down = Mouse.isButtonDown(0);
        if (!down) {
            pressPosition = null;
        } else if (pressPosition == null) {
            pressPosition = new int[] { Mouse.getX(), Mouse.getY() };
        }
        wasMouseDown = down;
    }
}
