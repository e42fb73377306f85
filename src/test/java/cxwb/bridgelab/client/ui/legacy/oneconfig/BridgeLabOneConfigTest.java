/*
 * Builds the mod the way it starts up, pre-init then init, on a temporary game folder, and drives
 * its settings shell the ways a player would. Options are set by name, frames are drawn with
 * scripted mouse state, the HUD editor gets input directly, and key input and client ticks go
 * through the event handler. Most asserts come only after ticks, which shows that a value set
 * through the shell survives the handler's per-tick sync. A fresh BridgeLabConfig loaded from the
 * same config folder shows what reached disk.
 */
package cxwb.bridgelab.client.ui.legacy.oneconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cc.polyfrost.oneconfig.renderer.NanoVGHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cxwb.bridgelab.BridgeLabMod;
import cxwb.bridgelab.TestGame;
import cxwb.bridgelab.client.BridgeLabEventHandler;
import cxwb.bridgelab.client.ui.BridgeLabUiSettingsBridge;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.sessions.BridgeLabDevRecorder;
import cxwb.bridgelab.features.sessions.BridgeLabSessionRecorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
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
 * The settings shell as the mod builds it (BridgeLabMod.preInit/init: the shell on the real config,
 * bindRuntime with the real engine and recorders); the event handler's ticks run syncToRuntime().
 */
public class BridgeLabOneConfigTest {
    /**
     * Each test gets a fresh folder for the game directory, the config folder and the bridgelab
     * data folder, so no test sees files another one wrote.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Minecraft mc;
    private File configDir;
    private BridgeLabMod mod;
    private BridgeLabConfig config;
    private BridgeLabEventHandler handler;

    /**
     * The game is started before the mod, because pre-init reads the config from configDir. The
     * config and the handler are fetched only after init has built them.
     */
    @Before
    public void startMod() {
        mc = TestGame.start(folder.getRoot());
        configDir = new File(folder.getRoot(), "config");
        mod = new BridgeLabMod();
        mod.preInit(new FMLPreInitializationEvent(configDir));
        mod.init(new FMLInitializationEvent());
        config = mod.getConfig();
        handler = mod.getEventHandler();
    }

    @Test
    public void openingShowsRememberedPageAndSidebarClickStoresHudPage() {
        // Page 2 is stored before opening, so the first frame must show that page's content and
        // not the HUD page.
        config.setLastPanelTab(2);
        BridgeLabOneConfig.openActiveGui();
        assertTrue(mc.field_71462_r instanceof BridgeLabOneConfigGui);
        // Strings are only recorded when the screen draws, so a frame has to run before drawn() is
        // checked.
        frame();
        assertTrue(drawn().contains("Straight Bridging Profile"));
        assertFalse(drawn().contains("Show BridgeLab HUD"));

        // The sidebar's HUD button (index 1), 192x36 at (16, 142 + 44) window pixels from the top.
        Mouse.setCursorPosition(16 + 96, mc.field_71440_d - (142 + 44 + 18));
        // The cursor sits at the button's centre: x is 16 + 96 = 112, and y is 142 + 44 + 18 = 204
        // pixels from the top. That y is subtracted from the window height because the cursor's
        // origin is bottom-left. This frame lets the shell see the hover before the press.
        frame();
        // Press and release each get their own frame, so the shell sees both edges of the click in
        // separate frames.
        Mouse.setButtonDown(0, true);
        frame();
        Mouse.setButtonDown(0, false);
        frame();
        assertEquals(1, config.getLastPanelTab());
        // Loading a new config from configDir shows the page choice was written to disk, not only
        // held in memory.
        assertEquals(1, new BridgeLabConfig(configDir).getLastPanelTab());
        frame();
        assertTrue(drawn().contains("Show BridgeLab HUD"));
        assertFalse(drawn().contains("Straight Bridging Profile"));
    }

    @Test
    public void optionsSetLikeClicksReachConfigAndStayThroughTicks() {
        // Values are given in the form the shell's fields hold. Coaching index 1 comes out as
        // AUTO_DETECT, and 35 as a percent reads back from the config as 0.35.
        option("coachingMode", 1);
        option("targetIntervalMs", 320);
        option("tolerancePercent", 35);
        option("cueSoundEnabled", false);
        option("hudEnabled", true);
        option("hudScale", 1.1f);
        // Three ticks let the per-tick sync run repeatedly, so any value it overwrote would fail
        // the asserts below.
        for (int i = 0; i < 3; i++) {
            tick();
        }
        assertSettings(config);
        // Saved as well: a fresh load of the config folder reads the same values.
        assertSettings(new BridgeLabConfig(configDir));
    }

    /**
     * Floats are compared with small tolerances, since 0.35 and 1.1f are not exact in binary.
     */
    private static void assertSettings(BridgeLabConfig c) {
        assertEquals(BridgeLabConfig.CoachingMode.AUTO_DETECT, c.getCoachingMode());
        assertEquals(320L, c.getTargetIntervalMs());
        assertEquals(0.35, c.getTolerancePercent(), 1e-9);
        assertFalse(c.isCueSoundEnabled());
        assertTrue(c.isHudEnabled());
        assertEquals(1.1f, c.getHudScale(), 1e-6f);
    }

    @Test
    public void hudPositionFromEditorsAndResetStaysThroughTicks() throws Exception {
        // The starting corner is read first, so the drag target and the expected result are
        // relative to wherever the defaults put the HUD.
        int startX = config.getHudX();
        int startY = config.getHudY();
        // editHud is a button option, so it takes null. The screen taken right after is the HUD
        // editor it opens.
        option("editHud", null);
        GuiScreen editor = mc.field_71462_r;
        // Drag the preview from 10 px inside its corner by 50, 40 and release.
        guiMouse(editor, startX + 10, startY + 10);
        // Each mouse change is followed by func_146274_d on the editor, so press, move and release
        // reach it as three separate inputs. The move from +10 to +60 and from +10 to +50 is the
        // 50, 40 offset expected below.
        Mouse.setButtonDown(0, true);
        editor.func_146274_d();
        guiMouse(editor, startX + 60, startY + 50);
        editor.func_146274_d();
        Mouse.setButtonDown(0, false);
        editor.func_146274_d();
        // Escape is held while func_146282_l runs and then released. The assert after it shows
        // this returns to the shell screen.
        Keyboard.setKeyState(Keyboard.KEY_ESCAPE, '\0', true);
        editor.func_146282_l();
        Keyboard.setKeyState(Keyboard.KEY_ESCAPE, '\0', false);
        assertTrue(mc.field_71462_r instanceof BridgeLabOneConfigGui);
        // After two ticks the stored position must be startX + 50, startY + 40, so the sync did
        // not pull back an older shell value.
        tick();
        tick();
        assertEquals(startX + 50, config.getHudX());
        assertEquals(startY + 40, config.getHudY());

        // Reset sets both coordinates to 10, and the ticks after it show the sync keeps that too.
        option("resetHudPosition", null);
        tick();
        tick();
        assertEquals(10, config.getHudX());
        assertEquals(10, config.getHudY());

        // What BridgeLabHudEditorGui saves on Done writes the config and the shell's fields.
        BridgeLabUiSettingsBridge.setHudPositionAndScale(40, 30, 0.9f);
        // A scale of 0.9 lies inside the range the config allows for the HUD, so it reads back
        // unchanged after the ticks.
        tick();
        tick();
        assertEquals(40, config.getHudX());
        assertEquals(30, config.getHudY());
        assertEquals(0.9f, config.getHudScale(), 1e-6f);
    }

    @Test
    public void firstRunHintStaysUntilThePanelIsOpened() {
        // A fresh config starts with the hint on, and the first tick's overlay shows it.
        tick();
        assertTrue(hintShown());
        // Changing a setting through the shell does not count as opening the panel, so turning the
        // HUD on and off leaves the hint in place.
        option("hudEnabled", true);
        tick();
        option("hudEnabled", false);
        tick();
        assertTrue(hintShown());

        // The open-panel key is held both in Keyboard and in the KeyBinding table while onKeyInput
        // runs, then released in reverse order.
        int key = config.getOpenPanelKeyCode();
        Keyboard.setKeyState(key, '\0', true);
        KeyBinding.func_74510_a(key, true);
        KeyBinding.func_74507_a(key);
        handler.onKeyInput(new InputEvent.KeyInputEvent());
        KeyBinding.func_74510_a(key, false);
        Keyboard.setKeyState(key, '\0', false);
        // func_147108_a is called with null before the tick. After that tick the hint must be gone
        // from the overlay and its config flag off.
        mc.func_147108_a(null);
        tick();
        assertFalse(hintShown());
        assertFalse(config.isFirstRunHintEnabled());
    }

    @Test
    public void recordingReviewAndDevLogReset() throws Exception {
        BridgeLabSessionRecorder recorder = mod.getRecorder();
        tick();
        // toggleSessionRecording is a button: the first call starts a recording, and the second
        // stops and saves it.
        option("toggleSessionRecording", null);
        assertTrue(recorder.isRecording());
        int placed = 0;
        // placed is counted in the loop header, so it ends at 2, matching the two blocks placed.
        for (int x = 1; x <= 2; x++, placed++) {
            placeBeside(new BlockPos(x, TestGame.FLOOR_Y, 1));
        }
        option("toggleSessionRecording", null);
        assertFalse(recorder.isRecording());
        BridgeLabSessionRecorder.SavedSession saved = recorder.findSavedSession(recorder.getLastSavedSessionId());
        assertNotNull(saved);
        assertEquals(placed, saved.placementCount);
        File dataDir = new File(folder.getRoot(), "bridgelab");
        // A new recorder over the data folder finds exactly one saved session, so the save reached
        // disk.
        assertEquals(1, new BridgeLabSessionRecorder(dataDir).getSavedSessions().size());

        // The review reports into the action bar text: the saved display name and a colon first,
        // the placement count at the end.
        option("reviewLatestSession", null);
        String status = mc.field_71456_v.actionBarText;
        assertTrue(status, status.startsWith(saved.displayName + ": "));
        assertTrue(status, status.endsWith(" | " + placed + " placements."));

        // With Developer Mode off the toggle writes no dev log; with it on, the same toggle records one.
        File devLogs = new File(dataDir, "devlogs");
        // The devlogs folder does not exist yet, because the first recording ran with Developer
        // Mode off.
        assertFalse(devLogs.exists());
        option("developerModeEnabled", true);
        // devCurrentLabel index 1 is the ONE_STACK label that the start line must carry.
        option("devCurrentLabel", 1);
        option("toggleSessionRecording", null);
        // The session name is read right after starting, since every dev log line must carry it.
        String sessionName = recorder.getDisplaySessionName();
        for (int x = 1; x <= 2; x++) {
            placeBeside(new BlockPos(x, TestGame.FLOOR_Y, 2));
        }
        BridgeLabDevRecorder dev = mod.getBridgeLabDevRecorder();
        option("toggleSessionRecording", null);
        // Waits up to about 2000 one-millisecond sleeps for the dev recorder to drop its current
        // log file, so the file is finished before it is read.
        for (int i = 0; i < 2000 && dev.getCurrentLogFile() != null; i++) {
            Thread.sleep(1L);
        }
        File[] logs = devLogs.listFiles();
        assertEquals(1, logs.length);
        // Each line is one JSON object. The first is the start action with the label, the last is
        // the stop action, and exactly two have type placement.
        List<String> lines = Files.readAllLines(logs[0].toPath(), StandardCharsets.UTF_8);
        JsonObject start = new JsonParser().parse(lines.get(0)).getAsJsonObject();
        assertEquals("start", start.get("action").getAsString());
        assertEquals("ONE_STACK", start.get("label").getAsString());
        int placements = 0;
        for (String line : lines) {
            JsonObject json = new JsonParser().parse(line).getAsJsonObject();
            assertEquals(sessionName, json.get("sessionName").getAsString());
            placements += json.get("type").getAsString().equals("placement") ? 1 : 0;
        }
        assertEquals(2, placements);
        assertEquals("stop", new JsonParser().parse(lines.get(lines.size() - 1)).getAsJsonObject().get("action").getAsString());
        // resetDevLogs leaves the folder in place but empty.
        option("resetDevLogs", null);
        assertEquals(0, devLogs.list().length);
    }

    /** One tick with the player placing stone on top of the given block, as the handler sees it. */
    private void placeBeside(BlockPos floor) {
        // The hit is set on the top face of floor, at its centre one block up, before the tick
        // starts, so the handler reads the target at tick start.
        mc.field_71476_x = new MovingObjectPosition(new Vec3(floor.func_177958_n() + 0.5, floor.func_177956_o() + 1, floor.func_177952_p() + 0.5), EnumFacing.UP, floor);
        handler.onClientTickStart(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // The stone appears between the tick's start and end, so the handler sees the block appear
        // within that one tick.
        mc.field_71441_e.setBlock(floor.func_177972_a(EnumFacing.UP), Blocks.stone.getDefaultState());
        handler.onClientTickEnd(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void tick() {
        // One empty client tick: start then end, the same pair that placeBeside wraps around a
        // placement.
        handler.onClientTickStart(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        handler.onClientTickEnd(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void option(String name, Object value) {
        // Finds the option by its field name in the active shell's optionNames and sets it
        // directly. Button options take null.
        BridgeLabOneConfig.getActiveConfig().optionNames.get(name).set(value);
    }

    private void frame() {
        // The arguments are always 0, so the tests aim clicks through the Mouse state set
        // beforehand.
        mc.field_71462_r.func_73863_a(0, 0, 0f);
    }

    private static List<String> drawn() {
        return NanoVGHelper.INSTANCE.drawnStrings();
    }

    /** Draws the in-game overlay and tells whether the first-run hint was in it. */
    private boolean hintShown() {
        // Clearing first leaves only what this overlay render draws, so strings from earlier
        // frames cannot make the hint look present.
        NanoVGHelper.INSTANCE.drawnText.clear();
        handler.onRenderOverlay(new RenderGameOverlayEvent.Post(
                new RenderGameOverlayEvent(0f, new ScaledResolution(mc)), RenderGameOverlayEvent.ElementType.TEXT));
        for (String text : drawn()) {
            // The hint is recognised by its fixed opening text, and whatever follows that prefix
            // is not checked.
            if (text.startsWith("BridgeLab - Press ")) {
                return true;
            }
        }
        return false;
    }

    /** Puts the LWJGL cursor (window pixels, bottom-left origin) over a point of the screen's GUI space. */
    private void guiMouse(GuiScreen screen, int x, int y) {
        // Scales by window size over GUI size and flips y. In a window twice the GUI's width, GUI
        // x 20 becomes 40, and GUI y 0 lands in the window's top rows.
        Mouse.setCursorPosition(x * mc.field_71443_c / screen.field_146294_l,
                (screen.field_146295_m - 1 - y) * mc.field_71440_d / screen.field_146295_m);
    }
}
