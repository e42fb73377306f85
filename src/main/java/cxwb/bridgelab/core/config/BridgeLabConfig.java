/*
 * Keeps every user setting in one mutable Settings object that Gson reads from and writes to a
 * JSON file. The constructor fills it through load and normalize. From then on, getters read its
 * fields directly, and each setter brings its input into range, compares it with the held value
 * and calls save only on a difference. Start points live in a map keyed by world, and
 * activeWorldKey, set from outside before use, picks the entry that the start-point methods read,
 * write and clear. The nested enums are the choices these settings take, and GuidedPreset bundles
 * several of them for applyGuidedPreset.
 */
package cxwb.bridgelab.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import cxwb.bridgelab.client.ui.theme.Theme;
import cxwb.bridgelab.features.detection.GroundTruthLabel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;

/**
 * The mod's own settings, kept in bridgelab.json in the config directory. The constructor loads
 * the file at once; a missing or unreadable file, or an unknown enum name in it, gives the
 * defaults. Every setter that changes a stored value saves the file, and a setter given the value
 * already held writes nothing, since some callers push every setting on each client tick.
 *
 * <p>Setters and save lock on this instance, because the dev recorder's writer thread calls
 * setDevRecordingEnabled. Getters read plain fields, which only the client thread changes, except
 * isDevRecordingEnabled, which locks too.
 */
public class BridgeLabConfig {
    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");
    private static final String FILE_NAME = "bridgelab.json";
    // Gson writes enums by name(). These two read back through fromString, so aliases and case
    // differences are accepted and anything else becomes null, which normalize then replaces.
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Theme.class, new JsonDeserializer<Theme>() {
                @Override
                public Theme deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // The other enum fields use Gson's built-in enum handling, which also yields
                    // null for a name it does not know.
                    return Theme.fromString(stringOf(json), null);
                }
            })
            .registerTypeAdapter(GroundTruthLabel.class, new JsonDeserializer<GroundTruthLabel>() {
                @Override
                public GroundTruthLabel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    return GroundTruthLabel.fromString(stringOf(json), null);
                }
            })
            .setPrettyPrinting()
            .create();

    /**
     * Fixed at construction: load reads only this file, and save derives its temp file from this
     * path.
     */
    private final File configFile;
    /**
     * The one Settings instance for this object's lifetime: setters change it in place and save
     * serializes it whole, so every save rewrites all settings, not only the one that changed.
     */
    private final Settings settings;
    // Not saved: the world whose start point the marked-start getters answer for.
    private String activeWorldKey;

    public BridgeLabConfig(File configDirectory) {
        this.configFile = new File(configDirectory, FILE_NAME);
        // Loaded before any method can read settings and never reloaded, so edits made to the file
        // while the game runs are overwritten by the next save.
        this.settings = load(configFile);
        this.activeWorldKey = "";
    }

    /**
     * The JSON is written to bridgelab.json.tmp first and then moved over bridgelab.json, so a
     * failed write leaves the previous file in place. Failures are logged and otherwise ignored.
     */
    public synchronized void save() {
        // getParentFile is null only for a bare file name; then there is no folder to make and the
        // write goes to the working directory.
        File directory = configFile.getParentFile();
        // When the folder cannot be made the save is dropped, but the calling setter has already
        // changed the field, so the new value holds in memory until restart.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            LOGGER.warn("BridgeLab could not create the config folder {}", directory.getAbsolutePath());
            return;
        }

        // The temp file sits beside the target, so the final rename stays within one folder.
        File tempFile = new File(configFile.getPath() + ".tmp");
        Writer writer = null;
        try {
            // UTF-8 on both sides, matching load, so non-ASCII text round-trips regardless of the
            // platform's default charset.
            writer = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
            GSON.toJson(settings, writer);
            writer.flush();
        } catch (IOException exception) {
            LOGGER.warn("BridgeLab could not write {}", tempFile.getAbsolutePath(), exception);
            // The finally block still closes the writer, and bridgelab.json itself is untouched at
            // this point.
            return;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The old file is deleted first because File.renameTo may fail onto an existing target on
        // some platforms; when that delete fails, the rename is not attempted and the temp file is
        // removed.
        if ((configFile.exists() && !configFile.delete()) || !tempFile.renameTo(configFile)) {
            tempFile.delete();
            LOGGER.warn("BridgeLab could not replace {}", configFile.getAbsolutePath());
        }
    }

    // Coaching

    public CoachingMode getCoachingMode() {
        return settings.coachingMode;
    }

    /**
     * The enum setters store null as given, except setTheme and setDevCurrentLabel. The getter
     * then returns null until a reload. Gson leaves null fields out of the JSON, so the next load
     * falls back to the field default.
     */
    public synchronized void setCoachingMode(CoachingMode coachingMode) {
        if (settings.coachingMode != coachingMode) {
            settings.coachingMode = coachingMode;
            save();
        }
    }

    /**
     * Speed is the only training family, so this is not stored and has no setter.
     */
    public GuidedTrainingFamily getGuidedTrainingFamily() {
        return GuidedTrainingFamily.SPEED;
    }

    public GuidedSpeedVariantGroup getGuidedSpeedVariantGroup() {
        return settings.guidedSpeedVariantGroup;
    }

    public synchronized void setGuidedSpeedVariantGroup(GuidedSpeedVariantGroup variantGroup) {
        if (settings.guidedSpeedVariantGroup != variantGroup) {
            settings.guidedSpeedVariantGroup = variantGroup;
            save();
        }
    }

    public GuidedSpeedMutation getGuidedSpeedMutation() {
        return settings.guidedSpeedMutation;
    }

    public synchronized void setGuidedSpeedMutation(GuidedSpeedMutation mutation) {
        if (settings.guidedSpeedMutation != mutation) {
            settings.guidedSpeedMutation = mutation;
            save();
        }
    }

    public int getGuidedBlocksBeforeJump() {
        return settings.guidedBlocksBeforeJump;
    }

    /**
     * Clamped to 0..3, so callers read the value back to learn what was stored.
     */
    public synchronized void setGuidedBlocksBeforeJump(int blocks) {
        // For example 5 is stored as 3 and -1 as 0.
        int value = clamp(blocks, 0, 3);
        if (settings.guidedBlocksBeforeJump != value) {
            settings.guidedBlocksBeforeJump = value;
            save();
        }
    }

    public GuidedDiagonalFace getGuidedDiagonalFace() {
        return settings.guidedDiagonalFace;
    }

    public synchronized void setGuidedDiagonalFace(GuidedDiagonalFace face) {
        if (settings.guidedDiagonalFace != face) {
            settings.guidedDiagonalFace = face;
            save();
        }
    }

    /**
     * The drill name, for example "Straight Speed Bridge", "Diagonal Speed Bridge (Face B)" or
     * "Straight Jump (2 blocks)". The face is named only for the diagonal group. The longest form,
     * "Diagonal Jump (3 blocks, Face B)", stays within the HUD's room after "Guided | ".
     */
    public String getGuidedTrainingDisplayName() {
        // The face is worked out for every group but appended only for DIAGONAL; any value other
        // than FACE_B reads as "Face A".
        boolean diagonal = settings.guidedSpeedVariantGroup == GuidedSpeedVariantGroup.DIAGONAL;
        String name = diagonal ? "Diagonal" : "Straight";
        String face = settings.guidedDiagonalFace == GuidedDiagonalFace.FACE_B ? "Face B" : "Face A";
        if (settings.guidedSpeedMutation == GuidedSpeedMutation.JUMP) {
            int blocks = settings.guidedBlocksBeforeJump;
            // Only exactly 1 takes the singular: JUMP with 1 block on STRAIGHT gives "Straight
            // Jump (1 block)", while 0 gives "Straight Jump (0 blocks)".
            name += " Jump (" + blocks + (blocks == 1 ? " block" : " blocks");
            return diagonal ? name + ", " + face + ")" : name + ")";
        }
        return diagonal ? name + " Speed Bridge (" + face + ")" : name + " Speed Bridge";
    }

    /**
     * Always true: the engine's Auto Detect coach is part of the mod.
     */
    public boolean isAutoDetectAvailable() {
        return true;
    }

    // Presets

    /**
     * Switches to Guided speed training with the preset's variant group, and NORMAL, or JUMP with
     * the preset's block count. Timing, HUD and appearance are left alone. Saves once, and only
     * when something changed.
     */
    public synchronized void applyGuidedPreset(GuidedPreset preset) {
        // NORMAL presets keep the stored block count instead of resetting it. With 2 stored,
        // STRAIGHT_NORMAL leaves 2, so a later switch to JUMP through setGuidedSpeedMutation jumps
        // after 2 blocks.
        GuidedSpeedMutation mutation = preset.jumpBlocks < 0 ? GuidedSpeedMutation.NORMAL : GuidedSpeedMutation.JUMP;
        int blocks = preset.jumpBlocks < 0 ? settings.guidedBlocksBeforeJump : preset.jumpBlocks;
        GuidedDiagonalFace face = getGuidedPresetFace(preset);
        // All five are compared, so pressing a preset's key again while its state is already in
        // place writes nothing.
        if (settings.coachingMode == CoachingMode.GUIDED
                && settings.guidedSpeedVariantGroup == preset.variantGroup
                && settings.guidedSpeedMutation == mutation
                && settings.guidedBlocksBeforeJump == blocks
                && settings.guidedDiagonalFace == face) {
            return;
        }

        // All five fields change before the single save, and the method holds the lock throughout,
        // so the file never holds a half-applied preset.
        settings.coachingMode = CoachingMode.GUIDED;
        settings.guidedSpeedVariantGroup = preset.variantGroup;
        settings.guidedSpeedMutation = mutation;
        settings.guidedBlocksBeforeJump = blocks;
        settings.guidedDiagonalFace = face;
        save();
    }

    /**
     * The face that applyGuidedPreset stores for the preset. No preset carries a face of its own,
     * so this is the face now set, for DIAGONAL_NORMAL as for the straight presets.
     */
    public GuidedDiagonalFace getGuidedPresetFace(GuidedPreset preset) {
        return settings.guidedDiagonalFace;
    }

    // Timing

    public long getTargetIntervalMs() {
        return settings.targetIntervalMs;
    }

    /**
     * Clamped to 100..500 ms.
     */
    public synchronized void setTargetIntervalMs(long targetIntervalMs) {
        // There is no long overload of clamp, so the clamp is done inline: 50 becomes 100 and 900
        // becomes 500.
        long value = Math.max(100L, Math.min(500L, targetIntervalMs));
        if (settings.targetIntervalMs != value) {
            settings.targetIntervalMs = value;
            save();
        }
    }

    /**
     * A fraction despite the name: 0.20 means 20%.
     */
    public double getTolerancePercent() {
        return settings.tolerancePercent;
    }

    /**
     * Clamped to 0.05..0.50.
     */
    public synchronized void setTolerancePercent(double tolerancePercent) {
        // For example 0.8 is stored as 0.50 and 0.01 as 0.05.
        double value = Math.max(0.05D, Math.min(0.50D, tolerancePercent));
        if (Double.compare(settings.tolerancePercent, value) != 0) {
            settings.tolerancePercent = value;
            save();
        }
    }

    public boolean isCueSoundEnabled() {
        return settings.cueSoundEnabled;
    }

    public synchronized void setCueSoundEnabled(boolean enabled) {
        if (settings.cueSoundEnabled != enabled) {
            settings.cueSoundEnabled = enabled;
            save();
        }
    }

    // HUD and appearance

    public boolean isHudEnabled() {
        return settings.hudEnabled;
    }

    public synchronized void setHudEnabled(boolean enabled) {
        if (settings.hudEnabled != enabled) {
            settings.hudEnabled = enabled;
            save();
        }
    }

    public int getHudX() {
        return settings.hudX;
    }

    /**
     * Negative positions are stored as 0.
     */
    public synchronized void setHudX(int hudX) {
        // There is no upper bound, so a position past the screen's edge is kept as given.
        int value = Math.max(0, hudX);
        if (settings.hudX != value) {
            settings.hudX = value;
            save();
        }
    }

    public int getHudY() {
        return settings.hudY;
    }

    public synchronized void setHudY(int hudY) {
        int value = Math.max(0, hudY);
        if (settings.hudY != value) {
            settings.hudY = value;
            save();
        }
    }

    public float getHudScale() {
        return settings.hudScale;
    }

    /**
     * Clamped to 0.60..1.25, the range of the HUD scale slider.
     */
    public synchronized void setHudScale(float hudScale) {
        // For example 2.0 is stored as 1.25 and 0.5 as 0.60.
        float value = clamp(hudScale, 0.60f, 1.25f);
        if (Float.compare(settings.hudScale, value) != 0) {
            settings.hudScale = value;
            save();
        }
    }

    public boolean showCps() {
        return settings.showCps;
    }

    public synchronized void setShowCps(boolean show) {
        if (settings.showCps != show) {
            settings.showCps = show;
            save();
        }
    }

    public boolean showTiming() {
        return settings.showTiming;
    }

    public synchronized void setShowTiming(boolean show) {
        if (settings.showTiming != show) {
            settings.showTiming = show;
            save();
        }
    }

    public float getContentScale() {
        return settings.contentScale;
    }

    /**
     * Clamped to 0.80..1.20.
     */
    public synchronized void setContentScale(float contentScale) {
        // For example 1.5 is stored as 1.20.
        float value = clamp(contentScale, 0.80f, 1.20f);
        if (Float.compare(settings.contentScale, value) != 0) {
            settings.contentScale = value;
            save();
        }
    }

    public Theme getTheme() {
        return settings.theme;
    }

    /**
     * Null is stored as DARK, so getTheme never returns null.
     */
    public synchronized void setTheme(Theme theme) {
        Theme value = theme == null ? Theme.DARK : theme;
        if (settings.theme != value) {
            settings.theme = value;
            save();
        }
    }

    public int getAccentColor() {
        return settings.accentColor;
    }

    /**
     * Stored fully opaque: 0x00112233 becomes 0xFF112233.
     */
    public synchronized void setAccentColor(int accentColor) {
        // The OR sets all the alpha bits, so a given alpha is replaced too: 0x80112233 also
        // becomes 0xFF112233.
        int value = 0xFF000000 | accentColor;
        if (settings.accentColor != value) {
            settings.accentColor = value;
            save();
        }
    }

    public boolean isBlurEnabled() {
        return settings.blurEnabled;
    }

    public synchronized void setBlurEnabled(boolean enabled) {
        if (settings.blurEnabled != enabled) {
            settings.blurEnabled = enabled;
            save();
        }
    }

    public boolean isDragPreviewHintEnabled() {
        return settings.dragPreviewHintEnabled;
    }

    public synchronized void setDragPreviewHintEnabled(boolean enabled) {
        if (settings.dragPreviewHintEnabled != enabled) {
            settings.dragPreviewHintEnabled = enabled;
            save();
        }
    }

    public boolean isFirstRunHintEnabled() {
        return settings.firstRunHintEnabled;
    }

    /**
     * The hint stays off from then on, across restarts.
     */
    public synchronized void dismissFirstRunHint() {
        // Only the first dismissal writes; later calls find the flag already off.
        if (settings.firstRunHintEnabled) {
            settings.firstRunHintEnabled = false;
            save();
        }
    }

    /**
     * Called once when the event handler is built. The developer overlay is only ever switched on
     * at run time, so it starts off; the HUD keeps its saved setting.
     */
    public synchronized void hideRuntimeOverlays() {
        // Goes through the setter, so the file is written only when the saved file had the overlay
        // on. The nested synchronized call reuses the lock this thread already holds.
        setDevOverlayEnabled(false);
    }

    /**
     * Base-UI coordinates; the overlay position is fixed.
     */
    public int getDevOverlayX() {
        return 10;
    }

    public int getDevOverlayY() {
        return 10;
    }

    public float getDevOverlayScale() {
        return settings.devOverlayScale;
    }

    /**
     * Clamped to 0.75..1.25.
     */
    public synchronized void setDevOverlayScale(float devOverlayScale) {
        // For example 0.5 is stored as 0.75.
        float value = clamp(devOverlayScale, 0.75f, 1.25f);
        if (Float.compare(settings.devOverlayScale, value) != 0) {
            settings.devOverlayScale = value;
            save();
        }
    }

    // Panel state

    /**
     * The legacy shell's page, 0..3.
     */
    public int getLastPanelTab() {
        return settings.lastPanelTab;
    }

    public synchronized void setLastPanelTab(int lastPanelTab) {
        // For example 7 is stored as 3.
        int value = clamp(lastPanelTab, 0, 3);
        if (settings.lastPanelTab != value) {
            settings.lastPanelTab = value;
            save();
        }
    }

    public String getLastBridgeLabUiPage() {
        return settings.lastBridgeLabUiPage;
    }

    public synchronized void setLastBridgeLabUiPage(String page) {
        // Null-safe equality. A null page can be stored, and because Gson omits null fields, the
        // next load gives back the default "BridgeLab".
        if (settings.lastBridgeLabUiPage == null ? page != null : !settings.lastBridgeLabUiPage.equals(page)) {
            settings.lastBridgeLabUiPage = page;
            save();
        }
    }

    /**
     * One offset per page title; 0 for a page never scrolled.
     */
    public int getBridgeLabUiScroll(String page) {
        Integer value = settings.bridgeLabUiScroll.get(page);
        return value == null ? 0 : value.intValue();
    }

    /**
     * Negative offsets are stored as 0.
     */
    public synchronized void setBridgeLabUiScroll(String page, int scroll) {
        int value = Math.max(0, scroll);
        // Compared through the getter, so an absent entry counts as 0 and setting 0 for a page
        // never scrolled writes nothing.
        if (getBridgeLabUiScroll(page) != value) {
            settings.bridgeLabUiScroll.put(page, Integer.valueOf(value));
            save();
        }
    }

    // Keys: LWJGL key codes, 0 meaning unbound

    public int getOpenPanelKeyCode() {
        return settings.openPanelKeyCode;
    }

    /**
     * Stored as given. The customized flag is kept with the code.
     */
    public synchronized void setOpenPanelKeyBinding(int keyCode, boolean customized) {
        // Not range-checked; changing only the customized flag while keeping the same code still
        // saves.
        if (settings.openPanelKeyCode != keyCode || settings.openPanelKeyCustomized != customized) {
            settings.openPanelKeyCode = keyCode;
            settings.openPanelKeyCustomized = customized;
            save();
        }
    }

    public int getGuidedPresetKeyCode(GuidedPreset preset) {
        // Keyed by the constant's name(), so renaming a constant loses its saved key, which then
        // reads as 0; core actions below are keyed the same way.
        Integer value = settings.guidedPresetKeyCodes.get(preset.name());
        return value == null ? 0 : value.intValue();
    }

    public synchronized void setGuidedPresetKeyCode(GuidedPreset preset, int keyCode) {
        // An unbound preset set to 0 writes nothing, because absent reads as 0; a bound preset set
        // to 0 keeps an explicit 0 entry rather than being removed.
        if (getGuidedPresetKeyCode(preset) != keyCode) {
            settings.guidedPresetKeyCodes.put(preset.name(), Integer.valueOf(keyCode));
            save();
        }
    }

    public int getCoreActionKeyCode(CoreActionKeybind action) {
        Integer value = settings.coreActionKeyCodes.get(action.name());
        return value == null ? 0 : value.intValue();
    }

    public synchronized void setCoreActionKeyCode(CoreActionKeybind action, int keyCode) {
        if (getCoreActionKeyCode(action) != keyCode) {
            settings.coreActionKeyCodes.put(action.name(), Integer.valueOf(keyCode));
            save();
        }
    }

    // Start point, kept per world

    /**
     * Only chooses which world's start point the getters below answer for ("" with no world);
     * nothing is written. Called on every client tick and before every practice action.
     */
    public synchronized void setActiveWorldKey(String worldKey) {
        // No equality check is needed since nothing is saved; every later start-point call simply
        // reads the new key.
        this.activeWorldKey = worldKey;
    }

    public boolean hasMarkedStartPoint() {
        // A point marked in one world reads as absent once the key names another world.
        return activeStartPoint() != null;
    }

    /**
     * Marks the start point of the active world. Other worlds keep theirs.
     */
    public synchronized void setMarkedStartPoint(double x, double y, double z, float yaw, float pitch) {
        // Marking the same position and look direction again writes nothing; each value is
        // compared with Double.compare or Float.compare.
        StartPoint current = activeStartPoint();
        if (current != null
                && Double.compare(current.x, x) == 0
                && Double.compare(current.y, y) == 0
                && Double.compare(current.z, z) == 0
                && Float.compare(current.yaw, yaw) == 0
                && Float.compare(current.pitch, pitch) == 0) {
            return;
        }

        // A fresh object replaces the map entry, so a StartPoint already in the map is never
        // changed in place.
        StartPoint point = new StartPoint();
        point.x = x;
        point.y = y;
        point.z = z;
        point.yaw = yaw;
        point.pitch = pitch;
        // Stored under the key held now, so setActiveWorldKey must have been called for the
        // current world first.
        settings.markedStartPoints.put(activeWorldKey, point);
        save();
    }

    /**
     * The coordinate getters return 0 when the active world has no start point.
     */
    public double getMarkedStartX() {
        // A real coordinate of 0 looks the same as no point, so hasMarkedStartPoint is the way to
        // tell them apart.
        StartPoint point = activeStartPoint();
        return point == null ? 0.0D : point.x;
    }

    public double getMarkedStartY() {
        StartPoint point = activeStartPoint();
        return point == null ? 0.0D : point.y;
    }

    public double getMarkedStartZ() {
        StartPoint point = activeStartPoint();
        return point == null ? 0.0D : point.z;
    }

    public float getMarkedStartYaw() {
        StartPoint point = activeStartPoint();
        return point == null ? 0.0f : point.yaw;
    }

    public float getMarkedStartPitch() {
        StartPoint point = activeStartPoint();
        return point == null ? 0.0f : point.pitch;
    }

    /**
     * Clears the active world's start point only.
     */
    public synchronized void clearMarkedStartPoint() {
        // remove returns null when nothing was marked, so clearing an empty slot writes nothing.
        if (settings.markedStartPoints.remove(activeWorldKey) != null) {
            save();
        }
    }

    // Developer

    public boolean isDeveloperModeEnabled() {
        return settings.developerModeEnabled;
    }

    public synchronized void setDeveloperModeEnabled(boolean enabled) {
        if (settings.developerModeEnabled != enabled) {
            settings.developerModeEnabled = enabled;
            save();
        }
    }

    public boolean isDebugLoggingEnabled() {
        return settings.debugLoggingEnabled;
    }

    public synchronized void setDebugLoggingEnabled(boolean enabled) {
        if (settings.debugLoggingEnabled != enabled) {
            settings.debugLoggingEnabled = enabled;
            save();
        }
    }

    public boolean isDevOverlayEnabled() {
        return settings.devOverlayEnabled;
    }

    public synchronized void setDevOverlayEnabled(boolean enabled) {
        if (settings.devOverlayEnabled != enabled) {
            settings.devOverlayEnabled = enabled;
            save();
        }
    }

    public boolean isDevVerboseTickLogging() {
        return settings.devVerboseTickLogging;
    }

    public synchronized void setDevVerboseTickLogging(boolean enabled) {
        if (settings.devVerboseTickLogging != enabled) {
            settings.devVerboseTickLogging = enabled;
            save();
        }
    }

    public boolean isDevUseGzip() {
        return settings.devUseGzip;
    }

    public synchronized void setDevUseGzip(boolean enabled) {
        if (settings.devUseGzip != enabled) {
            settings.devUseGzip = enabled;
            save();
        }
    }

    public GroundTruthLabel getDevCurrentLabel() {
        return settings.devCurrentLabel;
    }

    /**
     * Null is stored as SPEED_BRIDGE, so getDevCurrentLabel never returns null.
     */
    public synchronized void setDevCurrentLabel(GroundTruthLabel label) {
        GroundTruthLabel value = label == null ? GroundTruthLabel.SPEED_BRIDGE : label;
        if (settings.devCurrentLabel != value) {
            settings.devCurrentLabel = value;
            save();
        }
    }

    /**
     * Locks like the setter, because the dev recorder's writer thread changes this flag.
     */
    public synchronized boolean isDevRecordingEnabled() {
        return settings.devRecordingEnabled;
    }

    public synchronized void setDevRecordingEnabled(boolean enabled) {
        // This can run on the recorder's writer thread, so save may run there as well, and the
        // client thread's setters wait on the lock until the file is written.
        if (settings.devRecordingEnabled != enabled) {
            settings.devRecordingEnabled = enabled;
            save();
        }
    }

    public int getReviewSegmentSeconds() {
        return settings.reviewSegmentSeconds;
    }

    /**
     * Clamped to 1..8 seconds.
     */
    public synchronized void setReviewSegmentSeconds(int seconds) {
        // For example 0 is stored as 1 and 10 as 8.
        int value = clamp(seconds, 1, 8);
        if (settings.reviewSegmentSeconds != value) {
            settings.reviewSegmentSeconds = value;
            save();
        }
    }

    // Safety

    public boolean isMultiplayerSafeMode() {
        return settings.multiplayerSafeMode;
    }

    public synchronized void setMultiplayerSafeMode(boolean enabled) {
        if (settings.multiplayerSafeMode != enabled) {
            settings.multiplayerSafeMode = enabled;
            save();
        }
    }

    private StartPoint activeStartPoint() {
        // Looked up on every call, so a change of activeWorldKey takes effect at once for every
        // start-point method.
        return settings.markedStartPoints.get(activeWorldKey);
    }

    /**
     * Any read or parse failure gives the defaults, so a broken file never stops the mod loading.
     */
    private static Settings load(File file) {
        // A missing file, or a directory in its place, gives the defaults; nothing is written
        // until the first setter that changes a value.
        if (!file.isFile()) {
            return new Settings();
        }

        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            // Gson returns null for an empty file, which also ends at the defaults.
            Settings loaded = GSON.fromJson(reader, Settings.class);
            return loaded == null ? new Settings() : normalize(loaded);
        } catch (IOException exception) {
            LOGGER.warn("BridgeLab could not read {}, using defaults", file.getAbsolutePath(), exception);
            return new Settings();
        } catch (JsonParseException exception) {
            LOGGER.warn("BridgeLab could not parse {}, using defaults", file.getAbsolutePath(), exception);
            return new Settings();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Gives the default for anything missing, null or unknown in the file.
     */
    private static Settings normalize(Settings loaded) {
        // A fresh Settings supplies the defaults, so the field initializers stay the single place
        // where they are defined.
        Settings defaults = new Settings();
        // Fields absent from the file already keep their initializers, so these checks cover
        // explicit nulls and unknown enum names. Primitive fields cannot be null, and numbers are
        // used as written, without the setters' clamping.
        if (loaded.coachingMode == null) {
            loaded.coachingMode = defaults.coachingMode;
        }
        if (loaded.guidedSpeedVariantGroup == null) {
            loaded.guidedSpeedVariantGroup = defaults.guidedSpeedVariantGroup;
        }
        if (loaded.guidedSpeedMutation == null) {
            loaded.guidedSpeedMutation = defaults.guidedSpeedMutation;
        }
        if (loaded.guidedDiagonalFace == null) {
            loaded.guidedDiagonalFace = defaults.guidedDiagonalFace;
        }
        if (loaded.theme == null) {
            loaded.theme = defaults.theme;
        }
        if (loaded.devCurrentLabel == null) {
            loaded.devCurrentLabel = defaults.devCurrentLabel;
        }
        if (loaded.lastBridgeLabUiPage == null) {
            loaded.lastBridgeLabUiPage = defaults.lastBridgeLabUiPage;
        }
        if (loaded.bridgeLabUiScroll == null) {
            loaded.bridgeLabUiScroll = defaults.bridgeLabUiScroll;
        }
        if (loaded.guidedPresetKeyCodes == null) {
            loaded.guidedPresetKeyCodes = defaults.guidedPresetKeyCodes;
        }
        if (loaded.coreActionKeyCodes == null) {
            loaded.coreActionKeyCodes = defaults.coreActionKeyCodes;
        }
        if (loaded.markedStartPoints == null) {
            loaded.markedStartPoints = defaults.markedStartPoints;
        }

        return loaded;
    }

    private static int clamp(int value, int min, int max) {
        // For example clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0.
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Null for anything but a JSON primitive, so a malformed entry falls back instead of throwing.
     */
    private static String stringOf(JsonElement json) {
        // A JSON null, array or object gives null; a number or boolean primitive gives its text.
        return json != null && json.isJsonPrimitive() ? json.getAsString() : null;
    }

    /**
     * What bridgelab.json holds. The initial values are the defaults, and they stay for any field
     * missing from the file. Enums are written by name(). Key codes are keyed by enum name() and
     * start points by world folder name.
     */
    private static final class Settings {
        CoachingMode coachingMode = CoachingMode.GUIDED;
        GuidedSpeedVariantGroup guidedSpeedVariantGroup = GuidedSpeedVariantGroup.STRAIGHT;
        GuidedSpeedMutation guidedSpeedMutation = GuidedSpeedMutation.NORMAL;
        int guidedBlocksBeforeJump = 2;
        GuidedDiagonalFace guidedDiagonalFace = GuidedDiagonalFace.FACE_A;
        long targetIntervalMs = 250L;
        double tolerancePercent = 0.20D;
        boolean cueSoundEnabled = true;
        boolean hudEnabled = false;
        int hudX = 10;
        int hudY = 10;
        float hudScale = 1.0f;
        boolean showCps = true;
        boolean showTiming = true;
        float contentScale = 1.0f;
        Theme theme = Theme.DARK;
        int accentColor = 0xFF22C55E;
        boolean blurEnabled = false;
        boolean dragPreviewHintEnabled = true;
        boolean firstRunHintEnabled = true;
        float devOverlayScale = 1.0f;
        int lastPanelTab = 0;
        String lastBridgeLabUiPage = "BridgeLab";
        HashMap<String, Integer> bridgeLabUiScroll = new HashMap<String, Integer>();
        // Right Shift. The legacy shell clears OneConfig's own Right Shift key, so BridgeLab opens
        // its screen itself.
        int openPanelKeyCode = Keyboard.KEY_RSHIFT;
        boolean openPanelKeyCustomized = false;
        /**
         * Both maps start empty, so every preset and core action starts unbound.
         */
        HashMap<String, Integer> guidedPresetKeyCodes = new HashMap<String, Integer>();
        HashMap<String, Integer> coreActionKeyCodes = new HashMap<String, Integer>();
        /**
         * Empty at first, so no world has a start point until one is marked.
         */
        HashMap<String, StartPoint> markedStartPoints = new HashMap<String, StartPoint>();
        boolean developerModeEnabled = false;
        boolean debugLoggingEnabled = true;
        boolean devOverlayEnabled = false;
        boolean devVerboseTickLogging = true;
        boolean devUseGzip = false;
        GroundTruthLabel devCurrentLabel = GroundTruthLabel.SPEED_BRIDGE;
        boolean devRecordingEnabled = false;
        int reviewSegmentSeconds = 3;
        boolean multiplayerSafeMode = true;
    }

    /**
     * One world's marked position and look direction; Gson writes it as a nested object under that
     * world's key.
     */
    private static final class StartPoint {
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
    }

    /**
     * GUIDED is the stable release mode and the default.
     */
    public enum CoachingMode {
        /**
         * Gson stores the constant's name(), not its id, so renaming a constant changes what the
         * file must hold, while changing an id does not.
         */
        OFF("off", "Off"),
        AUTO_DETECT("auto_detect", "Auto Detect"),
        GUIDED("guided", "Guided");

        private final String id;
        private final String displayName;

        CoachingMode(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getId() {
            return this.id;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }

    /**
     * Key bindings are registered and polled in this constant order. A negative jumpBlocks marks a
     * NORMAL preset; otherwise the preset is JUMP with that many blocks before the jump.
     */
    public enum GuidedPreset {
        /**
         * Only straight presets exist for JUMP, so a diagonal jump is reachable through the
         * individual setters but not through a preset.
         */
        STRAIGHT_NORMAL("Straight Speed Bridge", GuidedSpeedVariantGroup.STRAIGHT, -1),
        DIAGONAL_NORMAL("Diagonal Speed Bridge", GuidedSpeedVariantGroup.DIAGONAL, -1),
        STRAIGHT_JUMP_0("Straight Jump (0 blocks)", GuidedSpeedVariantGroup.STRAIGHT, 0),
        STRAIGHT_JUMP_1("Straight Jump (1 block)", GuidedSpeedVariantGroup.STRAIGHT, 1),
        STRAIGHT_JUMP_2("Straight Jump (2 blocks)", GuidedSpeedVariantGroup.STRAIGHT, 2),
        STRAIGHT_JUMP_3("Straight Jump (3 blocks)", GuidedSpeedVariantGroup.STRAIGHT, 3);

        private final String displayName;
        private final GuidedSpeedVariantGroup variantGroup;
        /**
         * There is no getter: applyGuidedPreset reads this directly, which the enclosing class may
         * do with a nested type's private field.
         */
        private final int jumpBlocks;

        GuidedPreset(String displayName, GuidedSpeedVariantGroup variantGroup, int jumpBlocks) {
            this.displayName = displayName;
            this.variantGroup = variantGroup;
            this.jumpBlocks = jumpBlocks;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public GuidedSpeedVariantGroup getVariantGroup() {
            return this.variantGroup;
        }
    }

    /**
     * Key bindings are registered and polled in this constant order.
     */
    public enum CoreActionKeybind {
        MARK_START("Mark Start"),
        RESET_DRILL("Reset Drill"),
        RETURN_TO_START("Return to Start");

        private final String displayName;

        CoreActionKeybind(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }

    public enum GuidedTrainingFamily {
        /**
         * The only constant, which getGuidedTrainingFamily returns without reading settings.
         */
        SPEED("speed");

        private final String id;

        GuidedTrainingFamily(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }
    }

    public enum GuidedSpeedVariantGroup {
        STRAIGHT("straight"),
        DIAGONAL("diagonal");

        private final String id;

        GuidedSpeedVariantGroup(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }
    }

    public enum GuidedSpeedMutation {
        NORMAL("normal"),
        JUMP("jump");

        private final String id;

        GuidedSpeedMutation(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }
    }

    public enum GuidedDiagonalFace {
        FACE_A("face_a"),
        FACE_B("face_b");

        private final String id;

        GuidedDiagonalFace(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }
    }
}
