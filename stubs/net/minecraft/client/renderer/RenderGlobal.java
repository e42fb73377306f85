/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.RenderGlobal (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.renderer;

import net.minecraft.util.AxisAlignedBB;

public class RenderGlobal {
    /** drawOutlinedBoundingBox: a no-op here. */
    public static void func_181563_a(AxisAlignedBB box, int red, int green, int blue, int alpha) {
    }
}
