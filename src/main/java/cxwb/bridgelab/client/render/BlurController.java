/*
 * Loads a blur post-processing shader into the game renderer and removes it again. blurApplied
 * records whether this class loaded the shader, so disable only unloads a shader it loaded itself.
 */
package cxwb.bridgelab.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.util.ResourceLocation;

public class BlurController {
    private static final ResourceLocation BLUR_SHADER = new ResourceLocation("shaders/post/blur.json");

    private final Minecraft mc = Minecraft.func_71410_x();
    private boolean blurApplied;

    public void sync(boolean enabled) {
        if (!enabled) {
            disable();
            return;
        }
        if (blurApplied || mc.field_71460_t == null || !OpenGlHelper.field_148824_g) {
            return;
        }
        // When func_147702_a returns true, nothing is loaded and blurApplied stays false, so
        // disable leaves the renderer alone.
        if (mc.field_71460_t.func_147702_a()) {
            return;
        }
        try {
            mc.field_71460_t.func_175069_a(BLUR_SHADER);
            // Set only after the load returns; an exception leaves it false, so the next sync
            // tries again.
            blurApplied = true;
        } catch (Exception ignored) {
        }
    }

    public void disable() {
        if (!blurApplied || mc.field_71460_t == null) {
            blurApplied = false;
            return;
        }
        try {
            mc.field_71460_t.func_181022_b();
        } catch (Exception ignored) {
        } finally {
            blurApplied = false;
        }
    }

    public boolean isBlurApplied() {
        return blurApplied;
    }

    public boolean isSupported() {
        return OpenGlHelper.field_148824_g;
    }
}
