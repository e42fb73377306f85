/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.PositionedSoundRecord (not the real
 * class), written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public class PositionedSoundRecord implements ISound {
    private final ResourceLocation location;
    private final float pitch;

    private PositionedSoundRecord(ResourceLocation location, float pitch) {
        this.location = location;
        this.pitch = pitch;
    }

    /** create: a non-positional (UI) sound with this pitch. */
    public static PositionedSoundRecord func_147674_a(ResourceLocation location, float pitch) {
        // Keeps only location and pitch; the game's UI sound also fixes volume at 0.25.
        return new PositionedSoundRecord(location, pitch);
    }

    public ResourceLocation func_147650_b() {
        return location;
    }

    public float func_147655_f() {
        return pitch;
    }
}
