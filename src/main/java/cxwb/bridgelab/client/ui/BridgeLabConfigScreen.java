/*
 * Acts as a stepping-stone screen that hands control to BridgeLabGui. On its first func_73866_w_
 * call it asks BridgeLabGui.prepareRenderer to get rendering ready. If that returns true, it
 * replaces itself with a new BridgeLabGui; otherwise it stays up with a centred title and status
 * line. Key code 1 returns to the screen it was opened from.
 */
package cxwb.bridgelab.client.ui;

import java.io.IOException;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SideOnly(Side.CLIENT)
public class BridgeLabConfigScreen extends GuiScreen {
    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");
    private final GuiScreen parentScreen;
    private boolean attemptedOpen;

    public BridgeLabConfigScreen(GuiScreen parentScreen) {
        this.parentScreen = parentScreen;
    }

    @Override
    public void func_73866_w_() {
        // The attemptedOpen flag limits the hand-off to one try, so repeated calls never retry
        // prepareRenderer or create a second BridgeLabGui.
        if (this.attemptedOpen) {
            return;
        }
        this.attemptedOpen = true;
        if (this.field_146297_k != null && BridgeLabGui.prepareRenderer(LOGGER)) {
            this.field_146297_k.func_147108_a(new BridgeLabGui());
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146276_q_();
        this.func_73732_a(this.field_146289_q, "BridgeLab", this.field_146294_l / 2, this.field_146295_m / 2 - 12, 0xFFFFFF);
        this.func_73732_a(this.field_146289_q, "Opening BridgeLab UI...", this.field_146294_l / 2, this.field_146295_m / 2 + 4, 0x9FA7B3);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Escape returns to the parent screen
        if (keyCode == 1) {
            this.field_146297_k.func_147108_a(this.parentScreen);
            return;
        }
        super.func_73869_a(typedChar, keyCode);
    }
}
