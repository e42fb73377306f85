/*
 * Builds BridgeLab's settings shell on OneConfig's Config class: annotated static fields are the
 * shell's options, and button Runnables call static actions for practice, recording, presets and
 * appearance. Each listened-to option change runs syncToRuntime, which writes the fields into the
 * bound BridgeLabConfig only where they differ and then reads the accepted values back;
 * seedFromRuntime copies the other way. Runtime objects, the active HUD and the active instance
 * live in static fields, so an instance rebuilt after a theme or accent change keeps working with
 * the same engine, recorders and config. Appearance changes are queued onto the client's scheduled
 * tasks, which close the screen, drop the old Mod from OneConfig's registry, build a fresh
 * instance and reopen the remembered page. Two nested screens, an HSB accent picker and a HUD drag
 * editor, write through the same static state and reopen the shell on the Themes or HUD page.
 */
package cxwb.bridgelab.client.ui.legacy.oneconfig;

import cc.polyfrost.oneconfig.config.Config;
import cc.polyfrost.oneconfig.config.annotations.Button;
import cc.polyfrost.oneconfig.config.annotations.Dropdown;
import cc.polyfrost.oneconfig.config.annotations.HUD;
import cc.polyfrost.oneconfig.config.annotations.Info;
import cc.polyfrost.oneconfig.config.annotations.Slider;
import cc.polyfrost.oneconfig.config.annotations.Switch;
import cc.polyfrost.oneconfig.config.data.InfoType;
import cc.polyfrost.oneconfig.config.data.Mod;
import cc.polyfrost.oneconfig.config.data.ModType;
import cc.polyfrost.oneconfig.config.elements.OptionPage;
import cc.polyfrost.oneconfig.libs.universal.UResolution;

import cxwb.bridgelab.client.ui.theme.Theme;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.coaching.BridgeLabPracticeHelper;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import cxwb.bridgelab.features.detection.GroundTruthLabel;
import cxwb.bridgelab.features.sessions.BridgeLabDevRecorder;
import cxwb.bridgelab.features.sessions.BridgeLabSessionRecorder;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ChatComponentText;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Active BridgeLab settings shell.
 */
public class BridgeLabOneConfig extends Config {
    /**
     * Every log helper below goes through this logger at info level, with its category in square
     * brackets before the message.
     */
    private static final transient Logger LOGGER = LogManager.getLogger("BridgeLab");

    /**
     * Gates logTheme, logUi, logRender and logState; being a compile-time true constant, each of
     * those helpers always reaches log.
     */
    static final transient boolean DEBUG_MODE = true;
    private static final transient String ICON_PATH = "/assets/bridgelab/textures/gui/bridgelab_logo.png";
    /**
     * Used for both the width and the height passed to the Mod constructor.
     */
    private static final transient int ICON_RENDER_SIZE = 56;
    /**
     * Category strings shared by the option annotations; every field whose annotation names the
     * same constant lands in the same category, so changing one string moves all of those options
     * together.
     */
    private static final transient String COACH = "Training";
    private static final transient String DISPLAY = "BridgeLab HUD";
    private static final transient String ACTIONS = "Practice Actions";
    private static final transient String REVIEWS = "Session Review";
    private static final transient String PRESETS = "BridgeLab Presets";
    private static final transient String DEVELOPER = "Developer";

    /**
     * Shell page indices, also the value stored as the runtime config's last panel tab.
     * clampShellPageIndex keeps any index inside PAGE_BRIDGELAB..PAGE_THEMES and pageForIndex
     * turns each one into a BridgeLabCategoryPage.
     */
    private static final transient int PAGE_BRIDGELAB = 0;
    private static final transient int PAGE_HUD = 1;
    private static final transient int PAGE_PRESETS = 2;
    private static final transient int PAGE_THEMES = 3;
    /**
     * Opaque ARGB accent used when no runtime config is bound, and written back by both reset
     * actions.
     */
    private static final transient int DEFAULT_ACCENT = 0xFF22C55E;

    /**
     * Runtime objects supplied by bindRuntime; runtimeConfig is also set by the constructor. Being
     * static, they survive the instance swap done by rebuildAppearancePage, and every static
     * action checks the one it needs for null before use.
     */
    private static transient BridgeLabDetectionEngine engine;
    private static transient BridgeLabSessionRecorder recorder;
    private static transient BridgeLabDevRecorder devRecorder;
    private static transient BridgeLabConfig runtimeConfig;
    private static transient BridgeLabPracticeHelper practiceHelper;
    /**
     * Set by each constructor, so after a rebuild they refer to the newest instance and its HUD;
     * the nested screens and static actions reach the shell only through these two fields.
     */
    private static transient BridgeLabHud activeHud;
    private static transient BridgeLabOneConfig activeConfig;

    /**
     * Last HUD values pushed out, written by syncHudFromOneConfig, saveHudEditorState and
     * syncHudPositionToRuntime. The starting values lie outside what those pushes produce, since
     * scale is clamped to at least 0.60 and coordinates to at least 0.
     */
    private static transient float lastAppliedHudScale = -1.0f;
    private static transient int lastHudX = Integer.MIN_VALUE;
    private static transient int lastHudY = Integer.MIN_VALUE;
    /**
     * Read by syncAppearanceAndRebuild for its log line and by currentThemeName; null until the
     * constructor or applyAppearance sets it, in which case both fall back to themeMode or the
     * runtime theme.
     */
    private static transient Theme lastAppliedTheme;
    private static transient int lastAppliedAccent = Integer.MIN_VALUE;
    /**
     * True from the start of rebuildAppearancePage until its scheduled task finishes; while set,
     * rebuildAppearancePage returns at once so a second teardown cannot start mid-rebuild.
     */
    private static transient boolean refreshingAppearance;
    /**
     * Set when a rebuild task is queued and cleared as that task starts; requests arriving in
     * between only update the pending fields below instead of queueing another task.
     */
    private static transient boolean appearanceRebuildQueued;
    /**
     * Latest requested page, theme and accent. The queued task reads them when it runs, not when
     * it was queued, so with two quick requests, for example Light then Dark, the rebuild uses
     * Dark.
     */
    private static transient int pendingAppearancePage = PAGE_BRIDGELAB;
    private static transient Theme pendingAppearanceTheme = Theme.DARK;
    private static transient int pendingAppearanceAccent = DEFAULT_ACCENT;
    /**
     * Time of the last accepted Reset Appearance click; resetAppearance ignores clicks less than
     * 250 ms after it.
     */
    private static transient long lastAppearanceActionMs;
    /**
     * Time of the last render log line; logRenderFrame writes at most one line per 1000 ms.
     */
    private static transient long lastRenderLogMs;

    /**
     * Pushed to the runtime HUD_ENABLED flag by syncToRuntime and read back, so the shell shows
     * what the runtime kept. When it is false, hudScale and the CPS and timing switches are
     * hidden.
     */
    @Switch(
            name = "Show BridgeLab HUD",
            description = "Shows or hides the in-game BridgeLab HUD.",
            size = 2,
            category = DISPLAY,
            subcategory = "Live HUD"
    )
    public static boolean hudEnabled = false;

    /**
     * Index into the options list; toCoachingMode maps 1 to AUTO_DETECT, 2 to GUIDED and anything
     * else to OFF, and toCoachingModeIndex maps back the same way.
     */
    @Dropdown(
            name = "Coaching Mode",
            options = {"Off", "Live Coach", "Guided Drill"},
            description = "Controls whether BridgeLab stays quiet, gives live feedback, or runs a selected guided drill.",
            size = 2,
            category = COACH,
            subcategory = "Coach"
    )
    public static int coachingMode = 0;

    /**
     * 1 means DIAGONAL, anything else STRAIGHT. Shown only while Guided Drill is selected; setting
     * it to 1 also reveals diagonalFace.
     */
    @Dropdown(
            name = "Speed Profile",
            options = {"Straight", "Diagonal"},
            description = "Selects the guided speed-bridging lane.",
            size = 2,
            category = COACH,
            subcategory = "Guided Speed"
    )
    public static int speedVariant = 0;

    /**
     * 1 means JUMP, anything else NORMAL. Shown only in guided mode; setting it to 1 reveals
     * blocksBeforeJump.
     */
    @Dropdown(
            name = "Jump Pattern",
            options = {"Normal", "Jump"},
            description = "Shows jump-only settings only when the jump pattern is active.",
            size = 2,
            category = COACH,
            subcategory = "Guided Speed"
    )
    public static int speedMutation = 0;

    /**
     * Slider range 0..3 in whole steps matches the four cases of resolveStraightJumpPreset; the
     * value is written to the runtime and read back on each sync.
     */
    @Slider(
            name = "Blocks Before Jump",
            min = 0f,
            max = 3f,
            step = 1,
            description = "Number of placed blocks before the jump cue in guided jump drills.",
            category = COACH,
            subcategory = "Guided Speed",
            instant = true
    )
    public static int blocksBeforeJump = 2;

    /**
     * 1 means FACE_B, anything else FACE_A; visible only when guided mode and the diagonal variant
     * are both selected.
     */
    @Dropdown(
            name = "Diagonal Face",
            options = {"Face A", "Face B"},
            description = "Chooses the diagonal facing pattern for diagonal guided drills.",
            size = 2,
            category = COACH,
            subcategory = "Guided Speed"
    )
    public static int diagonalFace = 0;

    @Switch(
            name = "Cue Sound",
            description = "Plays BridgeLab timing feedback when coaching is active.",
            size = 2,
            category = COACH,
            subcategory = "Timing"
    )
    public static boolean cueSoundEnabled = true;

    /**
     * Whole milliseconds in 10 ms steps from 100 to 500; the runtime value is read back through an
     * int cast on every sync.
     */
    @Slider(
            name = "Target Interval",
            min = 100f,
            max = 500f,
            step = 10,
            description = "Target milliseconds between bridge placements.",
            category = COACH,
            subcategory = "Timing",
            instant = true
    )
    public static int targetIntervalMs = 250;

    /**
     * Kept as whole percent in the shell; syncToRuntime divides by 100, so 20 becomes 0.20 in the
     * runtime, and the read-back multiplies by 100 and rounds, so 0.20 returns as 20.
     */
    @Slider(
            name = "Tolerance",
            min = 5f,
            max = 50f,
            step = 1,
            description = "Allowed timing window around the target interval.",
            category = COACH,
            subcategory = "Timing",
            instant = true
    )
    public static int tolerancePercent = 20;

    /**
     * Built by the constructor rather than by OneConfig, and hidden by configureVisibility in
     * every case; positioning goes through Edit HUD and the BridgeLab drag editor instead.
     */
    @HUD(
            name = "BridgeLab HUD",
            category = DISPLAY,
            subcategory = "Advanced HUD Appearance"
    )
    public BridgeLabHud bridgeLabHud;

    /**
     * Both switches are read directly by fillHudLines each time it builds lines, so a toggle takes
     * effect on the next HUD frame; they are visible only when the HUD is on and
     * showAdvancedHudAppearance is set.
     */
    @Switch(
            name = "Show CPS",
            description = "Adds clicks-per-second to the live HUD when available.",
            size = 2,
            category = DISPLAY,
            subcategory = "Advanced HUD Appearance"
    )
    public static boolean showCps = true;

    @Switch(
            name = "Show Timing",
            description = "Adds current timing and target timing to the live HUD.",
            size = 2,
            category = DISPLAY,
            subcategory = "Advanced HUD Appearance"
    )
    public static boolean showTiming = true;

    /**
     * Only controls whether showCps and showTiming are visible; syncToRuntime does not send it to
     * the runtime config.
     */
    @Switch(
            name = "Advanced HUD Appearance",
            description = "Shows OneConfig's detailed HUD appearance controls.",
            size = 2,
            category = DISPLAY,
            subcategory = "Advanced HUD Appearance"
    )
    public static boolean showAdvancedHudAppearance = false;

    /**
     * Clamped to 0.60..1.25 at every entry point: seeding, syncHudFromOneConfig, setFloatIfChanged
     * and saveHudEditorState.
     */
    @Slider(
            name = "HUD Scale",
            min = 0.60f,
            max = 1.25f,
            description = "Scales the BridgeLab HUD.",
            category = DISPLAY,
            subcategory = "Live HUD",
            instant = true
    )
    public static float hudScale = 1.0f;

    /**
     * Opens BridgeLab's own HUD drag editor through openOneConfigHudEditor.
     */
    @Button(
            name = "Edit HUD",
            text = "Open",
            description = "Opens the BridgeLab HUD position editor.",
            size = 2,
            category = DISPLAY,
            subcategory = "Live HUD"
    )
    public transient Runnable editHud = new Runnable() {
        @Override
        public void run() {
            openOneConfigHudEditor();
        }
    };

    /**
     * Carry no option annotation, so the shell shows no control for them; Edit HUD, Reset HUD and
     * seeding change them, and syncHudPositionToRuntime raises negative values to 0.
     */
    public static int hudXOption = 10;
    public static int hudYOption = 10;

    @Info(
            text = "Position is saved from Edit HUD. Use Reset HUD to move it back to 10, 10.",
            type = InfoType.INFO,
            size = 2,
            category = DISPLAY,
            subcategory = "Advanced HUD Appearance"
    )
    public static boolean hudPositionSummary = false;

    /**
     * Moves the HUD to 10, 10 and syncs so the runtime config stores and saves the new position.
     */
    @Button(
            name = "Reset HUD",
            text = "Reset",
            description = "Moves the BridgeLab HUD back to the safe top-left position.",
            size = 2,
            category = DISPLAY,
            subcategory = "Live HUD"
    )
    public transient Runnable resetHudPosition = new Runnable() {
        @Override
        public void run() {
            resetHudPosition();
        }
    };

    /**
     * Clamped to 0.80..1.20 when seeded and when synced; a change is saved to the runtime config
     * at once.
     */
    @Slider(
            name = "BridgeLab Page Scale",
            min = 0.80f,
            max = 1.20f,
            description = "Controls BridgeLab-owned overlays. OneConfig's shell scale is controlled by OneConfig itself.",
            category = PRESETS,
            subcategory = "Themes",
            instant = true
    )
    public static float contentScale = 1.0f;

    /**
     * The runtime copy, not this field, is what runPracticeAction tests, but the action syncs
     * first so both agree at that point.
     */
    @Switch(
            name = "Server Safe Mode",
            description = "Blocks teleport, setup, and inventory actions on multiplayer servers.",
            size = 2,
            category = ACTIONS,
            subcategory = "Safety"
    )
    public static boolean multiplayerSafeMode = true;

    /**
     * Each practice button delegates to runPracticeAction, which syncs the shell first so the
     * helper sees the settings currently shown.
     */
    @Button(
            name = "Mark Start",
            text = "Mark",
            description = "Saves your current position, sets respawn, and resets nearby drill blocks.",
            size = 2,
            category = ACTIONS,
            subcategory = "Fast Actions"
    )
    public transient Runnable markStart = new Runnable() {
        @Override
        public void run() {
            runPracticeAction(PracticeAction.MARK_START);
        }
    };

    @Button(
            name = "Return to Start",
            text = "Return",
            description = "Teleports back to the marked practice start.",
            size = 2,
            category = ACTIONS,
            subcategory = "Fast Actions"
    )
    public transient Runnable returnToStart = new Runnable() {
        @Override
        public void run() {
            runPracticeAction(PracticeAction.RETURN_TO_START);
        }
    };

    @Button(
            name = "Reset Drill",
            text = "Reset",
            description = "Clears tracked drill blocks and returns to the marked start.",
            size = 2,
            category = ACTIONS,
            subcategory = "Fast Actions"
    )
    public transient Runnable resetDrill = new Runnable() {
        @Override
        public void run() {
            runPracticeAction(PracticeAction.RESET_DRILL);
        }
    };

    @Button(
            name = "Apply Practice Setup",
            text = "Apply",
            description = "Sets up the singleplayer practice world for clean BridgeLab drills.",
            size = 2,
            category = ACTIONS,
            subcategory = "Practice World"
    )
    public transient Runnable practiceSetup = new Runnable() {
        @Override
        public void run() {
            runPracticeAction(PracticeAction.SETUP_WORLD);
        }
    };

    @Button(
            name = "Give Blocks",
            text = "Fill",
            description = "Fills the hotbar with bridge blocks in singleplayer practice.",
            size = 2,
            category = ACTIONS,
            subcategory = "Practice World"
    )
    public transient Runnable giveBlocks = new Runnable() {
        @Override
        public void run() {
            runPracticeAction(PracticeAction.GIVE_BLOCKS);
        }
    };

    @Info(
            text = "Recording saves sessions to BridgeLab's session archive. Rich charts belong in a dedicated BridgeLab review page next.",
            type = InfoType.INFO,
            size = 2,
            category = REVIEWS,
            subcategory = "Recording"
    )
    public static boolean reviewInfo = false;

    @Info(
            text = "Profiles apply real BridgeLab training state. Appearance controls the BridgeLab shell and HUD colors.",
            type = InfoType.INFO,
            size = 2,
            category = PRESETS,
            subcategory = "Guide"
    )
    public static boolean presetInfo = false;

    /**
     * Stopping also stops the developer recorder; starting may start it too when developer mode is
     * on.
     */
    @Button(
            name = "Recording",
            text = "Start / Stop",
            description = "Starts or stops the active practice recording.",
            size = 2,
            category = REVIEWS,
            subcategory = "Recording"
    )
    public transient Runnable toggleSessionRecording = new Runnable() {
        @Override
        public void run() {
            toggleSessionRecording();
        }
    };

    @Button(
            name = "Save Current Session",
            text = "Save",
            description = "Saves the current session without leaving the OneConfig UI.",
            size = 2,
            category = REVIEWS,
            subcategory = "Recording"
    )
    public transient Runnable saveCurrentSession = new Runnable() {
        @Override
        public void run() {
            saveCurrentSession();
        }
    };

    @Button(
            name = "Review Latest Session",
            text = "Latest",
            description = "Prints the latest saved session summary until the BridgeLab review page is added.",
            size = 2,
            category = REVIEWS,
            subcategory = "Review"
    )
    public transient Runnable reviewLatestSession = new Runnable() {
        @Override
        public void run() {
            showLatestSessionSummary();
        }
    };

    /**
     * Clears the live session through the recorder; saved sessions are left alone.
     */
    @Button(
            name = "Clear Current Session",
            text = "Clear",
            description = "Clears only the current live session. Saved sessions stay archived.",
            size = 2,
            category = REVIEWS,
            subcategory = "Recording"
    )
    public transient Runnable clearSession = new Runnable() {
        @Override
        public void run() {
            clearCurrentSession();
        }
    };

    /**
     * Whole seconds from 1 to 8, written to the runtime config and read back on each sync.
     */
    @Slider(
            name = "Review Segment Seconds",
            min = 1f,
            max = 8f,
            step = 1,
            description = "Bucket size used by BridgeLab review graphs.",
            category = REVIEWS,
            subcategory = "Review",
            instant = true
    )
    public static int reviewSegmentSeconds = 3;

    /**
     * Each profile button applies a fixed guided preset, then reseeds the shell from the runtime
     * config so every training field shows the preset's values.
     */
    @Button(
            name = "Straight Bridging Profile",
            text = "Apply",
            description = "Applies the fast straight-bridging guided setup.",
            size = 2,
            category = PRESETS,
            subcategory = "Profiles"
    )
    public transient Runnable applyStraightProfile = new Runnable() {
        @Override
        public void run() {
            applyGuidedProfile(BridgeLabConfig.GuidedPreset.STRAIGHT_NORMAL);
        }
    };

    @Button(
            name = "Diagonal Bridging Profile",
            text = "Apply",
            description = "Applies the diagonal guided setup.",
            size = 2,
            category = PRESETS,
            subcategory = "Profiles"
    )
    public transient Runnable applyDiagonalProfile = new Runnable() {
        @Override
        public void run() {
            applyGuidedProfile(BridgeLabConfig.GuidedPreset.DIAGONAL_NORMAL);
        }
    };

    /**
     * The preset depends on blocksBeforeJump at click time; with the slider at 1 this applies
     * STRAIGHT_JUMP_1.
     */
    @Button(
            name = "Straight Jump Profile",
            text = "Apply",
            description = "Applies the straight jump guided setup using the current jump spacing.",
            size = 2,
            category = PRESETS,
            subcategory = "Profiles"
    )
    public transient Runnable applyStraightJumpProfile = new Runnable() {
        @Override
        public void run() {
            applyGuidedProfile(resolveStraightJumpPreset());
        }
    };

    /**
     * 1 is Light and anything else Dark. Its listener requests a full shell rebuild instead of a
     * plain sync, since the theme changes how the shell itself is drawn.
     */
    @Dropdown(
            name = "Theme Mode",
            options = {"Dark", "Light"},
            description = "Switches the BridgeLab shell between dark and light mode.",
            size = 2,
            category = PRESETS,
            subcategory = "Appearance"
    )
    public static int themeMode = 0;

    /**
     * Opens the accent picker seeded with the runtime accent, or DEFAULT_ACCENT when no runtime
     * config is bound.
     */
    @Button(
            name = "Custom Accent Color",
            text = "Edit",
            description = "Opens BridgeLab's opaque accent color picker.",
            size = 2,
            category = PRESETS,
            subcategory = "Appearance"
    )
    public transient Runnable openAccentColorPicker = new Runnable() {
        @Override
        public void run() {
            openAccentColorPicker();
        }
    };

    /**
     * Resets only theme and accent, then rebuilds the shell on the Themes page.
     */
    @Button(
            name = "Reset Appearance",
            text = "Reset",
            description = "Restores only Dark mode and the default BridgeLab accent.",
            size = 2,
            category = PRESETS,
            subcategory = "Appearance"
    )
    public transient Runnable resetAppearance = new Runnable() {
        @Override
        public void run() {
            resetAppearance();
        }
    };

    @Switch(
            name = "Blur Backgrounds",
            description = "Used by BridgeLab custom screens where supported.",
            size = 2,
            category = PRESETS,
            subcategory = "Themes"
    )
    public static boolean blurEnabled = false;

    @Switch(
            name = "Drag Preview Hint",
            description = "Shows BridgeLab drag hints on custom HUD/review editing surfaces.",
            size = 2,
            category = PRESETS,
            subcategory = "Themes"
    )
    public static boolean dragPreviewHintEnabled = true;

    /**
     * Resets presentation fields only; the coaching, timing and recorder fields keep their values.
     */
    @Button(
            name = "Reset BridgeLab UI",
            text = "Reset",
            description = "Restores BridgeLab UI, HUD, theme, and layout settings without changing training settings.",
            size = 2,
            category = PRESETS,
            subcategory = "Themes"
    )
    public transient Runnable resetBridgeLabUi = new Runnable() {
        @Override
        public void run() {
            resetBridgeLabUi();
        }
    };

    /**
     * Hides or reveals the developer controls, and syncToRuntime sends the dev overlay flag as
     * this AND devOverlayEnabled, so turning this off also turns the overlay off.
     */
    @Switch(
            name = "Developer Mode",
            description = "Reveals BridgeLab debugging and recorder controls.",
            size = 2,
            category = DEVELOPER,
            subcategory = "Access"
    )
    public static boolean developerModeEnabled = false;

    @Switch(
            name = "Debug Logging",
            description = "Writes BridgeLab debug events when developer mode is active.",
            size = 2,
            category = DEVELOPER,
            subcategory = "Debug"
    )
    public static boolean debugLoggingEnabled = true;

    @Switch(
            name = "Dev Overlay",
            description = "Shows the developer overlay while developer mode is active.",
            size = 2,
            category = DEVELOPER,
            subcategory = "Overlay"
    )
    public static boolean devOverlayEnabled = false;

    /**
     * Clamped to 0.75..1.25; visible only when both developerModeEnabled and devOverlayEnabled are
     * set.
     */
    @Slider(
            name = "Dev Overlay Scale",
            min = 0.75f,
            max = 1.25f,
            description = "Scales the developer overlay immediately.",
            category = DEVELOPER,
            subcategory = "Overlay",
            instant = true
    )
    public static float devOverlayScale = 1.0f;

    @Switch(
            name = "Verbose Tick Logging",
            description = "Captures high-volume per-tick recorder details.",
            size = 2,
            category = DEVELOPER,
            subcategory = "Recorder"
    )
    public static boolean devVerboseTickLogging = true;

    @Switch(
            name = "Use Gzip Logs",
            description = "Compresses developer recorder output.",
            size = 2,
            category = DEVELOPER,
            subcategory = "Recorder"
    )
    public static boolean devUseGzip = false;

    /**
     * 1 means ONE_STACK, anything else SPEED_BRIDGE; each sync also pushes the label to the
     * developer recorder when one is bound.
     */
    @Dropdown(
            name = "Ground Truth Label",
            options = {"Speed Bridge", "One Stack"},
            description = "Labels new developer recorder samples.",
            size = 2,
            category = DEVELOPER,
            subcategory = "Recorder"
    )
    public static int devCurrentLabel = 0;

    @Button(
            name = "Reset Dev Logs",
            text = "Reset",
            description = "Deletes stored developer recorder logs.",
            size = 2,
            category = DEVELOPER,
            subcategory = "Recorder"
    )
    public transient Runnable resetDevLogs = new Runnable() {
        @Override
        public void run() {
            resetDevLogs();
        }
    };

    /**
     * Seeds the static fields from the runtime config both before and after initialize(), so
     * whatever initialize() loads into the fields, the runtime config's values are the ones left
     * in place. It then styles the HUD, registers visibility rules and listeners, and ends with a
     * sync.
     */
    public BridgeLabOneConfig(BridgeLabConfig config) {
        // The Mod carries the display name, type and icon; "bridgelab.json" is the file name
        // handed to OneConfig's Config.
        super(
                new Mod(
                        "BridgeLab",
                        ModType.UTIL_QOL,
                        ICON_PATH,
                        ICON_RENDER_SIZE,
                        ICON_RENDER_SIZE
                ),
                "bridgelab.json"
        );
        // Set before anything else so that static helpers running during construction already see
        // this instance.
        activeConfig = this;
        runtimeConfig = config;
        // First seed, so the HUD below is built with the runtime's enabled flag and scale rather
        // than the field defaults.
        seedFromRuntime(config);
        BridgeLabUiTheme.apply(themeFromIndex(themeMode), effectiveAccentColor());
        // Falls back to 10, 10 when no runtime config is given, the same position Reset HUD uses.
        bridgeLabHud = new BridgeLabHud(
                hudEnabled,
                config == null ? 10 : config.getHudX(),
                config == null ? 10 : config.getHudY(),
                hudScale
        );
        bridgeLabHud.applyBridgeLabStyle(themeFromIndex(themeMode), effectiveAccentColor());
        activeHud = bridgeLabHud;
        initialize();
        // Second seed after initialize(), restoring the runtime values over anything initialize()
        // wrote into the static fields.
        seedFromRuntime(config);
        BridgeLabUiTheme.apply(themeFromIndex(themeMode), effectiveAccentColor());
        // The runtime flag wins over the shell field: a runtime with the HUD off forces both the
        // field and the HUD element off.
        if (config != null && !config.isHudEnabled()) {
            hudEnabled = false;
            bridgeLabHud.setBridgeLabEnabled(false);
        }
        // Uses the reseeded coordinates, which seedFromRuntime has already raised to at least 0.
        bridgeLabHud.setBridgeLabPosition(hudXOption, hudYOption);
        bridgeLabHud.applyBridgeLabStyle(themeFromIndex(themeMode), effectiveAccentColor());
        // Recorded so that the first theme change logs the correct old theme in
        // syncAppearanceAndRebuild.
        lastAppliedTheme = themeFromIndex(themeMode);
        lastAppliedAccent = effectiveAccentColor();
        bridgeLabHud.clampBridgeLabAppearance();
        activeHud = bridgeLabHud;
        runtimeConfig = config;
        // Visibility and listeners are attached after the fields are final, then the closing sync
        // pushes them to the runtime config and applies OneConfig preferences.
        configureVisibility();
        configureListeners();
        syncToRuntime();
    }

    /**
     * Opens on the page stored as the runtime's last panel tab instead of the page OneConfig would
     * pick; with no runtime config that is the first page.
     */
    @Override
    public void openGui() {
        openGuiAt(getRememberedShellPage());
    }

    /**
     * Opens the BridgeLab shell on its first page.
     */
    public void openMainGui() {
        openGuiAt(PAGE_BRIDGELAB);
    }

    public static BridgeLabOneConfig getActiveConfig() {
        return activeConfig;
    }

    /**
     * Opens the active BridgeLab shell on the last remembered page.
     */
    public static void openActiveGui() {
        // Syncs before opening so the runtime config matches the fields the shell is about to
        // show; does nothing until an instance has been constructed.
        if (activeConfig != null) {
            syncToRuntime();
            activeConfig.openGui();
        }
    }

    /**
     * Opens the active BridgeLab shell on its first page.
     */
    public static void openActiveMainGui() {
        if (activeConfig != null) {
            syncToRuntime();
            activeConfig.openMainGui();
        }
    }

    /**
     * Prefers the runtime's theme and accent, which are the values persisted across restarts, and
     * uses themeMode and effectiveAccentColor only when no runtime config is bound.
     */
    private void openGuiAt(int pageIndex) {
        syncToRuntime();
        Theme theme = runtimeConfig == null ? themeFromIndex(themeMode) : runtimeConfig.getTheme();
        int accent = runtimeConfig == null ? effectiveAccentColor() : runtimeConfig.getAccentColor();
        openGuiAtWithAppearance(pageIndex, theme, accent, false);
    }

    /**
     * Preferences and the LWJGL bootstrap run before the null check, so they are applied even when
     * no page can be opened.
     */
    private void openGuiAtWithAppearance(int pageIndex, Theme theme, int accent, boolean rebuildOptions) {
        applyOneConfigRuntimePreferences();
        ensureOneConfigLwjglBootstrap();
        if (mod == null || mod.defaultPage == null) {
            return;
        }
        // Clamped so that an out-of-range index still opens a real page, for example 5 opens
        // Themes.
        int clampedPage = clampShellPageIndex(pageIndex);
        applyAppearance(theme, accent);
        // With rebuildOptions true, OneConfig's option tree is regenerated for the new theme
        // before the screen is built.
        if (rebuildOptions) {
            rebuildBridgeLabOptionTree(theme, accent);
        }
        // The screen gets the chosen category page, the whole default page and the clamped index,
        // so it can switch pages without going back through this method.
        BridgeLabOneConfigGui screen = new BridgeLabOneConfigGui(
                pageForIndex(mod.defaultPage, clampedPage),
                mod.defaultPage,
                clampedPage
        );
        logUi("Opening config screen → " + screen.getClass().getSimpleName());
        Minecraft minecraft = Minecraft.func_71410_x();
        minecraft.func_147108_a(screen);
        // Wrapped because the call may fail in some states; the screen set by the previous call
        // stays either way.
        try {
            minecraft.func_71364_i();
        } catch (Throwable ignored) {
            // Best-effort; the screen is already set.
        }
        logUi("Current screen after open → " + (minecraft.field_71462_r == null ? "null" : minecraft.field_71462_r.getClass().getSimpleName()));
    }

    /**
     * Clamps first, then writes and saves only when the stored tab differs, so reopening the same
     * page does not save the config again; an index of 9 is stored as 3.
     */
    static void rememberShellPage(int pageIndex) {
        int clampedPage = clampShellPageIndex(pageIndex);
        if (runtimeConfig != null && runtimeConfig.getLastPanelTab() != clampedPage) {
            runtimeConfig.setLastPanelTab(clampedPage);
            runtimeConfig.save();
        }
    }

    /**
     * Replaces the runtime references and builds a new practice helper over the given config and
     * engine. Unlike the constructor it does not seed first, so the static fields as they stand
     * are written into the newly bound config.
     */
    public static void bindRuntime(
            BridgeLabDetectionEngine detectionEngine,
            BridgeLabSessionRecorder sessionRecorder,
            BridgeLabDevRecorder developerRecorder,
            BridgeLabConfig config
    ) {
        engine = detectionEngine;
        recorder = sessionRecorder;
        devRecorder = developerRecorder;
        runtimeConfig = config;
        practiceHelper = new BridgeLabPracticeHelper(config, detectionEngine);
        syncToRuntime();
    }

    public static boolean isOneConfigHudActive() {
        return false;
    }

    /**
     * True once any instance has been constructed, because only the constructor sets activeHud.
     */
    public static boolean isRealOneConfigActive() {
        return activeHud != null;
    }

    /**
     * Appends to the caller's list without clearing it. Example mode, or a runtime not yet bound,
     * gives three fixed sample lines; otherwise the header, the coaching mode with Go or Hold, and
     * then optional timing, CPS and confidence lines.
     */
    public static void fillHudLines(List<String> lines, boolean example) {
        if (lines == null) {
            return;
        }

        if (example || runtimeConfig == null || engine == null) {
            // Sample lines for previews or before the runtime is bound.
            lines.add("BridgeLab");
            lines.add("Guided | Ready");
            lines.add("Timing 250ms +/-20%");
            return;
        }

        lines.add("BridgeLab");
        lines.add(runtimeConfig.getCoachingMode().getDisplayName() + " | " + (engine.isCoachReady() ? "Go" : "Hold"));
        if (showTiming) {
            lines.add(engine.getCoachPatternText() + " | " + engine.getCoachTargetText());
        }
        BridgeLabDetectionEngine.DebugSnapshot snapshot = engine.getLastDebugSnapshot();
        // The interval must be positive, which also avoids a division by zero; an interval of 250
        // ms gives 1000 / 250 = "4.0 CPS".
        if (showCps && snapshot != null && snapshot.intervalMs > 0L) {
            lines.add(String.format(Locale.US, "%.1f CPS", 1000.0 / snapshot.intervalMs));
        }
        // Confidence is a fraction turned into a whole percent, so 0.873 shows as "Confidence
        // 87%"; shown only in developer mode.
        if (runtimeConfig.isDeveloperModeEnabled() && snapshot != null) {
            lines.add("Confidence " + Math.round(snapshot.confidence * 100.0) + "%");
        }
    }

    /**
     * Returns at once when no runtime config is bound, so every setter below may dereference
     * runtimeConfig. Each one writes only when the runtime value differs, and most read the
     * runtime value back into the field, so the shell ends up showing what the runtime accepted.
     */
    public static void syncToRuntime() {
        if (runtimeConfig == null) {
            return;
        }

        // The HUD is updated before the scale is synced, so hudScale is already clamped and read
        // back from the HUD when setFloatIfChanged compares it.
        syncHudFromOneConfig();
        setCoachingModeIfChanged(toCoachingMode(coachingMode));
        setVariantIfChanged(speedVariant == 1 ? BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL : BridgeLabConfig.GuidedSpeedVariantGroup.STRAIGHT);
        setMutationIfChanged(speedMutation == 1 ? BridgeLabConfig.GuidedSpeedMutation.JUMP : BridgeLabConfig.GuidedSpeedMutation.NORMAL);
        setBlocksBeforeJumpIfChanged(blocksBeforeJump);
        setDiagonalFaceIfChanged(diagonalFace == 1 ? BridgeLabConfig.GuidedDiagonalFace.FACE_B : BridgeLabConfig.GuidedDiagonalFace.FACE_A);
        setBooleanIfChanged(RuntimeBoolean.HUD_ENABLED, hudEnabled);
        setBooleanIfChanged(RuntimeBoolean.SHOW_CPS, showCps);
        setBooleanIfChanged(RuntimeBoolean.SHOW_TIMING, showTiming);
        setFloatIfChanged(RuntimeFloat.HUD_SCALE, hudScale);
        setFloatIfChanged(RuntimeFloat.CONTENT_SCALE, contentScale);
        setBooleanIfChanged(RuntimeBoolean.CUE_SOUND, cueSoundEnabled);
        setBooleanIfChanged(RuntimeBoolean.SERVER_SAFE, multiplayerSafeMode);
        setTargetIntervalIfChanged(targetIntervalMs);
        // Whole percent to fraction: 15 becomes 0.15.
        setToleranceIfChanged(tolerancePercent / 100.0);
        syncHudPositionToRuntime();
        // Runs after the position is synced, so clamping sees the final coordinates.
        if (activeHud != null) {
            activeHud.clampBridgeLabAppearance();
        }
        setBooleanIfChanged(RuntimeBoolean.BLUR, blurEnabled);
        setBooleanIfChanged(RuntimeBoolean.DRAG_PREVIEW_HINT, dragPreviewHintEnabled);
        setBooleanIfChanged(RuntimeBoolean.DEVELOPER_MODE, developerModeEnabled);
        setBooleanIfChanged(RuntimeBoolean.DEBUG_LOGGING, debugLoggingEnabled);
        // Sends the overlay as enabled only while developer mode is also on; the read-back then
        // sets devOverlayEnabled to false whenever developer mode is off, so re-enabling developer
        // mode leaves the overlay off.
        setBooleanIfChanged(RuntimeBoolean.DEV_OVERLAY, developerModeEnabled && devOverlayEnabled);
        setFloatIfChanged(RuntimeFloat.DEV_OVERLAY_SCALE, devOverlayScale);
        setBooleanIfChanged(RuntimeBoolean.DEV_VERBOSE_TICK, devVerboseTickLogging);
        setBooleanIfChanged(RuntimeBoolean.DEV_USE_GZIP, devUseGzip);
        setDevLabelIfChanged(devCurrentLabel == 1 ? GroundTruthLabel.ONE_STACK : GroundTruthLabel.SPEED_BRIDGE);
        setReviewSegmentSecondsIfChanged(reviewSegmentSeconds);
        // Reapplied on every sync so the shell's blur and scale follow blurEnabled and the current
        // window size.
        applyOneConfigRuntimePreferences();
    }

    /**
     * Each name must match a field name exactly, since the predicate is attached by name; the
     * predicates read the static fields, so visibility follows them as they change.
     */
    private void configureVisibility() {
        hideIf("speedVariant", () -> !isGuidedTrainingSelected());
        hideIf("speedMutation", () -> !isGuidedTrainingSelected());
        hideIf("blocksBeforeJump", () -> !isGuidedJumpSelected());
        hideIf("diagonalFace", () -> !isGuidedDiagonalSelected());
        // Both conditions hide the row: the HUD must be on and the advanced switch set for CPS and
        // timing to show.
        hideIf("showCps", () -> !isHudRelevant() || !showAdvancedHudAppearance);
        hideIf("showTiming", () -> !isHudRelevant() || !showAdvancedHudAppearance);
        hideIf("bridgeLabHud", () -> true);
        hideIf("hudScale", () -> !isHudRelevant());
        hideIf("debugLoggingEnabled", () -> !developerModeEnabled);
        hideIf("devOverlayEnabled", () -> !developerModeEnabled);
        hideIf("devOverlayScale", () -> !developerModeEnabled || !devOverlayEnabled);
        hideIf("devVerboseTickLogging", () -> !developerModeEnabled);
        hideIf("devUseGzip", () -> !developerModeEnabled);
        hideIf("devCurrentLabel", () -> !developerModeEnabled);
        hideIf("resetDevLogs", () -> !developerModeEnabled);
    }

    /**
     * Every listed field syncs the runtime on change, except themeMode, which requests an
     * appearance rebuild; names must match the field names exactly.
     */
    private void configureListeners() {
        addSyncListener("coachingMode");
        addSyncListener("speedVariant");
        addSyncListener("speedMutation");
        addSyncListener("blocksBeforeJump");
        addSyncListener("diagonalFace");
        addSyncListener("cueSoundEnabled");
        addSyncListener("targetIntervalMs");
        addSyncListener("tolerancePercent");
        addSyncListener("showCps");
        addSyncListener("showTiming");
        addSyncListener("showAdvancedHudAppearance");
        addSyncListener("hudEnabled");
        addSyncListener("hudScale");
        addSyncListener("hudXOption");
        addSyncListener("hudYOption");
        addSyncListener("contentScale");
        addSyncListener("multiplayerSafeMode");
        addSyncListener("reviewSegmentSeconds");
        addListener("themeMode", new Runnable() {
            @Override
            public void run() {
                logCallback("themeMode");
                syncAppearanceAndRebuild();
            }
        });
        addSyncListener("blurEnabled");
        addSyncListener("dragPreviewHintEnabled");
        addSyncListener("developerModeEnabled");
        addSyncListener("debugLoggingEnabled");
        addSyncListener("devOverlayEnabled");
        addSyncListener("devOverlayScale");
        addSyncListener("devVerboseTickLogging");
        addSyncListener("devUseGzip");
        addSyncListener("devCurrentLabel");
    }

    /**
     * The name is captured for the log line; the action itself is the same full sync for every
     * field.
     */
    private void addSyncListener(final String optionName) {
        addListener(optionName, new Runnable() {
            @Override
            public void run() {
                logCallback(optionName);
                syncToRuntime();
            }
        });
    }

    /**
     * Guided mode means index 2; the jump and diagonal checks below both require it, so leaving
     * guided mode hides all guided-only rows.
     */
    private static boolean isGuidedTrainingSelected() {
        return toCoachingMode(coachingMode) == BridgeLabConfig.CoachingMode.GUIDED;
    }

    private static boolean isGuidedJumpSelected() {
        return isGuidedTrainingSelected() && speedMutation == 1;
    }

    private static boolean isGuidedDiagonalSelected() {
        return isGuidedTrainingSelected() && speedVariant == 1;
    }

    private static boolean isHudRelevant() {
        return hudEnabled;
    }

    /**
     * Pushes position and scale into the HUD, lets the HUD clamp its appearance, then reads the
     * scale back so the field matches what the HUD holds; nothing happens before a HUD exists.
     */
    private static void syncHudFromOneConfig() {
        if (activeHud == null) {
            return;
        }

        activeHud.setBridgeLabEnabled(false);

        // A scale of 1.4 becomes 1.25 here, before the HUD sees it.
        hudScale = clampFloat(hudScale, 0.60f, 1.25f);

        activeHud.setBridgeLabPosition(hudXOption, hudYOption);
        activeHud.setScale(hudScale, false);
        activeHud.clampBridgeLabAppearance();
        hudScale = activeHud.getScale();
        lastAppliedHudScale = hudScale;
        lastHudX = hudXOption;
        lastHudY = hudYOption;
    }

    /**
     * Copies every runtime value into its shell field, converting enums to dropdown indices and
     * clamping scales; negative HUD coordinates become 0. Nothing happens for a null config.
     */
    private static void seedFromRuntime(BridgeLabConfig config) {
        if (config == null) {
            return;
        }

        coachingMode = toCoachingModeIndex(config.getCoachingMode());
        speedVariant = config.getGuidedSpeedVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL ? 1 : 0;
        speedMutation = config.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP ? 1 : 0;
        blocksBeforeJump = config.getGuidedBlocksBeforeJump();
        diagonalFace = config.getGuidedDiagonalFace() == BridgeLabConfig.GuidedDiagonalFace.FACE_B ? 1 : 0;
        cueSoundEnabled = config.isCueSoundEnabled();
        multiplayerSafeMode = config.isMultiplayerSafeMode();
        targetIntervalMs = (int) config.getTargetIntervalMs();
        // Fraction to whole percent with rounding: 0.15 becomes 15 and 0.204 becomes 20.
        tolerancePercent = (int) Math.round(config.getTolerancePercent() * 100.0);
        hudEnabled = config.isHudEnabled();
        showCps = config.showCps();
        showTiming = config.showTiming();
        hudScale = clampFloat(config.getHudScale(), 0.60f, 1.25f);
        hudXOption = Math.max(0, config.getHudX());
        hudYOption = Math.max(0, config.getHudY());
        contentScale = clampFloat(config.getContentScale(), 0.80f, 1.20f);
        themeMode = themeToIndex(config.getTheme());
        blurEnabled = config.isBlurEnabled();
        dragPreviewHintEnabled = config.isDragPreviewHintEnabled();
        developerModeEnabled = config.isDeveloperModeEnabled();
        debugLoggingEnabled = config.isDebugLoggingEnabled();
        devOverlayEnabled = config.isDevOverlayEnabled();
        devOverlayScale = clampFloat(config.getDevOverlayScale(), 0.75f, 1.25f);
        devVerboseTickLogging = config.isDevVerboseTickLogging();
        devUseGzip = config.isDevUseGzip();
        devCurrentLabel = config.getDevCurrentLabel() == GroundTruthLabel.ONE_STACK ? 1 : 0;
        reviewSegmentSeconds = config.getReviewSegmentSeconds();
    }

    /**
     * Syncs first so the helper works with current settings, then refuses to run without a helper,
     * or while the runtime's safe-mode flag is set.
     */
    private static void runPracticeAction(PracticeAction action) {
        syncToRuntime();

        if (practiceHelper == null || action == null) {
            showStatus("BridgeLab runtime is not ready yet.");
            return;
        }

        // All five actions are listed, so with the flag on every action ends with the safe-mode
        // message and the helper is not called.
        if (runtimeConfig != null
                && runtimeConfig.isMultiplayerSafeMode()
                && (action == PracticeAction.MARK_START
                || action == PracticeAction.RETURN_TO_START
                || action == PracticeAction.RESET_DRILL
                || action == PracticeAction.SETUP_WORLD
                || action == PracticeAction.GIVE_BLOCKS)) {
            showStatus("Disabled in Server Safe Mode.");
            return;
        }

        BridgeLabPracticeHelper.Result result;
        switch (action) {
            case MARK_START:
                result = practiceHelper.markStartPoint();
                break;
            case RETURN_TO_START:
                result = practiceHelper.resetToMarkedStart();
                break;
            case RESET_DRILL:
                result = practiceHelper.resetGuidedDrill();
                break;
            case SETUP_WORLD:
                result = practiceHelper.applyPracticeWorldSetup();
                break;
            case GIVE_BLOCKS:
                result = practiceHelper.giveBlocks();
                break;
            default:
                return;
        }

        // A successful return or drill reset reports through showReturnResult, which also receives
        // the session recorder; any other outcome, including a failure or a null result, goes to
        // showResult.
        if ((action == PracticeAction.RETURN_TO_START || action == PracticeAction.RESET_DRILL) && result != null && result.success) {
            practiceHelper.showReturnResult(result, recorder);
        } else {
            practiceHelper.showResult(result);
        }
    }

    /**
     * Moves the field and the HUD together, then the sync writes the new position to the runtime
     * config and saves it because it changed.
     */
    private static void resetHudPosition() {
        hudXOption = 10;
        hudYOption = 10;
        if (activeHud != null) {
            activeHud.setBridgeLabPosition(hudXOption, hudYOption);
        }
        syncToRuntime();
        showStatus("HUD position reset.");
    }

    /**
     * Remembers the HUD page first so the editor's Done returns there. Scale and position are
     * pushed to the HUD before the editor opens, and any error, including one from the screen
     * change, becomes a status message.
     */
    private static void openOneConfigHudEditor() {
        // Uses BridgeLab's own drag editor screen instead of OneConfig's HUD editor.
        try {
            rememberShellPage(PAGE_HUD);
            syncToRuntime();
            if (activeHud != null) {
                activeHud.setScale(hudScale, false);
                activeHud.setBridgeLabPosition(hudXOption, hudYOption);
                activeHud.clampBridgeLabAppearance();
            }
            Minecraft.func_71410_x().func_147108_a(new BridgeLabHudPositionGui());
        } catch (Throwable ignored) {
            showStatus("HUD editor is unavailable in this OneConfig runtime.");
        }
    }

    /**
     * The picker starts from the runtime accent, so closing it without applying leaves the accent
     * unchanged.
     */
    private static void openAccentColorPicker() {
        rememberShellPage(PAGE_THEMES);
        int currentAccent = runtimeConfig == null ? DEFAULT_ACCENT : runtimeConfig.getAccentColor();
        Minecraft.func_71410_x().func_147108_a(new BridgeLabAccentColorGui(currentAccent));
    }

    /**
     * Normalizes the picked color and requests a rebuild on the Themes page with the current
     * theme, so only the accent changes.
     */
    private static void applyAccentColorFromPicker(int color) {
        int accent = BridgeLabUiTheme.normalizeAccent(color);
        logTheme("Accent color updated → " + formatColor(accent));
        Theme targetTheme = runtimeConfig == null ? themeFromIndex(themeMode) : runtimeConfig.getTheme();
        requestAppearanceRebuild(targetTheme, accent, PAGE_THEMES, false);
    }

    /**
     * The old theme only feeds the log line; the rebuild uses the new theme from themeMode, the
     * runtime accent and the remembered page.
     */
    private static void syncAppearanceAndRebuild() {
        Theme oldTheme = lastAppliedTheme == null
                ? (runtimeConfig == null ? themeFromIndex(themeMode) : runtimeConfig.getTheme())
                : lastAppliedTheme;
        Theme newTheme = themeFromIndex(themeMode);
        logTheme("Theme change requested → " + formatTheme(oldTheme) + " → " + formatTheme(newTheme));

        int accent = runtimeConfig == null ? effectiveAccentColor() : runtimeConfig.getAccentColor();
        requestAppearanceRebuild(newTheme, accent, getRememberedShellPage(), false);
    }

    private static void syncAppearanceAndRebuild(int pageIndex) {
        Theme targetTheme = runtimeConfig == null ? themeFromIndex(themeMode) : runtimeConfig.getTheme();
        int accent = runtimeConfig == null ? effectiveAccentColor() : runtimeConfig.getAccentColor();
        requestAppearanceRebuild(targetTheme, accent, pageIndex, false);
    }

    /**
     * Updates themeMode at once, writes theme and accent to the runtime config, and stores the
     * target in the pending fields. A null theme means DARK.
     */
    private static void requestAppearanceRebuild(Theme theme, int accent, int pageIndex, boolean forceLogState) {
        Theme targetTheme = theme == null ? Theme.DARK : theme;
        int targetAccent = BridgeLabUiTheme.normalizeAccent(accent);
        themeMode = themeToIndex(targetTheme);

        // Without a runtime config there is nothing to persist and no instance to rebuild, so the
        // palette is just applied in place.
        if (runtimeConfig == null) {
            BridgeLabUiTheme.apply(targetTheme, targetAccent);
            return;
        }

        // Written before the deferred rebuild so a reopened shell or restart sees the new values
        // even if the rebuild never runs.
        setThemeIfChanged(targetTheme);
        setAccentIfChanged(targetAccent);
        pendingAppearancePage = clampShellPageIndex(pageIndex);
        pendingAppearanceTheme = targetTheme;
        pendingAppearanceAccent = targetAccent;

        if (forceLogState) {
            logState("Theme state = " + formatTheme(targetTheme));
            logState("Accent state = " + formatColor(targetAccent));
        }

        // A task is already queued and will read the pending fields updated above.
        if (appearanceRebuildQueued) {
            return;
        }

        // Defer the rebuild to Minecraft's scheduled task queue so the current
        // callback finishes before the screen is torn down.
        appearanceRebuildQueued = true;
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            @Override
            public void run() {
                appearanceRebuildQueued = false;
                rebuildAppearancePage(pendingAppearancePage, pendingAppearanceTheme, pendingAppearanceAccent);
            }
        });
    }

    /**
     * Debounced: a second click 100 ms after the first is ignored, while one 300 ms later is
     * accepted.
     */
    private static void resetAppearance() {
        long now = System.currentTimeMillis();
        if (now - lastAppearanceActionMs < 250L) {
            return;
        }
        lastAppearanceActionMs = now;

        // Writes the runtime directly before the rebuild request; requestAppearanceRebuild would
        // write the same values but only when they differ.
        themeMode = 0;
        if (runtimeConfig != null) {
            runtimeConfig.setTheme(Theme.DARK);
            runtimeConfig.setAccentColor(DEFAULT_ACCENT);
        }
        requestAppearanceRebuild(Theme.DARK, DEFAULT_ACCENT, PAGE_THEMES, true);
    }

    /**
     * Applies the palette globally and to the HUD, then records what was applied. A null theme
     * becomes DARK and the accent is normalized first, so the recorded values are the ones
     * actually used.
     */
    private static void applyAppearance(Theme theme, int accent) {
        Theme effectiveTheme = theme == null ? Theme.DARK : theme;
        int normalized = BridgeLabUiTheme.normalizeAccent(accent);
        BridgeLabUiTheme.apply(effectiveTheme, normalized);
        if (activeHud != null) {
            activeHud.applyBridgeLabStyle(effectiveTheme, normalized);
            activeHud.clampBridgeLabAppearance();
        }
        lastAppliedTheme = effectiveTheme;
        lastAppliedAccent = normalized;
        logState("Theme state = " + formatTheme(effectiveTheme));
        logState("Accent state = " + formatColor(normalized));
    }

    /**
     * Skipped while another rebuild is running, or when there is no instance or runtime config to
     * rebuild from. The old instance is captured here because the new constructor replaces
     * activeConfig.
     */
    private static void rebuildAppearancePage(int pageIndex, Theme targetTheme, int targetAccent) {
        if (refreshingAppearance || activeConfig == null || runtimeConfig == null) {
            return;
        }

        final Theme theme = targetTheme == null ? Theme.DARK : targetTheme;
        final int accent = BridgeLabUiTheme.normalizeAccent(targetAccent);
        final int targetPage = clampShellPageIndex(pageIndex);
        final BridgeLabOneConfig oldConfig = activeConfig;

        // Persists the target and page and applies the palette before teardown, so the new
        // instance seeds from the final values.
        setThemeIfChanged(theme);
        setAccentIfChanged(accent);
        themeMode = themeToIndex(theme);
        rememberShellPage(targetPage);
        applyAppearance(theme, accent);
        logUi("Rebuilding UI screen...");

        // Set before the screen is cleared and kept until the scheduled task ends, so nothing can
        // start a second rebuild in between.
        refreshingAppearance = true;
        final Minecraft minecraft = Minecraft.func_71410_x();
        logUi("Destroying old UI instance");
        // The current screen is closed now and the new one is created on a later scheduled task,
        // so no old option is still on screen while the instance is replaced.
        minecraft.func_147108_a(null);
        minecraft.func_152344_a(new Runnable() {
            @Override
            public void run() {
                try {
                    // The old Mod is removed before the new instance registers its own.
                    unregisterOneConfigMod(oldConfig == null ? null : oldConfig.mod);
                    logUi("Creating new UI instance");
                    // This constructor sets activeConfig and activeHud to the new instance and
                    // HUD.
                    BridgeLabOneConfig freshConfig = new BridgeLabOneConfig(runtimeConfig);
                    logUi("Recreated config instance old=" + identity(oldConfig) + " new=" + identity(freshConfig));
                    freshConfig.openGuiAtWithAppearance(targetPage, theme, accent, false);
                } finally {
                    // Cleared even when construction or opening throws, so later rebuild requests
                    // are not blocked for good.
                    refreshingAppearance = false;
                }
            }
        });
    }

    /**
     * Reaches OneConfig's static mods list by reflection and removes the given Mod; any failure,
     * such as a missing class or field, is ignored and leaves the list as it was.
     */
    private static void unregisterOneConfigMod(Mod oldMod) {
        if (oldMod == null) {
            return;
        }
        try {
            Class<?> configCore = Class.forName("cc.polyfrost.oneconfig.internal.config.core.ConfigCore");
            Field modsField = configCore.getDeclaredField("mods");
            modsField.setAccessible(true);
            Object value = modsField.get(null);
            if (value instanceof List) {
                ((List<?>) value).remove(oldMod);
            }
        } catch (Throwable ignored) {
            // Best-effort; ignored if OneConfig's registry is not reachable.
        }
    }

    /**
     * Class name plus identity hash in hex, for example "BridgeLabOneConfig@1b2c3d4", so two
     * instances can be told apart in logs.
     */
    private static String identity(Object value) {
        return value == null ? "null" : value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value));
    }

    /**
     * Clears the option names and every category of the default page, regenerates them from this
     * instance's annotated fields, then reapplies visibility rules and listeners for the
     * regenerated options.
     */
    private void rebuildBridgeLabOptionTree(Theme theme, int accent) {
        if (mod == null || mod.defaultPage == null) {
            return;
        }

        // Regenerate OneConfig's option tree for the new theme.
        logUi("Building component → OptionTree");
        BridgeLabUiTheme.apply(theme, accent);
        optionNames.clear();
        mod.defaultPage.categories.clear();
        generateOptionList(this, mod.defaultPage, mod, false);

        // These names mirror the shell's category pages.
        logUi("Building component → BridgeLab");
        logUi("Building component → HUD");
        logUi("Building component → Presets");
        logUi("Building component → Appearance");
        configureVisibility();
        configureListeners();
    }

    static void logComponentBuild(String componentName) {
        logUi("Building component → " + componentName);
    }

    /**
     * Throttled: calls within 1000 ms of the last logged one return without logging.
     */
    static void logRenderFrame(boolean screenInputHandler, String currentScreenName) {
        long now = System.currentTimeMillis();
        if (now - lastRenderLogMs < 1000L) {
            return;
        }
        lastRenderLogMs = now;
        logRender("Rendering frame → theme=" + currentThemeName()
                + " input=" + (screenInputHandler ? "screen" : "hud")
                + " currentScreen=" + currentScreenName);
    }

    static void logInput(String message) {
        logUi(message);
    }

    private static void logCallback(String optionName) {
        logUi("Callback fired → " + optionName);
    }

    private static String currentThemeName() {
        return formatTheme(lastAppliedTheme == null ? themeFromIndex(themeMode) : lastAppliedTheme);
    }

    private static void logTheme(String message) {
        if (DEBUG_MODE) {
            log("THEME", message);
        }
    }

    private static void logUi(String message) {
        if (DEBUG_MODE) {
            log("UI", message);
        }
    }

    private static void logRender(String message) {
        if (DEBUG_MODE) {
            log("RENDER", message);
        }
    }

    private static void logState(String message) {
        if (DEBUG_MODE) {
            log("STATE", message);
        }
    }

    private static void log(String category, String message) {
        LOGGER.info("[" + category + "] " + message);
    }

    private static String formatTheme(Theme theme) {
        return theme == null ? "UNKNOWN" : theme.name();
    }

    /**
     * Drops the alpha byte and pads to six hex digits: 0x80123456 gives "#123456" and 0xFF00000F
     * gives "#00000F".
     */
    private static String formatColor(int color) {
        return String.format("#%06X", color & 0x00FFFFFF);
    }

    /**
     * Clamps the coordinates to at least 0, lets the HUD adjust the scale, then writes position
     * and scale to the runtime config and saves. Unlike syncHudPositionToRuntime, this saves every
     * time it is called.
     */
    private static void saveHudEditorState(int x, int y) {
        hudXOption = Math.max(0, x);
        hudYOption = Math.max(0, y);
        hudScale = clampFloat(hudScale, 0.60f, 1.25f);

        if (activeHud != null) {
            activeHud.setBridgeLabPosition(hudXOption, hudYOption);
            activeHud.setScale(hudScale, false);
            activeHud.clampBridgeLabAppearance();
            hudScale = activeHud.getScale();
        }
        if (runtimeConfig != null) {
            runtimeConfig.setHudX(hudXOption);
            runtimeConfig.setHudY(hudYOption);
            runtimeConfig.setHudScale(hudScale);
            runtimeConfig.save();
        }
        lastHudX = hudXOption;
        lastHudY = hudYOption;
        lastAppliedHudScale = hudScale;
    }

    /**
     * Picks the category page of the given {@link OptionPage} for a shell page index.
     */
    private static BridgeLabCategoryPage pageForIndex(OptionPage page, int pageIndex) {
        // Clamping first maps out-of-range indices to real pages: 9 opens Themes and -1 opens the
        // BridgeLab page.
        switch (clampShellPageIndex(pageIndex)) {
            case PAGE_HUD:
                return BridgeLabCategoryPage.hud(page);
            case PAGE_PRESETS:
                return BridgeLabCategoryPage.presets(page);
            case PAGE_THEMES:
                return BridgeLabCategoryPage.themes(page);
            case PAGE_BRIDGELAB:
            default:
                return BridgeLabCategoryPage.bridgeLab(page);
        }
    }

    /**
     * Without a runtime config the shell opens on the first page.
     */
    private static int getRememberedShellPage() {
        return runtimeConfig == null ? PAGE_BRIDGELAB : clampShellPageIndex(runtimeConfig.getLastPanelTab());
    }

    /**
     * Pins the index to 0..3: -2 becomes 0 and 7 becomes 3.
     */
    private static int clampShellPageIndex(int pageIndex) {
        return Math.max(PAGE_BRIDGELAB, Math.min(PAGE_THEMES, pageIndex));
    }

    /**
     * BridgeLab's opaque HSB/hex accent picker: a saturation/brightness square,
     * a hue slider, a hex field and a preview. No alpha channel.
     */
    private static final class BridgeLabAccentColorGui extends GuiScreen {
        /**
         * Panel size in GUI pixels; the other positions are offsets from the panel's top-left
         * corner, which is centered on screen.
         */
        private static final int PANEL_W = 360;
        private static final int PANEL_H = 286;
        private static final int SQUARE = 148;
        // Size of each rendered cell of the saturation/brightness square.
        private static final int SQUARE_CELL = 4;
        private static final int HUE_W = 18;
        private static final int HUE_H = 148;
        private static final int HUE_CELL = 2;
        private static final int HEX_W = 116;
        private static final int HEX_H = 26;
        private static final int BUTTON_W = 82;
        private static final int BUTTON_H = 28;

        /**
         * 148 / 4 gives 37 columns and 37 rows, so 1369 cells are cached per hue; 148 / 2 gives 74
         * hue rows.
         */
        private static final int SQUARE_COLUMNS = SQUARE / SQUARE_CELL;
        private static final int SQUARE_ROWS = SQUARE / SQUARE_CELL;
        private static final int HUE_ROWS = HUE_H / HUE_CELL;

        /**
         * Hue, saturation and brightness, each in 0..1, are the picker's state; currentColor is
         * computed from them, while hexInput is rewritten from them or parsed into them.
         */
        private float hue;
        private float saturation;
        private float brightness;
        /**
         * Starts at -1 so the first refresh always recomputes, since no hue in 0..1 is within
         * 0.0001 of -1.
         */
        private float cachedSquareHue = -1f;
        private String hexInput;
        private final int[] squareColors = new int[SQUARE_COLUMNS * SQUARE_ROWS];
        private final int[] hueColors = new int[HUE_ROWS];
        private boolean hexFocused;
        private boolean draggingSquare;
        private boolean draggingHue;

        /**
         * Converts the normalized accent's red, green and blue bytes to HSB, fills the hex text
         * and builds both color tables before the first frame.
         */
        private BridgeLabAccentColorGui(int initialColor) {
            int color = BridgeLabUiTheme.normalizeAccent(initialColor);
            float[] hsb = Color.RGBtoHSB((color >> 16) & 255, (color >> 8) & 255, color & 255, null);
            hue = hsb[0];
            saturation = hsb[1];
            brightness = hsb[2];
            hexInput = toHexInput(color);
            refreshHueColors();
            refreshSquareColors();
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            BridgeLabUiTheme.Palette palette = BridgeLabUiTheme.current();
            func_73734_a(0, 0, field_146294_l, field_146295_m, palette.overlay);

            int panelX = getPanelX();
            int panelY = getPanelY();
            // The top stripe uses the readable form of the color being edited, so it updates live
            // while dragging.
            int accent = BridgeLabUiTheme.readableAccent(currentColor());

            Gui.func_73734_a(panelX - 4, panelY - 4, panelX + PANEL_W + 4, panelY + PANEL_H + 4, palette.overlay);
            Gui.func_73734_a(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, palette.panel);
            Gui.func_73734_a(panelX, panelY, panelX + PANEL_W, panelY + 2, accent);
            drawBorder(panelX, panelY, PANEL_W, PANEL_H, palette.border);

            field_146289_q.func_78276_b("Custom Accent Color", panelX + 22, panelY + 18, palette.text);
            field_146289_q.func_78276_b("Opaque global accent. No alpha or preset mode.", panelX + 22, panelY + 36, palette.mutedText);

            // One card frames both the square and the hue slider, so its width runs from the
            // square's left edge to the slider's right edge plus 8 pixels each side.
            Gui.func_73734_a(getSquareX() - 8, getSquareY() - 8, getHueX() + HUE_W + 8, getSquareY() + SQUARE + 8, palette.card);
            drawBorder(getSquareX() - 8, getSquareY() - 8, getHueX() + HUE_W - getSquareX() + 16, SQUARE + 16, palette.border);
            drawColorSquare(getSquareX(), getSquareY());
            drawHueSlider(getHueX(), getHueY());

            drawPreview(panelX + 226, panelY + 74, palette.text, palette.mutedText, palette.border);
            drawHexInput(panelX + 226, panelY + 134, palette.text, palette.mutedText, palette.border);

            drawButton(getApplyX(), getButtonY(), "Apply", isApplyHovered(mouseX, mouseY), true);
            drawButton(getCancelX(), getButtonY(), "Cancel", isCancelHovered(mouseX, mouseY), false);

            super.func_73863_a(mouseX, mouseY, partialTicks);
        }

        /**
         * Only the left button is handled here. Apply and Cancel are tested before the square and
         * slider; a click anywhere else sets hex focus according to whether it landed in the hex
         * box, so a click outside unfocuses it.
         */
        @Override
        protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
            if (mouseButton != 0) {
                super.func_73864_a(mouseX, mouseY, mouseButton);
                return;
            }
            if (isApplyHovered(mouseX, mouseY)) {
                apply();
                return;
            }
            if (isCancelHovered(mouseX, mouseY)) {
                closeBack();
                return;
            }
            if (isInside(mouseX, mouseY, getSquareX(), getSquareY(), SQUARE, SQUARE)) {
                draggingSquare = true;
                updateFromSquare(mouseX, mouseY);
                return;
            }
            if (isInside(mouseX, mouseY, getHueX(), getHueY(), HUE_W, HUE_H)) {
                draggingHue = true;
                updateFromHue(mouseY);
                return;
            }
            hexFocused = isInside(mouseX, mouseY, getHexX(), getHexY(), HEX_W, HEX_H);
            super.func_73864_a(mouseX, mouseY, mouseButton);
        }

        /**
         * Dragging continues even when the pointer leaves the square or slider, because the
         * updates clamp their values to 0..1.
         */
        @Override
        protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
            if (clickedMouseButton == 0 && draggingSquare) {
                updateFromSquare(mouseX, mouseY);
                return;
            }
            if (clickedMouseButton == 0 && draggingHue) {
                updateFromHue(mouseY);
                return;
            }
            super.func_146273_a(mouseX, mouseY, clickedMouseButton, timeSinceLastClick);
        }

        /**
         * Any button release ends both drags.
         */
        @Override
        protected void func_146286_b(int mouseX, int mouseY, int state) {
            draggingSquare = false;
            draggingHue = false;
            super.func_146286_b(mouseX, mouseY, state);
        }

        /**
         * Escape (key code 1) closes without applying and Enter (28) applies; both work whether or
         * not the hex box is focused.
         */
        @Override
        protected void func_73869_a(char typedChar, int keyCode) throws IOException {
            if (keyCode == 1) {
                closeBack();
                return;
            }
            if (keyCode == 28) {
                apply();
                return;
            }
            if (hexFocused) {
                if (keyCode == 14) {
                    // Backspace (14) never removes the leading "#", so "#A" stays "#A" and the
                    // field cannot become empty.
                    if (hexInput.length() > 1) {
                        hexInput = hexInput.substring(0, hexInput.length() - 1);
                        updateFromHexIfValid();
                    }
                    return;
                }
                char upper = Character.toUpperCase(typedChar);
                // Input is upper-cased and capped at seven characters, "#" plus six digits; a
                // digit typed into a full field falls through to the superclass.
                if (isHexDigit(upper) && hexInput.length() < 7) {
                    hexInput += upper;
                    updateFromHexIfValid();
                    return;
                }
            }
            super.func_73869_a(typedChar, keyCode);
        }

        @Override
        public boolean func_73868_f() {
            return false;
        }

        /**
         * Draws the cached grid of 4-pixel cells; the refresh recomputes only when the hue moved.
         * The Math.min bounds keep cells inside the square, though 37 × 4 fills exactly 148
         * pixels.
         */
        private void drawColorSquare(int x, int y) {
            refreshSquareColors();

            int index = 0;
            for (int row = 0; row < SQUARE_ROWS; row++) {
                int sy = row * SQUARE_CELL;
                for (int column = 0; column < SQUARE_COLUMNS; column++) {
                    int sx = column * SQUARE_CELL;
                    Gui.func_73734_a(x + sx, y + sy, x + Math.min(SQUARE, sx + SQUARE_CELL), y + Math.min(SQUARE, sy + SQUARE_CELL), squareColors[index++]);
                }
            }

            drawBorder(x, y, SQUARE, SQUARE, BridgeLabUiTheme.current().border);

            // Saturation 1 puts the marker at the right edge, x + 147, and brightness 1 puts it at
            // the top, because rows go from bright to dark.
            int markerX = x + Math.round(saturation * (SQUARE - 1));
            int markerY = y + Math.round((1.0f - brightness) * (SQUARE - 1));
            Gui.func_73734_a(markerX - 3, markerY - 3, markerX + 4, markerY + 4, BridgeLabUiTheme.current().text);
            Gui.func_73734_a(markerX - 2, markerY - 2, markerX + 3, markerY + 3, BridgeLabUiTheme.current().background);
        }

        private void drawHueSlider(int x, int y) {
            for (int row = 0; row < HUE_ROWS; row++) {
                int sy = row * HUE_CELL;
                Gui.func_73734_a(x, y + sy, x + HUE_W, y + Math.min(HUE_H, sy + HUE_CELL), hueColors[row]);
            }

            drawBorder(x, y, HUE_W, HUE_H, BridgeLabUiTheme.current().border);
            // Hue 0 puts the marker at the top and hue 1 at y + 147.
            int markerY = y + Math.round(hue * (HUE_H - 1));
            Gui.func_73734_a(x - 2, markerY - 2, x + HUE_W + 2, markerY + 3, BridgeLabUiTheme.current().text);
            Gui.func_73734_a(x - 1, markerY - 1, x + HUE_W + 1, markerY + 2, BridgeLabUiTheme.current().background);
        }

        private void drawPreview(int x, int y, int text, int muted, int border) {
            field_146289_q.func_78276_b("Preview", x, y - 14, muted);
            Gui.func_73734_a(x, y, x + 72, y + 36, currentColor());
            drawBorder(x, y, 72, 36, border);

            String hex = toHexInput(currentColor());
            field_146289_q.func_78276_b(hex, x + (72 - field_146289_q.func_78256_a(hex)) / 2, y + 46, text);
        }

        private void drawHexInput(int x, int y, int text, int muted, int border) {
            BridgeLabUiTheme.Palette palette = BridgeLabUiTheme.current();
            Gui.func_73734_a(x, y, x + HEX_W, y + HEX_H, palette.field);
            drawBorder(x, y, HEX_W, HEX_H, hexFocused ? currentColor() : border);

            // The cursor blinks by alternating every 450 ms, and text stays muted until the field
            // holds a full seven-character value.
            String visible = hexFocused && ((System.currentTimeMillis() / 450L) % 2L == 0L) ? hexInput + "_" : hexInput;
            int drawX = x + (HEX_W - field_146289_q.func_78256_a(visible)) / 2;
            field_146289_q.func_78276_b(visible, drawX, y + 9, hexInput.length() == 7 ? text : muted);
        }

        private void drawButton(int x, int y, String label, boolean hovered, boolean primary) {
            BridgeLabUiTheme.Palette palette = BridgeLabUiTheme.current();
            int accent = BridgeLabUiTheme.readableAccent(currentColor());
            // The primary button is accent colored and lightened slightly on hover, with a
            // darkened border; the other uses the palette's field colors.
            int color = primary ? (hovered ? BridgeLabUiTheme.lightenOpaque(accent, 0.08f) : accent) : (hovered ? palette.fieldHover : palette.field);
            int text = primary ? palette.buttonText : palette.text;
            Gui.func_73734_a(x, y, x + BUTTON_W, y + BUTTON_H, color);
            drawBorder(x, y, BUTTON_W, BUTTON_H, primary ? BridgeLabUiTheme.darkenOpaque(accent, 0.12f) : palette.border);
            func_73732_a(field_146289_q, label, x + BUTTON_W / 2, y + 10, text);
        }

        /**
         * Four 1-pixel bars lying inside the rectangle, so the border takes no extra space.
         */
        private void drawBorder(int x, int y, int w, int h, int color) {
            Gui.func_73734_a(x, y, x + w, y + 1, color);
            Gui.func_73734_a(x, y + h - 1, x + w, y + h, color);
            Gui.func_73734_a(x, y, x + 1, y + h, color);
            Gui.func_73734_a(x + w - 1, y, x + w, y + h, color);
        }

        /**
         * Pixel offset over 147 gives the value: 74 pixels right of the left edge gives saturation
         * 74 / 147 ≈ 0.503, and the hex text follows at once.
         */
        private void updateFromSquare(int mouseX, int mouseY) {
            saturation = clamp01((mouseX - getSquareX()) / (float) (SQUARE - 1));
            brightness = clamp01(1.0f - (mouseY - getSquareY()) / (float) (SQUARE - 1));
            hexInput = toHexInput(currentColor());
        }

        /**
         * A hue change invalidates the square's colors, so it refreshes before the hex text is
         * rewritten.
         */
        private void updateFromHue(int mouseY) {
            hue = clamp01((mouseY - getHueY()) / (float) (HUE_H - 1));
            refreshSquareColors();
            hexInput = toHexInput(currentColor());
        }

        /**
         * Only a full "#RRGGBB" updates the picker; shorter text leaves hue, saturation and
         * brightness unchanged.
         */
        private void updateFromHexIfValid() {
            if (hexInput.length() != 7 || hexInput.charAt(0) != '#') {
                return;
            }
            try {
                // Six hex digits always fit in a long, and the cast keeps the low 24 bits before
                // normalizing.
                int color = BridgeLabUiTheme.normalizeAccent((int) Long.parseLong(hexInput.substring(1), 16));
                float[] hsb = Color.RGBtoHSB((color >> 16) & 255, (color >> 8) & 255, color & 255, null);
                hue = hsb[0];
                saturation = hsb[1];
                brightness = hsb[2];
                refreshSquareColors();
            } catch (NumberFormatException ignored) {
                // Keep the picker pointed at the last valid value.
            }
        }

        /**
         * Parses any typed hex first, so pressing Apply or Enter right after typing uses the typed
         * color.
         */
        private void apply() {
            updateFromHexIfValid();
            applyAccentColorFromPicker(currentColor());
        }

        /**
         * Returns to the Themes page of the active shell, or closes the screen when no instance
         * exists.
         */
        private void closeBack() {
            rememberShellPage(PAGE_THEMES);
            if (activeConfig != null) {
                activeConfig.openGuiAt(PAGE_THEMES);
            } else {
                field_146297_k.func_147108_a(null);
            }
        }

        /**
         * HSBtoRGB's alpha byte is replaced with 0xFF, so the result is always opaque.
         */
        private int currentColor() {
            return 0xFF000000 | (Color.HSBtoRGB(hue, saturation, brightness) & 0x00FFFFFF);
        }

        private void refreshHueColors() {
            for (int row = 0; row < HUE_ROWS; row++) {
                // Row r samples hue r × 2 / 147, so the last row, 73, reaches 146 / 147 rather
                // than exactly 1.
                float sampleHue = clamp01(row * HUE_CELL / (float) (HUE_H - 1));
                hueColors[row] = 0xFF000000 | (Color.HSBtoRGB(sampleHue, 1.0f, 1.0f) & 0x00FFFFFF);
            }
        }

        /**
         * Recomputes the square's cell colors only when the hue has changed.
         */
        private void refreshSquareColors() {
            // Skipped when the hue has moved by less than 0.0001 since the last build; only a hue
            // change recomputes all 1369 cells.
            if (Math.abs(cachedSquareHue - hue) < 0.0001f) {
                return;
            }
            cachedSquareHue = hue;

            int index = 0;
            for (int row = 0; row < SQUARE_ROWS; row++) {
                // Brightness falls by row and saturation rises by column, the same mapping the
                // marker and updateFromSquare use, so clicks and colors line up.
                float sampleB = clamp01(1.0f - (row * SQUARE_CELL) / (float) (SQUARE - 1));
                for (int column = 0; column < SQUARE_COLUMNS; column++) {
                    float sampleS = clamp01((column * SQUARE_CELL) / (float) (SQUARE - 1));
                    squareColors[index++] = 0xFF000000 | (Color.HSBtoRGB(hue, sampleS, sampleB) & 0x00FFFFFF);
                }
            }
        }

        private boolean isLightMode() {
            return BridgeLabOneConfig.themeFromIndex(BridgeLabOneConfig.themeMode) == Theme.LIGHT;
        }

        /**
         * Centering: on a 480-pixel-wide screen the 360-pixel panel starts at x 60.
         */
        private int getPanelX() { return (field_146294_l - PANEL_W) / 2; }
        private int getPanelY() { return (field_146295_m - PANEL_H) / 2; }
        private int getSquareX() { return getPanelX() + 22; }
        private int getSquareY() { return getPanelY() + 74; }
        private int getHueX() { return getSquareX() + SQUARE + 14; }
        private int getHueY() { return getSquareY(); }
        private int getHexX() { return getPanelX() + 226; }
        private int getHexY() { return getPanelY() + 134; }
        /**
         * Apply starts 168 pixels into the panel and Cancel 258 pixels in, leaving an 8-pixel gap
         * between the 82-pixel buttons.
         */
        private int getApplyX() { return getPanelX() + PANEL_W - BUTTON_W * 2 - 28; }
        private int getCancelX() { return getPanelX() + PANEL_W - BUTTON_W - 20; }
        private int getButtonY() { return getPanelY() + PANEL_H - BUTTON_H - 20; }

        private boolean isApplyHovered(int mouseX, int mouseY) {
            return isInside(mouseX, mouseY, getApplyX(), getButtonY(), BUTTON_W, BUTTON_H);
        }

        private boolean isCancelHovered(int mouseX, int mouseY) {
            return isInside(mouseX, mouseY, getCancelX(), getButtonY(), BUTTON_W, BUTTON_H);
        }

        /**
         * Both edges are inclusive, so an 82-pixel-wide button answers over 83 pixel columns.
         */
        private boolean isInside(int mouseX, int mouseY, int x, int y, int w, int h) {
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }

        private boolean isHexDigit(char character) {
            return (character >= '0' && character <= '9') || (character >= 'A' && character <= 'F');
        }

        /**
         * Pads with leading zeros to six digits: 0x00000F becomes "#00000F".
         */
        private String toHexInput(int color) {
            String hex = Integer.toHexString(color & 0x00FFFFFF).toUpperCase(Locale.US);
            while (hex.length() < 6) {
                hex = "0" + hex;
            }
            return "#" + hex;
        }

        private float clamp01(float value) {
            return Math.max(0.0f, Math.min(1.0f, value));
        }
    }


    /**
     * BridgeLab's own drag editor for the HUD position, using a preview of
     * the sample HUD lines.
     */
    private static final class BridgeLabHudPositionGui extends GuiScreen {
        private static final int DONE_W = 86;
        private static final int DONE_H = 30;

        private boolean dragging;
        private int dragOffsetX;
        private int dragOffsetY;

        /**
         * Clamps and saves the stored position as soon as the editor opens, so a HUD left off
         * screen by a smaller window is pulled back into view.
         */
        @Override
        public void func_73866_w_() {
            saveHudEditorState(clampX(hudXOption), clampY(hudYOption));
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xCC000000);
            drawHeader(mouseX, mouseY);
            drawHudPreview(mouseX, mouseY);
            super.func_73863_a(mouseX, mouseY, partialTicks);
        }

        /**
         * Done is tested before the HUD, so a click where they overlap finishes instead of
         * starting a drag. The offset keeps the grab point under the pointer while dragging.
         */
        @Override
        protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
            if (mouseButton == 0 && isDoneHovered(mouseX, mouseY)) {
                finish();
                return;
            }
            if (mouseButton == 0 && isHudHovered(mouseX, mouseY)) {
                dragging = true;
                dragOffsetX = mouseX - hudXOption;
                dragOffsetY = mouseY - hudYOption;
                return;
            }
            super.func_73864_a(mouseX, mouseY, mouseButton);
        }

        /**
         * Moves the HUD live but does not save; the release handler clamps again and saves.
         */
        @Override
        protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
            if (dragging && clickedMouseButton == 0) {
                int newX = clampX(mouseX - dragOffsetX);
                int newY = clampY(mouseY - dragOffsetY);
                hudXOption = newX;
                hudYOption = newY;
                if (activeHud != null) {
                    activeHud.setBridgeLabPosition(newX, newY);
                }
                return;
            }
            super.func_146273_a(mouseX, mouseY, clickedMouseButton, timeSinceLastClick);
        }

        /**
         * A release after a drag is consumed here, and the position is saved once.
         */
        @Override
        protected void func_146286_b(int mouseX, int mouseY, int state) {
            if (dragging) {
                dragging = false;
                saveHudEditorState(clampX(hudXOption), clampY(hudYOption));
                return;
            }
            super.func_146286_b(mouseX, mouseY, state);
        }

        /**
         * Escape (1) and Enter (28) both finish and save; neither discards the drag.
         */
        @Override
        protected void func_73869_a(char typedChar, int keyCode) throws IOException {
            if (keyCode == 1 || keyCode == 28) {
                finish();
                return;
            }
            super.func_73869_a(typedChar, keyCode);
        }

        /**
         * Saves when the screen closes by any route, so a position is not lost even if finish was
         * not called.
         */
        @Override
        public void func_146281_b() {
            saveHudEditorState(clampX(hudXOption), clampY(hudYOption));
        }

        @Override
        public boolean func_73868_f() {
            return false;
        }

        /**
         * Saves, remembers the HUD page and reopens the shell there, or closes the screen when no
         * instance exists.
         */
        private void finish() {
            saveHudEditorState(clampX(hudXOption), clampY(hudYOption));
            rememberShellPage(PAGE_HUD);
            if (activeConfig != null) {
                activeConfig.openGuiAt(PAGE_HUD);
            } else {
                field_146297_k.func_147108_a(null);
            }
        }

        private void drawHeader(int mouseX, int mouseY) {
            int panelW = 330;
            Gui.func_73734_a(18, 18, 18 + panelW, 82, 0xEA151617);
            Gui.func_73734_a(18, 18, 18 + panelW, 19, 0x7722C55E);
            field_146289_q.func_78276_b("BridgeLab HUD Editor", 34, 36, 0xFFF8FAFC);
            field_146289_q.func_78276_b("Drag the HUD. Press Done, Enter, or Esc.", 34, 56, 0xFF94A3B8);

            int doneX = getDoneX();
            int doneY = getDoneY();
            Gui.func_73734_a(doneX, doneY, doneX + DONE_W, doneY + DONE_H,
                    isDoneHovered(mouseX, mouseY) ? 0xFF22C55E : 0xFF1F2933);
            func_73732_a(field_146289_q, "Done", doneX + DONE_W / 2, doneY + 10, 0xFFF8FAFC);
        }

        /**
         * Uses the sample lines so the size matches what clampX, clampY and the hover test
         * compute. Drawing is translated to the stored position and scaled by hudScale, and the
         * matrix is popped before the position label, which stays unscaled.
         */
        private void drawHudPreview(int mouseX, int mouseY) {
            List<String> lines = new ArrayList<String>();
            fillHudLines(lines, true);
            int rawWidth = getPreviewRawWidth(lines);
            int rawHeight = getPreviewRawHeight(lines);
            boolean hovered = isHudHovered(mouseX, mouseY);

            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(hudXOption, hudYOption, 0f);
            GlStateManager.func_179152_a(hudScale, hudScale, 1f);

            Gui.func_73734_a(0, 0, rawWidth, rawHeight, 0xEB151617);
            Gui.func_73734_a(0, 0, rawWidth, 1, hovered || dragging ? 0xFF22C55E : 0x7722C55E);
            Gui.func_73734_a(0, rawHeight - 1, rawWidth, rawHeight, 0x5522C55E);
            Gui.func_73734_a(0, 0, 1, rawHeight, 0x5522C55E);
            Gui.func_73734_a(rawWidth - 1, 0, rawWidth, rawHeight, 0x5522C55E);

            // Header with an accent bar, then the remaining preview lines.
            Gui.func_73734_a(9, 9, 13, 23, 0xFF22C55E);
            field_146289_q.func_78276_b("BridgeLab", 20, 10, 0xFFF8FAFC);
            for (int i = 1; i < lines.size(); i++) {
                field_146289_q.func_78276_b(lines.get(i), 10, 25 + (i - 1) * 11, i == 1 ? 0xFFF8FAFC : 0xFF94A3B8);
            }
            GlStateManager.func_179121_F();

            String meta = String.format(Locale.US, "Position %d, %d  |  Scale %.2fx", hudXOption, hudYOption, hudScale);
            // Placed 13 pixels above the preview, but never above y 4.
            field_146289_q.func_78276_b(meta, hudXOption, Math.max(4, hudYOption - 13), 0xFF94A3B8);
        }

        /**
         * Hit testing uses the scaled size, matching what the preview draws.
         */
        private boolean isHudHovered(int mouseX, int mouseY) {
            int previewWidth = Math.round(getPreviewRawWidth(getPreviewLines()) * hudScale);
            int previewHeight = Math.round(getPreviewRawHeight(getPreviewLines()) * hudScale);
            return mouseX >= hudXOption && mouseX <= hudXOption + previewWidth
                    && mouseY >= hudYOption && mouseY <= hudYOption + previewHeight;
        }

        private List<String> getPreviewLines() {
            List<String> lines = new ArrayList<String>();
            fillHudLines(lines, true);
            return lines;
        }

        /**
         * At least 190 pixels wide, or the widest line plus 22 when that is more.
         */
        private int getPreviewRawWidth(List<String> lines) {
            int max = 0;
            for (String line : lines) {
                max = Math.max(max, field_146289_q.func_78256_a(line));
            }
            return Math.max(190, max + 22);
        }

        /**
         * 38 pixels for the header and padding plus 11 per further line: three sample lines give
         * 38 + 2 × 11 = 60.
         */
        private int getPreviewRawHeight(List<String> lines) {
            return 38 + Math.max(0, lines.size() - 1) * 11;
        }

        /**
         * Keeps the preview at least 6 pixels from each edge and x at most 800. With a 427-wide
         * screen and scale 1, the upper bound is min(800, 427 − 190 − 6) = 231; the outer Math.max
         * keeps the bound at 6 or more on narrow screens.
         */
        private int clampX(int x) {
            int previewWidth = Math.round(getPreviewRawWidth(getPreviewLines()) * hudScale);
            return clampInt(x, 6, Math.max(6, Math.min(800, field_146294_l - previewWidth - 6)));
        }

        /**
         * Same rule vertically, capped at 450: a 240-high screen with a 60-high preview allows y
         * from 6 to 174.
         */
        private int clampY(int y) {
            int previewHeight = Math.round(getPreviewRawHeight(getPreviewLines()) * hudScale);
            return clampInt(y, 6, Math.max(6, Math.min(450, field_146295_m - previewHeight - 6)));
        }

        private boolean isDoneHovered(int mouseX, int mouseY) {
            int doneX = getDoneX();
            int doneY = getDoneY();
            return mouseX >= doneX && mouseX <= doneX + DONE_W && mouseY >= doneY && mouseY <= doneY + DONE_H;
        }

        /**
         * The Done button sits 24 pixels from the top and right edges.
         */
        private int getDoneX() { return field_146294_l - DONE_W - 24; }
        private int getDoneY() { return 24; }
    }

    /**
     * Also resets the theme and accent in the runtime config; the sync at the end pushes the other
     * reset values.
     */
    private static void resetBridgeLabUi() {
        // This clears BridgeLab presentation/layout state only. It
        // leaves coaching, detection, and session-training settings untouched.
        hudEnabled = false;
        hudScale = 1.0f;
        hudXOption = 10;
        hudYOption = 10;
        contentScale = 1.0f;
        themeMode = 0;
        blurEnabled = false;
        dragPreviewHintEnabled = true;
        showCps = true;
        showTiming = true;
        showAdvancedHudAppearance = false;
        devOverlayEnabled = false;
        devOverlayScale = 1.0f;

        // The HUD gets the reset values directly, since the sync below only pushes position and
        // scale through to it.
        if (activeHud != null) {
            activeHud.setBridgeLabEnabled(false);
            activeHud.setBridgeLabPosition(hudXOption, hudYOption);
            activeHud.setScale(hudScale, false);
            activeHud.applyBridgeLabStyle(Theme.DARK, DEFAULT_ACCENT);
            activeHud.clampBridgeLabAppearance();
        }
        // Applied here rather than through requestAppearanceRebuild, so the open shell is not torn
        // down and rebuilt.
        BridgeLabUiTheme.apply(Theme.DARK, DEFAULT_ACCENT);
        lastAppliedTheme = Theme.DARK;
        lastAppliedAccent = DEFAULT_ACCENT;
        if (runtimeConfig != null) {
            runtimeConfig.setTheme(Theme.DARK);
            runtimeConfig.setAccentColor(DEFAULT_ACCENT);
        }
        // Pushes every reset field, including the disabled HUD and the 10, 10 position, into the
        // runtime config.
        syncToRuntime();
        showStatus("BridgeLab UI reset.");
    }

    /**
     * Syncs first, then toggles: a running session is stopped and saved, otherwise a new one
     * starts.
     */
    private static void toggleSessionRecording() {
        syncToRuntime();
        if (recorder == null) {
            showStatus("Session recorder is not ready yet.");
            return;
        }

        // stopSession returns null when nothing was saved, which selects the no-placements
        // message.
        if (recorder.isRecording()) {
            BridgeLabSessionRecorder.SavedSession saved = recorder.stopSession(runtimeConfig);
            if (devRecorder != null) {
                devRecorder.stopSession();
            }
            showStatus(saved == null
                    ? "Stopped recording with no saved placements."
                    : "Saved " + saved.displayName + ". Use Review Latest Session for a quick summary.");
            return;
        }

        recorder.startSession("BridgeLab Practice", "");
        if (devRecorder != null) {
            // The developer recorder is named after the new session; it is started only in
            // developer mode and only when it is not already recording.
            devRecorder.setSessionContextName(recorder.getDisplaySessionName());
            // A recording kept over a world change goes on. A null label takes the shell's Ground
            // Truth Label.
            if (runtimeConfig.isDeveloperModeEnabled() && !devRecorder.isRecording()) {
                devRecorder.startSession(null);
            }
        }
        showStatus("Recording started.");
    }

    /**
     * A null result means nothing was saved, reported as no confirmed placements.
     */
    private static void saveCurrentSession() {
        syncToRuntime();
        if (recorder == null) {
            showStatus("Session recorder is not ready yet.");
            return;
        }
        BridgeLabSessionRecorder.SavedSession saved = recorder.saveCurrentSession(runtimeConfig);
        showStatus(saved == null
                ? "No confirmed placements to save yet."
                : "Saved " + saved.displayName + ".");
    }

    private static void showLatestSessionSummary() {
        if (recorder == null) {
            showStatus("Session recorder is not ready yet.");
            return;
        }

        // Looks up the last saved id first and falls back to the saved session at index 0 when
        // that id is not found and the list is not empty.
        String latestId = recorder.getLastSavedSessionId();
        BridgeLabSessionRecorder.SavedSession session = recorder.findSavedSession(latestId);
        if (session == null && !recorder.getSavedSessions().isEmpty()) {
            session = recorder.getSavedSession(0);
        }

        if (session == null) {
            showStatus("No saved sessions yet.");
            return;
        }

        BridgeLabSessionRecorder.ReviewStats stats = recorder.getReviewStats(session);
        // A summary needs stats with data; otherwise the session name is shown with a fallback
        // message.
        String summary = stats != null && stats.hasData()
                ? stats.summaryTag + " | " + session.placementCount + " placements."
                : "No review stats yet.";
        showStatus(session.displayName + ": " + summary);
    }

    private static void clearCurrentSession() {
        if (recorder == null) {
            showStatus("Session recorder is not ready yet.");
            return;
        }
        recorder.clearSession();
        showStatus("Current session cleared. Saved sessions are unchanged.");
    }

    /**
     * resetStoredLogs returning false selects the "nothing to reset" message.
     */
    private static void resetDevLogs() {
        if (devRecorder == null) {
            showStatus("Dev recorder is not ready yet.");
            return;
        }
        showStatus(devRecorder.resetStoredLogs()
                ? "Dev logs reset."
                : "No dev logs to reset.");
    }

    /**
     * The runtime config applies the preset, the shell reseeds from it, and the sync that follows
     * finds nothing different to write. The engine's guided drill state is then reset so the drill
     * restarts under the new settings.
     */
    private static void applyGuidedProfile(BridgeLabConfig.GuidedPreset preset) {
        if (runtimeConfig == null || preset == null) {
            showStatus("BridgeLab runtime is not ready yet.");
            return;
        }

        runtimeConfig.applyGuidedPreset(preset);
        seedFromRuntime(runtimeConfig);
        syncToRuntime();
        if (engine != null) {
            engine.resetGuidedDrillState(true);
        }
        showStatus("Applied " + preset.getDisplayName() + ".");
    }

    /**
     * Maps 0..3 to the matching preset; any other value falls back to STRAIGHT_JUMP_2, the same as
     * the slider's default of 2.
     */
    private static BridgeLabConfig.GuidedPreset resolveStraightJumpPreset() {
        switch (blocksBeforeJump) {
            case 0:
                return BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_0;
            case 1:
                return BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_1;
            case 2:
                return BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_2;
            case 3:
                return BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_3;
            default:
                return BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_2;
        }
    }

    /**
     * Null or blank messages are dropped. Otherwise the message goes to each of the two client
     * objects that is present, and the second gets it with a "[BridgeLab] " prefix as chat text.
     */
    private static void showStatus(String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71456_v != null) {
            minecraft.field_71456_v.func_110326_a(message, false);
        }
        if (minecraft.field_71439_g != null) {
            minecraft.field_71439_g.func_145747_a(new ChatComponentText("[BridgeLab] " + message));
        }
    }

    /**
     * Pushes BridgeLab's shell preferences (blur, scale, opening behavior,
     * animations, keybind) into OneConfig's Preferences via reflection.
     */
    private static void applyOneConfigRuntimePreferences() {
        try {
            Class<?> preferencesClass = Class.forName("cc.polyfrost.oneconfig.internal.config.Preferences");
            // The instance is only needed for the keybind lookup and the save; when getInstance is
            // missing the static fields are still set.
            Object preferences = null;
            try {
                Method getInstance = preferencesClass.getMethod("getInstance");
                preferences = getInstance.invoke(null);
            } catch (Throwable ignored) {
                // The instance is optional; static fields are set below either way.
            }

            // Blur follows the shell option, and the custom scale comes from the current window
            // size.
            setStaticBoolean(preferencesClass, "enableBlur", blurEnabled);
            setStaticBoolean(preferencesClass, "enableCustomScale", true);
            setStaticFloat(preferencesClass, "customScale", computeResponsiveShellScale());
            setStaticInt(preferencesClass, "openingBehavior", 2);
            // Keep OneConfig's open/close and page animations disabled.
            setStaticBoolean(preferencesClass, "showPageAnimationOnOpen", false);
            setStaticBoolean(preferencesClass, "guiOpenAnimation", false);
            setStaticBoolean(preferencesClass, "guiClosingAnimation", false);
            setStaticFloat(preferencesClass, "animationTime", 0.12f);
            setStaticBoolean(preferencesClass, "showPageAnimations", false);
            setStaticFloat(preferencesClass, "pageAnimationDuration", 0.1f);
            setStaticBoolean(preferencesClass, "toggleSwitchBounce", false);
            // Clear OneConfig's own open keybind; BridgeLab opens its shell itself.
            clearOneConfigKeyBind(preferencesClass, preferences);

            // Saved only when the instance was found; the static values apply for the running game
            // either way.
            if (preferences != null) {
                try {
                    Method save = preferences.getClass().getMethod("save");
                    save.invoke(preferences);
                } catch (Throwable ignored) {
                    // The static values above still apply for this session.
                }
            }
        } catch (Throwable ignored) {
            // Best-effort; BridgeLab keeps running if Preferences is unavailable.
        }
    }

    /**
     * Shell scale derived from the current window size.
     */
    private static float computeResponsiveShellScale() {
        // The size is floored at 1 pixel. A 1920×1080 window targets 1180×760 after clamping,
        // giving min(0.922, 0.95) = 0.922; 1280×720 gives min(0.88, 0.792) = 0.792; 800×600 is
        // raised to 900×600, giving 0.703.
        int windowWidth = Math.max(1, UResolution.getWindowWidth());
        int windowHeight = Math.max(1, UResolution.getWindowHeight());
        float targetWidth = clampFloat(windowWidth * 0.88f, 900f, 1180f);
        float targetHeight = clampFloat(windowHeight * 0.88f, 600f, 760f);
        return clampFloat(Math.min(targetWidth / 1280f, targetHeight / 800f), 0.65f, 0.95f);
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The keybind is looked up by reflection and cleared through its clearKeys method; a missing
     * keybind or method leaves things unchanged.
     */
    private static void clearOneConfigKeyBind(Class<?> preferencesClass, Object preferences) {
        Object keyBind = getFieldValue(preferencesClass, preferences, "oneConfigKeyBind");
        if (keyBind == null) {
            return;
        }
        try {
            Method clearKeys = keyBind.getClass().getMethod("clearKeys");
            clearKeys.invoke(keyBind);
        } catch (Throwable ignored) {
            // Leave the keybind as is if it cannot be cleared.
        }
    }

    /**
     * Defines package metadata for the LWJGL packages in OneConfig's renderer
     * class loader before a screen opens, then initializes {@code org.lwjgl.Version}
     * in that loader.
     */
    private static void ensureOneConfigLwjglBootstrap() {
        try {
            Class<?> lwjglManagerClass = Class.forName("cc.polyfrost.oneconfig.renderer.LwjglManager");
            Object lwjglManager = lwjglManagerClass.getField("INSTANCE").get(null);
            if (lwjglManager == null) {
                return;
            }

            // The packages are defined in the class loader that loaded OneConfig's LwjglManager,
            // found through its INSTANCE field.
            ClassLoader loader = lwjglManager.getClass().getClassLoader();
            if (loader == null) {
                return;
            }

            // ClassLoader.definePackage with eight arguments is protected, so it is made
            // accessible before being called.
            Method definePackage = ClassLoader.class.getDeclaredMethod("definePackage", String.class, String.class, String.class,
                    String.class, String.class, String.class, String.class, URL.class);
            definePackage.setAccessible(true);
            definePackageIfMissing(loader, definePackage, "org.lwjgl");
            definePackageIfMissing(loader, definePackage, "org.lwjgl.system");
            definePackageIfMissing(loader, definePackage, "org.lwjgl.nanovg");
            definePackageIfMissing(loader, definePackage, "org.lwjgl.actually3");
            definePackageIfMissing(loader, definePackage, "org.lwjgl.stb");
            definePackageIfMissing(loader, definePackage, "org.lwjgl.util.tinyfd");

            // Loading org.lwjgl.Version with initialization runs its static setup in that same
            // loader, after the package metadata exists.
            Class.forName("org.lwjgl.Version", true, loader);
        } catch (Throwable ignored) {
            // Best-effort; skipped if OneConfig's loader layout differs.
        }
    }

    /**
     * Calls definePackage with only the name; ClassLoader throws IllegalArgumentException for a
     * package already defined, which is treated as done, while any other cause is rethrown.
     */
    private static void definePackageIfMissing(ClassLoader loader, Method definePackage, String packageName)
            throws IllegalAccessException, InvocationTargetException {
        try {
            definePackage.invoke(loader, packageName, null, null, null, null, null, null, null);
        } catch (InvocationTargetException e) {
            // IllegalArgumentException means the package is already defined.
            Throwable cause = e.getCause();
            if (!(cause instanceof IllegalArgumentException)) {
                throw e;
            }
        }
    }

    /**
     * getField only finds public fields, and the null receiver means only static fields are set;
     * anything else is ignored.
     */
    private static void setStaticBoolean(Class<?> owner, String fieldName, boolean value) {
        try {
            Field field = owner.getField(fieldName);
            field.setBoolean(null, value);
        } catch (Throwable ignored) {
            // Missing or inaccessible field: leave OneConfig's default intact.
        }
    }

    private static void setStaticFloat(Class<?> owner, String fieldName, float value) {
        try {
            Field field = owner.getField(fieldName);
            field.setFloat(null, value);
        } catch (Throwable ignored) {
            // Missing or inaccessible field: leave OneConfig's default intact.
        }
    }

    private static void setStaticInt(Class<?> owner, String fieldName, int value) {
        try {
            Field field = owner.getField(fieldName);
            field.setInt(null, value);
        } catch (Throwable ignored) {
            // Missing or inaccessible field: leave OneConfig's default intact.
        }
    }

    /**
     * Reads the public field statically first, and retries on the given instance only when that
     * fails and an instance exists; null on any failure.
     */
    private static Object getFieldValue(Class<?> owner, Object instance, String fieldName) {
        try {
            Field field = owner.getField(fieldName);
            return field.get(null);
        } catch (Throwable ignored) {
            if (instance == null) {
                return null;
            }
            try {
                Field field = owner.getField(fieldName);
                return field.get(instance);
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Index 0 and any unknown index both map to OFF.
     */
    private static BridgeLabConfig.CoachingMode toCoachingMode(int index) {
        if (index == 1) {
            return BridgeLabConfig.CoachingMode.AUTO_DETECT;
        }
        if (index == 2) {
            return BridgeLabConfig.CoachingMode.GUIDED;
        }
        return BridgeLabConfig.CoachingMode.OFF;
    }

    private static int toCoachingModeIndex(BridgeLabConfig.CoachingMode mode) {
        if (mode == BridgeLabConfig.CoachingMode.AUTO_DETECT) {
            return 1;
        }
        if (mode == BridgeLabConfig.CoachingMode.GUIDED) {
            return 2;
        }
        return 0;
    }

    /**
     * Same pattern as the setters below: write only on change, then reread the runtime value, so
     * if the runtime keeps a different value the dropdown shows that one.
     */
    private static void setCoachingModeIfChanged(BridgeLabConfig.CoachingMode mode) {
        if (runtimeConfig.getCoachingMode() != mode) {
            runtimeConfig.setCoachingMode(mode);
        }
        coachingMode = toCoachingModeIndex(runtimeConfig.getCoachingMode());
    }

    private static void setVariantIfChanged(BridgeLabConfig.GuidedSpeedVariantGroup variant) {
        if (runtimeConfig.getGuidedSpeedVariantGroup() != variant) {
            runtimeConfig.setGuidedSpeedVariantGroup(variant);
        }
        speedVariant = runtimeConfig.getGuidedSpeedVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL ? 1 : 0;
    }

    private static void setMutationIfChanged(BridgeLabConfig.GuidedSpeedMutation mutation) {
        if (runtimeConfig.getGuidedSpeedMutation() != mutation) {
            runtimeConfig.setGuidedSpeedMutation(mutation);
        }
        speedMutation = runtimeConfig.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP ? 1 : 0;
    }

    private static void setBlocksBeforeJumpIfChanged(int blocks) {
        if (runtimeConfig.getGuidedBlocksBeforeJump() != blocks) {
            runtimeConfig.setGuidedBlocksBeforeJump(blocks);
        }
        blocksBeforeJump = runtimeConfig.getGuidedBlocksBeforeJump();
    }

    private static void setDiagonalFaceIfChanged(BridgeLabConfig.GuidedDiagonalFace face) {
        if (runtimeConfig.getGuidedDiagonalFace() != face) {
            runtimeConfig.setGuidedDiagonalFace(face);
        }
        diagonalFace = runtimeConfig.getGuidedDiagonalFace() == BridgeLabConfig.GuidedDiagonalFace.FACE_B ? 1 : 0;
    }

    private static void setTargetIntervalIfChanged(int interval) {
        if (runtimeConfig.getTargetIntervalMs() != interval) {
            runtimeConfig.setTargetIntervalMs(interval);
        }
        targetIntervalMs = (int) runtimeConfig.getTargetIntervalMs();
    }

    /**
     * Double.compare keeps an exact comparison; the read-back rounds the stored fraction to whole
     * percent.
     */
    private static void setToleranceIfChanged(double tolerance) {
        if (Double.compare(runtimeConfig.getTolerancePercent(), tolerance) != 0) {
            runtimeConfig.setTolerancePercent(tolerance);
        }
        tolerancePercent = (int) Math.round(runtimeConfig.getTolerancePercent() * 100.0);
    }

    /**
     * These two setters write without reading back; the appearance code sets themeMode and the
     * applied accent itself.
     */
    private static void setThemeIfChanged(Theme theme) {
        if (runtimeConfig.getTheme() != theme) {
            runtimeConfig.setTheme(theme);
        }
    }

    private static void setAccentIfChanged(int accent) {
        int normalized = BridgeLabUiTheme.normalizeAccent(accent);
        if (runtimeConfig.getAccentColor() != normalized) {
            runtimeConfig.setAccentColor(normalized);
        }
    }

    /**
     * Only 1 is Light; any other index, including out-of-range ones, means Dark.
     */
    private static Theme themeFromIndex(int index) {
        return index == 1 ? Theme.LIGHT : Theme.DARK;
    }

    private static int themeToIndex(Theme theme) {
        return theme == Theme.LIGHT ? 1 : 0;
    }

    /**
     * With no runtime config the default accent is used; the runtime value is not normalized here.
     */
    private static int effectiveAccentColor() {
        return runtimeConfig == null ? DEFAULT_ACCENT : runtimeConfig.getAccentColor();
    }

    /**
     * Raises negative coordinates to 0, moves the HUD, and saves the runtime config only when the
     * position actually changed.
     */
    private static void syncHudPositionToRuntime() {
        hudXOption = Math.max(0, hudXOption);
        hudYOption = Math.max(0, hudYOption);
        if (activeHud != null) {
            activeHud.setBridgeLabPosition(hudXOption, hudYOption);
        }
        if (runtimeConfig.getHudX() != hudXOption || runtimeConfig.getHudY() != hudYOption) {
            runtimeConfig.setHudX(hudXOption);
            runtimeConfig.setHudY(hudYOption);
            // Persist position changes immediately.
            runtimeConfig.save();
        }
        lastHudX = hudXOption;
        lastHudY = hudYOption;
    }

    /**
     * Pushes the runtime label to the developer recorder on every sync, not only on change, so a
     * newly bound recorder picks up the current label.
     */
    private static void setDevLabelIfChanged(GroundTruthLabel label) {
        if (runtimeConfig.getDevCurrentLabel() != label) {
            runtimeConfig.setDevCurrentLabel(label);
        }
        if (devRecorder != null) {
            devRecorder.setCurrentLabel(runtimeConfig.getDevCurrentLabel());
        }
        devCurrentLabel = runtimeConfig.getDevCurrentLabel() == GroundTruthLabel.ONE_STACK ? 1 : 0;
    }

    private static void setReviewSegmentSecondsIfChanged(int seconds) {
        if (runtimeConfig.getReviewSegmentSeconds() != seconds) {
            runtimeConfig.setReviewSegmentSeconds(seconds);
        }
        reviewSegmentSeconds = runtimeConfig.getReviewSegmentSeconds();
    }

    /**
     * HUD_ENABLED and the developer flags reread the runtime value into their fields; SHOW_CPS,
     * SHOW_TIMING, CUE_SOUND, SERVER_SAFE, BLUR and DRAG_PREVIEW_HINT only write.
     */
    private static void setBooleanIfChanged(RuntimeBoolean field, boolean value) {
        switch (field) {
            case HUD_ENABLED:
                if (runtimeConfig.isHudEnabled() != value) {
                    runtimeConfig.setHudEnabled(value);
                }
                hudEnabled = runtimeConfig.isHudEnabled();
                break;
            case SHOW_CPS:
                if (runtimeConfig.showCps() != value) {
                    runtimeConfig.setShowCps(value);
                }
                break;
            case SHOW_TIMING:
                if (runtimeConfig.showTiming() != value) {
                    runtimeConfig.setShowTiming(value);
                }
                break;
            case CUE_SOUND:
                if (runtimeConfig.isCueSoundEnabled() != value) {
                    runtimeConfig.setCueSoundEnabled(value);
                }
                break;
            case SERVER_SAFE:
                if (runtimeConfig.isMultiplayerSafeMode() != value) {
                    runtimeConfig.setMultiplayerSafeMode(value);
                }
                break;
            case BLUR:
                if (runtimeConfig.isBlurEnabled() != value) {
                    runtimeConfig.setBlurEnabled(value);
                }
                break;
            case DRAG_PREVIEW_HINT:
                if (runtimeConfig.isDragPreviewHintEnabled() != value) {
                    runtimeConfig.setDragPreviewHintEnabled(value);
                }
                break;
            case DEVELOPER_MODE:
                if (runtimeConfig.isDeveloperModeEnabled() != value) {
                    runtimeConfig.setDeveloperModeEnabled(value);
                }
                developerModeEnabled = runtimeConfig.isDeveloperModeEnabled();
                break;
            case DEBUG_LOGGING:
                if (runtimeConfig.isDebugLoggingEnabled() != value) {
                    runtimeConfig.setDebugLoggingEnabled(value);
                }
                debugLoggingEnabled = runtimeConfig.isDebugLoggingEnabled();
                break;
            case DEV_OVERLAY:
                if (runtimeConfig.isDevOverlayEnabled() != value) {
                    runtimeConfig.setDevOverlayEnabled(value);
                }
                devOverlayEnabled = runtimeConfig.isDevOverlayEnabled();
                break;
            case DEV_VERBOSE_TICK:
                if (runtimeConfig.isDevVerboseTickLogging() != value) {
                    runtimeConfig.setDevVerboseTickLogging(value);
                }
                devVerboseTickLogging = runtimeConfig.isDevVerboseTickLogging();
                break;
            case DEV_USE_GZIP:
                if (runtimeConfig.isDevUseGzip() != value) {
                    runtimeConfig.setDevUseGzip(value);
                }
                devUseGzip = runtimeConfig.isDevUseGzip();
                break;
            default:
                break;
        }
    }

    /**
     * Each scale is clamped to its slider range, saved at once on change and reread into its
     * field, so 1.4 for HUD_SCALE is stored and shown as 1.25.
     */
    private static void setFloatIfChanged(RuntimeFloat field, float value) {
        switch (field) {
            case HUD_SCALE:
                value = clampFloat(value, 0.60f, 1.25f);
                if (Float.compare(runtimeConfig.getHudScale(), value) != 0) {
                    runtimeConfig.setHudScale(value);
                    // Persist scale changes immediately.
                    runtimeConfig.save();
                }
                hudScale = runtimeConfig.getHudScale();
                break;
            case CONTENT_SCALE:
                value = clampFloat(value, 0.80f, 1.20f);
                if (Float.compare(runtimeConfig.getContentScale(), value) != 0) {
                    runtimeConfig.setContentScale(value);
                    runtimeConfig.save();
                }
                contentScale = runtimeConfig.getContentScale();
                break;
            case DEV_OVERLAY_SCALE:
                value = clampFloat(value, 0.75f, 1.25f);
                if (Float.compare(runtimeConfig.getDevOverlayScale(), value) != 0) {
                    runtimeConfig.setDevOverlayScale(value);
                    runtimeConfig.save();
                }
                devOverlayScale = runtimeConfig.getDevOverlayScale();
                break;
            default:
                break;
        }
    }

    /**
     * The five helper actions that the practice buttons trigger.
     */
    private enum PracticeAction {
        MARK_START,
        RETURN_TO_START,
        RESET_DRILL,
        SETUP_WORLD,
        GIVE_BLOCKS
    }

    /**
     * Selects which runtime flag setBooleanIfChanged compares and writes.
     */
    private enum RuntimeBoolean {
        HUD_ENABLED,
        SHOW_CPS,
        SHOW_TIMING,
        CUE_SOUND,
        SERVER_SAFE,
        BLUR,
        DRAG_PREVIEW_HINT,
        DEVELOPER_MODE,
        DEBUG_LOGGING,
        DEV_OVERLAY,
        DEV_VERBOSE_TICK,
        DEV_USE_GZIP
    }

    /**
     * Selects which runtime scale setFloatIfChanged clamps, compares and saves.
     */
    private enum RuntimeFloat {
        HUD_SCALE,
        CONTENT_SCALE,
        DEV_OVERLAY_SCALE
    }
}
