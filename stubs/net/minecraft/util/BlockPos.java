/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.util.BlockPos (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.util;

/** A block position; immutable, equal and hashed by coordinates. */
public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i source) {
        this(source.func_177958_n(), source.func_177956_o(), source.func_177952_p());
    }

    /** offset: the neighbour on that side. */
    public BlockPos func_177972_a(EnumFacing facing) {
        return new BlockPos(func_177958_n() + facing.offsetX, func_177956_o() + facing.offsetY,
                func_177952_p() + facing.offsetZ);
    }
}
