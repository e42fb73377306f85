/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiScreen (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    /** The clipboard (kept here instead of the system clipboard). */
    private static String clipboard = "";

    /** mc. */
    public Minecraft field_146297_k;
    /** fontRendererObj. */
    public FontRenderer field_146289_q;
    /** width, height. */
    public int field_146294_l;
    public int field_146295_m;
    /** allowUserInput. */
    public boolean field_146291_p;

    // The button held since the last click (-1 for none) and when it was pressed, for click-moves.
    private int heldButton = -1;
    private long heldSince;

    /** setWorldAndResolution: sets mc, font and size, then calls initGui. */
    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146289_q = mc.field_71466_p;
        this.field_146294_l = width;
        this.field_146295_m = height;
        // The game also clears the screen's button list before initGui; there is none here.
        func_73866_w_();
    }

    /** initGui. */
    public void func_73866_w_() {
    }

    /** drawScreen. */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    /** drawDefaultBackground. */
    public void func_146276_q_() {
        // Over a world the game draws a gradient from 0xC0101010 to 0xD0101010, and a dirt texture
        // without one; here it is a single flat, no-op rect.
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0xC0101010);
    }

    /** keyTyped: Escape closes the screen. */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        }
    }

    /** mouseClicked. */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
    }

    /** mouseReleased. */
    protected void func_146286_b(int mouseX, int mouseY, int state) {
    }

    /** mouseClickMove. */
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
    }

    /** handleMouseInput: the current Mouse event in GUI coordinates (origin top-left). */
    public void func_146274_d() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            heldButton = button;
            heldSince = System.currentTimeMillis();
            func_73864_a(x, y, button);
        } else if (button != -1) {
            heldButton = -1;
            func_146286_b(x, y, button);
        } else if (heldButton != -1) {
            func_146273_a(x, y, heldButton, System.currentTimeMillis() - heldSince);
        }
    }

    /** handleKeyboardInput: a key-down event goes to keyTyped. */
    public void func_146282_l() throws IOException {
        if (Keyboard.getEventKeyState()) {
            func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
        }
    }

    /** updateScreen. */
    public void func_73876_c() {
    }

    /** onGuiClosed. */
    public void func_146281_b() {
    }

    /** doesGuiPauseGame. */
    public boolean func_73868_f() {
        return true;
    }

    /** isCtrlKeyDown. */
    public static boolean func_146271_m() {
        // On macOS the game checks the Command keys instead of Control; this stub always checks
        // Control.
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
    }

    /** isShiftKeyDown. */
    public static boolean func_146272_n() {
        return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
    }

    /** getClipboardString. */
    public static String func_146277_j() {
        return clipboard;
    }

    /** setClipboardString. */
    public static void func_146275_d(String text) {
        // A null or empty text empties the clipboard here, while the game leaves the system
        // clipboard unchanged for both.
        clipboard = text == null ? "" : text;
    }
}
