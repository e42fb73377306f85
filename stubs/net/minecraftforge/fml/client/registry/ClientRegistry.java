/*
 * Stand-in for Forge's net.minecraftforge.fml.client.registry.ClientRegistry (not the real class),
 * written from BridgeLab's calls: registering a key binding adds it to the game settings' list of all
 * key bindings.
 */
package net.minecraftforge.fml.client.registry;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;

public final class ClientRegistry {

    private ClientRegistry() {
    }

    public static void registerKeyBinding(KeyBinding key) {
        GameSettings settings = Minecraft.func_71410_x().field_71474_y;
        KeyBinding[] all = Arrays.copyOf(settings.field_74324_K, settings.field_74324_K.length + 1);
        all[all.length - 1] = key;
        settings.field_74324_K = all;
    }
}
