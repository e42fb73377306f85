/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.world.storage.ISaveHandler (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.world.storage;

public interface ISaveHandler {
    /** getWorldDirectoryName: the world's folder name. */
    String func_75760_g();
}
