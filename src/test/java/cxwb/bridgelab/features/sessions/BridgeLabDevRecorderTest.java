package cxwb.bridgelab.features.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import cxwb.bridgelab.TestGame;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.PlacementEvent;
import cxwb.bridgelab.features.detection.GroundTruthLabel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class BridgeLabDevRecorderTest {
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private Minecraft mc;
    private BridgeLabConfig config;
    private BridgeLabDetectionEngine engine;
    private File devlogs;
    private BridgeLabDevRecorder dev;

    @Before
    public void setUp() {
        mc = TestGame.start(tempFolder.getRoot());
        // As BridgeLabMod.preInit: the data folder sits beside the config folder.
        File configDir = new File(mc.gameDirectory, "config");
        config = new BridgeLabConfig(configDir);
        engine = new BridgeLabDetectionEngine(config);
        File dataDir = new File(configDir.getParentFile(), "bridgelab");
        devlogs = new File(dataDir, "devlogs");
        dev = new BridgeLabDevRecorder(config, engine, dataDir);
    }

    @Test
    public void startRecordsEachEventAsALineAndStopEndsTheLog() throws Exception {
        dev.startSession(GroundTruthLabel.ONE_STACK);
        File log = dev.getCurrentLogFile();
        assertEquals(devlogs, log.getParentFile());
        assertTrue(log.getName(), log.getName().matches("dev-\\d{8}-\\d{6}\\.jsonl"));

        mc.field_71439_g.moveTo(0.75D, 65.0D, 0.5D);
        Mouse.setCursorPosition(100, 40);
        Mouse.getDX();
        Mouse.setCursorPosition(120, 40);
        dev.recordTick(7L, true);
        // The tick leaves the movement for the game's camera to read.
        assertEquals(20, Mouse.getDX());
        Keyboard.setKeyState(Keyboard.KEY_W, 'w', true);
        dev.recordKeyboardEvent();
        Mouse.setButtonDown(1, true);
        dev.recordMouseEvent();
        PlacementEvent event = TestGame.place(mc, engine, new BlockPos(3, TestGame.FLOOR_Y, 0), EnumFacing.EAST);
        dev.recordPlacement(event);
        awaitTaken();
        dev.stopSession();
        awaitClosed();

        List<JsonObject> lines = read(log);
        assertEquals(Arrays.asList("session", "tick", "keyboard", "mouse", "placement", "session"), types(lines));
        JsonObject start = lines.get(0);
        assertEquals("start", start.get("action").getAsString());
        assertEquals("ONE_STACK", start.get("label").getAsString());
        assertEquals(log.getAbsolutePath(), start.get("path").getAsString());

        JsonObject tick = lines.get(1);
        assertEquals(7L, tick.get("tickCounter").getAsLong());
        assertEquals(0.75D, tick.getAsJsonObject("playerPos").get("x").getAsDouble(), 0.0D);
        assertEquals(0.5D, tick.getAsJsonObject("lastTickPos").get("x").getAsDouble(), 0.0D);
        assertTrue(tick.getAsJsonObject("keyStates").get("useItemPressedEdge").getAsBoolean());
        assertEquals(120, tick.getAsJsonObject("mouse").get("x").getAsInt());
        assertEquals("ONE_STACK", tick.get("groundTruthLabel").getAsString());

        JsonObject key = lines.get(2);
        assertEquals(Keyboard.KEY_W, key.get("eventKey").getAsInt());
        assertTrue(key.get("eventKeyState").getAsBoolean());
        assertEquals("w", key.get("eventChar").getAsString());

        JsonObject mouse = lines.get(3);
        assertEquals(1, mouse.get("eventButton").getAsInt());
        assertTrue(mouse.get("eventButtonState").getAsBoolean());
        assertEquals(120, mouse.get("eventX").getAsInt());
        assertEquals(40, mouse.get("eventY").getAsInt());

        JsonObject placement = lines.get(4);
        assertEquals(event.pos.func_177958_n(), placement.getAsJsonObject("placedPos").get("x").getAsInt());
        assertEquals(3, placement.getAsJsonObject("targetPos").get("x").getAsInt());
        assertEquals("minecraft:stone", placement.get("blockName").getAsString());
        assertEquals(Block.func_149682_b(Blocks.stone), placement.get("blockId").getAsInt());
        assertEquals(event.classification.name(), placement.get("classification").getAsString());

        assertEquals("stop", lines.get(5).get("action").getAsString());
        assertFalse(dev.isRecording());
        assertFalse(config.isDevRecordingEnabled());
    }

    @Test
    public void gzipLogReadsBackAsTheRecordedLines() throws Exception {
        config.setDevUseGzip(true);
        config.setDevCurrentLabel(GroundTruthLabel.ONE_STACK);
        // A null label takes the one stored in the config.
        dev.startSession(null);
        File log = dev.getCurrentLogFile();
        assertTrue(log.getName(), log.getName().endsWith(".jsonl.gz"));
        Keyboard.setKeyState(Keyboard.KEY_SPACE, ' ', false);
        dev.recordKeyboardEvent();
        awaitTaken();
        dev.stopSession();
        awaitClosed();

        List<JsonObject> lines = read(log);
        assertEquals(Arrays.asList("session", "keyboard", "session"), types(lines));
        assertEquals("ONE_STACK", lines.get(0).get("label").getAsString());
        assertEquals(Keyboard.KEY_SPACE, lines.get(1).get("eventKey").getAsInt());
        assertFalse(lines.get(1).get("eventKeyState").getAsBoolean());
        assertEquals("stop", lines.get(2).get("action").getAsString());
    }

    @Test
    public void resetStoredLogsStopsRecordingAndEmptiesTheFolder() throws Exception {
        dev.startSession(GroundTruthLabel.SPEED_BRIDGE);
        dev.stopSession();
        awaitClosed();
        config.setDevUseGzip(true);
        dev.startSession(GroundTruthLabel.SPEED_BRIDGE);
        assertEquals(2, devlogs.list().length);

        assertTrue(dev.resetStoredLogs());

        assertFalse(dev.isRecording());
        assertEquals(0, devlogs.list().length);
        awaitClosed();
    }

    /** A start while recording finishes the running log, stop record included, before the next begins. */
    @Test
    public void startWhileRecordingEndsTheRunningLogFirst() throws Exception {
        dev.startSession(GroundTruthLabel.SPEED_BRIDGE);
        dev.startSession(GroundTruthLabel.ONE_STACK);
        assertTrue(dev.isRecording());
        dev.stopSession();
        awaitClosed();

        File[] logs = devlogs.listFiles();
        Arrays.sort(logs);
        List<String> records = new ArrayList<String>();
        for (File log : logs) {
            for (JsonObject line : read(log)) {
                records.add(line.get("action").getAsString() + " " + line.get("label").getAsString());
            }
        }
        assertEquals(Arrays.asList("start SPEED_BRIDGE", "stop SPEED_BRIDGE", "start ONE_STACK", "stop ONE_STACK"), records);
    }

    /** Ticks follow the verbose setting; text is escaped so every line stays strict JSON. */
    @Test
    public void tickLinesFollowTheVerboseSettingAndTextIsEscaped() throws Exception {
        config.setDevVerboseTickLogging(false);
        dev.setSessionContextName(" a \"quoted\"\\ name\nwith\u0001\ttabs ");
        dev.startSession(GroundTruthLabel.SPEED_BRIDGE);
        File log = dev.getCurrentLogFile();
        dev.recordTick(1L, false);
        Keyboard.setKeyState(Keyboard.KEY_LSHIFT, (char) 0, true);
        dev.recordKeyboardEvent();
        awaitTaken();
        dev.stopSession();
        awaitClosed();

        List<JsonObject> lines = read(log);
        assertEquals(Arrays.asList("session", "keyboard", "session"), types(lines));
        assertTrue(lines.get(1).get("eventChar").isJsonNull());
        for (JsonObject line : lines) {
            assertEquals("a \"quoted\"\\ name\nwith\u0001\ttabs", line.get("sessionName").getAsString());
        }
    }

    /** The writer thread has taken every queued line (it writes them in order before the stop line). */
    private void awaitTaken() throws Exception {
        Field field = BridgeLabDevRecorder.class.getDeclaredField("queue");
        field.setAccessible(true);
        Collection<?> queue = (Collection<?>) field.get(dev);
        for (int i = 0; i < 2000 && !queue.isEmpty(); i++) {
            Thread.sleep(1L);
        }
        assertTrue(queue.isEmpty());
    }

    /** The writer thread clears the current file once it has written the stop line and closed it. */
    private void awaitClosed() throws InterruptedException {
        for (int i = 0; i < 2000 && dev.getCurrentLogFile() != null; i++) {
            Thread.sleep(1L);
        }
        assertEquals(null, dev.getCurrentLogFile());
    }

    private static List<String> types(List<JsonObject> lines) {
        List<String> types = new ArrayList<String>();
        for (JsonObject line : lines) {
            types.add(line.get("type").getAsString());
        }
        return types;
    }

    private static List<JsonObject> read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        if (file.getName().endsWith(".gz")) {
            in = new GZIPInputStream(in);
        }
        List<JsonObject> lines = new ArrayList<JsonObject>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                assertFalse(line, line.matches("(?s).*[\\x00-\\x1f].*"));
                JsonReader json = new JsonReader(new StringReader(line));
                JsonElement element = new Gson().getAdapter(JsonElement.class).read(json);
                assertEquals(line, JsonToken.END_DOCUMENT, json.peek());
                lines.add(element.getAsJsonObject());
            }
        } finally {
            reader.close();
        }
        return lines;
    }
}
