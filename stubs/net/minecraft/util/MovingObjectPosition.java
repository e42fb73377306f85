/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.util.MovingObjectPosition (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.util;

/** What the crosshair points at. */
public class MovingObjectPosition {
    public enum MovingObjectType {
        MISS,
        BLOCK,
        ENTITY
    }

    /** typeOfHit. */
    public MovingObjectType field_72313_a;
    /** sideHit. */
    public EnumFacing field_178784_b;
    /** hitVec. */
    public Vec3 field_72307_f;
    /** Forge's sub-hit index (-1 when unused). */
    public int subHit = -1;

    private final BlockPos blockPos;

    /** A block hit. */
    public MovingObjectPosition(Vec3 hitVec, EnumFacing side, BlockPos blockPos) {
        this(MovingObjectType.BLOCK, hitVec, side, blockPos);
    }

    public MovingObjectPosition(MovingObjectType type, Vec3 hitVec, EnumFacing side, BlockPos blockPos) {
        this.field_72313_a = type;
        this.field_72307_f = hitVec;
        this.field_178784_b = side;
        this.blockPos = blockPos;
    }

    /** getBlockPos. */
    public BlockPos func_178782_a() {
        return blockPos;
    }
}
