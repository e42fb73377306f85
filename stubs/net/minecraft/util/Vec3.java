/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.util.Vec3 (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.util;

public class Vec3 {
    /** xCoord, yCoord, zCoord. */
    public final double field_72450_a;
    public final double field_72448_b;
    public final double field_72449_c;

    /**
     * Keeps -0.0 as given, unlike Minecraft, which stores it as 0.0.
     */
    public Vec3(double x, double y, double z) {
        this.field_72450_a = x;
        this.field_72448_b = y;
        this.field_72449_c = z;
    }
}
