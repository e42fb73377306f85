/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.libs.universal.UResolution (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.libs.universal;

import net.minecraft.client.Minecraft;

/** The game window's size in pixels. */
public final class UResolution {
    private UResolution() {
    }

    public static int getWindowWidth() {
        return Minecraft.func_71410_x().field_71443_c;
    }

    public static int getWindowHeight() {
        return Minecraft.func_71410_x().field_71440_d;
    }
}
