/*
 * Stand-in for LWJGL 2's org.lwjgl.input.Keyboard (not the real class), written from BridgeLab's calls:
 * only what the project and its tests/example use. Key codes are LWJGL 2's standard codes. A host program
 * presses and releases keys with setKeyState, which updates the down table and the current event.
 */
package org.lwjgl.input;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Keyboard {

    public static final int KEY_NONE = 0;
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_1 = 2;
    public static final int KEY_2 = 3;
    public static final int KEY_3 = 4;
    public static final int KEY_4 = 5;
    public static final int KEY_5 = 6;
    public static final int KEY_6 = 7;
    public static final int KEY_7 = 8;
    public static final int KEY_8 = 9;
    public static final int KEY_9 = 10;
    public static final int KEY_0 = 11;
    public static final int KEY_BACK = 14;
    public static final int KEY_TAB = 15;
    public static final int KEY_Q = 16;
    public static final int KEY_W = 17;
    public static final int KEY_E = 18;
    public static final int KEY_R = 19;
    public static final int KEY_T = 20;
    public static final int KEY_Y = 21;
    public static final int KEY_U = 22;
    public static final int KEY_I = 23;
    public static final int KEY_O = 24;
    public static final int KEY_P = 25;
    public static final int KEY_RETURN = 28;
    public static final int KEY_LCONTROL = 29;
    public static final int KEY_A = 30;
    public static final int KEY_S = 31;
    public static final int KEY_D = 32;
    public static final int KEY_F = 33;
    public static final int KEY_G = 34;
    public static final int KEY_H = 35;
    public static final int KEY_J = 36;
    public static final int KEY_K = 37;
    public static final int KEY_L = 38;
    public static final int KEY_LSHIFT = 42;
    public static final int KEY_Z = 44;
    public static final int KEY_X = 45;
    public static final int KEY_C = 46;
    public static final int KEY_V = 47;
    public static final int KEY_B = 48;
    public static final int KEY_N = 49;
    public static final int KEY_M = 50;
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_SPACE = 57;
    public static final int KEY_RCONTROL = 157;

    private static final int KEYBOARD_SIZE = 256;

    private static final boolean[] DOWN = new boolean[KEYBOARD_SIZE];
    private static final String[] NAMES = new String[KEYBOARD_SIZE];

    // The current (last) key event.
    private static int eventKey = KEY_NONE;
    private static char eventCharacter = 0;
    private static boolean eventKeyState;
    private static long eventNanoseconds;

    static {
        // Key names come from the declared KEY_* constants, without the "KEY_" prefix.
        for (Field field : Keyboard.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                    && field.getName().startsWith("KEY_")) {
                try {
                    int code = field.getInt(null);
                    if (code >= 0 && code < KEYBOARD_SIZE) {
                        NAMES[code] = field.getName().substring(4);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private Keyboard() {
    }

    /** Name of the key (for example "M" or "LSHIFT"), or null when the code is unknown. */
    public static String getKeyName(int key) {
        // An out-of-range code gives null here, whereas LWJGL indexes its name array directly and
        // would throw.
        return key >= 0 && key < KEYBOARD_SIZE ? NAMES[key] : null;
    }

    public static synchronized boolean isKeyDown(int key) {
        // LWJGL throws IllegalStateException if Keyboard has not been created and reads a native
        // buffer; this needs no creation and gives false for an out-of-range code.
        return key >= 0 && key < KEYBOARD_SIZE && DOWN[key];
    }

    public static synchronized int getEventKey() {
        return eventKey;
    }

    public static synchronized boolean getEventKeyState() {
        return eventKeyState;
    }

    public static synchronized char getEventCharacter() {
        return eventCharacter;
    }

    public static synchronized long getEventNanoseconds() {
        return eventNanoseconds;
    }

    // ---- host side (tests / example) ----

    /** Presses or releases a key: updates the down table and makes it the current event. */
    public static synchronized void setKeyState(int key, char character, boolean down) {
        if (key >= 0 && key < KEYBOARD_SIZE) {
            DOWN[key] = down;
        }
        // LWJGL queues key events for Keyboard.next() to step through; here each call overwrites
        // the single current event, so a press the reader has not yet seen is lost.
        eventKey = key;
        eventCharacter = character;
        eventKeyState = down;
        eventNanoseconds = System.nanoTime();
    }
}
