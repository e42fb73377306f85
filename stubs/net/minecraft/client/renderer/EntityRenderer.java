/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.EntityRenderer (not the real
 * class), written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.renderer;

import net.minecraft.util.ResourceLocation;

public class EntityRenderer {
    /** Host side: the post-processing shader loaded now, or null. */
    public ResourceLocation loadedShader;

    /** isShaderActive. */
    public boolean func_147702_a() {
        // The game also needs OpenGlHelper shader support here; this stub ignores it.
        return loadedShader != null;
    }

    /** loadShader. */
    public void func_175069_a(ResourceLocation shader) {
        loadedShader = shader;
    }

    /** stopUseShader. */
    public void func_181022_b() {
        loadedShader = null;
    }
}
