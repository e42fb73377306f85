/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.util.IChatComponent (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.util;

public interface IChatComponent {
    /** getUnformattedText. */
    String func_150260_c();
}
