/*
 * Turns per-frame mouse polling into press and release edges and decides which single UI component
 * gets each press-release gesture. Static fields carry the previous button state, the press
 * origin, the active drag owner and a claimed flag across frames, while each captured instance is
 * an immutable snapshot for one frame. capture must run exactly once per frame; beginDrag claims a
 * gesture on its press frame, consumeClick claims it on release, and a claimed gesture cannot be
 * taken again until the next press.
 */
package cxwb.bridgelab.client.ui;

import cc.polyfrost.oneconfig.utils.InputHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BridgeLabMouseState {
    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");
    /**
     * Shared by every screen using this class, so two captures in one frame would see no edge on
     * the second.
     */
    private static boolean previousMouseDown;
    /**
     * Cleared on each new press and set by the first beginDrag or consumeClick that accepts the
     * gesture, so one press triggers at most one component.
     */
    private static boolean clickLoggedForGesture;
    /**
     * Component id that owns the current drag; cleared on release so isDragging turns false
     * immediately.
     */
    private static String activeDragComponent;
    /**
     * Where the current press began, used to reject clicks that started on another component and
     * were released over this one.
     */
    private static float pressStartX;
    private static float pressStartY;

    private final float mouseX;
    private final float mouseY;
    private final boolean mouseDown;
    private final boolean pressedThisFrame;
    private final boolean releasedThisFrame;

    private BridgeLabMouseState(float mouseX, float mouseY, boolean mouseDown,
                               boolean pressedThisFrame, boolean releasedThisFrame) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.mouseDown = mouseDown;
        this.pressedThisFrame = pressedThisFrame;
        this.releasedThisFrame = releasedThisFrame;
    }

    public static BridgeLabMouseState capture(InputHandler inputHandler) {
        float x = 0f;
        float y = 0f;
        boolean down = false;
        // A null handler reads as cursor at 0,0 with the button up, which ends any drag in
        // progress as a release.
        if (inputHandler != null) {
            x = inputHandler.mouseX();
            y = inputHandler.mouseY();
            down = inputHandler.isMouseDown();
        }
        boolean pressed = down && !previousMouseDown;
        boolean released = !down && previousMouseDown;
        if (pressed) {
            clickLoggedForGesture = false;
            pressStartX = x;
            pressStartY = y;
        }
        if (released) {
            activeDragComponent = null;
        }
        previousMouseDown = down;
        return new BridgeLabMouseState(x, y, down, pressed, released);
    }

    public boolean isHovered(float x, float y, float width, float height) {
        return mouseX >= x && mouseY >= y && mouseX <= x + width && mouseY <= y + height;
    }

    /**
     * A click counts only on the release frame, if no one claimed the gesture, and if both press
     * and release points lie inside the area.
     */
    public boolean consumeClick(String component, float x, float y, float width, float height) {
        if (releasedThisFrame
                && !clickLoggedForGesture
                && isHovered(x, y, width, height)
                && isPointInArea(pressStartX, pressStartY, x, y, width, height)) {
            clickLoggedForGesture = true;
            logClick(component);
            return true;
        }
        return false;
    }

    public boolean beginDrag(String component, float x, float y, float width, float height) {
        // Only the press frame can start a drag, so sliding onto a component with the button
        // already down does not grab it.
        if (pressedThisFrame && !clickLoggedForGesture && isHovered(x, y, width, height)) {
            clickLoggedForGesture = true;
            logClick(component);
            activeDragComponent = component;
            return true;
        }
        return false;
    }

    public boolean isDragging(String component) {
        // Requires the button still down as well as ownership, since ownership is only cleared
        // when the next capture sees the release.
        return mouseDown && component != null && component.equals(activeDragComponent);
    }

    public float mouseX() {
        return mouseX;
    }

    public float mouseY() {
        return mouseY;
    }

    public boolean isMouseDown() {
        return mouseDown;
    }

    public boolean isPressedThisFrame() {
        return pressedThisFrame;
    }

    public boolean isReleasedThisFrame() {
        return releasedThisFrame;
    }

    /**
     * True on a release frame whose gesture no component has claimed yet.
     */
    public boolean hasAvailableClick() {
        return releasedThisFrame && !clickLoggedForGesture;
    }

    public boolean wasPressStartedIn(float x, float y, float width, float height) {
        return isPointInArea(pressStartX, pressStartY, x, y, width, height);
    }

    private void logClick(String component) {
        LOGGER.info(
            "[BRIDGELAB_UI] Click -> component={} x={} y={}",
            component == null ? "" : component,
            Math.round(mouseX),
            Math.round(mouseY)
        );
    }

    /**
     * Bounds are inclusive on all four edges, matching isHovered.
     */
    private static boolean isPointInArea(float pointX, float pointY, float x, float y, float width, float height) {
        return pointX >= x && pointY >= y && pointX <= x + width && pointY <= y + height;
    }
}
