/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.libs.universal.UKeyboard (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.libs.universal;

/** Keyboard helpers; here only the modifier state passed with a key press. */
public final class UKeyboard {
    private UKeyboard() {
    }

    /** Which modifier keys were held when a key was pressed. */
    public static final class Modifiers {
        public final boolean isCtrl;
        public final boolean isShift;

        public Modifiers(boolean isCtrl, boolean isShift) {
            this.isCtrl = isCtrl;
            this.isShift = isShift;
        }
    }
}
