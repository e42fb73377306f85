/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.Tessellator (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.renderer;

/** A no-op stand-in: draw() renders nothing. */
public class Tessellator {
    private static final Tessellator INSTANCE = new Tessellator();

    private final WorldRenderer worldRenderer = new WorldRenderer();

    /** getInstance. */
    public static Tessellator func_178181_a() {
        return INSTANCE;
    }

    /** getWorldRenderer. */
    public WorldRenderer func_178180_c() {
        return worldRenderer;
    }

    /** draw. */
    public void func_78381_a() {
    }
}
