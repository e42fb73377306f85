/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.FontRenderer (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class FontRenderer {
    /** FONT_HEIGHT. */
    public int field_78288_b = 9;

    /** Host side: every string drawn, in order (the host clears it at the start of each frame). */
    public final List<String> drawnStrings = new ArrayList<String>();

    /** getStringWidth: 6 px per character, formatting codes (section sign + one char) excluded. */
    public int func_78256_a(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            // Every visible character counts 6 px here; the game uses each glyph's own width.
            width += 6;
        }
        return width;
    }

    /** drawString: keeps the text; returns the x after the text. */
    public int func_78276_b(String text, int x, int y, int color) {
        if (text == null) {
            return x;
        }
        drawnStrings.add(text);
        return x + func_78256_a(text) + 1;
    }
}
