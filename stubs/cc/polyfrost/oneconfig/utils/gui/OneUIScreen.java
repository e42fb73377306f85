/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.utils.gui.OneUIScreen (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.utils.gui;

import cc.polyfrost.oneconfig.libs.universal.UKeyboard;
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.utils.InputHandler;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * A screen drawn with NanoVG: each drawScreen is one NanoVG frame that calls draw(vg, partialTicks,
 * inputHandler) (the handler's scale is reset to 1 first), then GuiUtils notes the left button for
 * the next frame's clicks. The game's screen callbacks are passed on to the on* methods.
 */
public abstract class OneUIScreen extends GuiScreen {
    private final InputHandler inputHandler = new InputHandler();

    public abstract void draw(long vg, float partialTicks, InputHandler inputHandler);

    public void initScreen(int width, int height) {
    }

    /** Escape closes the screen. */
    public void onKeyPressed(int keyCode, char typedChar, UKeyboard.Modifiers modifiers) {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            Minecraft.func_71410_x().func_147108_a(null);
        }
    }

    public void onMouseClicked(double mouseX, double mouseY, int button) {
    }

    public void onMouseReleased(double mouseX, double mouseY, int button) {
    }

    public void onMouseDragged(double mouseX, double mouseY, int button, long timeSinceLastClick) {
    }

    public void onMouseScrolled(double delta) {
    }

    @Override
    public void func_73866_w_() {
        initScreen(field_146294_l, field_146295_m);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, final float partialTicks) {
        inputHandler.scale(1f, 1f);
        NanoVGHelper.INSTANCE.setupAndDraw(true, vg -> draw(vg, partialTicks, inputHandler));
        GuiUtils.endFrame();
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        onKeyPressed(keyCode, typedChar, new UKeyboard.Modifiers(func_146271_m(), func_146272_n()));
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton == 0) {
            GuiUtils.mousePressed(Mouse.getEventX(), Mouse.getEventY());
        }
        onMouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        onMouseReleased(mouseX, mouseY, state);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
        onMouseDragged(mouseX, mouseY, clickedMouseButton, timeSinceLastClick);
    }

    /** The game's mouse handling, plus wheel events to onMouseScrolled. */
    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            onMouseScrolled(wheel);
        }
    }
}
