/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.WorldRenderer (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexFormat;

/** A no-op stand-in: vertices are not kept. */
public class WorldRenderer {
    /** begin. */
    public void func_181668_a(int glMode, VertexFormat format) {
    }

    /** pos. */
    public WorldRenderer func_181662_b(double x, double y, double z) {
        return this;
    }

    /** color. */
    public WorldRenderer func_181666_a(float red, float green, float blue, float alpha) {
        return this;
    }

    /** endVertex. */
    public void func_181675_d() {
    }
}
