/*
 * Stand-in for LWJGL 2's org.lwjgl.input.Mouse (not the real class), written from BridgeLab's calls:
 * only what the project and its tests/example use. Positions are window pixels with the origin at the
 * bottom left. A host program moves the cursor, presses buttons and turns the wheel; each of these
 * becomes the current event, and movement/wheel accumulate until getDX/getDY/getDWheel read them.
 */
package org.lwjgl.input;

public final class Mouse {

    private static final int BUTTON_COUNT = 16;

    private static final boolean[] BUTTONS = new boolean[BUTTON_COUNT];

    private static int x;
    private static int y;
    private static int dx;
    private static int dy;
    private static int dWheel;

    // The current (last) mouse event.
    private static int eventButton = -1;
    private static boolean eventButtonState;
    private static int eventX;
    private static int eventY;
    private static int eventDX;
    private static int eventDY;
    private static int eventDWheel;
    private static long eventNanoseconds;

    private Mouse() {
    }

    public static synchronized int getX() {
        return x;
    }

    public static synchronized int getY() {
        return y;
    }

    /** Horizontal movement since the last call. */
    public static synchronized int getDX() {
        int result = dx;
        dx = 0;
        return result;
    }

    /** Vertical movement since the last call. */
    public static synchronized int getDY() {
        int result = dy;
        dy = 0;
        return result;
    }

    /** Wheel movement since the last call. */
    public static synchronized int getDWheel() {
        int result = dWheel;
        dWheel = 0;
        return result;
    }

    public static synchronized boolean isButtonDown(int button) {
        // LWJGL throws IllegalStateException if Mouse has not been created; this needs no
        // creation. An out-of-range button gives false.
        return button >= 0 && button < BUTTON_COUNT && BUTTONS[button];
    }

    public static synchronized int getEventButton() {
        return eventButton;
    }

    public static synchronized boolean getEventButtonState() {
        return eventButtonState;
    }

    public static synchronized int getEventX() {
        return eventX;
    }

    public static synchronized int getEventY() {
        return eventY;
    }

    public static synchronized int getEventDX() {
        return eventDX;
    }

    public static synchronized int getEventDY() {
        return eventDY;
    }

    public static synchronized int getEventDWheel() {
        return eventDWheel;
    }

    public static synchronized long getEventNanoseconds() {
        return eventNanoseconds;
    }

    // ---- host side (tests / example) ----

    /** Moves the cursor; the movement accumulates for getDX/getDY and becomes a move event (button -1). */
    public static synchronized void setCursorPosition(int newX, int newY) {
        int moveX = newX - x;
        int moveY = newY - y;
        x = newX;
        y = newY;
        dx += moveX;
        dy += moveY;
        setEvent(-1, false, moveX, moveY, 0);
    }

    /** Presses or releases a button and makes that a button event at the current position. */
    public static synchronized void setButtonDown(int button, boolean down) {
        if (button >= 0 && button < BUTTON_COUNT) {
            BUTTONS[button] = down;
        }
        setEvent(button, down, 0, 0, 0);
    }

    /** Turns the wheel; the amount accumulates for getDWheel and becomes a wheel event. */
    public static synchronized void addWheel(int delta) {
        dWheel += delta;
        setEvent(-1, false, 0, 0, delta);
    }

    private static void setEvent(int button, boolean state, int moveX, int moveY, int wheel) {
        // Only the last event is kept, whereas LWJGL queues events for Mouse.next(); a move, press
        // and wheel turn made before the reader looks leave only the last one visible.
        eventButton = button;
        eventButtonState = state;
        eventX = x;
        eventY = y;
        eventDX = moveX;
        eventDY = moveY;
        eventDWheel = wheel;
        eventNanoseconds = System.nanoTime();
    }
}
