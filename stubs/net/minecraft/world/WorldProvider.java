/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.world.WorldProvider (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.world;

public class WorldProvider {
    private final int dimensionId;

    public WorldProvider(int dimensionId) {
        this.dimensionId = dimensionId;
    }

    /** getDimensionId: 0 overworld, -1 nether, 1 end. */
    public int func_177502_q() {
        return dimensionId;
    }
}
