/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.util.EnumFacing (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.util;

/** The six block sides, in index order 0..5. */
public enum EnumFacing {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    final int offsetX;
    final int offsetY;
    final int offsetZ;

    EnumFacing(int offsetX, int offsetY, int offsetZ) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    /** getIndex: DOWN=0, UP=1, NORTH=2, SOUTH=3, WEST=4, EAST=5. */
    public int func_176745_a() {
        return ordinal();
    }
}
