/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.settings.GameSettings (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.settings;

/**
 * Here the settings hold only eight bindings, and saveOptions writes nothing. Minecraft's settings
 * hold every binding and save them to options.txt.
 */
public class GameSettings {
    // Default key codes: keyboard codes as in LWJGL 2, mouse buttons as -100 + button.
    /** keyBindAttack, keyBindUseItem. */
    public KeyBinding field_74312_F = new KeyBinding("key.attack", -100, "key.categories.gameplay");
    public KeyBinding field_74313_G = new KeyBinding("key.use", -99, "key.categories.gameplay");
    /** keyBindForward, keyBindLeft, keyBindBack, keyBindRight. */
    public KeyBinding field_74351_w = new KeyBinding("key.forward", 17, "key.categories.movement");
    public KeyBinding field_74370_x = new KeyBinding("key.left", 30, "key.categories.movement");
    public KeyBinding field_74368_y = new KeyBinding("key.back", 31, "key.categories.movement");
    public KeyBinding field_74366_z = new KeyBinding("key.right", 32, "key.categories.movement");
    /** keyBindJump, keyBindSneak. */
    public KeyBinding field_74314_A = new KeyBinding("key.jump", 57, "key.categories.movement");
    public KeyBinding field_74311_E = new KeyBinding("key.sneak", 42, "key.categories.movement");

    /** keyBindings: all bindings (Forge's ClientRegistry appends to it). */
    public KeyBinding[] field_74324_K = {
            field_74312_F, field_74313_G, field_74351_w, field_74370_x,
            field_74368_y, field_74366_z, field_74314_A, field_74311_E
    };

    /** hideGUI. */
    public boolean field_74319_N;
    /** guiScale (0 = auto). */
    public int field_74335_Z;

    /** saveOptions: nothing is written here. */
    public void func_74303_b() {
    }
}
