/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.world.WorldServer (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.world;

import net.minecraft.util.BlockPos;

/** The integrated server's world: shares its blocks, folder and rules with the client world. */
public class WorldServer extends World {
    /**
     * Shares the client world's block map, so a change through either world shows in both. In
     * Minecraft the two worlds hold separate copies.
     */
    public WorldServer(World clientWorld) {
        super(clientWorld.blockMap(), clientWorld.field_73011_w, clientWorld.folderName(),
                clientWorld.func_82736_K());
    }

    /** markBlockForUpdate: nothing to send here. */
    public void func_175689_h(BlockPos pos) {
    }
}
