/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.utils.InputHandler (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.utils;

import cc.polyfrost.oneconfig.libs.universal.UResolution;
import cc.polyfrost.oneconfig.utils.gui.GuiUtils;

import org.lwjgl.input.Mouse;

/**
 * Mouse input for UI drawing: the LWJGL mouse position turned to window pixels from the top left,
 * divided by the scale set with scale(). A click is the left button released in this frame after
 * it was down in the last one (see GuiUtils), with both the press and the release over the area.
 */
public class InputHandler {
    private float scaleX = 1f;
    private float scaleY = 1f;
    private boolean blocked;

    /** Sets the factor that window pixels are divided by. */
    public void scale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    public float mouseX() {
        return blocked ? -1f : toX(Mouse.getX());
    }

    public float mouseY() {
        return blocked ? -1f : toY(Mouse.getY());
    }

    public boolean isMouseDown() {
        return !blocked && Mouse.isButtonDown(0);
    }

    public boolean isAreaHovered(float x, float y, float width, float height) {
        return !blocked && inside(mouseX(), mouseY(), x, y, width, height);
    }

    public boolean isClicked(float x, float y, float width, float height) {
        if (blocked || !GuiUtils.wasMouseDown() || Mouse.isButtonDown(0)) {
            return false;
        }
        int[] press = GuiUtils.pressPosition();
        return press != null
                && inside(toX(press[0]), toY(press[1]), x, y, width, height)
                && isAreaHovered(x, y, width, height);
    }

    /** From now on the mouse is nowhere, never down and never clicks. */
    public void blockAllInput() {
        blocked = true;
    }

    private float toX(int lwjglX) {
        return lwjglX / scaleX;
    }

    private float toY(int lwjglY) {
        return (UResolution.getWindowHeight() - lwjglY) / scaleY;
    }

    private static boolean inside(float px, float py, float x, float y, float width, float height) {
        return px >= x && py >= y && px <= x + width && py <= y + height;
    }
}
