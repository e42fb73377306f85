/*
 * Full-screen editor that lets the user move and rescale the HUD card on a scaled preview of the
 * game screen, then writes the result through BridgeLabUiSettingsBridge. Each draw frame captures
 * the mouse, fits a stage to the window at the game's aspect ratio, and maps the stored position
 * (in game scaled-resolution units) onto that stage. Dragging with centre snapping, a scale slider
 * and Reset/Done buttons edit the hudX, hudY and hudScale fields, and clampHudPosition runs after
 * every change to keep the card inside the game screen. Settings are written only by Reset, Done
 * or the save key; the cancel key leaves them as loaded.
 */
package cxwb.bridgelab.client.ui;

import cc.polyfrost.oneconfig.libs.universal.UKeyboard;
import cc.polyfrost.oneconfig.libs.universal.UResolution;
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Fonts;
import cc.polyfrost.oneconfig.utils.InputHandler;
import cc.polyfrost.oneconfig.utils.gui.OneUIScreen;

import cxwb.bridgelab.BridgeLabMod;
import cxwb.bridgelab.client.BridgeLabEventHandler;
import cxwb.bridgelab.client.hud.BridgeLabHudRenderer;
import cxwb.bridgelab.client.ui.theme.BridgeLabColors;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;

public final class BridgeLabHudEditorGui extends OneUIScreen {
    /**
     * Minimum gap, in game units, between the HUD card and every screen edge, used by both
     * clampHudPosition and applySnap.
     */
    private static final int PREVIEW_PADDING = 8;
    /**
     * Distance in game units between card centre and screen centre within which a drag snaps to
     * the centre line.
     */
    private static final int SNAP_THRESHOLD = 8;

    private final GuiScreen parent;

    /**
     * Working copy of the HUD position in game scaled-resolution units, not window pixels;
     * converted to stage coordinates only when drawing.
     */
    private int hudX;
    private int hudY;
    private float hudScale;
    /**
     * Set by applySnap during a drag and reset every frame, so a guide line is drawn only on
     * frames where that axis snapped.
     */
    private boolean showVerticalGuide;
    private boolean showHorizontalGuide;

    BridgeLabHudEditorGui(GuiScreen parent) {
        this.parent = parent;
        this.hudX = BridgeLabUiSettingsBridge.currentHudX();
        this.hudY = BridgeLabUiSettingsBridge.currentHudY();
        this.hudScale = BridgeLabUiSettingsBridge.currentHudScale();
        // Clamps immediately so a stored position that no longer fits the current resolution or
        // scale is corrected before the first frame.
        clampHudPosition();
        BridgeLabUiSettingsBridge.applyBridgeLabThemeFromRuntime();
    }

    @Override
    public void draw(long vg, float partialTicks, InputHandler inputHandler) {
        // Without a handler a fresh one with all input blocked is used, so capture still runs and
        // the edge tracking in BridgeLabMouseState advances.
        if (inputHandler == null) {
            inputHandler = new InputHandler();
            inputHandler.blockAllInput();
        }

        // Must be captured once per frame before any widget asks about clicks or drags, since the
        // press and release edges come from comparing with the previous capture.
        BridgeLabMouseState mouse = BridgeLabMouseState.capture(inputHandler);

        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        int windowWidth = UResolution.getWindowWidth();
        int windowHeight = UResolution.getWindowHeight();

        ScaledResolution gameResolution = new ScaledResolution(Minecraft.func_71410_x());
        // Guarded to at least 1 because both values are later used as divisors when mapping
        // between game units and stage pixels.
        int gameWidth = Math.max(1, gameResolution.func_78326_a());
        int gameHeight = Math.max(1, gameResolution.func_78328_b());

        // Preview stage that mirrors the game's aspect ratio.
        float margin = 36f;
        float maxStageW = Math.max(240f, windowWidth - margin * 2f);
        float maxStageH = Math.max(180f, windowHeight - 142f);
        // Picks the largest scale at which the whole game screen fits, then limits it to 0.50 to
        // 1.60. Example: window 1920x1080 and game 960x540 give limits 1848/960 = 1.925 and
        // 938/540 = 1.737; the smaller, 1.737, is capped to 1.60, so the stage is 1536x864 at x =
        // 192.
        float stageScale = Math.min(maxStageW / gameWidth, maxStageH / gameHeight);
        stageScale = Math.max(0.50f, Math.min(1.60f, stageScale));
        float stageW = gameWidth * stageScale;
        float stageH = gameHeight * stageScale;
        float stageX = (windowWidth - stageW) / 2f;
        float stageY = 76f;

        renderer.drawRoundedRect(vg, 0f, 0f, windowWidth, windowHeight,
            BridgeLabVisuals.withAlpha(BridgeLabColors.BACKGROUND, 230), 0f);

        renderer.drawText(vg, "Edit HUD", margin, 44f, BridgeLabColors.TEXT, 24f, Fonts.SEMIBOLD);
        renderer.drawText(vg, "Drag the preview, adjust scale, then save.", margin, 66f,
            BridgeLabColors.TEXT_MUTED, 12f, Fonts.MEDIUM);

        renderer.drawDropShadow(vg, stageX, stageY, stageW, stageH, 20f, 0f, 8f);
        renderer.drawRoundedRect(vg, stageX, stageY, stageW, stageH, BridgeLabColors.PANEL, 14f);
        renderer.drawHollowRoundRect(vg, stageX, stageY, stageW, stageH, BridgeLabColors.BORDER_SOFT, 14f, 1f);

        clampHudPosition();
        BridgeLabHudRenderer hudRenderer = getHudRenderer();
        BridgeLabHudRenderer.HudCard card = hudRenderer.measureEditorPreviewCard(hudScale);
        float runtimeW = card.scaledWidth;
        float runtimeH = card.scaledHeight;

        // Minimum preview size of 42x24 keeps a very small card large enough to grab with the
        // mouse.
        float previewW = Math.max(42f, (runtimeW / gameWidth) * stageW);
        float previewH = Math.max(24f, (runtimeH / gameHeight) * stageH);
        float previewX = stageX + ((float) hudX / gameWidth) * stageW;
        float previewY = stageY + ((float) hudY / gameHeight) * stageH;

        showVerticalGuide = false;
        showHorizontalGuide = false;

        // A drag starts only on the frame the press lands on the preview and continues while the
        // button stays down, even if the cursor leaves the card.
        if (mouse.beginDrag("HUD Preview", previewX, previewY, previewW, previewH)
            || mouse.isDragging("HUD Preview")) {
            // Converts the cursor to a game-unit position with the card centred on it, so the card
            // does not jump by the grab offset; Math.max guards the divisor.
            float desiredRuntimeX = ((mouse.mouseX() - stageX) / Math.max(1f, stageW)) * gameWidth - runtimeW / 2f;
            float desiredRuntimeY = ((mouse.mouseY() - stageY) / Math.max(1f, stageH)) * gameHeight - runtimeH / 2f;
            float[] snapped = applySnap(desiredRuntimeX, desiredRuntimeY, runtimeW, runtimeH, gameWidth, gameHeight);
            hudX = Math.round(snapped[0]);
            hudY = Math.round(snapped[1]);
            // Clamping after rounding, then recomputing the preview rectangle, makes the card
            // drawn this frame match the stored position exactly.
            clampHudPosition();
            card = hudRenderer.measureEditorPreviewCard(hudScale);
            runtimeW = card.scaledWidth;
            runtimeH = card.scaledHeight;
            previewW = Math.max(42f, (runtimeW / gameWidth) * stageW);
            previewH = Math.max(24f, (runtimeH / gameHeight) * stageH);
            previewX = stageX + ((float) hudX / gameWidth) * stageW;
            previewY = stageY + ((float) hudY / gameHeight) * stageH;
        }

        if (showVerticalGuide) {
            renderer.drawLine(vg, stageX + stageW / 2f, stageY + 8f, stageX + stageW / 2f, stageY + stageH - 8f,
                1.2f, BridgeLabVisuals.withAlpha(BridgeLabColors.ACCENT, 128));
        }
        if (showHorizontalGuide) {
            renderer.drawLine(vg, stageX + 8f, stageY + stageH / 2f, stageX + stageW - 8f, stageY + stageH / 2f,
                1.2f, BridgeLabVisuals.withAlpha(BridgeLabColors.ACCENT, 128));
        }

        // The card is drawn at its runtime scale times the stage scale so its size relative to the
        // stage matches its size on the real screen.
        BridgeLabHudRenderer.drawHudCard(vg, card, previewX, previewY, card.renderScale * stageScale,
            mouse.isDragging("HUD Preview"), true);

        float controlsY = windowHeight - 54f;
        drawScaleSlider(vg, mouse, margin, controlsY);
        drawButton(vg, mouse, "Reset", windowWidth - 286f, controlsY - 6f, 104f, false);
        drawButton(vg, mouse, "Done", windowWidth - 166f, controlsY - 6f, 104f, true);

        String meta = String.format(Locale.US, "Position %d, %d  |  Scale %.2fx",
            hudX, hudY, hudScale);
        renderer.drawText(vg, meta, margin, windowHeight - 20f, BridgeLabColors.TEXT_MUTED, 12f, Fonts.MEDIUM);
    }

    @Override
    public void onKeyPressed(int keyCode, char typedChar, UKeyboard.Modifiers modifiers) {
        // Cancel key returns to the parent without writing anything; unsaved edits are dropped.
        if (keyCode == 1) {
            close();
            return;
        }
        if (keyCode == 28 || keyCode == 156) {
            saveAndClose();
            return;
        }
        if (keyCode == 46) {
            centerHud();
            return;
        }
        // Step is 10 when GuiScreen.func_146272_n() reports true, otherwise 1; nudged values are
        // clamped so they cannot leave the padded screen area.
        int step = GuiScreen.func_146272_n() ? 10 : 1;
        if (keyCode == 203 || keyCode == 205 || keyCode == 200 || keyCode == 208) {
            if (keyCode == 203) {
                hudX -= step;
            } else if (keyCode == 205) {
                hudX += step;
            } else if (keyCode == 200) {
                hudY -= step;
            } else {
                hudY += step;
            }
            clampHudPosition();
            return;
        }
        // Keys not handled here fall through to the base screen's handling.
        super.onKeyPressed(keyCode, typedChar, modifiers);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    private void drawScaleSlider(long vg, BridgeLabMouseState mouse, float x, float y) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        float trackX = x + 52f;
        float trackW = 300f;
        float trackY = y + 9f;

        // The hit area extends 10 above the 5-high track and is 28 high so the thin track and knob
        // are easy to grab.
        if (mouse.beginDrag("HUD Scale", trackX, trackY - 10f, trackW, 28f) || mouse.isDragging("HUD Scale")) {
            float position = clamp((mouse.mouseX() - trackX) / trackW, 0f, 1f);
            // Maps the track fraction to a scale from 0.60 to 1.25 rounded to two decimals.
            // Example: cursor 60 past trackX gives 0.2, so 0.60 + 0.13 = 0.73. The position is
            // re-clamped because a larger card may no longer fit where it was.
            hudScale = Math.round((0.60f + position * 0.65f) * 100f) / 100f;
            clampHudPosition();
        }

        // Knob position is derived back from hudScale, so keyboard-free resets and drags both draw
        // consistently.
        float position = clamp((hudScale - 0.60f) / 0.65f, 0f, 1f);
        renderer.drawText(vg, "Scale", x, y + 15f, BridgeLabColors.TEXT_MUTED, 13f, Fonts.MEDIUM);
        renderer.drawRoundedRect(vg, trackX, trackY, trackW, 5f, BridgeLabColors.CONTROL_TRACK, 3f);
        renderer.drawRoundedRect(vg, trackX, trackY, trackW * position, 5f, BridgeLabColors.ACCENT, 3f);
        renderer.drawCircle(vg, trackX + trackW * position, trackY + 2.5f, 9f, BridgeLabColors.WHITE);
        renderer.drawCircle(vg, trackX + trackW * position, trackY + 2.5f, 5f, BridgeLabColors.ACCENT);
    }

    private void drawButton(long vg, BridgeLabMouseState mouse, String label, float x, float y, float width, boolean primary) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        boolean hovered = mouse.isHovered(x, y, width, 34f);
        int color = primary
            ? (hovered ? BridgeLabColors.ACCENT_HOVER : BridgeLabColors.ACCENT)
            : (hovered ? BridgeLabColors.FIELD_HOVER : BridgeLabColors.FIELD);
        int text = primary ? BridgeLabColors.WHITE : BridgeLabColors.TEXT;

        renderer.drawRoundedRect(vg, x, y, width, 34f, color, 10f);
        float textWidth = renderer.getTextWidth(vg, label, 13f, Fonts.MEDIUM);
        renderer.drawText(vg, label, x + (width - textWidth) / 2f,
            BridgeLabVisuals.textBaseline(y, 34f, 13f), text, 13f, Fonts.MEDIUM);

        // Activation happens on release over the button after a press that also started on it; the
        // label string doubles as the component id.
        if (mouse.consumeClick(label, x, y, width, 34f)) {
            if ("Reset".equals(label)) {
                // Reset restores 10,10 at scale 1.0 and saves at once without closing; clamping
                // still applies, so on a very small screen the stored position may differ from
                // 10,10.
                hudX = 10;
                hudY = 10;
                hudScale = 1.0f;
                clampHudPosition();
                BridgeLabUiSettingsBridge.setHudPositionAndScale(hudX, hudY, hudScale);
            } else {
                saveAndClose();
            }
        }
    }

    private void saveAndClose() {
        clampHudPosition();
        BridgeLabUiSettingsBridge.setHudPositionAndScale(hudX, hudY, hudScale);
        close();
    }

    private void close() {
        // Falls back to a new BridgeLabGui when no parent screen was given.
        Minecraft.func_71410_x().func_147108_a(parent == null ? new BridgeLabGui() : parent);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void clampHudPosition() {
        ScaledResolution resolution = new ScaledResolution(Minecraft.func_71410_x());
        int screenWidth = Math.max(1, resolution.func_78326_a());
        int screenHeight = Math.max(1, resolution.func_78328_b());
        BridgeLabHudRenderer.HudCard card = getHudRenderer().measureEditorPreviewCard(hudScale);
        int runtimeW = card.scaledWidth;
        int runtimeH = card.scaledHeight;
        int minRuntimeX = PREVIEW_PADDING;
        int minRuntimeY = PREVIEW_PADDING;
        // If the card plus padding is wider or taller than the screen, the maximum collapses to
        // the minimum and the card is pinned at 8. Example: screen 960 wide, card 200 wide gives
        // the range 8 to 752.
        int maxRuntimeX = Math.max(minRuntimeX, screenWidth - runtimeW - PREVIEW_PADDING);
        int maxRuntimeY = Math.max(minRuntimeY, screenHeight - runtimeH - PREVIEW_PADDING);
        hudX = clampInt(hudX, minRuntimeX, maxRuntimeX);
        hudY = clampInt(hudY, minRuntimeY, maxRuntimeY);
    }

    private float[] applySnap(float runtimeX, float runtimeY, float runtimeW, float runtimeH,
                              int screenWidth, int screenHeight) {
        showVerticalGuide = false;
        showHorizontalGuide = false;
        float centerX = runtimeX + runtimeW / 2f;
        float centerY = runtimeY + runtimeH / 2f;
        float screenCenterX = screenWidth / 2f;
        float screenCenterY = screenHeight / 2f;

        // Compares card centre with screen centre in game units. Example: screen 960, card 200,
        // desired x 372 gives centre 472, 8 from 480, so x snaps to 380 and the vertical guide
        // shows.
        if (Math.abs(centerX - screenCenterX) <= SNAP_THRESHOLD) {
            runtimeX = screenCenterX - runtimeW / 2f;
            showVerticalGuide = true;
        }
        if (Math.abs(centerY - screenCenterY) <= SNAP_THRESHOLD) {
            runtimeY = screenCenterY - runtimeH / 2f;
            showHorizontalGuide = true;
        }

        // Keep HUD fully inside visible game space.
        int maxX = Math.max(PREVIEW_PADDING, Math.round(screenWidth - runtimeW - PREVIEW_PADDING));
        int maxY = Math.max(PREVIEW_PADDING, Math.round(screenHeight - runtimeH - PREVIEW_PADDING));
        runtimeX = clamp(runtimeX, PREVIEW_PADDING, maxX);
        runtimeY = clamp(runtimeY, PREVIEW_PADDING, maxY);

        return new float[] {runtimeX, runtimeY};
    }

    private void centerHud() {
        ScaledResolution resolution = new ScaledResolution(Minecraft.func_71410_x());
        int screenWidth = Math.max(1, resolution.func_78326_a());
        int screenHeight = Math.max(1, resolution.func_78328_b());
        BridgeLabHudRenderer.HudCard card = getHudRenderer().measureEditorPreviewCard(hudScale);
        // Centres the card on both axes, then clamps in case the card is larger than the screen
        // minus padding.
        hudX = Math.round((screenWidth - card.scaledWidth) / 2f);
        hudY = Math.round((screenHeight - card.scaledHeight) / 2f);
        clampHudPosition();
    }

    /**
     * Prefers the live renderer from the event handler; otherwise builds a standalone one whose
     * engine and config may be null when the mod instance is missing, used only for measuring and
     * drawing the preview.
     */
    private BridgeLabHudRenderer getHudRenderer() {
        BridgeLabMod mod = BridgeLabMod.getInstance();
        BridgeLabEventHandler eventHandler = mod == null ? null : mod.getEventHandler();
        if (eventHandler != null) {
            return eventHandler.getHudRenderer();
        }
        return new BridgeLabHudRenderer(mod == null ? null : mod.getEngine(), mod == null ? null : mod.getConfig());
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
