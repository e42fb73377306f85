/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.util.MovementInput (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.util;

/** The player's movement input for the tick (the host sets it). */
public class MovementInput {
    /** moveStrafe, moveForward (-1..1). */
    public float field_78902_a;
    public float field_78900_b;
    /** jump, sneak. */
    public boolean field_78901_c;
    public boolean field_78899_d;
}
