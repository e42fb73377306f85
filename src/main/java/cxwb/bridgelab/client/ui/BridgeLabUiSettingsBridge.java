/*
 * Connects the settings screen's widgets, which address settings by string key, to the mod's live
 * config. Read methods such as displayValue, switchValue and sliderPosition turn config values
 * into labels, switch states and 0–1 slider positions, or return the caller's fallback when no
 * config is available. Write methods (setDropdown, setSwitch, setSlider, clickButton) first check
 * isEnabled, then parse the widget value, store it in the config and copy it into the matching
 * BridgeLabOneConfig static field. They then call syncAndLog, which runs
 * BridgeLabOneConfig.syncToRuntime, reapplies theme colors and logs the change. The config is
 * looked up again through BridgeLabMod on every call, so each method handles a null config by
 * itself.
 */
package cxwb.bridgelab.client.ui;

import cxwb.bridgelab.BridgeLabMod;
import cxwb.bridgelab.client.hud.BridgeLabHudRenderer;
import cxwb.bridgelab.client.ui.legacy.oneconfig.BridgeLabOneConfig;
import cxwb.bridgelab.client.ui.theme.BridgeLabColors;
import cxwb.bridgelab.client.ui.theme.Theme;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.coaching.BridgeLabPracticeHelper;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BridgeLabUiSettingsBridge {
    /**
     * Keys shared by the read methods, the write methods, isEnabled and shouldShow. A widget must
     * pass exactly one of these strings, or every branch misses and it gets only fallbacks and
     * "not wired" log lines.
     */
    public static final String COACHING_MODE = "coachingMode";
    public static final String SPEED_PROFILE = "speedProfile";
    public static final String DIAGONAL_FACE = "diagonalFace";
    public static final String JUMP_PATTERN = "jumpPattern";
    public static final String BLOCKS_BEFORE_JUMP = "blocksBeforeJump";
    public static final String CUE_SOUND = "cueSound";
    public static final String SERVER_SAFE_MODE = "serverSafeMode";
    public static final String TARGET_INTERVAL = "targetInterval";
    public static final String TOLERANCE = "tolerance";
    public static final String HUD_ENABLED = "hudEnabled";
    public static final String HUD_SCALE = "hudScale";
    public static final String EDIT_HUD = "editHud";
    public static final String RESET_HUD = "resetHud";
    public static final String PRESET_STRAIGHT = "presetStraight";
    public static final String PRESET_DIAGONAL = "presetDiagonal";
    public static final String PRESET_STRAIGHT_JUMP = "presetStraightJump";
    public static final String THEME_MODE = "themeMode";
    public static final String ACCENT = "accent";
    public static final String ACCENT_PICKER = "accentPicker";
    public static final String RESET_APPEARANCE = "resetAppearance";
    public static final String MARK_START = "markStart";
    public static final String CLEAR_PLACED_BLOCKS = "clearPlacedBlocks";
    public static final String SETUP_WORLD = "setupWorld";

    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");

    /**
     * Alpha byte is 0xFF, so the color is fully opaque. It is the accent used when there is no
     * config and when appearance is reset.
     */
    static final int DEFAULT_ACCENT = 0xFF22C55E;

    private BridgeLabUiSettingsBridge() {
    }

    /**
     * Falls back to the dark theme and the default accent when the mod or its config is absent.
     * syncAndLog calls this after every change, so colors always follow the config.
     */
    public static void applyBridgeLabThemeFromRuntime() {
        BridgeLabConfig config = config();
        Theme theme = config == null ? Theme.DARK : config.getTheme();
        int accent = config == null ? DEFAULT_ACCENT : config.getAccentColor();
        BridgeLabColors.apply(theme, accent);
    }

    public static Theme currentTheme() {
        BridgeLabConfig config = config();
        return config == null ? Theme.DARK : config.getTheme();
    }

    public static int currentAccentColor() {
        BridgeLabConfig config = config();
        return config == null ? DEFAULT_ACCENT : config.getAccentColor();
    }

    /**
     * Each known key is formatted from the config. Unknown keys, a null key or a missing config
     * give the fallback, with null turned into "". Locale.US keeps the decimal point a dot, so a
     * HUD scale of 1.0 always shows as "1.00x".
     */
    public static String displayValue(String key, String fallback) {
        BridgeLabConfig config = config();
        if (config == null || key == null) {
            return safe(fallback);
        }
        if (COACHING_MODE.equals(key)) {
            return displayCoachingMode(config.getCoachingMode());
        }
        if (SPEED_PROFILE.equals(key)) {
            // Any variant other than DIAGONAL shows "Straight". These labels must equal the
            // options() entries so the dropdown can match the current choice.
            return config.getGuidedSpeedVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL ? "Diagonal" : "Straight";
        }
        if (DIAGONAL_FACE.equals(key)) {
            return config.getGuidedDiagonalFace() == BridgeLabConfig.GuidedDiagonalFace.FACE_B ? "Face B" : "Face A";
        }
        if (JUMP_PATTERN.equals(key)) {
            return config.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP ? "Jump" : "Normal";
        }
        if (BLOCKS_BEFORE_JUMP.equals(key)) {
            int blocks = config.getGuidedBlocksBeforeJump();
            // Singular only for exactly one, so 1 gives "1 Block" and 2 gives "2 Blocks", the same
            // strings options() offers.
            return blocks + (blocks == 1 ? " Block" : " Blocks");
        }
        if (CUE_SOUND.equals(key)) {
            return onOff(config.isCueSoundEnabled());
        }
        if (SERVER_SAFE_MODE.equals(key)) {
            return onOff(config.isMultiplayerSafeMode());
        }
        if (TARGET_INTERVAL.equals(key)) {
            return config.getTargetIntervalMs() + " ms";
        }
        if (TOLERANCE.equals(key)) {
            // The config stores a fraction, so 0.15 becomes Math.round(15.0) = "15%".
            return Math.round(config.getTolerancePercent() * 100.0) + "%";
        }
        if (HUD_ENABLED.equals(key)) {
            return onOff(config.isHudEnabled());
        }
        if (HUD_SCALE.equals(key)) {
            return String.format(Locale.US, "%.2fx", config.getHudScale());
        }
        if (THEME_MODE.equals(key)) {
            return config.getTheme() == Theme.LIGHT ? "Light" : "Dark";
        }
        if (ACCENT.equals(key)) {
            return toHex(config.getAccentColor());
        }
        return safe(fallback);
    }

    /**
     * Only the three toggle keys read the config. Every other key returns the caller's fallback
     * unchanged.
     */
    public static boolean switchValue(String key, boolean fallback) {
        BridgeLabConfig config = config();
        if (config == null || key == null) {
            return fallback;
        }
        if (CUE_SOUND.equals(key)) {
            return config.isCueSoundEnabled();
        }
        if (SERVER_SAFE_MODE.equals(key)) {
            return config.isMultiplayerSafeMode();
        }
        if (HUD_ENABLED.equals(key)) {
            return config.isHudEnabled();
        }
        return fallback;
    }

    /**
     * Inverse of the slider* mappings: interval 100–500 ms, tolerance 0.05–0.50, HUD scale
     * 0.60–1.25, each spread over 0–1. For example 300 ms gives (300−100)/400 = 0.5. Stored values
     * outside a range are pinned to the nearest end.
     */
    public static float sliderPosition(String key, float fallback) {
        BridgeLabConfig config = config();
        if (config == null || key == null) {
            return fallback;
        }
        if (TARGET_INTERVAL.equals(key)) {
            return clamp01((config.getTargetIntervalMs() - 100.0f) / 400.0f);
        }
        if (TOLERANCE.equals(key)) {
            return clamp01((float) ((config.getTolerancePercent() - 0.05) / 0.45));
        }
        if (HUD_SCALE.equals(key)) {
            return clamp01((config.getHudScale() - 0.60f) / 0.65f);
        }
        return fallback;
    }

    /**
     * Keys are matched first. For an unknown key the widget's label is tried through
     * legacyOptions. Each array's strings are the exact values setDropdown parses.
     */
    public static String[] options(String key, String label) {
        if (COACHING_MODE.equals(key)) {
            return new String[] {"Off", "Live Coach", "Guided Drill"};
        }
        if (SPEED_PROFILE.equals(key)) {
            return new String[] {"Straight", "Diagonal"};
        }
        if (DIAGONAL_FACE.equals(key)) {
            return new String[] {"Face A", "Face B"};
        }
        if (JUMP_PATTERN.equals(key)) {
            return new String[] {"Normal", "Jump"};
        }
        if (BLOCKS_BEFORE_JUMP.equals(key)) {
            return new String[] {"0 Blocks", "1 Block", "2 Blocks", "3 Blocks"};
        }
        if (THEME_MODE.equals(key)) {
            return new String[] {"Dark", "Light"};
        }
        return legacyOptions(label);
    }

    /**
     * Previews the label for a drag position without touching the config. For example 0.5 shows
     * "300 ms" for the interval, or "28%" for tolerance (5 + 22.5 = 27.5, rounded to 28).
     */
    public static String sliderDisplay(String key, float position, String fallback) {
        float clamped = clamp01(position);
        if (TARGET_INTERVAL.equals(key)) {
            return sliderTargetInterval(clamped) + " ms";
        }
        if (TOLERANCE.equals(key)) {
            return sliderTolerance(clamped) + "%";
        }
        if (HUD_SCALE.equals(key)) {
            return String.format(Locale.US, "%.2fx", sliderHudScale(clamped));
        }
        return safe(fallback);
    }

    /**
     * Disabled controls are ignored silently. A value that no branch recognises falls to that
     * setting's default choice (STRAIGHT, FACE_A, NORMAL, DARK or OFF). Each branch writes the
     * config, then the mirror field, and calls syncAndLog last, so both already hold the new value
     * when syncToRuntime runs.
     */
    public static void setDropdown(String key, String value) {
        if (!isEnabled(key)) {
            return;
        }
        BridgeLabConfig config = config();
        if (config == null || key == null) {
            logNotWired(key);
            return;
        }
        if (COACHING_MODE.equals(key)) {
            BridgeLabConfig.CoachingMode mode = coachingModeFromLabel(value);
            config.setCoachingMode(mode);
            // The mirror field holds the option index: Off 0, Live Coach 1, Guided Drill 2.
            BridgeLabOneConfig.coachingMode = coachingModeIndex(mode);
            syncAndLog(COACHING_MODE, mode.name());
            return;
        }
        if (SPEED_PROFILE.equals(key)) {
            BridgeLabConfig.GuidedSpeedVariantGroup variant = "Diagonal".equals(value)
                ? BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL
                : BridgeLabConfig.GuidedSpeedVariantGroup.STRAIGHT;
            config.setGuidedSpeedVariantGroup(variant);
            BridgeLabOneConfig.speedVariant = variant == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL ? 1 : 0;
            syncAndLog(SPEED_PROFILE, variant.name());
            return;
        }
        if (DIAGONAL_FACE.equals(key)) {
            BridgeLabConfig.GuidedDiagonalFace face = "Face B".equals(value)
                ? BridgeLabConfig.GuidedDiagonalFace.FACE_B
                : BridgeLabConfig.GuidedDiagonalFace.FACE_A;
            config.setGuidedDiagonalFace(face);
            BridgeLabOneConfig.diagonalFace = face == BridgeLabConfig.GuidedDiagonalFace.FACE_B ? 1 : 0;
            syncAndLog(DIAGONAL_FACE, face.name());
            return;
        }
        if (JUMP_PATTERN.equals(key)) {
            BridgeLabConfig.GuidedSpeedMutation mutation = "Jump".equals(value)
                ? BridgeLabConfig.GuidedSpeedMutation.JUMP
                : BridgeLabConfig.GuidedSpeedMutation.NORMAL;
            config.setGuidedSpeedMutation(mutation);
            BridgeLabOneConfig.speedMutation = mutation == BridgeLabConfig.GuidedSpeedMutation.JUMP ? 1 : 0;
            syncAndLog(JUMP_PATTERN, mutation.name());
            return;
        }
        if (BLOCKS_BEFORE_JUMP.equals(key)) {
            int blocks = blocksBeforeJumpFromLabel(value);
            config.setGuidedBlocksBeforeJump(blocks);
            // Reads the count back from the config, so the mirror field and the log use the value
            // as the config holds it after the setter, not the parsed number.
            BridgeLabOneConfig.blocksBeforeJump = config.getGuidedBlocksBeforeJump();
            syncAndLog(BLOCKS_BEFORE_JUMP, Integer.toString(config.getGuidedBlocksBeforeJump()));
            return;
        }
        if (THEME_MODE.equals(key)) {
            Theme theme = "Light".equals(value) ? Theme.LIGHT : Theme.DARK;
            config.setTheme(theme);
            BridgeLabOneConfig.themeMode = theme == Theme.LIGHT ? 1 : 0;
            // Colors are applied at once with the current accent. syncAndLog then applies them
            // again from the config.
            BridgeLabColors.apply(theme, config.getAccentColor());
            syncAndLog(THEME_MODE, theme.name());
            return;
        }
        logNotWired(key);
    }

    /**
     * Same flow as setDropdown for the three boolean settings. Any other key only logs.
     */
    public static void setSwitch(String key, boolean enabled) {
        if (!isEnabled(key)) {
            return;
        }
        BridgeLabConfig config = config();
        if (config == null || key == null) {
            logNotWired(key);
            return;
        }
        if (CUE_SOUND.equals(key)) {
            config.setCueSoundEnabled(enabled);
            BridgeLabOneConfig.cueSoundEnabled = enabled;
            syncAndLog(CUE_SOUND, Boolean.toString(enabled));
            return;
        }
        if (SERVER_SAFE_MODE.equals(key)) {
            config.setMultiplayerSafeMode(enabled);
            BridgeLabOneConfig.multiplayerSafeMode = enabled;
            syncAndLog(SERVER_SAFE_MODE, Boolean.toString(enabled));
            return;
        }
        if (HUD_ENABLED.equals(key)) {
            config.setHudEnabled(enabled);
            BridgeLabOneConfig.hudEnabled = enabled;
            syncAndLog(HUD_ENABLED, Boolean.toString(enabled));
            return;
        }
        logNotWired(key);
    }

    /**
     * The position is clamped and then quantized before it is stored. For example 0.37 gives an
     * interval of 100 + 148 = 248, rounded to 250 ms; a tolerance of 21.65, rounded to 22%; and a
     * HUD scale of 0.8405, rounded to 0.84.
     */
    public static void setSlider(String key, float position) {
        if (!isEnabled(key)) {
            return;
        }
        BridgeLabConfig config = config();
        if (config == null || key == null) {
            logNotWired(key);
            return;
        }
        float clamped = clamp01(position);
        if (TARGET_INTERVAL.equals(key)) {
            int value = sliderTargetInterval(clamped);
            config.setTargetIntervalMs(value);
            BridgeLabOneConfig.targetIntervalMs = value;
            syncAndLog(TARGET_INTERVAL, value + "ms");
            return;
        }
        if (TOLERANCE.equals(key)) {
            int value = sliderTolerance(clamped);
            // The config takes a fraction (22 becomes 0.22), while the mirror field keeps the
            // whole percent.
            config.setTolerancePercent(value / 100.0);
            BridgeLabOneConfig.tolerancePercent = value;
            syncAndLog(TOLERANCE, value + "%");
            return;
        }
        if (HUD_SCALE.equals(key)) {
            float value = sliderHudScale(clamped);
            config.setHudScale(value);
            BridgeLabOneConfig.hudScale = value;
            syncAndLog(HUD_SCALE, String.format(Locale.US, "%.2f", value));
            return;
        }
        logNotWired(key);
    }

    /**
     * The HUD editor and accent picker branches open screens before the config check, so they
     * still open when the config is missing. The other actions need a config and log the label,
     * not the key, when they can't run.
     */
    public static void clickButton(String key, String label) {
        if (!isEnabled(key)) {
            return;
        }
        if (EDIT_HUD.equals(key)) {
            openHudEditor();
            return;
        }
        // The accent row's own key also opens the picker, so clicking its value acts like the
        // picker button.
        if (ACCENT_PICKER.equals(key) || ACCENT.equals(key)) {
            openAccentPicker();
            return;
        }
        BridgeLabConfig config = config();
        if (config == null || key == null) {
            logNotWired(label);
            return;
        }
        // Restores the same 10,10 position and 1.0 scale that currentHudX/Y/Scale report without a
        // config. This branch saves the config directly before syncing.
        if (RESET_HUD.equals(key)) {
            config.setHudX(10);
            config.setHudY(10);
            config.setHudScale(1.0f);
            config.save();
            BridgeLabOneConfig.hudXOption = 10;
            BridgeLabOneConfig.hudYOption = 10;
            BridgeLabOneConfig.hudScale = 1.0f;
            syncAndLog(RESET_HUD, "10,10,1.00");
            return;
        }
        if (PRESET_STRAIGHT.equals(key)) {
            applyPreset(config, BridgeLabConfig.GuidedPreset.STRAIGHT_NORMAL, "Straight Bridging Profile");
            return;
        }
        if (PRESET_DIAGONAL.equals(key)) {
            applyPreset(config, BridgeLabConfig.GuidedPreset.DIAGONAL_NORMAL, "Diagonal Bridging Profile");
            return;
        }
        if (PRESET_STRAIGHT_JUMP.equals(key)) {
            // Picks the jump preset that matches the blocks-before-jump count currently stored.
            applyPreset(config, resolveStraightJumpPreset(config), "Straight Jump Profile");
            return;
        }
        if (RESET_APPEARANCE.equals(key)) {
            config.setTheme(Theme.DARK);
            config.setAccentColor(DEFAULT_ACCENT);
            // 0 is the mirror index for the dark theme, as in setDropdown.
            BridgeLabOneConfig.themeMode = 0;
            BridgeLabColors.apply(Theme.DARK, DEFAULT_ACCENT);
            syncAndLog(RESET_APPEARANCE, "Dark " + toHex(DEFAULT_ACCENT));
            logAppearanceReset();
            return;
        }
        // runPracticeAction checks server safe mode again and shows a failure message instead of
        // acting.
        if (MARK_START.equals(key) || CLEAR_PLACED_BLOCKS.equals(key) || SETUP_WORLD.equals(key)) {
            runPracticeAction(key);
            return;
        }
        logNotWired(label);
    }

    /**
     * Not gated by isEnabled. The alpha is forced to 0xFF and the low 24 bits are kept, so
     * 0x0012ABCD is stored as 0xFF12ABCD and logged as "#12ABCD".
     */
    public static void setAccentColor(int color) {
        BridgeLabConfig config = config();
        if (config == null) {
            logNotWired(ACCENT);
            return;
        }
        int normalized = 0xFF000000 | (color & 0x00FFFFFF);
        config.setAccentColor(normalized);
        BridgeLabColors.apply(config.getTheme(), normalized);
        syncAndLog("accentColor", toHex(normalized));
    }

    /**
     * Scale is clamped to 0.60–1.25, the same range as the slider. The position is clamped so the
     * measured card stays on screen with an 8 px margin. For example, a screen 427 wide and a card
     * 150 wide give maxX = 269, so x = 300 is stored as 269.
     */
    public static void setHudPositionAndScale(int x, int y, float scale) {
        BridgeLabConfig config = config();
        if (config == null) {
            logNotWired(EDIT_HUD);
            return;
        }
        float hudScale = Math.max(0.60f, Math.min(1.25f, scale));
        ScaledResolution resolution = new ScaledResolution(Minecraft.func_71410_x());
        // Screen sizes are floored at 1, and each max is floored at 0, so clampInt always gets a
        // non-empty range even when the card is wider than the screen.
        int screenWidth = Math.max(1, resolution.func_78326_a());
        int screenHeight = Math.max(1, resolution.func_78328_b());
        BridgeLabHudRenderer.HudCard card = hudCardFor(hudScale);
        // Without a measured card, a 1 px card size is assumed.
        int maxX = Math.max(0, screenWidth - (card == null ? 1 : card.scaledWidth) - 8);
        int maxY = Math.max(0, screenHeight - (card == null ? 1 : card.scaledHeight) - 8);
        int hudX = clampInt(x, 0, maxX);
        int hudY = clampInt(y, 0, maxY);
        config.setHudX(hudX);
        config.setHudY(hudY);
        config.setHudScale(hudScale);
        config.save();
        BridgeLabOneConfig.hudXOption = hudX;
        BridgeLabOneConfig.hudYOption = hudY;
        BridgeLabOneConfig.hudScale = hudScale;
        syncAndLog(EDIT_HUD, hudX + "," + hudY + "," + String.format(Locale.US, "%.2f", hudScale));
    }

    /**
     * Returns null when the mod or its event handler is absent, and the caller then assumes a 1 px
     * card. The measurement uses the scale about to be stored, not the current one.
     */
    private static BridgeLabHudRenderer.HudCard hudCardFor(float hudScale) {
        BridgeLabMod mod = BridgeLabMod.getInstance();
        if (mod == null || mod.getEventHandler() == null) {
            return null;
        }
        return mod.getEventHandler().getHudRenderer().measureEditorPreviewCard(hudScale);
    }

    /**
     * The default of 10 matches the value RESET_HUD writes. The Y and scale getters below follow
     * the same rule.
     */
    public static int currentHudX() {
        BridgeLabConfig config = config();
        return config == null ? 10 : config.getHudX();
    }

    public static int currentHudY() {
        BridgeLabConfig config = config();
        return config == null ? 10 : config.getHudY();
    }

    public static float currentHudScale() {
        BridgeLabConfig config = config();
        return config == null ? 1.0f : config.getHudScale();
    }

    public static String accentDisplayValue() {
        return toHex(currentAccentColor());
    }

    public static void logSettingNotWired(String name) {
        logNotWired(name);
    }

    public static void logAccentPickerOpened() {
        LOGGER.info("[BRIDGELAB_UI] Accent picker opened");
    }

    public static void logAccentChanged(int color) {
        LOGGER.info("[BRIDGELAB_UI] Accent changed -> {}", toHex(color));
    }

    public static void logAccentSaved(int color) {
        LOGGER.info("[BRIDGELAB_UI] Accent saved -> {}", toHex(color));
    }

    public static void logAppearanceReset() {
        LOGGER.info("[BRIDGELAB_UI] Appearance reset");
    }

    public static String lastBridgeLabUiPage() {
        BridgeLabConfig config = config();
        // "BridgeLab" is the page reported when there is no config.
        return config == null ? "BridgeLab" : config.getLastBridgeLabUiPage();
    }

    /**
     * The log shows the page as the config holds it after the setter, not the raw argument.
     */
    public static void rememberBridgeLabUiPage(String page) {
        BridgeLabConfig config = config();
        if (config == null) {
            return;
        }
        config.setLastBridgeLabUiPage(page);
        LOGGER.info("[BRIDGELAB_UI] Page remembered -> {}", config.getLastBridgeLabUiPage());
    }

    public static void logPageRestored(String page) {
        LOGGER.info("[BRIDGELAB_UI] Page restored -> {}", safe(page));
    }

    public static int bridgeLabUiScroll(String page) {
        BridgeLabConfig config = config();
        return config == null ? 0 : config.getBridgeLabUiScroll(page);
    }

    /**
     * Negative scroll values are stored as 0. An unchanged value returns early, so repeated calls
     * with the same offset neither write nor log.
     */
    public static void rememberBridgeLabUiScroll(String page, int value) {
        BridgeLabConfig config = config();
        if (config == null) {
            return;
        }
        int safeValue = Math.max(0, value);
        if (config.getBridgeLabUiScroll(page) == safeValue) {
            return;
        }
        config.setBridgeLabUiScroll(page, safeValue);
        LOGGER.info("[BRIDGELAB_UI] Scroll remembered -> {}={}", safe(page), safeValue);
    }

    public static void logScrollRestored(String page, int value) {
        LOGGER.info("[BRIDGELAB_UI] Scroll restored -> {}={}", safe(page), Math.max(0, value));
    }

    /**
     * A null or empty key, or a missing config, counts as enabled. Drift-path controls need Guided
     * Drill. Timing and cue sound need any coaching mode except Off. Practice actions need Guided
     * Drill with server safe mode off. Every other key is always enabled.
     */
    public static boolean isEnabled(String key) {
        if (key == null || key.length() == 0) {
            return true;
        }
        BridgeLabConfig config = config();
        if (config == null) {
            return true;
        }
        BridgeLabConfig.CoachingMode mode = config.getCoachingMode();
        if (isGuidedOnlyControl(key)) {
            return mode == BridgeLabConfig.CoachingMode.GUIDED;
        }
        if (TARGET_INTERVAL.equals(key) || TOLERANCE.equals(key) || CUE_SOUND.equals(key)) {
            return mode != BridgeLabConfig.CoachingMode.OFF;
        }
        if (MARK_START.equals(key) || CLEAR_PLACED_BLOCKS.equals(key) || SETUP_WORLD.equals(key)) {
            return mode == BridgeLabConfig.CoachingMode.GUIDED && !config.isMultiplayerSafeMode();
        }
        return true;
    }

    /**
     * Gives "" for enabled keys, so callers can show the text without first checking isEnabled.
     * Practice keys are tested first, so the safe-mode message appears only once Guided Drill is
     * already on.
     */
    public static String disabledReason(String key) {
        if (key == null || key.length() == 0 || isEnabled(key)) {
            return "";
        }
        BridgeLabConfig config = config();
        if (config == null) {
            return "";
        }
        BridgeLabConfig.CoachingMode mode = config.getCoachingMode();
        if ((MARK_START.equals(key) || CLEAR_PLACED_BLOCKS.equals(key) || SETUP_WORLD.equals(key))) {
            if (mode != BridgeLabConfig.CoachingMode.GUIDED) {
                return "Enable Guided Drill first";
            }
            if (config.isMultiplayerSafeMode()) {
                return "Disabled in Server Safe Mode";
            }
        }
        if (isGuidedOnlyControl(key)) {
            // In Off the user is told to turn on Guided Drill. In Live Coach the control is
            // labelled as Guided Drill only.
            return mode == BridgeLabConfig.CoachingMode.OFF ? "Enable Guided Drill first" : "Guided Drill only";
        }
        if (TARGET_INTERVAL.equals(key) || TOLERANCE.equals(key) || CUE_SOUND.equals(key)) {
            return "Enable coaching first";
        }
        return "Disabled";
    }

    /**
     * Hides the diagonal face unless the diagonal profile is chosen, and hides the block count
     * unless the jump pattern is chosen. All other keys, and any call without a config, are shown.
     */
    public static boolean shouldShow(String key) {
        BridgeLabConfig config = config();
        if (config == null || key == null) {
            return true;
        }
        if (DIAGONAL_FACE.equals(key)) {
            return config.getGuidedSpeedVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL;
        }
        if (BLOCKS_BEFORE_JUMP.equals(key)) {
            return config.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP;
        }
        return true;
    }

    /**
     * Passes BridgeLabGui.INSTANCE to the new screen and makes it the client's current screen.
     */
    private static void openAccentPicker() {
        logAccentPickerOpened();
        Minecraft.func_71410_x().func_147108_a(new BridgeLabAccentColorGui(BridgeLabGui.INSTANCE));
    }

    private static void openHudEditor() {
        LOGGER.info("[BRIDGELAB_UI] Setting changed -> editHud=open");
        Minecraft.func_71410_x().func_147108_a(new BridgeLabHudEditorGui(BridgeLabGui.INSTANCE));
    }

    /**
     * Order: apply the preset to the config, copy the training fields into the mirror, sync to
     * runtime, then reset the guided drill state if an engine exists. With a null preset only a
     * log line is written.
     */
    private static void applyPreset(BridgeLabConfig config, BridgeLabConfig.GuidedPreset preset, String label) {
        if (preset == null) {
            LOGGER.info("[BRIDGELAB_UI] Preset not wired yet -> {}", label);
            return;
        }
        config.applyGuidedPreset(preset);
        mirrorTraining(config);
        BridgeLabOneConfig.syncToRuntime();
        BridgeLabDetectionEngine engine = BridgeLabMod.getInstance() == null ? null : BridgeLabMod.getInstance().getEngine();
        if (engine != null) {
            engine.resetGuidedDrillState(true);
        }
        LOGGER.info("[BRIDGELAB_UI] Setting changed -> {}={}", label, preset.getDisplayName());
    }

    /**
     * Config and engine come straight from the mod, and a new helper is built for each action. In
     * server safe mode a failure result is shown and nothing else runs.
     */
    private static void runPracticeAction(String key) {
        BridgeLabMod mod = BridgeLabMod.getInstance();
        BridgeLabConfig config = mod == null ? null : mod.getConfig();
        BridgeLabDetectionEngine engine = mod == null ? null : mod.getEngine();
        if (config == null || engine == null) {
            logNotWired(key);
            return;
        }
        BridgeLabPracticeHelper helper = new BridgeLabPracticeHelper(config, engine);
        String logName = practiceLogName(key);
        LOGGER.info("[BRIDGELAB_UI] Practice action -> {}", logName);
        // Declared early because the branches below each assign it. The unknown-key branch returns
        // before it is used.
        BridgeLabPracticeHelper.Result result;
        if (config.isMultiplayerSafeMode()) {
            helper.showResult(BridgeLabPracticeHelper.Result.failure("Disabled in Server Safe Mode."));
            return;
        }
        if (MARK_START.equals(key)) {
            result = helper.markStartPoint();
        } else if (CLEAR_PLACED_BLOCKS.equals(key)) {
            result = helper.clearTrackedPracticeBlocks();
        } else if (SETUP_WORLD.equals(key)) {
            result = helper.setupWorldAndGiveBlocks();
        } else {
            logNotWired(key);
            return;
        }
        helper.showResult(result);
    }

    private static String practiceLogName(String key) {
        if (MARK_START.equals(key)) {
            return "markStart";
        }
        if (CLEAR_PLACED_BLOCKS.equals(key)) {
            return "clearPlacedBlocks";
        }
        if (SETUP_WORLD.equals(key)) {
            return "setupWorld";
        }
        return safe(key);
    }

    /**
     * The four guided-profile controls, which isEnabled and disabledReason both treat as Guided
     * Drill only.
     */
    private static boolean isGuidedOnlyControl(String key) {
        return SPEED_PROFILE.equals(key) || DIAGONAL_FACE.equals(key) || JUMP_PATTERN.equals(key) || BLOCKS_BEFORE_JUMP.equals(key);
    }

    /**
     * Copies only the five training fields into their mirror indexes, using the same encodings as
     * setDropdown. Timing, HUD and theme mirrors are left untouched.
     */
    public static void mirrorTraining(BridgeLabConfig config) {
        BridgeLabOneConfig.coachingMode = coachingModeIndex(config.getCoachingMode());
        BridgeLabOneConfig.speedVariant = config.getGuidedSpeedVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL ? 1 : 0;
        BridgeLabOneConfig.speedMutation = config.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP ? 1 : 0;
        BridgeLabOneConfig.blocksBeforeJump = config.getGuidedBlocksBeforeJump();
        BridgeLabOneConfig.diagonalFace = config.getGuidedDiagonalFace() == BridgeLabConfig.GuidedDiagonalFace.FACE_B ? 1 : 0;
    }

    /**
     * Null whenever the mod instance is absent, and every fallback branch in this class depends on
     * that null.
     */
    private static BridgeLabConfig config() {
        BridgeLabMod mod = BridgeLabMod.getInstance();
        return mod == null ? null : mod.getConfig();
    }

    /**
     * Every successful write ends here. Theme colors are reapplied from the config even for
     * settings unrelated to appearance.
     */
    private static void syncAndLog(String name, String value) {
        BridgeLabOneConfig.syncToRuntime();
        applyBridgeLabThemeFromRuntime();
        LOGGER.info("[BRIDGELAB_UI] Setting changed -> {}={}", name, value);
    }

    private static void logNotWired(String name) {
        LOGGER.info("[BRIDGELAB_UI] Setting not wired yet -> {}", safe(name));
    }

    /**
     * Labels match exactly and are case-sensitive. Null or any other text gives OFF.
     */
    private static BridgeLabConfig.CoachingMode coachingModeFromLabel(String label) {
        if ("Live Coach".equals(label)) {
            return BridgeLabConfig.CoachingMode.AUTO_DETECT;
        }
        if ("Guided Drill".equals(label)) {
            return BridgeLabConfig.CoachingMode.GUIDED;
        }
        return BridgeLabConfig.CoachingMode.OFF;
    }

    private static String displayCoachingMode(BridgeLabConfig.CoachingMode mode) {
        if (mode == BridgeLabConfig.CoachingMode.AUTO_DETECT) {
            return "Live Coach";
        }
        if (mode == BridgeLabConfig.CoachingMode.GUIDED) {
            return "Guided Drill";
        }
        return "Off";
    }

    /**
     * Index order matches the options() list for coaching mode.
     */
    private static int coachingModeIndex(BridgeLabConfig.CoachingMode mode) {
        if (mode == BridgeLabConfig.CoachingMode.AUTO_DETECT) {
            return 1;
        }
        if (mode == BridgeLabConfig.CoachingMode.GUIDED) {
            return 2;
        }
        return 0;
    }

    /**
     * Reads only the first character, clamped to 0–3. "3 Blocks" gives 3, "7 Blocks" gives 3 and
     * "12 Blocks" gives 1. Null, blank, or a non-digit first character such as "-1" gives 2.
     */
    private static int blocksBeforeJumpFromLabel(String value) {
        if (value == null) {
            return 2;
        }
        String trimmed = value.trim();
        if (trimmed.length() == 0) {
            return 2;
        }
        try {
            return Math.max(0, Math.min(3, Integer.parseInt(trimmed.substring(0, 1))));
        } catch (NumberFormatException ignored) {
            return 2;
        }
    }

    /**
     * Counts 0, 1 and 3 get their own presets. Any other count, including 2, gives
     * STRAIGHT_JUMP_2.
     */
    private static BridgeLabConfig.GuidedPreset resolveStraightJumpPreset(BridgeLabConfig config) {
        int blocks = config == null ? 2 : config.getGuidedBlocksBeforeJump();
        if (blocks == 0) {
            return BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_0;
        }
        if (blocks == 1) {
            return BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_1;
        }
        if (blocks == 3) {
            return BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_3;
        }
        return BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_2;
    }

    /**
     * Maps 0–1 to 100–500 ms, rounded to the nearest 10: 0 gives 100, 1 gives 500, and 0.37 gives
     * 248, rounded to 250.
     */
    private static int sliderTargetInterval(float position) {
        return Math.round((100.0f + (clamp01(position) * 400.0f)) / 10.0f) * 10;
    }

    /**
     * Maps 0–1 to whole percents from 5 to 50.
     */
    private static int sliderTolerance(float position) {
        return Math.round(5.0f + (clamp01(position) * 45.0f));
    }

    /**
     * Maps 0–1 to 0.60–1.25, rounded to hundredths. For example 0.5 gives 0.925, which becomes
     * 93/100 = 0.93.
     */
    private static float sliderHudScale(float position) {
        float raw = 0.60f + (clamp01(position) * 0.65f);
        return Math.round(raw * 100.0f) / 100.0f;
    }

    /**
     * Label-based lookup for widgets whose key matches none of the constants. An unknown label
     * gives a one-element array holding "", never null or an empty array.
     */
    private static String[] legacyOptions(String label) {
        if ("Theme Mode".equals(label)) {
            return new String[] {"Dark", "Light"};
        }
        if ("Coaching Mode".equals(label)) {
            return new String[] {"Off", "Live Coach", "Guided Drill"};
        }
        if ("Speed Profile".equals(label)) {
            return new String[] {"Straight", "Diagonal"};
        }
        if ("Diagonal Face".equals(label)) {
            return new String[] {"Face A", "Face B"};
        }
        if ("Jump Pattern".equals(label)) {
            return new String[] {"Normal", "Jump"};
        }
        return new String[] {""};
    }

    private static String onOff(boolean enabled) {
        return enabled ? "On" : "Off";
    }

    /**
     * Drops the alpha byte, uppercases with Locale.US and pads to six digits on the left, so
     * 0xFF0000AB becomes "#0000AB".
     */
    private static String toHex(int color) {
        String hex = Integer.toHexString(color & 0x00FFFFFF).toUpperCase(Locale.US);
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return "#" + hex;
    }

    /**
     * Turns null into "" for fallbacks and log arguments.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
