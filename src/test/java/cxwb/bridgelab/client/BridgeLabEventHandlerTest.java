/*
 * Checks the event handler's key, tick and overlay behaviour on a runtime assembled by hand in the
 * same order as the mod's preInit and init. setUp builds a new world, config, shell, engine,
 * recorders and handler for every test. The helpers feed events straight to the handler. tick
 * hands both phases to both tick subscribers. pressKey sets LWJGL's key state and the bindings
 * before each input event. overlayText draws one TEXT frame and returns what NanoVGHelper
 * recorded. Settings change through the active shell's options, as a click would change them.
 */
package cxwb.bridgelab.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.polyfrost.oneconfig.renderer.NanoVGHelper;

import cxwb.bridgelab.TestGame;
import cxwb.bridgelab.client.input.BridgeLabKeybinds;
import cxwb.bridgelab.client.ui.BridgeLabGui;
import cxwb.bridgelab.client.ui.legacy.oneconfig.BridgeLabOneConfig;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import cxwb.bridgelab.features.sessions.BridgeLabDevRecorder;
import cxwb.bridgelab.features.sessions.BridgeLabSessionRecorder;

import java.io.File;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.input.Keyboard;

/**
 * The event handler on the runtime built as BridgeLabMod.preInit/init builds it. Its
 * @SubscribeEvent methods are called as Forge calls them (every subscriber gets every event of its
 * type), not through the shared bus, so handlers of earlier test methods stay out of the way.
 */
public class BridgeLabEventHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt by setUp for every test method, so no state carries over between tests through these
     * fields.
     */
    private Minecraft mc;
    private BridgeLabConfig config;
    private BridgeLabDetectionEngine engine;
    private BridgeLabKeybinds keybinds;
    private BridgeLabEventHandler handler;

    @Before
    public void setUp() {
        mc = TestGame.start(folder.getRoot());
        // preInit
        File configDirectory = new File(folder.getRoot(), "config");
        config = new BridgeLabConfig(configDirectory);
        // The instance is not kept. click reaches it later through
        // BridgeLabOneConfig.getActiveConfig.
        new BridgeLabOneConfig(config);
        File dataDirectory = new File(folder.getRoot(), "bridgelab");
        engine = new BridgeLabDetectionEngine(config);
        BridgeLabSessionRecorder recorder = new BridgeLabSessionRecorder(dataDirectory);
        BridgeLabDevRecorder devRecorder = new BridgeLabDevRecorder(config, engine, dataDirectory);
        keybinds = new BridgeLabKeybinds(config);
        // init
        keybinds.registerAll();
        handler = new BridgeLabEventHandler(engine, recorder, devRecorder, config, keybinds);
        // Gives the shell this engine and these recorders, so its button options act on this
        // runtime.
        BridgeLabOneConfig.bindRuntime(engine, recorder, devRecorder, config);
    }

    @Test
    public void firstRunHintNamesTheOpenKeyWhichOpensTheGuiAndDismissesIt() {
        // The hint appears after the first tick. It names the open key by LWJGL's key name, after
        // "BridgeLab - Press ".
        tick();
        String hint = "BridgeLab - Press " + Keyboard.getKeyName(config.getOpenPanelKeyCode());
        assertTrue(overlayText().contains(hint));

        // Opening the GUI also turns the first-run hint off in the config, so the hint stays gone
        // after the screen is closed.
        pressKey(config.getOpenPanelKeyCode());
        assertTrue(mc.field_71462_r instanceof BridgeLabGui);
        assertFalse(config.isFirstRunHintEnabled());
        // func_147108_a(null) leaves no screen open. The next tick must not bring the hint back.
        mc.func_147108_a(null);
        tick();
        assertFalse(overlayText().contains(hint));

        // With another screen open, the open key leaves it in place.
        GuiScreen other = new GuiScreen();
        mc.func_147108_a(other);
        pressKey(config.getOpenPanelKeyCode());
        assertEquals(other, mc.field_71462_r);
    }

    @Test
    public void presetKeyAppliesItsPresetWhichStaysInForce() {
        BridgeLabConfig.GuidedPreset preset = BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_3;
        keybinds.setPresetKeyBinding(preset, Keyboard.KEY_J);
        // Option index 0 of coachingMode gives OFF, which the tick confirms. GUIDED mode later can
        // then only come from the preset key.
        click("coachingMode", 0);
        tick();
        assertEquals(BridgeLabConfig.CoachingMode.OFF, config.getCoachingMode());

        pressKey(Keyboard.KEY_J);
        // The action bar confirms the preset at once. The config is read after five ticks to show
        // that later ticks do not revert it.
        assertEquals("Guided preset: " + preset.getDisplayName(), mc.field_71456_v.actionBarText);
        for (int i = 0; i < 5; i++) {
            tick();
        }
        assertEquals(BridgeLabConfig.GuidedSpeedMutation.JUMP, config.getGuidedSpeedMutation());
        assertEquals(3, config.getGuidedBlocksBeforeJump());
        assertEquals(preset.getVariantGroup(), config.getGuidedSpeedVariantGroup());
        assertEquals(BridgeLabConfig.CoachingMode.GUIDED, config.getCoachingMode());

        // While a screen is open, preset keys do nothing.
        BridgeLabConfig.GuidedPreset other = BridgeLabConfig.GuidedPreset.STRAIGHT_NORMAL;
        keybinds.setPresetKeyBinding(other, Keyboard.KEY_K);
        mc.func_147108_a(new GuiScreen());
        pressKey(Keyboard.KEY_K);
        assertEquals(BridgeLabConfig.GuidedSpeedMutation.JUMP, config.getGuidedSpeedMutation());
    }

    @Test
    public void coreActionKeyRunsTheActionUnlessServerSafeModeIsOn() {
        // Server safe mode is on in a fresh config. The first press is refused with an action bar
        // message and marks nothing.
        keybinds.setActionKeyBinding(BridgeLabConfig.CoreActionKeybind.MARK_START, Keyboard.KEY_K);
        tick();

        pressKey(Keyboard.KEY_K);
        assertEquals("Disabled in Server Safe Mode", mc.field_71456_v.actionBarText);
        assertFalse(config.hasMarkedStartPoint());

        serverSafeModeOff();
        pressKey(Keyboard.KEY_K);
        assertTrue(config.hasMarkedStartPoint());
        // The marked start takes the player's current field_70165_t, compared with zero tolerance.
        assertEquals(mc.field_71439_g.field_70165_t, config.getMarkedStartX(), 0.0D);
        List<String> chat = mc.field_71439_g.chatMessages;
        // The action bar text is also the latest chat line, prefixed with "[BridgeLab] ".
        assertEquals(chat.get(chat.size() - 1), "[BridgeLab] " + mc.field_71456_v.actionBarText);
    }

    @Test
    public void textOverlayDrawsTheCoachStateOnlyWithTheHudOn() {
        // Switched on the way the settings screen does: the config and the shell's copy.
        config.setHudEnabled(true);
        // hudEnabled is assigned through the class, so it is static, and this value outlives the
        // test method.
        BridgeLabOneConfig.hudEnabled = true;
        tick();

        List<String> drawn = overlayText();
        // Each overlay line is matched as a whole drawn string: the state name, then mode and
        // pattern joined by "  |  ", then "Hold".
        assertTrue(drawn.contains(BridgeLabDetectionEngine.getStateDisplayName(engine.getState())));
        assertTrue(drawn.contains(config.getCoachingMode().getDisplayName() + "  |  " + engine.getCoachPatternText()));
        assertTrue(drawn.contains("Hold"));

        // Only the TEXT element draws.
        NanoVGHelper.INSTANCE.drawnText.clear();
        handler.onRenderOverlay(new RenderGameOverlayEvent.Post(frame(), RenderGameOverlayEvent.ElementType.ALL));
        assertTrue(NanoVGHelper.INSTANCE.drawnText.isEmpty());
    }

    @Test
    public void devOverlayDrawsDebugLinesWithDeveloperModeAndOverlayOn() {
        // The overlay switch alone does nothing while developer mode is off.
        click("devOverlayEnabled", true);
        tick();
        overlayText();
        assertFalse(mc.field_71466_p.drawnStrings.contains("BridgeLab Dev"));

        click("developerModeEnabled", true);
        // Set again after developer mode is on, so the overlay is on whether or not the first
        // click was kept.
        click("devOverlayEnabled", true);
        tick();
        overlayText();
        List<String> lines = mc.field_71466_p.drawnStrings;
        assertTrue(lines.contains("BridgeLab Dev"));
        // The interval and reason lines must match the engine's last debug snapshot exactly, as
        // "Interval <n>ms" and "Why <reason>".
        BridgeLabDetectionEngine.DebugSnapshot snapshot = engine.getLastDebugSnapshot();
        assertTrue(lines.contains("Interval " + snapshot.intervalMs + "ms"));
        assertTrue(lines.contains("Why " + snapshot.reason));
    }

    @Test
    public void cueSoundPlaysOnceWhenTheCoachTurnsReady() {
        keybinds.setActionKeyBinding(BridgeLabConfig.CoreActionKeybind.MARK_START, Keyboard.KEY_K);
        serverSafeModeOff();
        tick();
        // Marking the start alone does not make the coach ready, and no sound has played yet.
        pressKey(Keyboard.KEY_K);
        tick();
        assertFalse(engine.isCoachReady());
        assertTrue(mc.func_147118_V().playedSounds.isEmpty());

        // A left click on the start guide locks the drill's direction, and the coach turns ready.
        int attack = mc.field_71474_y.field_74312_F.func_151463_i();
        KeyBinding.func_74510_a(attack, true);
        tick();
        KeyBinding.func_74510_a(attack, false);
        assertTrue(engine.isCoachReady());
        // Further ticks while the coach stays ready must not replay the cue, so exactly one
        // "note.pling" is recorded.
        for (int i = 0; i < 5; i++) {
            tick();
        }
        assertEquals(1, mc.func_147118_V().playedSounds.size());
        assertEquals(new ResourceLocation("note.pling"), mc.func_147118_V().playedSounds.get(0).func_147650_b());
    }

    private void serverSafeModeOff() {
        // Core actions are refused while safe mode is on. Tests that use them turn it off through
        // the shell and confirm the config followed.
        click("multiplayerSafeMode", false);
        assertFalse(config.isMultiplayerSafeMode());
    }

    /** Sets a shell option as a click on it does. */
    private static void click(String option, Object value) {
        // The value matches the option's kind: a boolean for a switch, an index for a dropdown,
        // null for a button.
        BridgeLabOneConfig.getActiveConfig().optionNames.get(option).set(value);
    }

    /** One client tick: Forge hands each phase's event to both tick subscribers. */
    private void tick() {
        // Matches Forge handing each ClientTickEvent to every subscriber of that type, whatever
        // its phase, so each subscriber gets both phases.
        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
            TickEvent.ClientTickEvent event = new TickEvent.ClientTickEvent(phase);
            handler.onClientTickStart(event);
            handler.onClientTickEnd(event);
        }
    }

    /** A key pressed and released as the game reports it: key bindings first, then the event. */
    private void pressKey(int code) {
        // The press sets LWJGL's key state, the binding's held flag and one press through
        // func_74507_a before the first event. The release clears the key state and held flag,
        // then sends a second event.
        Keyboard.setKeyState(code, '\0', true);
        KeyBinding.func_74510_a(code, true);
        KeyBinding.func_74507_a(code);
        handler.onKeyInput(new InputEvent.KeyInputEvent());
        Keyboard.setKeyState(code, '\0', false);
        KeyBinding.func_74510_a(code, false);
        handler.onKeyInput(new InputEvent.KeyInputEvent());
    }

    private RenderGameOverlayEvent frame() {
        // Partial tick 0, with a ScaledResolution of the current window.
        return new RenderGameOverlayEvent(0.0F, new ScaledResolution(mc));
    }

    /** One overlay frame's TEXT element; returns the NanoVG text it drew. */
    private List<String> overlayText() {
        // Both text lists are cleared first, so only this frame's output is returned or checked.
        NanoVGHelper.INSTANCE.drawnText.clear();
        mc.field_71466_p.drawnStrings.clear();
        handler.onRenderOverlay(new RenderGameOverlayEvent.Post(frame(), RenderGameOverlayEvent.ElementType.TEXT));
        // Returns NanoVG text only. Tests that check dev lines read mc.field_71466_p.drawnStrings
        // after calling this.
        return NanoVGHelper.INSTANCE.drawnStrings();
    }
}
