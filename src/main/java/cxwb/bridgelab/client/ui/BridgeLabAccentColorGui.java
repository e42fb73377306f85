/*
 * Full-screen editor for the BridgeLab accent color, drawn with NanoVG through OneConfig. The red,
 * green and blue fields hold the working color. The sliders, the preset swatches and the Reset
 * button change these fields, and the hex text is rewritten from them after every change. Typing a
 * complete hex value feeds back through setColor. Mouse input is handled inside draw, with each
 * control hit-testing the captured mouse state as it is painted. The color is stored through
 * BridgeLabUiSettingsBridge.setAccentColor only on Done; Escape returns to the parent screen
 * without storing it.
 */
package cxwb.bridgelab.client.ui;

import static cxwb.bridgelab.client.ui.BridgeLabVisuals.drawCenteredText;
import static cxwb.bridgelab.client.ui.BridgeLabVisuals.textBaseline;
import static cxwb.bridgelab.client.ui.BridgeLabVisuals.withAlpha;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.ACCENT;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.ACCENT_HOVER;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.BACKGROUND;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.BORDER_SOFT;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.CONTROL_TRACK;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.FIELD;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.FIELD_HOVER;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.PANEL;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.TEXT;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.TEXT_MUTED;
import static cxwb.bridgelab.client.ui.theme.BridgeLabColors.WHITE;

import cc.polyfrost.oneconfig.libs.universal.UKeyboard;
import cc.polyfrost.oneconfig.libs.universal.UResolution;
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Fonts;
import cc.polyfrost.oneconfig.utils.InputHandler;
import cc.polyfrost.oneconfig.utils.gui.OneUIScreen;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

public final class BridgeLabAccentColorGui extends OneUIScreen {
    private static final int WIDTH = 560;
    private static final int HEIGHT = 420;
    private static final float CARD_MARGIN = 24.0F;
    private static final float CARD_MIN_WIDTH = 500.0F;
    private static final float CARD_MIN_HEIGHT = 390.0F;
    private static final float CARD_INSET = 28.0F;
    /**
     * Opaque ARGB swatch colors; the first one equals the color Reset applies.
     */
    private static final int[] PRESETS = new int[] {
            0xFF22C55E, 0xFF14B8A6, 0xFF3B82F6,
            0xFF8B5CF6, 0xFFF59E0B, 0xFFEF4444
    };

    private final GuiScreen parent;
    /**
     * Rewritten whenever a channel changes, so typed text changes the color only once it forms a
     * complete value.
     */
    private final BridgeLabTextInputState hexInput = BridgeLabTextInputState.hexColor();

    private int red;
    private int green;
    private int blue;
    /**
     * Drag key of the slider being held, kept so the drag continues while the button stays down
     * even if mouse.isDragging stops reporting it; null when no slider is held.
     */
    private String activeChannelDrag;
    /**
     * Set once the current drag has changed a channel, so the change is logged once on release
     * instead of on every frame.
     */
    private boolean channelDragDirty;

    /**
     * Splits the stored ARGB accent into channels and drops the alpha; 0xFF3B82F6 gives red 59,
     * green 130 and blue 246.
     */
    BridgeLabAccentColorGui(GuiScreen parent) {
        this.parent = parent;
        int color = BridgeLabUiSettingsBridge.currentAccentColor();
        this.red = (color >> 16) & 0xFF;
        this.green = (color >> 8) & 0xFF;
        this.blue = color & 0xFF;
        this.hexInput.setText(toHex(currentColor()));
        BridgeLabUiSettingsBridge.applyBridgeLabThemeFromRuntime();
    }

    @Override
    public void draw(long vg, float partialTicks, InputHandler inputHandler) {
        // Without a handler, a new one with all input blocked is used so the capture below still
        // has something to read.
        if (inputHandler == null) {
            inputHandler = new InputHandler();
            inputHandler.blockAllInput();
        }
        BridgeLabMouseState mouse = BridgeLabMouseState.capture(inputHandler);
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        int screenWidth = UResolution.getWindowWidth();
        int screenHeight = UResolution.getWindowHeight();
        // The card fills the window minus a 24 px margin on each side, capped at 560 by 420 and
        // never smaller than 500 by 390. A 1920-wide window gives a width of 560 with x at 680. A
        // 500-wide window gives max(500, 452) = 500 with x at 0.
        float cardW = Math.max(CARD_MIN_WIDTH, Math.min(WIDTH, screenWidth - CARD_MARGIN * 2));
        float cardH = Math.max(CARD_MIN_HEIGHT, Math.min(HEIGHT, screenHeight - CARD_MARGIN * 2));
        float x = (screenWidth - cardW) / 2.0F;
        float y = (screenHeight - cardH) / 2.0F;

        renderer.drawRoundedRect(vg, 0, 0, screenWidth, screenHeight, withAlpha(BACKGROUND, 218), 0.0F);
        renderer.drawDropShadow(vg, x, y, cardW, cardH, 36.0F, 0.0F, 12.0F);
        renderer.drawRoundedRect(vg, x, y, cardW, cardH, PANEL, 18.0F);
        renderer.drawHollowRoundRect(vg, x, y, cardW, cardH, BORDER_SOFT, 18.0F, 1.0F);

        renderer.drawText(vg, "Accent Color", x + CARD_INSET, y + 42.0F, TEXT, 22.0F, Fonts.SEMIBOLD);
        renderer.drawText(vg, "BridgeLab UI", x + CARD_INSET, y + 66.0F, TEXT_MUTED, 12.0F, Fonts.MEDIUM);

        float swatchX = x + CARD_INSET;
        float swatchY = y + 94.0F;
        renderer.drawRoundedRect(vg, swatchX, swatchY, 96.0F, 96.0F, currentColor(), 18.0F);
        renderer.drawHollowRoundRect(vg, swatchX, swatchY, 96.0F, 96.0F, BORDER_SOFT, 18.0F, 1.0F);
        renderer.drawText(vg, hexInput.getText(), swatchX, y + 218.0F, TEXT, 16.0F, Fonts.SEMIBOLD);

        float sliderX = x + 164.0F;
        float valueW = 40.0F;
        float valueX = x + cardW - CARD_INSET - valueW;
        float trackX = sliderX + 66.0F;
        // The track fills the gap between the label column and the value box and is at least 140
        // px wide. With a 560 card, the value box starts at x + 492 and the track at x + 230, so
        // trackW = 492 - 18 - 230 = 244.
        float trackW = Math.max(140.0F, valueX - 18.0F - trackX);
        drawChannel(vg, mouse, "Red", sliderX, y + 98.0F, red, 0xFFEF4444, trackW, valueX, valueW);
        drawChannel(vg, mouse, "Green", sliderX, y + 150.0F, green, 0xFF22C55E, trackW, valueX, valueW);
        drawChannel(vg, mouse, "Blue", sliderX, y + 202.0F, blue, 0xFF3B82F6, trackW, valueX, valueW);

        drawHexField(vg, mouse, x + CARD_INSET, y + 254.0F);
        drawPresets(vg, mouse, x + CARD_INSET, y + 314.0F);

        drawButton(vg, mouse, "Reset", x + cardW - 252.0F, y + cardH - 58.0F, 104.0F, false);
        drawButton(vg, mouse, "Done", x + cardW - 132.0F, y + cardH - 58.0F, 104.0F, true);
    }

    @Override
    public void onKeyPressed(int keyCode, char typedChar, UKeyboard.Modifiers modifiers) {
        // Escape is checked before the hex field sees the key, so it closes the screen even while
        // the field is focused and drops any unsaved color.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            close();
            return;
        }
        if (!hexInput.isFocused()) {
            super.onKeyPressed(keyCode, typedChar, modifiers);
            return;
        }
        // handleKey reports whether it took the key; only then is the text checked for a complete
        // value.
        if (hexInput.handleKey(keyCode, typedChar)) {
            applyHexIfComplete();
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    private void drawChannel(long vg, BridgeLabMouseState mouse, String label, float x, float y, int value, int color,
                             float trackW, float valueX, float valueW) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        renderer.drawText(vg, label, x, y + 15.0F, TEXT_MUTED, 13.0F, Fonts.MEDIUM);

        float trackX = x + 66.0F;
        float trackY = y + 8.0F;
        String dragKey = "Accent " + label;
        // The hit box reaches 10 px above the 6 px track and is 28 px tall, so it also covers the
        // 9 px knob.
        boolean dragStarted = mouse.beginDrag(dragKey, trackX, trackY - 10.0F, trackW, 28.0F);
        if (dragStarted) {
            activeChannelDrag = dragKey;
            channelDragDirty = false;
        }
        boolean dragging = mouse.isDragging(dragKey) || (dragKey.equals(activeChannelDrag) && mouse.isMouseDown());
        if (dragStarted || dragging) {
            // The mouse offset along the track maps linearly onto 0 to 255 and is clamped at both
            // ends. With trackW 244, a cursor 122 px in gives 0.5 * 255 = 127.5, which rounds to
            // 128.
            int next = Math.round(clamp((mouse.mouseX() - trackX) / trackW, 0.0F, 1.0F) * 255.0F);
            if (setChannel(label, next)) {
                channelDragDirty = true;
            }
        }
        // Release ends only this slider's drag, and channelDragDirty decides whether a single log
        // entry is written.
        if (dragKey.equals(activeChannelDrag) && mouse.isReleasedThisFrame()) {
            if (channelDragDirty) {
                BridgeLabUiSettingsBridge.logAccentChanged(currentColor());
            }
            activeChannelDrag = null;
            channelDragDirty = false;
        }

        // The knob position scales the 0 to 255 value across the track width, so 255 sits at the
        // right end.
        float knobX = trackX + trackW * value / 255.0F;
        renderer.drawRoundedRect(vg, trackX, trackY, trackW, 6.0F, CONTROL_TRACK, 3.0F);
        renderer.drawRoundedRect(vg, trackX, trackY, knobX - trackX, 6.0F, color, 3.0F);
        renderer.drawCircle(vg, knobX, trackY + 3.0F, 9.0F, WHITE);
        String display = Integer.toString(value);
        drawCenteredText(vg, display, valueX, y, valueW, 22.0F, TEXT, 12.0F, Fonts.MEDIUM);
    }

    private void drawHexField(long vg, BridgeLabMouseState mouse, float x, float y) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        boolean hovered = mouse.isHovered(x, y, 220.0F, 40.0F);
        // A click inside focuses the field, and an unconsumed click anywhere else removes focus.
        if (mouse.consumeClick("Accent Hex", x, y, 220.0F, 40.0F)) {
            hexInput.setFocused(true);
        } else if (mouse.hasAvailableClick() && !hovered) {
            hexInput.setFocused(false);
        }
        renderer.drawRoundedRect(vg, x, y, 220.0F, 40.0F, hovered ? FIELD_HOVER : FIELD, 10.0F);
        renderer.drawHollowRoundRect(vg, x, y, 220.0F, 40.0F, hexInput.isFocused() ? ACCENT : BORDER_SOFT,
                10.0F, hexInput.isFocused() ? 1.35F : 1.0F);
        float textX = x + 14.0F;
        hexInput.drawSelection(vg, textX, y, 40.0F, 13.0F, Fonts.MEDIUM, withAlpha(ACCENT, 72));
        renderer.drawText(vg, hexInput.getText(), textX, textBaseline(y, 40.0F, 13.0F), TEXT, 13.0F, Fonts.MEDIUM);
        // The caret is shown for 520 ms and hidden for the next 520 ms.
        if (hexInput.isFocused() && (System.currentTimeMillis() / 520L) % 2L == 0L) {
            float caretX = hexInput.caretX(vg, textX, 13.0F, Fonts.MEDIUM);
            renderer.drawLine(vg, caretX, y + 11.0F, caretX, y + 29.0F, 1.0F, TEXT_MUTED);
        }
    }

    private void drawPresets(long vg, BridgeLabMouseState mouse, float x, float y) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        renderer.drawText(vg, "Presets", x, y - 10.0F, TEXT_MUTED, 12.0F, Fonts.MEDIUM);
        for (int i = 0; i < PRESETS.length; i++) {
            float swatchX = x + i * 42.0F;
            boolean hovered = mouse.isHovered(swatchX, y, 30.0F, 30.0F);
            // Only the RGB bits are compared, so alpha never affects which swatch is outlined.
            boolean selected = (PRESETS[i] & 0xFFFFFF) == (currentColor() & 0xFFFFFF);
            renderer.drawRoundedRect(vg, swatchX, y, 30.0F, 30.0F, PRESETS[i], 9.0F);
            renderer.drawHollowRoundRect(vg, swatchX, y, 30.0F, 30.0F,
                    selected ? ACCENT : (hovered ? TEXT : BORDER_SOFT), 9.0F, selected ? 2.0F : 1.0F);
            if (mouse.consumeClick("Accent Preset", swatchX, y, 30.0F, 30.0F)) {
                setColor(PRESETS[i]);
            }
        }
    }

    private void drawButton(long vg, BridgeLabMouseState mouse, String label, float x, float y, float width, boolean primary) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        boolean hovered = mouse.isHovered(x, y, width, 34.0F);
        int color = primary ? (hovered ? ACCENT_HOVER : ACCENT) : (hovered ? FIELD_HOVER : FIELD);
        int text = primary ? WHITE : TEXT;
        renderer.drawRoundedRect(vg, x, y, width, 34.0F, color, 10.0F);
        drawCenteredText(vg, label, x, y, width, 34.0F, text, 13.0F, Fonts.MEDIUM);
        // Any label other than "Reset" saves and closes, which is how the Done button works.
        if (mouse.consumeClick(label, x, y, width, 34.0F)) {
            if ("Reset".equals(label)) {
                setColor(0xFF22C55E);
            } else {
                saveAndClose();
            }
        }
    }

    /**
     * Clamps to 0 to 255 and returns false when the channel already holds that value, so an
     * unchanged drag frame neither rewrites the hex text nor marks the drag dirty. Any label other
     * than "Red" or "Green" sets blue.
     */
    private boolean setChannel(String label, int value) {
        int clamped = Math.max(0, Math.min(255, value));
        if ("Red".equals(label)) {
            if (red == clamped) {
                return false;
            }
            red = clamped;
        } else if ("Green".equals(label)) {
            if (green == clamped) {
                return false;
            }
            green = clamped;
        } else {
            if (blue == clamped) {
                return false;
            }
            blue = clamped;
        }
        updateHexFromColor();
        return true;
    }

    /**
     * Forces full alpha and returns early when the RGB already matches, so picking the already
     * selected swatch logs nothing.
     */
    private void setColor(int color) {
        int normalized = 0xFF000000 | (color & 0xFFFFFF);
        if (currentColor() == normalized) {
            return;
        }
        this.red = (normalized >> 16) & 0xFF;
        this.green = (normalized >> 8) & 0xFF;
        this.blue = normalized & 0xFF;
        updateHexFromColor();
        BridgeLabUiSettingsBridge.logAccentChanged(currentColor());
    }

    private void applyHexIfComplete() {
        // Only seven-character text is parsed. Its first character, which toHex writes as '#', is
        // skipped and the other six are read as hex, so "#3B82F6" applies 0xFF3B82F6. Shorter text
        // left over from typing does nothing.
        if (hexInput.getText().length() != 7) {
            return;
        }
        try {
            setColor(0xFF000000 | Integer.parseInt(hexInput.getText().substring(1), 16));
        } catch (NumberFormatException ignored) {
            // Text that is not valid hex leaves the color unchanged.
        }
    }

    private void updateHexFromColor() {
        hexInput.setText(toHex(currentColor()));
    }

    private int currentColor() {
        return 0xFF000000 | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }

    /**
     * Returns to the parent screen, or to a new BridgeLabGui when there is none, without storing
     * the color.
     */
    private void close() {
        Minecraft.func_71410_x().func_147108_a(parent == null ? new BridgeLabGui() : parent);
    }

    private void saveAndClose() {
        int color = currentColor();
        BridgeLabUiSettingsBridge.setAccentColor(color);
        BridgeLabUiSettingsBridge.logAccentSaved(color);
        close();
    }

    /**
     * Drops the alpha and pads to six uppercase digits, so 0xFF0A0B0C becomes "#0A0B0C"; Locale.US
     * keeps the format independent of the default locale.
     */
    private static String toHex(int color) {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
