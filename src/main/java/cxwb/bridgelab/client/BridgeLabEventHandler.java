/*
 * Routes Forge client events into the BridgeLab runtime. Each tick start lets the engine begin its
 * tick. Each tick end first syncs the world key and OneConfig values, then advances the engine,
 * passes any detected placement to the session and dev recorders, handles guided auto-return and
 * updates the coach cue sound. Text-overlay rendering draws the HUD and an optional developer
 * overlay built from the engine's last debug snapshot. Key input opens the UI or fires preset and
 * core-action keybinds. The tick counter, edge flags and cue cooldown are cleared whenever the
 * world key changes.
 */
package cxwb.bridgelab.client;

import cxwb.bridgelab.BridgeLabMod;
import cxwb.bridgelab.client.hud.BridgeLabHudRenderer;
import cxwb.bridgelab.client.input.BridgeLabKeybinds;
import cxwb.bridgelab.client.ui.BridgeLabGui;
import cxwb.bridgelab.client.ui.BridgeLabUiSettingsBridge;
import cxwb.bridgelab.client.ui.draw.UiDraw;
import cxwb.bridgelab.client.ui.legacy.oneconfig.BridgeLabOneConfig;
import cxwb.bridgelab.client.ui.theme.UiTheme;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.coaching.BridgeLabPracticeHelper;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import cxwb.bridgelab.features.sessions.BridgeLabDevRecorder;
import cxwb.bridgelab.features.sessions.BridgeLabSessionRecorder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;

public class BridgeLabEventHandler {
    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");
    /**
     * Minimum gap in milliseconds between two cue sounds, compared against
     * System.currentTimeMillis in syncCueSound.
     */
    private static final long CUE_SOUND_COOLDOWN_MS = 120L;
    private static final ResourceLocation CUE_SOUND = new ResourceLocation("note.pling");

    private final Minecraft mc;
    private final BridgeLabDetectionEngine engine;
    private final BridgeLabSessionRecorder recorder;
    private final BridgeLabDevRecorder devRecorder;
    private final BridgeLabConfig config;
    private final BridgeLabKeybinds keybinds;
    private final BridgeLabHudRenderer hudRenderer;
    private final BridgeLabPracticeHelper practiceHelper;

    /**
     * Counts end-phase ticks since construction or the last world change; it is passed to the dev
     * recorder as the tick index.
     */
    private long tickCounter;
    private long lastCueSoundMs;
    /**
     * Hold the previous tick's values so a held state becomes a rising edge: something counts only
     * on the tick it goes from false to true.
     */
    private boolean previousUseItemDown;
    private boolean previousCoachReady;
    /**
     * Starts empty, so a first tick with no world matches it and causes no reset, while a first
     * tick inside a world differs and does.
     */
    private String lastWorldKey = "";

    public BridgeLabEventHandler(
            BridgeLabDetectionEngine engine,
            BridgeLabSessionRecorder recorder,
            BridgeLabDevRecorder devRecorder,
            BridgeLabConfig config,
            BridgeLabKeybinds keybinds
    ) {
        this.mc = Minecraft.func_71410_x();
        this.engine = engine;
        this.recorder = recorder;
        this.devRecorder = devRecorder;
        this.config = config;
        this.keybinds = keybinds;
        this.config.hideRuntimeOverlays();
        this.hudRenderer = new BridgeLabHudRenderer(engine, config);
        this.practiceHelper = new BridgeLabPracticeHelper(config, engine);
    }

    @SubscribeEvent
    public void onClientTickStart(TickEvent.ClientTickEvent event) {
        // Forge fires ClientTickEvent in both phases; this method takes only START and
        // onClientTickEnd takes only END.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        engine.onClientTickStart();
    }

    @SubscribeEvent
    public void onClientTickEnd(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // World sync runs first, so a world change resets the engine and recorders before this
        // tick's detection runs.
        syncWorldContext();
        BridgeLabOneConfig.syncToRuntime();

        boolean useItemDown = mc.field_71474_y != null && mc.field_71474_y.field_74313_G.func_151470_d();
        // Rising edge: if the key is held for three ticks, this gives true, false, false.
        boolean useItemPressedEdge = useItemDown && !previousUseItemDown;
        previousUseItemDown = useItemDown;

        // The counter is incremented after the engine runs, so the first tick after a reset is
        // recorded as tick 1.
        boolean placementDetected = engine.onClientTickEnd();
        tickCounter++;

        if (placementDetected) {
            BridgeLabDetectionEngine.PlacementEvent placementEvent = engine.getPlacementEvent();
            if (recorder.isRecording()) {
                recorder.recordPlacement(placementEvent);
            }
            // Dev capture also requires developer mode at the moment of the event, so turning the
            // mode off stops capture even while the dev recorder reports it is recording.
            if (config.isDeveloperModeEnabled() && devRecorder.isRecording()) {
                devRecorder.recordPlacement(placementEvent);
            }
        }

        if (engine.consumeGuidedAutoReturnRequest()) {
            // The confirmation appears only when the return succeeds; with debug logging on, the
            // outcome is logged either way.
            boolean autoReturnSuccess = practiceHelper.autoReturnToMarkedStart();
            if (autoReturnSuccess) {
                practiceHelper.showReturnedToStart(recorder);
            }
            if (config.isDebugLoggingEnabled()) {
                LOGGER.info("BridgeLab guided auto return {}", autoReturnSuccess ? "completed" : "failed");
            }
        }

        // Cue sound is synced after detection so it reflects this tick's coach readiness.
        syncCueSound(System.currentTimeMillis());

        if (config.isDeveloperModeEnabled() && devRecorder.isRecording()) {
            devRecorder.recordTick(tickCounter, useItemPressedEdge);
        }
    }

    @SubscribeEvent
    public void onRenderOverlay(RenderGameOverlayEvent.Post event) {
        // Forge posts this event for each overlay element; filtering to TEXT draws the HUD and dev
        // overlay once per frame.
        if (event.type != RenderGameOverlayEvent.ElementType.TEXT) {
            return;
        }

        hudRenderer.render();
        renderDevOverlay();
    }

    @SubscribeEvent
    public void onRenderWorld(RenderWorldLastEvent event) {
        engine.renderWorldOutlines(event.partialTicks);
    }

    @SubscribeEvent
    public void onKeyInput(InputEvent.KeyInputEvent event) {
        // Recorded before the key-state check, so key releases reach the dev recorder as well as
        // presses.
        if (config.isDeveloperModeEnabled() && devRecorder.isRecording()) {
            devRecorder.recordKeyboardEvent();
        }
        Keyboard.getEventKey();
        boolean state = Keyboard.getEventKeyState();
        // The panel key and the alternate key are checked only on key-down and take precedence
        // over every other binding; either one opens the same UI and ends handling for this event.
        if (state && keybinds != null && keybinds.consumeOpenPanelPress()) {
            openBridgeLabUi();
            return;
        }
        if (state && keybinds != null && keybinds.consumeBridgeLabUiAlternatePress()) {
            openBridgeLabUi();
            return;
        }
        if (!state) {
            return;
        }
        // Presets and core actions fire only when no screen is open.
        if (mc.field_71462_r != null || keybinds == null) {
            return;
        }

        boolean handled = false;
        BridgeLabConfig.GuidedPreset preset;
        // Each loop drains every queued trigger, so several presses queued before this event are
        // all applied. After each preset, its status text is shown and the training settings are
        // mirrored to the UI.
        while ((preset = keybinds.consumeTriggeredPreset()) != null) {
            showKeybindStatus(engine.applyGuidedPreset(preset));
            BridgeLabUiSettingsBridge.mirrorTraining(config);
            handled = true;
        }

        BridgeLabConfig.CoreActionKeybind action;
        while ((action = keybinds.consumeTriggeredAction()) != null) {
            triggerCoreAction(action);
            handled = true;
        }

        if (handled) {
            return;
        }
    }

    @SubscribeEvent
    public void onMouseInput(InputEvent.MouseInputEvent event) {
        if (config.isDeveloperModeEnabled() && devRecorder.isRecording()) {
            devRecorder.recordMouseEvent();
        }
    }

    private void openBridgeLabUi() {
        // Does nothing when a screen is already showing.
        if (mc.field_71462_r != null) {
            return;
        }
        // The first-run hint is dismissed before the renderer check, so it is dismissed even if
        // preparing the renderer fails and no screen opens.
        config.dismissFirstRunHint();
        LOGGER.info("[BRIDGELAB_UI] Opening BridgeLab UI");
        if (!BridgeLabGui.prepareRenderer(LOGGER)) {
            return;
        }
        mc.func_147108_a(new BridgeLabGui());
        // Any Throwable from this call is swallowed, so it cannot undo the screen that was just
        // displayed.
        try {
            mc.func_71364_i();
        } catch (Throwable ignored) {
        }
        LOGGER.info("[BRIDGELAB_UI] Current screen after open -> {}", mc.field_71462_r == null ? "null" : mc.field_71462_r.getClass().getSimpleName());
    }

    private void openLegacyOneConfigUi() {
        BridgeLabMod mod = BridgeLabMod.getInstance();
        if (mod == null || mc.field_71462_r != null) {
            return;
        }
        config.dismissFirstRunHint();
        LOGGER.info("[BridgeLab] Opening legacy OneConfig UI");
        mod.openLegacyOneConfigUi();
    }

    private void showKeybindStatus(String statusText) {
        // Null or empty text shows nothing, so callers can pass along a preset result that has
        // nothing to report.
        if (statusText == null || statusText.isEmpty()) {
            return;
        }
        if (mc.field_71456_v != null) {
            mc.field_71456_v.func_110326_a(statusText, false);
        }
    }

    private void triggerCoreAction(BridgeLabConfig.CoreActionKeybind action) {
        if (action == null) {
            return;
        }
        // In server safe mode every core action is refused with a status message before any
        // practice helper call is made.
        if (config.isMultiplayerSafeMode()) {
            showKeybindStatus("Disabled in Server Safe Mode");
            return;
        }
        BridgeLabPracticeHelper.Result result;
        switch (action) {
            case MARK_START:
                result = practiceHelper.markStartPoint();
                break;
            case RESET_DRILL:
                result = practiceHelper.resetGuidedDrill();
                break;
            case RETURN_TO_START:
                result = practiceHelper.resetToMarkedStart();
                break;
            default:
                return;
        }
        // Successful return and reset actions go to showReturnResult, which also receives the
        // session recorder. Every other outcome, including a null result, a failed return or a
        // mark-start, goes to showResult.
        if (action == BridgeLabConfig.CoreActionKeybind.RETURN_TO_START
                || action == BridgeLabConfig.CoreActionKeybind.RESET_DRILL) {
            if (result != null && result.success) {
                practiceHelper.showReturnResult(result, recorder);
                return;
            }
        }
        practiceHelper.showResult(result);
    }

    private void renderDevOverlay() {
        if (!config.isDeveloperModeEnabled() || !config.isDevOverlayEnabled() || mc.field_71466_p == null) {
            return;
        }

        UiTheme theme = UiTheme.resolve(config.getTheme());
        BridgeLabDetectionEngine.DebugSnapshot snapshot = engine.getLastDebugSnapshot();
        String[] lines = buildDevOverlayLines(snapshot);
        // These layout constants must match those in getDevOverlayBounds, which recomputes the
        // same size for clamping; changing only one would make the clamped box and the drawn box
        // disagree.
        int padding = 9;
        int headerHeight = 24;
        int lineHeight = mc.field_71466_p.field_78288_b + 2;
        int rawWidth = 0;

        for (String line : lines) {
            rawWidth = Math.max(rawWidth, mc.field_71466_p.func_78256_a(line));
        }
        // Width is at least 230: if the widest line is 150 pixels, 150 + 18 = 168 is raised to
        // 230; if it is 250, the width is 268.
        rawWidth = Math.max(230, rawWidth + padding * 2);
        // Example with 9 lines and a font height of 9: lineHeight is 11, so the height is 24 + 99
        // + 18 = 141.
        int rawHeight = headerHeight + lines.length * lineHeight + padding * 2;
        BridgeLabHudRenderer.HudBounds bounds = getDevOverlayBounds();
        float overlayScale = BridgeLabHudRenderer.getDevOverlayRenderScale(mc, config);

        // Translating and then scaling lets the box be drawn in unscaled units from 0,0 while
        // landing at bounds.x, bounds.y. This push is balanced by the pop at the end.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(bounds.x, bounds.y, 0.0F);
        GlStateManager.func_179152_a(overlayScale, overlayScale, 1.0F);
        UiDraw.drawShadow(theme, 0, 0, rawWidth, rawHeight, 10);
        UiDraw.drawPaneSurface(theme, 0, 0, rawWidth, rawHeight, 10);
        UiDraw.drawRoundedRect(9, 9, 4, 14, 2, theme.accentStrong);
        mc.field_71466_p.func_78276_b("BridgeLab Dev", 18, 10, theme.text);
        mc.field_71466_p.func_78276_b(
                "classifier",
                rawWidth - mc.field_71466_p.func_78256_a("classifier") - 10,
                10,
                theme.muted
        );

        for (int index = 0; index < lines.length; index++) {
            mc.field_71466_p.func_78276_b(
                    lines[index],
                    padding,
                    padding + headerHeight + index * lineHeight,
                    index == 0 ? theme.subtle : theme.text
            );
        }
        GlStateManager.func_179121_F();
    }

    /**
     * Returns the on-screen box in scaled GUI pixels, clamped so it stays at least margin pixels
     * inside each screen edge. With no font renderer it returns the configured position with zero
     * size and no clamping.
     */
    public BridgeLabHudRenderer.HudBounds getDevOverlayBounds() {
        if (mc.field_71466_p == null) {
            int x = BridgeLabHudRenderer.scaleBaseUiCoordinate(mc, config.getDevOverlayX());
            int y = BridgeLabHudRenderer.scaleBaseUiCoordinate(mc, config.getDevOverlayY());
            return new BridgeLabHudRenderer.HudBounds(x, y, 0, 0);
        }

        String[] lines = buildDevOverlayLines(engine.getLastDebugSnapshot());
        int boxWidth = 0;
        for (String line : lines) {
            boxWidth = Math.max(boxWidth, mc.field_71466_p.func_78256_a(line));
        }
        int padding = 9;
        int headerHeight = 24;
        int lineHeight = mc.field_71466_p.field_78288_b + 2;
        int rawHeight = headerHeight + lines.length * lineHeight + padding * 2;
        int rawWidth = Math.max(230, boxWidth + padding * 2);
        float overlayScale = BridgeLabHudRenderer.getDevOverlayRenderScale(mc, config);
        ScaledResolution resolution = new ScaledResolution(mc);
        int screenWidth = resolution.func_78326_a();
        int screenHeight = resolution.func_78328_b();
        // Size after scaling: raw 230 by 141 at scale 0.8 gives 184 by 113.
        int width = Math.round(rawWidth * overlayScale);
        int height = Math.round(rawHeight * overlayScale);
        int margin = Math.max(8, BridgeLabHudRenderer.scaleBaseUiCoordinate(mc, 8));
        // The clamp order lets the margin win. If the screen is narrower than width plus two
        // margins, min yields a value below margin and max raises it back to margin.
        int x = Math.max(margin, Math.min(
                BridgeLabHudRenderer.scaleBaseUiCoordinate(mc, config.getDevOverlayX()),
                screenWidth - width - margin
        ));
        int y = Math.max(margin, Math.min(
                BridgeLabHudRenderer.scaleBaseUiCoordinate(mc, config.getDevOverlayY()),
                screenHeight - height - margin
        ));
        return new BridgeLabHudRenderer.HudBounds(x, y, width, height);
    }

    private String[] buildDevOverlayLines(BridgeLabDetectionEngine.DebugSnapshot snapshot) {
        // With no snapshot, three placeholder lines are shown, and their size drives the layout in
        // the same way.
        if (snapshot == null) {
            return new String[]{
                    "Visible " + BridgeLabDetectionEngine.getStateDisplayName(engine.getState()),
                    "Classifier waiting",
                    "No debug snapshot yet"
            };
        }
        return new String[]{
                "Visible " + BridgeLabDetectionEngine.getStateDisplayName(engine.getState())
                        + " | Classifier " + BridgeLabDetectionEngine.getModeDisplayName(snapshot.state)
                        + " | " + formatPercent(snapshot.confidence),
                "Horizontal " + formatDouble(snapshot.horizontalTrend)
                        + " | Vertical " + formatDouble(snapshot.verticalTrend),
                "Crouch " + formatState(snapshot.crouchActive)
                        + " | Jump " + formatState(snapshot.jumpActive)
                        + " | Use " + formatState(snapshot.useItemActive),
                "Move F/B/L/R " + formatState(snapshot.forwardActive) + "/"
                        + formatState(snapshot.backActive) + "/"
                        + formatState(snapshot.leftActive) + "/"
                        + formatState(snapshot.rightActive),
                "Crouch window " + formatPercent(snapshot.crouchRatio)
                        + " | Rhythm " + formatPercent(snapshot.crouchRhythmConsistency),
                "Use rhythm " + formatPercent(snapshot.useRhythmConsistency)
                        + " | Jump window " + formatPercent(snapshot.jumpRatio),
                "Outward " + formatPercent(snapshot.outwardRatio)
                        + " | Stair " + formatPercent(snapshot.staircaseRatio)
                        + " | Same column " + formatPercent(snapshot.sameColumnRatio),
                "Interval " + snapshot.intervalMs + "ms",
                "Why " + snapshot.reason
        };
    }

    /**
     * Rounds a fraction to a whole percent, e.g. 0.876 gives 88%.
     */
    private String formatPercent(double value) {
        return Integer.toString((int) Math.round(value * 100.0)) + "%";
    }

    /**
     * Keeps at most two decimals, e.g. 1.23456 gives 1.23. Double.toString drops trailing zeros,
     * so 0.5 prints as 0.5.
     */
    private String formatDouble(double value) {
        return Double.toString(Math.round(value * 100.0) / 100.0);
    }

    private String formatState(boolean active) {
        return active ? "On" : "Off";
    }

    public BridgeLabHudRenderer getHudRenderer() {
        return hudRenderer;
    }

    private void syncWorldContext() {
        String nextWorldKey = resolveWorldKey();
        // The active world key is pushed to config on every tick, but the reset runs only when the
        // key differs from the last one seen. lastWorldKey is updated after the handling.
        String previousWorldKey = lastWorldKey == null ? "" : lastWorldKey;
        config.setActiveWorldKey(nextWorldKey);
        if (!previousWorldKey.equals(nextWorldKey)) {
            handleWorldContextChanged(previousWorldKey, nextWorldKey);
            lastWorldKey = nextWorldKey;
        }
    }

    private String resolveWorldKey() {
        // A missing world, save handler or directory name, or any Throwable, gives the empty
        // string, which stands for no world.
        if (mc.field_71441_e == null) {
            return "";
        }
        try {
            ISaveHandler saveHandler = mc.field_71441_e.func_72860_G();
            if (saveHandler == null) {
                return "";
            }
            String worldDirectory = saveHandler.func_75760_g();
            return worldDirectory == null ? "" : worldDirectory.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private void handleWorldContextChanged(String previousWorldKey, String nextWorldKey) {
        // Edge, cooldown and counter state are cleared along with the engine, so the first tick in
        // the new context starts from false flags, a zero cooldown and tick 0.
        previousUseItemDown = false;
        previousCoachReady = false;
        lastCueSoundMs = 0L;
        tickCounter = 0L;
        engine.reset();
        recorder.resetWorldRuntimeState(nextWorldKey.isEmpty()
                ? "Live session cleared while no world is active. Saved sessions are unchanged."
                : "Live session cleared after switching worlds. Saved sessions are unchanged.");
        devRecorder.setSessionContextName("");
        if (config.isDebugLoggingEnabled() && !previousWorldKey.equals(nextWorldKey)) {
            LOGGER.info("BridgeLab world context changed: {} -> {}", previousWorldKey, nextWorldKey);
        }
    }

    private void syncCueSound(long now) {
        // Ready requires the cue setting, no open screen, an active coach plan and coach
        // readiness.
        boolean ready = config.isCueSoundEnabled()
                && mc.field_71462_r == null
                && engine.getCoachPlan() != null
                && engine.getCoachPlan().isActive()
                && engine.isCoachReady();
        // The sound plays only on the tick readiness goes from false to true and at least 120 ms
        // after the last cue. Example: readiness rising at 1000 ms after a cue at 950 ms is
        // skipped.
        if (ready && !previousCoachReady && now - lastCueSoundMs >= CUE_SOUND_COOLDOWN_MS && mc.func_147118_V() != null) {
            mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(CUE_SOUND, 1.12F));
            lastCueSoundMs = now;
        }
        // Updated every tick, so a rising edge blocked by the cooldown is not retried while
        // readiness stays true.
        previousCoachReady = ready;
    }
}
