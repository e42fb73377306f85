/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.ScaledResolution (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final int scaledWidth;
    private final int scaledHeight;
    private final int scaleFactor;

    /** The GUI scale: the largest factor (up to the setting; 0 = auto) that keeps 320x240 on screen. */
    public ScaledResolution(Minecraft mc) {
        int width = mc.field_71443_c;
        int height = mc.field_71440_d;
        int guiScale = mc.field_71474_y == null ? 0 : mc.field_71474_y.field_74335_Z;
        if (guiScale == 0) {
            guiScale = 1000;
        }
        int factor = 1;
        while (factor < guiScale && width / (factor + 1) >= 320 && height / (factor + 1) >= 240) {
            factor++;
        }
        // The game also lowers an odd factor above 1 by one under a Unicode font; this stub never
        // does.
        this.scaleFactor = factor;
        this.scaledWidth = (int) Math.ceil((double) width / factor);
        this.scaledHeight = (int) Math.ceil((double) height / factor);
    }

    /** getScaledWidth. */
    public int func_78326_a() {
        return scaledWidth;
    }

    /** getScaledHeight. */
    public int func_78328_b() {
        return scaledHeight;
    }

    /** getScaleFactor. */
    public int func_78325_e() {
        return scaleFactor;
    }
}
