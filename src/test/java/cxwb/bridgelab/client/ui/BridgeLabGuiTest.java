/*
 * Drives the BridgeLab screens through Forge's config button, the open key and raw LWJGL mouse and
 * keyboard input, with the window set to 1280 by 800, then checks what reached the config. Each
 * input helper (move, button, wheel) passes the input to the current screen and then draws a
 * frame, so the next lookup sees positions after the change. text finds the last recorded string
 * of a given layout size, scaled by BridgeLabGui's factor. control turns a row label into a point
 * inside that row using the page offsets below. Config values are read again after ticks to show
 * the edits persist.
 */
package cxwb.bridgelab.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cc.polyfrost.oneconfig.renderer.LwjglManager;
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;

import cxwb.bridgelab.BridgeLabMod;
import cxwb.bridgelab.TestGame;
import cxwb.bridgelab.client.ui.theme.Theme;
import cxwb.bridgelab.core.config.BridgeLabConfig;

import java.io.File;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.client.IModGuiFactory;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * The BridgeLab screens played as the game plays them: the mod loaded by Forge, keys and mouse
 * events handed to the current screen, then a frame drawn. Positions come from the text the
 * screens draw (NanoVGHelper keeps it with its window position) and the page layout's offsets.
 */
public class BridgeLabGuiTest {
    /** Row layout of BridgeLabPlaceholderPage: label at page x + 24, controls at row top + 7, 32 high. */
    private static final int LABEL_X = 24;
    /**
     * Horizontal offsets of each control type from the page's left edge, in unscaled layout
     * pixels. The slider track runs from SLIDER_X for SLIDER_WIDTH.
     */
    private static final int SWITCH_X = 866;
    private static final int DROPDOWN_X = 488;
    private static final int SLIDER_X = 464;
    private static final int SLIDER_WIDTH = 320;
    private static final int BUTTON_X = 792;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Minecraft mc;
    private BridgeLabMod mod;
    private BridgeLabConfig config;

    @Before
    public void setUp() {
        mc = TestGame.start(folder.getRoot());
        // A window of BridgeLabGui's own 1280x800 layout.
        mc.field_71443_c = 1280;
        mc.field_71440_d = 800;
        mod = new BridgeLabMod();
        mod.preInit(new FMLPreInitializationEvent(new File(folder.getRoot(), "config")));
        mod.init(new FMLInitializationEvent());
        // The config the mod built, so assertions read the same object the screens write.
        config = mod.getConfig();
    }

    @Test
    public void forgeConfigButtonOpensTheGuiAndEscapeOnThePlaceholderGoesBack() throws Exception {
        GuiScreen parent = new GuiScreen();
        mc.func_147108_a(parent);
        IModGuiFactory factory = new BridgeLabGuiFactory();
        factory.initialize(mc);
        // Built by reflection from mainConfigGuiClass with the parent screen, the way Forge's mod
        // list builds it.
        mc.func_147108_a(factory.mainConfigGuiClass().getConstructor(GuiScreen.class).newInstance(parent));
        assertTrue(mc.field_71462_r instanceof BridgeLabGui);

        // A renderer that cannot be prepared leaves the placeholder up; Escape returns to the parent.
        LwjglManager.INSTANCE = new LwjglManager();
        // INSTANCE is static. The finally block puts it back to null even when an assertion fails,
        // so later tests are not affected.
        try {
            GuiScreen placeholder = factory.mainConfigGuiClass().getConstructor(GuiScreen.class).newInstance(parent);
            mc.func_147108_a(placeholder);
            assertSame(placeholder, mc.field_71462_r);
            placeholder.func_73863_a(0, 0, 0.0F);
            // The placeholder draws with mc.field_71466_p, not NanoVG, so its message is found in
            // drawnStrings.
            assertTrue(mc.field_71466_p.drawnStrings.contains("Opening BridgeLab UI..."));
            key(Keyboard.KEY_ESCAPE, '\0');
            assertSame(parent, mc.field_71462_r);
        } finally {
            LwjglManager.INSTANCE = null;
        }
    }

    @Test
    public void clickedSwitchDropdownSliderAndButtonChangeTheConfigForGood() throws Exception {
        openWithKey();
        // A point 200 layout pixels into the dropdown opens it. The option is then clicked 4 px
        // right of and 4 px above its recorded text position.
        float[] at = control("Coaching Mode", DROPDOWN_X + 200);
        click(at[0], at[1]);
        NanoVGHelper.DrawnText option = text("Live Coach", 13);
        click(option.x + 4, option.y - 4);
        assertEquals(BridgeLabConfig.CoachingMode.AUTO_DETECT, config.getCoachingMode());

        // The Timing card sits below the window until the page is scrolled.
        move(700, 400);
        // The cursor is first put over the page at (700, 400). The negative wheel delta then
        // scrolls the page down.
        wheel(-480);
        // SWITCH_X + 21 lands inside the switch.
        at = control("Cue Sound", SWITCH_X + 21);
        click(at[0], at[1]);
        assertFalse(config.isCueSoundEnabled());

        // Held on the track until the knob has settled, then released.
        float position = 0.75F;
        // Example: 75% of the way along the track is 0.75 * 320 = 240 layout pixels past SLIDER_X.
        at = control("Target Interval", SLIDER_X + position * SLIDER_WIDTH);
        move(at[0], at[1]);
        button(true);
        for (int i = 0; i < 40; i++) {
            frame();
        }
        button(false);
        // Interval = 100 + 0.75 * 400 = 400 ms, rounded to the nearest 10: round(400 / 10) * 10 =
        // 400.
        long expectedInterval = Math.round((100.0F + position * 400.0F) / 10.0F) * 10L;
        assertEquals(expectedInterval, config.getTargetIntervalMs());

        // The handler's ticks run after the edits, and all three values must come through them
        // unchanged.
        ticks();
        assertEquals(BridgeLabConfig.CoachingMode.AUTO_DETECT, config.getCoachingMode());
        assertFalse(config.isCueSoundEnabled());
        assertEquals(expectedInterval, config.getTargetIntervalMs());

        sidebar("Presets");
        // A single button must set GUIDED mode, the JUMP mutation and the STRAIGHT variant group
        // together.
        at = control("Straight Jump Profile", BUTTON_X + 60);
        click(at[0], at[1]);
        ticks();
        assertEquals(BridgeLabConfig.CoachingMode.GUIDED, config.getCoachingMode());
        assertEquals(BridgeLabConfig.GuidedSpeedMutation.JUMP, config.getGuidedSpeedMutation());
        assertEquals(BridgeLabConfig.GuidedSpeedVariantGroup.STRAIGHT, config.getGuidedSpeedVariantGroup());
    }

    @Test
    public void lastPageAndScrollComeBackWhenReopened() throws Exception {
        openWithKey();
        String heading = "Training command center";
        // The heading's y before scrolling. A wheel delta of -240 must move it up the window.
        float top = text(heading, 22).y;
        move(700, 400);
        wheel(-240);
        float scrolled = text(heading, 22).y;
        assertTrue(scrolled < top);

        // Escape closes the GUI entirely. On reopening, the heading must be drawn at exactly the
        // scrolled y.
        key(Keyboard.KEY_ESCAPE, '\0');
        assertNull(mc.field_71462_r);
        openWithKey();
        assertEquals(scrolled, text(heading, 22).y, 0.0F);

        // The page chosen before closing must be the one shown on reopening: its size-24 title and
        // size-22 card heading both appear.
        sidebar("HUD");
        key(Keyboard.KEY_ESCAPE, '\0');
        openWithKey();
        assertNotNull(text("HUD", 24));
        assertNotNull(text("BridgeLab HUD", 22));
    }

    @Test
    public void hudEditorSavesTheDraggedPositionAndScaleOnDone() throws Exception {
        openWithKey();
        sidebar("HUD");
        float[] at = control("Edit HUD", BUTTON_X + 60);
        click(at[0], at[1]);
        assertTrue(mc.field_71462_r instanceof BridgeLabHudEditorGui);
        // Draws the editor once, so its texts, including the BL badge, are recorded before lookup.
        frame();

        // Drag the preview card (its "BL" badge) right and down.
        NanoVGHelper.DrawnText badge = text("BL", -1);
        // The press lands just inside the badge text at (x + 1, y - 2). The release is 360 px
        // right and 80 px down from it.
        move(badge.x + 1, badge.y - 2);
        button(true);
        move(badge.x + 360, badge.y + 80);
        button(false);
        // The scale track starts 52 px right of its "Scale" label and is 300 px wide.
        NanoVGHelper.DrawnText scale = text("Scale", 13);
        float trackX = scale.x + 52;
        // Example: 0.4 * 300 = 120 px into the track. expectedScale = 0.60 + 120 / 300 * 0.65 =
        // 0.86 at two decimals, and rounding sliderX by under half a pixel cannot change that.
        int sliderX = Math.round(trackX + 0.4F * 300);
        click(sliderX, scale.y - 4);
        float expectedScale = Math.round((0.60F + (sliderX - trackX) / 300 * 0.65F) * 100F) / 100F;

        // The editor's own "Position x, y  |  Scale s" line for what it holds now.
        String meta = null;
        for (NanoVGHelper.DrawnText drawn : NanoVGHelper.INSTANCE.drawnText) {
            if (drawn.text.startsWith("Position ")) {
                meta = drawn.text;
            }
        }
        // With commas turned into spaces, "Position x, y  |  Scale s" splits into Position, x, y,
        // |, Scale, s. parts[5] is therefore the scale text, for example "0.86x".
        String[] parts = meta.replace(",", " ").split("\\s+");
        int x = Integer.parseInt(parts[1]);
        int y = Integer.parseInt(parts[2]);
        assertEquals(String.format(Locale.US, "%.2fx", expectedScale), parts[5]);
        // The card has moved off 10 in the editor while the config still holds 10, so edits stay
        // in the editor until Done.
        assertTrue(x > 10 && y > 10);
        assertEquals(10, config.getHudX());

        NanoVGHelper.DrawnText done = text("Done", 13);
        click(done.x + 3, done.y - 3);
        assertTrue(mc.field_71462_r instanceof BridgeLabGui);
        ticks();
        // After Done and the ticks, the config holds exactly the position and scale the editor
        // displayed.
        assertEquals(x, config.getHudX());
        assertEquals(y, config.getHudY());
        assertEquals(expectedScale, config.getHudScale(), 0.0F);
    }

    @Test
    public void accentPickerAppliesTypedHexOnDoneAndResetAppearanceRestoresDark() throws Exception {
        openWithKey();
        sidebar("Appearance");
        float[] at = control("Open Color Picker", BUTTON_X + 60);
        click(at[0], at[1]);
        assertTrue(mc.field_71462_r instanceof BridgeLabAccentColorGui);
        frame();

        int before = config.getAccentColor();
        // The field shows the current accent's RGB as #RRGGBB. Clicking into it and pressing six
        // backspaces clears those six digits.
        NanoVGHelper.DrawnText hex = text(String.format(Locale.US, "#%06X", before & 0xFFFFFF), 13);
        click(hex.x + 2, hex.y - 4);
        for (int i = 0; i < 6; i++) {
            key(Keyboard.KEY_BACK, '\0');
        }
        String typed = "3B82F6";
        for (char c : typed.toCharArray()) {
            // Each character is typed with its KEY_ constant looked up by reflection, for example
            // KEY_3 and KEY_B.
            key(Keyboard.class.getField("KEY_" + c).getInt(null), c);
        }
        frame();
        // Typing alone leaves the accent unchanged. Done commits it as the opaque value
        // 0xFF3B82F6.
        assertEquals(before, config.getAccentColor());
        NanoVGHelper.DrawnText done = text("Done", 13);
        click(done.x + 3, done.y - 3);
        assertTrue(mc.field_71462_r instanceof BridgeLabGui);
        assertEquals(0xFF000000 | Integer.parseInt(typed, 16), config.getAccentColor());
        frame();

        at = control("Theme Mode", DROPDOWN_X + 200);
        click(at[0], at[1]);
        NanoVGHelper.DrawnText light = text("Light", 13);
        click(light.x + 4, light.y - 4);
        assertEquals(Theme.LIGHT, config.getTheme());

        // Reset Appearance must undo both the Light theme and the typed accent, restoring DARK and
        // DEFAULT_ACCENT.
        at = control("Reset Appearance", BUTTON_X + 60);
        click(at[0], at[1]);
        ticks();
        assertEquals(Theme.DARK, config.getTheme());
        assertEquals(BridgeLabUiSettingsBridge.DEFAULT_ACCENT, config.getAccentColor());
    }

    /** The open key pressed as the game reports it, then the first frame of the screen it opened. */
    private void openWithKey() {
        int code = config.getOpenPanelKeyCode();
        Keyboard.setKeyState(code, '\0', true);
        KeyBinding.func_74510_a(code, true);
        KeyBinding.func_74507_a(code);
        // The input event is sent while the key is down. The release that follows sends no second
        // event.
        mod.getEventHandler().onKeyInput(new InputEvent.KeyInputEvent());
        Keyboard.setKeyState(code, '\0', false);
        KeyBinding.func_74510_a(code, false);
        assertTrue(mc.field_71462_r instanceof BridgeLabGui);
        // Draws the first frame so text and control can find the screen's positions.
        frame();
    }

    /** Five client ticks, each phase's event handed to both tick subscribers as Forge does. */
    private void ticks() {
        for (int i = 0; i < 5; i++) {
            for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                TickEvent.ClientTickEvent event = new TickEvent.ClientTickEvent(phase);
                mod.getEventHandler().onClientTickStart(event);
                mod.getEventHandler().onClientTickEnd(event);
            }
        }
    }

    private void frame() {
        mc.field_71462_r.func_73863_a(0, 0, 0.0F);
    }

    private void key(int code, char character) throws Exception {
        Keyboard.setKeyState(code, character, true);
        // The key is down in Keyboard while the screen handles the input, then released
        // afterwards.
        mc.field_71462_r.func_146282_l();
        Keyboard.setKeyState(code, character, false);
    }

    /** Moves the cursor to a window position (origin top left), then draws a frame. */
    private void move(float x, float y) throws Exception {
        // LWJGL counts mouse y from the bottom of the window, so window y is flipped against
        // field_71440_d: y 100 in an 800-high window becomes 700.
        Mouse.setCursorPosition(Math.round(x), mc.field_71440_d - Math.round(y));
        mc.field_71462_r.func_146274_d();
        frame();
    }

    private void button(boolean down) throws Exception {
        // Button 0 is the left button.
        Mouse.setButtonDown(0, down);
        mc.field_71462_r.func_146274_d();
        frame();
    }

    private void wheel(int delta) throws Exception {
        Mouse.addWheel(delta);
        mc.field_71462_r.func_146274_d();
        frame();
    }

    private void click(float x, float y) throws Exception {
        // A click is a move, a press and a release, each followed by its own frame, so it spans
        // three frames.
        move(x, y);
        button(true);
        button(false);
    }

    private void sidebar(String entry) throws Exception {
        // Sidebar entries are drawn at layout size 14.
        NanoVGHelper.DrawnText label = text(entry, 14);
        click(label.x + 4, label.y - 4);
    }

    /** The last text drawn in this frame with that content and layout size (any size for -1). */
    private static NanoVGHelper.DrawnText text(String content, float size) {
        NanoVGHelper.DrawnText found = null;
        // Sizes are compared after scaling, within 0.01, so the same string drawn at another size
        // is skipped. When a string is drawn more than once, the last match wins.
        float scale = BridgeLabGui.getScaleFactor();
        for (NanoVGHelper.DrawnText drawn : NanoVGHelper.INSTANCE.drawnText) {
            if (drawn.text.equals(content) && (size < 0 || Math.abs(drawn.size - size * scale) < 0.01F)) {
                found = drawn;
            }
        }
        // Fails with the content as the message when nothing matched.
        assertNotNull(content, found);
        return found;
    }

    /**
     * Window position of a point in a row's control, offsetX from the page's left edge: the row's
     * label is drawn at page x + 24 on the row's text baseline.
     */
    private static float[] control(String label, float offsetX) {
        float scale = BridgeLabGui.getScaleFactor();
        NanoVGHelper.DrawnText drawn = text(label, 14);
        float pageX = drawn.x - LABEL_X * scale;
        // The baseline of size-14 text in a 46-high row starting at 0 is the label's distance
        // below the row top. Subtracting it, scaled, recovers the row top.
        float rowTop = drawn.y - BridgeLabVisuals.textBaseline(0.0F, 46.0F, 14.0F) * scale;
        // 7 + 16 is the control's top offset plus half its 32-pixel height, which gives its
        // vertical middle.
        float y = rowTop + (7 + 16) * scale;
        // Points above 72 scaled px or past the window height fail the test, which is why lower
        // cards are scrolled into view first.
        assertTrue(label + " is off the window", y > 72 * scale && y < Minecraft.func_71410_x().field_71440_d);
        return new float[] {pageX + offsetX * scale, y};
    }
}
