/*
 * Drives the session recorder with placements and checks that it saves sessions as JSON files
 * under dataDir/sessions and that a fresh recorder reloads them. The placements come either from
 * the detection engine on a test game or from hand-built events. Each test gets a new game folder,
 * config, engine and recorder from setUp. place() asks the engine for an event and also keeps it
 * in events, so assertions can compare saved placements and counts against what the engine itself
 * classified. The tests cover stop and reload, a save during recording followed by a stop,
 * clearing, empty sessions, interval statistics, and skipping unreadable or .tmp files on load.
 */
package cxwb.bridgelab.features.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cxwb.bridgelab.TestGame;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.PlacementClassification;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.PlacementEvent;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.PlacementMode;
import cxwb.bridgelab.features.sessions.BridgeLabSessionRecorder.ReviewStats;
import cxwb.bridgelab.features.sessions.BridgeLabSessionRecorder.SavedSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BridgeLabSessionRecorderTest {
    /**
     * Each test gets a fresh root, so the file counts in the sessions folder only see that test's
     * own sessions.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private Minecraft mc;
    private BridgeLabConfig config;
    private BridgeLabDetectionEngine engine;
    private File dataDir;
    private BridgeLabSessionRecorder recorder;
    /**
     * JUnit makes a new instance per test, so this list starts empty each time. Entry i is the
     * i-th event place() returned and should match placement i of the saved session.
     */
    private final List<PlacementEvent> events = new ArrayList<PlacementEvent>();

    @Before
    public void setUp() {
        mc = TestGame.start(tempFolder.getRoot());
        // As BridgeLabMod.preInit: the data folder sits beside the config folder.
        File configDir = new File(mc.gameDirectory, "config");
        config = new BridgeLabConfig(configDir);
        engine = new BridgeLabDetectionEngine(config);
        // The parent of the config folder is the game directory, so sessions end up under
        // <game>/bridgelab/sessions.
        dataDir = new File(configDir.getParentFile(), "bridgelab");
        recorder = new BridgeLabSessionRecorder(dataDir);
    }

    /** A block placed east of the floor block at x - 1, seen by the engine. */
    private PlacementEvent place(int x) {
        // Clicking the EAST face of the floor block at x - 1 puts the new block at x. For example,
        // place(4) clicks the block at 3.
        PlacementEvent event = TestGame.place(mc, engine, new BlockPos(x - 1, TestGame.FLOOR_Y, 0), EnumFacing.EAST);
        assertNotNull(event);
        events.add(event);
        return event;
    }

    @Test
    public void stopWritesTheSessionFileAndANewRecorderReloadsIt() {
        recorder.startSession("East run");
        // Three placements at x = 4, 5 and 6, so the saved placementCount must be 3.
        for (int x = 4; x <= 6; x++) {
            recorder.recordPlacement(place(x));
        }
        SavedSession saved = recorder.stopSession(config);

        assertFalse(recorder.isRecording());
        // The recorder still reports the id of the session it just stopped.
        assertEquals(recorder.getCurrentSessionId(), saved.id);
        assertTrue(new File(dataDir, "sessions/" + saved.id + ".json").isFile());
        // These live stats are read after the stop and later compared with the stats cached in the
        // file.
        ReviewStats live = recorder.getReviewStats();

        // A second recorder reads only from disk, so matching fields show the data was written,
        // not just kept in memory.
        SavedSession loaded = new BridgeLabSessionRecorder(dataDir).findSavedSession(saved.id);
        assertEquals(3, loaded.placementCount);
        assertEquals("East run", loaded.displayName);
        assertEquals(config.getTargetIntervalMs(), loaded.targetIntervalMs);
        assertEquals(live.summaryTag, loaded.summaryTag);
        assertEquals(live.speedBridgeCount, loaded.cachedStats.speedBridgeCount);
        assertEquals(live.oneStackCount, loaded.cachedStats.oneStackCount);
        for (int i = 0; i < 3; i++) {
            PlacementEvent event = events.get(i);
            BridgeLabSessionRecorder.SessionPlacement placement = loaded.placements.get(i);
            assertEquals(event.pos.func_177958_n(), placement.x);
            assertEquals(event.timestamp, placement.timestamp);
            assertEquals(event.classification, placement.classification);
        }
    }

    @Test
    public void saveWhileRecordingKeepsOneFileAndTheReviewAndClearAnswerFromTheRecord() {
        recorder.startSession("Snapshot");
        recorder.recordPlacement(place(4));
        recorder.recordPlacement(place(5));
        // Writes a snapshot of the two placements without ending the recording.
        SavedSession snapshot = recorder.saveCurrentSession(config);

        assertTrue(recorder.isRecording());
        assertEquals(2, snapshot.placementCount);
        assertEquals(snapshot.id, recorder.getLastSavedSessionId());

        recorder.recordPlacement(place(6));
        SavedSession last = recorder.stopSession(config);
        // The stop overwrites the snapshot's file rather than adding one.
        assertEquals(snapshot.id, last.id);
        // The stop rewrote the snapshot's file, so the folder still holds exactly one session.
        assertEquals(1, new File(dataDir, "sessions").list().length);

        SavedSession review = recorder.findSavedSession(recorder.getLastSavedSessionId());
        ReviewStats stats = recorder.getReviewStats(review);
        // Counts SPEED_BRIDGE classifications among the engine's own events, the figure the
        // reloaded review must reproduce.
        int speedBridge = 0;
        for (PlacementEvent event : events) {
            speedBridge += event.classification == PlacementClassification.SPEED_BRIDGE ? 1 : 0;
        }
        assertEquals(3, stats.placements);
        assertEquals(speedBridge, stats.speedBridgeCount);
        assertEquals(recorder.getReviewStats().summaryTag, stats.summaryTag);

        recorder.clearSession();
        assertFalse(recorder.hasData());
        assertFalse(recorder.getReviewStats().hasData());
        // After clearSession there is no recording to stop, so stop returns null.
        assertNull(recorder.stopSession(config));
        recorder.recordPlacement(place(7));
        // A placement after clearing is ignored, so clearing also ends the recording.
        assertEquals(0, recorder.getPlacementCount());
        // Clearing the live session leaves the saved one in place.
        assertNotNull(recorder.findSavedSession(snapshot.id));
    }

    /** Stats use only positive intervals; the summary follows the classifications. */
    @Test
    public void reviewStatsSkipTheFirstIntervalAndEmptySessionsAreNotSaved() {
        recorder.startSession("Empty");
        // With no placements, neither a save nor a stop writes anything, and both return null.
        assertNull(recorder.saveCurrentSession(config));
        assertNull(recorder.stopSession(config));
        assertEquals(0, new File(dataDir, "sessions").list().length);

        recorder.startSession("Crafted");
        // Timestamps 1000, 1100 and 1250 carry intervals 0, 100 and 150. The first interval is 0
        // and is left out, giving [100, 150].
        recorder.recordPlacement(event(1000L, 0L, 1));
        recorder.recordPlacement(event(1100L, 100L, 2));
        recorder.recordPlacement(event(1250L, 150L, 3));
        ReviewStats stats = recorder.getReviewStats(recorder.stopSession(config));

        assertEquals(Arrays.asList(100L, 150L), recorder.getIntervals());
        // Mean (100 + 150) / 2 = 125. Deviations are -25 and +25, so sqrt((625 + 625) / 2) = 25. A
        // divisor of n - 1 would give about 35.36 instead.
        assertEquals(125L, stats.avgInterval);
        assertEquals(25.0D, stats.stdDev, 1e-9);
        assertEquals(3, stats.speedBridgeCount);
        // All three crafted events are SPEED_BRIDGE, so the count is 3 and the summary tag follows
        // it.
        assertEquals("Speed Bridge", stats.summaryTag);
    }

    /** An unreadable file or a left-over .tmp does not stop the other sessions loading. */
    @Test
    public void reloadSkipsBrokenAndTemporaryFiles() throws IOException {
        recorder.startSession("Kept");
        recorder.recordPlacement(place(4));
        SavedSession saved = recorder.stopSession(config);
        File sessions = new File(dataDir, "sessions");
        // One file that is not valid JSON and one left-over .tmp file, placed beside the real
        // session.
        write(new File(sessions, "broken.json"), "{not json");
        write(new File(sessions, "other.json.tmp"), "{}");

        BridgeLabSessionRecorder reopened = new BridgeLabSessionRecorder(dataDir);
        // Only the session that was really saved loads; neither extra file adds an entry or aborts
        // the load.
        assertEquals(1, reopened.getSavedSessions().size());
        assertEquals(saved.id, reopened.getSavedSession(0).id);
    }

    private static PlacementEvent event(long timestamp, long interval, int x) {
        // Builds an event directly, without the engine. Only the timestamp, interval and x vary;
        // the other arguments are fixed, so every crafted event is a SPEED_BRIDGE placement.
        return new PlacementEvent(timestamp, interval, new BlockPos(x, 64, 0), null, null, 5, null,
                1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 4.0D, 0.9D,
                PlacementMode.SPEED_BRIDGE, PlacementClassification.SPEED_BRIDGE, 5,
                true, false, true, false, true, false, false, "");
    }

    private static void write(File file, String text) throws IOException {
        // The stream is closed in finally, so a failed write does not leave the file open.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
