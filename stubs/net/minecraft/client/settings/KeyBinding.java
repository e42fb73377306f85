/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.settings.KeyBinding (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyBinding {
    /** Every binding made, and the key-code table (one binding per code, rebuilt by func_74508_b). */
    private static final List<KeyBinding> ALL = new ArrayList<KeyBinding>();
    private static final Map<Integer, KeyBinding> BY_CODE = new HashMap<Integer, KeyBinding>();

    private final String description;
    private final String category;
    private int keyCode;
    private boolean pressed;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        this.category = category;
        ALL.add(this);
        BY_CODE.put(keyCode, this);
    }

    /** setKeyBindState: the binding on this code is held down or released. */
    public static void func_74510_a(int keyCode, boolean pressed) {
        if (keyCode != 0) {
            KeyBinding binding = BY_CODE.get(keyCode);
            if (binding != null) {
                binding.pressed = pressed;
            }
        }
    }

    /** onTick: counts one press for the binding on this code. */
    public static void func_74507_a(int keyCode) {
        if (keyCode != 0) {
            KeyBinding binding = BY_CODE.get(keyCode);
            if (binding != null) {
                binding.pressTime++;
            }
        }
    }

    /** resetKeyBindingArrayAndHash: rebuilds the key-code table from the current codes. */
    public static void func_74508_b() {
        BY_CODE.clear();
        for (KeyBinding binding : ALL) {
            BY_CODE.put(binding.keyCode, binding);
        }
    }

    /** isKeyDown. */
    public boolean func_151470_d() {
        return pressed;
    }

    /** isPressed: consumes one counted press. */
    public boolean func_151468_f() {
        if (pressTime == 0) {
            return false;
        }
        pressTime--;
        return true;
    }

    /** getKeyCode. */
    public int func_151463_i() {
        return keyCode;
    }

    /** setKeyCode. */
    public void func_151462_b(int keyCode) {
        this.keyCode = keyCode;
    }

    /** getKeyDescription (host side: lets a test find a binding in GameSettings.field_74324_K). */
    public String func_151464_g() {
        return description;
    }
}
