/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.ISound (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public interface ISound {
    /** getSoundLocation. */
    ResourceLocation func_147650_b();

    /** getPitch. */
    float func_147655_f();
}
