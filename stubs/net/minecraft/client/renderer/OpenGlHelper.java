/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.OpenGlHelper (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.renderer;

public class OpenGlHelper {
    /** shadersSupported (the host may turn it off). */
    public static boolean field_148824_g = true;
}
