/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.vertex.DefaultVertexFormats (not
 * the real class), written from BridgeLab's calls: only what the project and its tests/example
 * use.
 */
package net.minecraft.client.renderer.vertex;

/**
 * Its format describes no elements here, unlike Minecraft's POSITION_COLOR, which lists a position
 * element and a color element.
 */
public class DefaultVertexFormats {
    /** POSITION_COLOR. */
    public static final VertexFormat field_181706_f = new VertexFormat();
}
