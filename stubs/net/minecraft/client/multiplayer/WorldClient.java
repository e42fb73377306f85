/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.WorldClient (not the real
 * class), written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

/** The client's world. */
public class WorldClient extends World {
    /** Host side: a world saved in this folder name, in this dimension (0 = overworld). */
    public WorldClient(String folderName, int dimension) {
        super(folderName, dimension);
    }
}
