/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.entity.RenderManager (not the real
 * class), written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.renderer.entity;

public class RenderManager {
    /** viewerPosX, viewerPosY, viewerPosZ (the host may set them). */
    public double field_78730_l;
    public double field_78731_m;
    public double field_78728_n;
}
