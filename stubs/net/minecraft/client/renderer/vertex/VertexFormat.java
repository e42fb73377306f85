/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.vertex.VertexFormat (not the real
 * class), written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.renderer.vertex;

/** Only a type here; it describes no elements. */
public class VertexFormat {
}
