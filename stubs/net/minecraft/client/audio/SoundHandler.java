/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.SoundHandler (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.audio;

import java.util.ArrayList;
import java.util.List;

public class SoundHandler {
    /** Host side: every sound played, in order. */
    public final List<ISound> playedSounds = new ArrayList<ISound>();

    /** playSound. */
    public void func_147682_a(ISound sound) {
        // Only records the sound; nothing is played.
        playedSounds.add(sound);
    }
}
