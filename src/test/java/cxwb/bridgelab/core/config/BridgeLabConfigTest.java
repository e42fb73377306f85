/*
 * Checks how BridgeLabConfig stores itself, using temporary folders. Each setter writes the
 * settings file at once, and only when the value changes, leaving a single file behind. Unknown
 * enum names or a broken file fall back to defaults, numeric settings are clamped, presets set
 * only training fields, and start points are kept per world key. Each check reads either the live
 * instance or a new instance over the same folder, and the new instance is what proves
 * persistence.
 */
package cxwb.bridgelab.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cxwb.bridgelab.client.ui.theme.Theme;
import cxwb.bridgelab.core.config.BridgeLabConfig.CoachingMode;
import cxwb.bridgelab.core.config.BridgeLabConfig.GuidedDiagonalFace;
import cxwb.bridgelab.core.config.BridgeLabConfig.GuidedPreset;
import cxwb.bridgelab.core.config.BridgeLabConfig.GuidedSpeedMutation;
import cxwb.bridgelab.core.config.BridgeLabConfig.GuidedSpeedVariantGroup;
import cxwb.bridgelab.core.config.BridgeLabConfig.GuidedTrainingFamily;
import cxwb.bridgelab.features.detection.GroundTruthLabel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BridgeLabConfigTest {
    /**
     * Each test gets a new folder, so a directory's file count reflects only what that test wrote.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    /** Each choice is written by its own setter (no save()) and read back by the next start. */
    @Test
    public void settersSaveAtOnceAndANewInstanceReadsThemBack() throws IOException {
        File dir = tempFolder.newFolder("config");
        final BridgeLabConfig config = new BridgeLabConfig(dir);
        // A world key is set first, since start points are kept per world and the reload must use
        // the same key to see this one.
        config.setActiveWorldKey("a");
        Runnable[] changes = {
            () -> config.setHudX(37),
            () -> config.setHudY(52),
            () -> config.setTheme(Theme.LIGHT),
            () -> config.setAccentColor(0x123456),
            () -> config.setGuidedPresetKeyCode(GuidedPreset.STRAIGHT_JUMP_2, 35),
            () -> config.setCoachingMode(CoachingMode.AUTO_DETECT),
            () -> config.setMarkedStartPoint(1.5D, 65.0D, -2.5D, 90.0f, 12.5f)
        };
        // The folder is emptied before each setter, so the single file left afterwards was written
        // by that change alone.
        for (Runnable change : changes) {
            deleteAll(dir);
            change.run();
            // Written through a .tmp file that is renamed away: only the settings file stays.
            assertEquals(1, dir.list().length);
        }

        BridgeLabConfig reloaded = new BridgeLabConfig(dir);
        reloaded.setActiveWorldKey("a");
        assertEquals(37, reloaded.getHudX());
        assertEquals(52, reloaded.getHudY());
        assertEquals(Theme.LIGHT, reloaded.getTheme());
        // The accent reads back with full alpha added: 0x123456 comes back as 0xFF123456.
        assertEquals(0xFF000000 | 0x123456, reloaded.getAccentColor());
        assertEquals(35, reloaded.getGuidedPresetKeyCode(GuidedPreset.STRAIGHT_JUMP_2));
        // A preset with no key assigned reads 0.
        assertEquals(0, reloaded.getGuidedPresetKeyCode(GuidedPreset.STRAIGHT_JUMP_3));
        assertEquals(CoachingMode.AUTO_DETECT, reloaded.getCoachingMode());
        assertTrue(reloaded.hasMarkedStartPoint());
        assertEquals(1.5D, reloaded.getMarkedStartX(), 0.0D);
        assertEquals(65.0D, reloaded.getMarkedStartY(), 0.0D);
        assertEquals(-2.5D, reloaded.getMarkedStartZ(), 0.0D);
        assertEquals(90.0f, reloaded.getMarkedStartYaw(), 0.0f);
        assertEquals(12.5f, reloaded.getMarkedStartPitch(), 0.0f);
    }

    /** The per-tick pushes (sync, world key, same values) never touch the disk; a change does. */
    @Test
    public void aSetterGivenTheValueHeldWritesNothing() throws IOException {
        File dir = tempFolder.newFolder("config");
        BridgeLabConfig config = new BridgeLabConfig(dir);
        config.setActiveWorldKey("world");
        // Each setter below gets the value already held, or one that turns into it, so none may
        // create a file.
        config.setCoachingMode(config.getCoachingMode());
        config.setHudX(config.getHudX());
        config.setHudScale(config.getHudScale());
        config.setTolerancePercent(config.getTolerancePercent());
        // Null for theme and for dev label keeps the held value and writes nothing, and so does
        // key code 0 for a preset with no key.
        config.setTheme(null);
        config.setDevCurrentLabel(null);
        config.setGuidedPresetKeyCode(GuidedPreset.STRAIGHT_NORMAL, 0);
        // A scroll of -5 writes nothing here, and applying STRAIGHT_NORMAL to a fresh config
        // changes nothing either.
        config.setBridgeLabUiScroll("BridgeLab", -5);
        config.setLastBridgeLabUiPage(config.getLastBridgeLabUiPage());
        config.applyGuidedPreset(GuidedPreset.STRAIGHT_NORMAL);
        assertEquals(0, dir.list().length);

        // 3 differs from the held value, so one file appears. Then 9 is clamped to 3, the value
        // already held, and writes nothing.
        config.setGuidedBlocksBeforeJump(3);
        assertEquals(1, dir.list().length);
        deleteAll(dir);
        config.setGuidedBlocksBeforeJump(9);
        assertEquals(0, dir.list().length);
        // A new start point writes. The same five values again, then clearing in world other,
        // which has no point, write nothing.
        config.setMarkedStartPoint(2.0D, 64.0D, 2.0D, 0.0f, 0.0f);
        assertEquals(1, dir.list().length);
        deleteAll(dir);
        config.setMarkedStartPoint(2.0D, 64.0D, 2.0D, 0.0f, 0.0f);
        config.setActiveWorldKey("other");
        config.clearMarkedStartPoint();
        assertEquals(0, dir.list().length);
    }

    /** An unknown enum name falls back for that field only; a broken file gives all defaults. */
    @Test
    public void unknownEnumNamesAndBrokenFilesFallBackToDefaults() throws IOException {
        BridgeLabConfig defaults = new BridgeLabConfig(tempFolder.newFolder("empty"));

        File dir = tempFolder.newFolder("unknown");
        // Three enum fields carry unknown names and each falls back on its own. The lower-case
        // theme still resolves to LIGHT and hudX 33 is kept, so one bad field does not discard the
        // rest.
        write(new File(dir, "bridgelab.json"), "{\"coachingMode\": \"TURBO\", \"guidedSpeedVariantGroup\": \"SIDEWAYS\","
                + " \"devCurrentLabel\": \"HOLD\", \"theme\": \"light\", \"hudX\": 33}");
        BridgeLabConfig unknown = new BridgeLabConfig(dir);
        assertEquals(defaults.getCoachingMode(), unknown.getCoachingMode());
        assertEquals(defaults.getGuidedSpeedVariantGroup(), unknown.getGuidedSpeedVariantGroup());
        assertEquals(defaults.getDevCurrentLabel(), unknown.getDevCurrentLabel());
        assertEquals(Theme.LIGHT, unknown.getTheme());
        assertEquals(33, unknown.getHudX());

        File brokenDir = tempFolder.newFolder("broken");
        // The JSON is truncated, so even the valid hudX 40 before the break is dropped and every
        // field takes its default.
        write(new File(brokenDir, "bridgelab.json"), "{\"hudX\": 40, \"theme\": ");
        BridgeLabConfig broken = new BridgeLabConfig(brokenDir);
        assertEquals(defaults.getHudX(), broken.getHudX());
        assertEquals(defaults.getTheme(), broken.getTheme());
        assertEquals(defaults.getCoachingMode(), broken.getCoachingMode());
        // The dev label's default is SPEED_BRIDGE.
        assertEquals(GroundTruthLabel.SPEED_BRIDGE, broken.getDevCurrentLabel());
    }

    @Test
    public void blocksBeforeJumpAndScalesAreClamped() throws IOException {
        BridgeLabConfig config = new BridgeLabConfig(tempFolder.newFolder("config"));
        // Blocks before jump are held between 0 and 3: 7 becomes 3, -1 becomes 0, and 1 is kept.
        config.setGuidedBlocksBeforeJump(7);
        assertEquals(3, config.getGuidedBlocksBeforeJump());
        config.setGuidedBlocksBeforeJump(-1);
        assertEquals(0, config.getGuidedBlocksBeforeJump());
        config.setGuidedBlocksBeforeJump(1);
        assertEquals(1, config.getGuidedBlocksBeforeJump());

        // Each scale has its own range: HUD 0.60 to 1.25, content 0.80 to 1.20, dev overlay 0.75
        // to 1.25. Values outside snap to the nearer end.
        config.setHudScale(3.0f);
        assertEquals(1.25f, config.getHudScale(), 0.0f);
        config.setHudScale(0.1f);
        assertEquals(0.60f, config.getHudScale(), 0.0f);
        config.setContentScale(2.0f);
        assertEquals(1.20f, config.getContentScale(), 0.0f);
        config.setContentScale(0.5f);
        assertEquals(0.80f, config.getContentScale(), 0.0f);
        config.setDevOverlayScale(9.0f);
        assertEquals(1.25f, config.getDevOverlayScale(), 0.0f);
        config.setDevOverlayScale(0.0f);
        assertEquals(0.75f, config.getDevOverlayScale(), 0.0f);
    }

    @Test
    public void presetsSetTheTrainingFieldsAndLeaveTimingAlone() throws IOException {
        File dir = tempFolder.newFolder("config");
        BridgeLabConfig config = new BridgeLabConfig(dir);
        // Coaching mode, interval and diagonal face are first set away from what the preset gives,
        // so the asserts show which fields the preset touched.
        config.setCoachingMode(CoachingMode.OFF);
        config.setTargetIntervalMs(320);
        config.setGuidedDiagonalFace(GuidedDiagonalFace.FACE_B);

        // STRAIGHT_JUMP_3 turns coaching to GUIDED and sets family, group, mutation and three
        // blocks. It keeps face FACE_B and the 320 ms interval.
        config.applyGuidedPreset(GuidedPreset.STRAIGHT_JUMP_3);
        assertEquals(CoachingMode.GUIDED, config.getCoachingMode());
        assertEquals(GuidedTrainingFamily.SPEED, config.getGuidedTrainingFamily());
        assertEquals(GuidedSpeedVariantGroup.STRAIGHT, config.getGuidedSpeedVariantGroup());
        assertEquals(GuidedSpeedMutation.JUMP, config.getGuidedSpeedMutation());
        assertEquals(3, config.getGuidedBlocksBeforeJump());
        assertEquals(GuidedDiagonalFace.FACE_B, config.getGuidedDiagonalFace());
        assertEquals("Straight Jump (3 blocks)", config.getGuidedTrainingDisplayName());
        assertEquals(320L, config.getTargetIntervalMs());

        // The diagonal preset carries its own face, read before applying so the reload can compare
        // against it. Its display name shows Face B.
        GuidedDiagonalFace presetFace = config.getGuidedPresetFace(GuidedPreset.DIAGONAL_NORMAL);
        config.setCoachingMode(CoachingMode.OFF);
        config.applyGuidedPreset(GuidedPreset.DIAGONAL_NORMAL);
        // Reading from a new instance shows the preset's changes were saved as well.
        BridgeLabConfig reloaded = new BridgeLabConfig(dir);
        assertEquals(CoachingMode.GUIDED, reloaded.getCoachingMode());
        assertEquals(GuidedSpeedVariantGroup.DIAGONAL, reloaded.getGuidedSpeedVariantGroup());
        assertEquals(GuidedSpeedMutation.NORMAL, reloaded.getGuidedSpeedMutation());
        assertEquals(presetFace, reloaded.getGuidedDiagonalFace());
        assertEquals("Diagonal Speed Bridge (Face B)", reloaded.getGuidedTrainingDisplayName());
        assertEquals(320L, reloaded.getTargetIntervalMs());
    }

    /** Each world keeps its own start point; all of them are saved. */
    @Test
    public void startPointsAreKeptPerWorld() throws IOException {
        File dir = tempFolder.newFolder("config");
        BridgeLabConfig config = new BridgeLabConfig(dir);
        config.setActiveWorldKey("a");
        config.setMarkedStartPoint(4.5D, 70.0D, 8.5D, 45.0f, 5.0f);
        config.setActiveWorldKey("b");
        // World b starts empty and its X reads 0.0. Marking a point in b leaves a's point
        // untouched.
        assertFalse(config.hasMarkedStartPoint());
        assertEquals(0.0D, config.getMarkedStartX(), 0.0D);
        config.setMarkedStartPoint(-1.5D, 64.0D, 0.5D, 180.0f, 0.0f);
        config.setActiveWorldKey("a");
        assertTrue(config.hasMarkedStartPoint());
        assertEquals(4.5D, config.getMarkedStartX(), 0.0D);
        assertEquals(45.0f, config.getMarkedStartYaw(), 0.0f);
        // Clearing in a is saved too: the reload finds no point in a but still has b's.
        config.clearMarkedStartPoint();
        assertFalse(config.hasMarkedStartPoint());

        BridgeLabConfig reloaded = new BridgeLabConfig(dir);
        reloaded.setActiveWorldKey("a");
        assertFalse(reloaded.hasMarkedStartPoint());
        reloaded.setActiveWorldKey("b");
        assertEquals(-1.5D, reloaded.getMarkedStartX(), 0.0D);
        assertEquals(180.0f, reloaded.getMarkedStartYaw(), 0.0f);
    }

    private static void deleteAll(File dir) {
        // Fails the test if a file cannot be removed, so a leftover file never skews a later
        // count.
        for (File file : dir.listFiles()) {
            assertTrue(file.delete());
        }
    }

    private static void write(File file, String text) throws IOException {
        // Writes the raw text in UTF-8, and the finally closes the stream even if the write fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }
}
