/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.Gui (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.gui;

public class Gui {
    /** drawRect: a no-op (nothing is rasterised here). */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
    }

    /** drawCenteredString: draws through the font renderer, which keeps the text for the frame. */
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        // Drawn without the shadow the game's centred string has.
        font.func_78276_b(text, x - font.func_78256_a(text) / 2, y, color);
    }
}
