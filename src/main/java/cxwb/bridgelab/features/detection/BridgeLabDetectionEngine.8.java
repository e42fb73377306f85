package cxwb.bridgelab.features.detection;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.planning.BridgeLabPlanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;

/**
 * Tracks confirmed placements, classifies bridging
 * state, and keeps the coach plan in sync with the player's movement.
 */
public class BridgeLabDetectionEngine {

    /**
     * BridgingState is the settled state. The three enums share the same constants but are
     * distinct types, so values must be mapped between them by name, not assigned directly.
     */
    public enum BridgingState {
        IDLE,
        SPEED_BRIDGE,
        STACK_UP,
        ONE_STACK
    }

    public enum PlacementMode {
        IDLE,
        SPEED_BRIDGE,
        STACK_UP,
        ONE_STACK
    }

    public enum PlacementClassification {
        IDLE,
        SPEED_BRIDGE,
        STACK_UP,
        ONE_STACK
    }

    public enum ClickMode {
        PLACEMENT
    }
    /**
     * The client instance is captured once, when the engine is built. The player field on it is
     * null while no world is loaded.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final BridgeLabConfig config;
    private final PatternWindow patternWindow;
    private final BridgeLabPlanner coachPlanner;
    private final SpeedBridgePatternMatcher speedBridgeMatcher;
    private final Deque<Long> placementTimestamps;
    private final Deque<Long> intervalHistory;
    private final Deque<PlacementTrace> placementTraces;

    private long lastPlacementTime;
    private long lastInterval;
    private int placementsPerSecond;
    private boolean placementDetected;
    private BridgingState currentState;
    private BridgingState previousState;
    private long stateChangeTime;
    private PlacementMode pendingMode;
    private int pendingModeCount;

    private float lastPlacementYaw;
    private BlockPos lastPlacedPos;
    private BlockPos candidatePos;
    private boolean candidateWasAir;
    private boolean candidateValid;
    private RayTraceSnapshot candidateRayTrace;

    private PlacementEvent lastPlacementEvent;
    private PlacementFeatureExtractor.PlacementFeatures lastFeatures;
    private PatternWindow.Snapshot lastPatternSnapshot;
    private DebugSnapshot lastDebugSnapshot;

    private PlacementMode lastPlacementMode;
    private PlacementClassification lastPlacementClassification;
    private String lastHint;
    private BridgeLabPlanner.CoachPlan lastCoachPlan;
    private BridgeLabPlanner.CoachPlan lastClassifierCoachPlan;
    private SpeedBridgePatternMatcher.SpeedBridgeMatch lastSpeedBridgeMatch;

    private double smoothedSpeedBridgeScore;
    private double smoothedOneStackScore;
    private double smoothedConfidence;
    private long forwardRunBlockUntilMs;
    private BridgeLabConfig.CoachingMode lastCoachingMode;

    private boolean attackPressedEdgeThisTick;
    private boolean previousAttackKeyDown;

    private SpeedBridgePatterns.Direction guidedLockedDirection;
    private long guidedDirectionLockTime;
    private final Set<BlockPos> guidedPracticePlacedBlocks;
    private boolean guidedAutoReturnPending;
    private long guidedLastAutoReturnTime;

private void renderGuidedStartPlatform() {
        BlockPos startAnchor = getConfiguredGuidedStartAnchor();
        // This does nothing until both a start anchor exists and a player is present.
        if (startAnchor == null || mc.field_71439_g == null) {
            return;
        }

        double distanceSq = mc.field_71439_g.func_70092_e(
            startAnchor.func_177958_n() + 0.5D,
            startAnchor.func_177956_o() + 0.5D,
            startAnchor.func_177952_p() + 0.5D
        );
        // 196 is 14 squared, so the start platform is drawn only while the player is within 14
        // blocks of the anchor block's centre. Squared distances avoid a square root.
        if (distanceSq > 196.0D) {
            return;
        }

        // The floor box is grown by 0.002 on every side so its faces sit just outside the real
        // block's faces and do not flicker against them.
        AxisAlignedBB floorBox = new AxisAlignedBB(
            startAnchor.func_177958_n(), startAnchor.func_177956_o(), startAnchor.func_177952_p(),
            startAnchor.func_177958_n() + 1.0D, startAnchor.func_177956_o() + 1.0D, startAnchor.func_177952_p() + 1.0D
        ).func_72314_b(0.002D, 0.002D, 0.002D);

        // The overlay layers stack upward without overlapping: the top plate spans y+1.002 to
        // 1.08, the feet span 1.08 to 1.16, and the direction marker spans 1.16 to 1.23.
        AxisAlignedBB topPlate = new AxisAlignedBB(
            startAnchor.func_177958_n() + 0.06D, startAnchor.func_177956_o() + 1.002D, startAnchor.func_177952_p() + 0.06D,
            startAnchor.func_177958_n() + 0.94D, startAnchor.func_177956_o() + 1.08D, startAnchor.func_177952_p() + 0.94D
        ).func_72314_b(0.001D, 0.001D, 0.001D);

        AxisAlignedBB leftFoot = new AxisAlignedBB(
            startAnchor.func_177958_n() + 0.22D, startAnchor.func_177956_o() + 1.08D, startAnchor.func_177952_p() + 0.32D,
            startAnchor.func_177958_n() + 0.4D, startAnchor.func_177956_o() + 1.16D, startAnchor.func_177952_p() + 0.68D
        ).func_72314_b(0.001D, 0.001D, 0.001D);

        AxisAlignedBB rightFoot = new AxisAlignedBB(
            startAnchor.func_177958_n() + 0.6D, startAnchor.func_177956_o() + 1.08D, startAnchor.func_177952_p() + 0.32D,
            startAnchor.func_177958_n() + 0.78D, startAnchor.func_177956_o() + 1.16D, startAnchor.func_177952_p() + 0.68D
        ).func_72314_b(0.001D, 0.001D, 0.001D);

        AxisAlignedBB directionMarker = createGuidedDirectionMarkerBox(startAnchor);

        drawFilledBox(floorBox, 0x56D7FF, 24);
        RenderGlobal.func_181563_a(floorBox, 86, 215, 255, 170);

        // Until a direction is locked, the plate and marker use cyan tones. After the lock they
        // switch to green, which is how the player sees that the lock took effect.
        drawFilledBox(topPlate, guidedLockedDirection == null ? 0xB6F6FF : 0x8BF0A2, guidedLockedDirection == null ? 44 : 50);
        RenderGlobal.func_181563_a(topPlate,
            guidedLockedDirection == null ? 182 : 139,
            guidedLockedDirection == null ? 246 : 240,
            guidedLockedDirection == null ? 255 : 162,
            180);

        drawFilledBox(leftFoot, 0xF4FDFF, 42);
        drawFilledBox(rightFoot, 0xF4FDFF, 42);
        RenderGlobal.func_181563_a(leftFoot, 244, 253, 255, 150);
        RenderGlobal.func_181563_a(rightFoot, 244, 253, 255, 150);

        drawFilledBox(directionMarker, guidedLockedDirection == null ? 0x56D7FF : 0x71E58A, guidedLockedDirection == null ? 54 : 62);
        RenderGlobal.func_181563_a(directionMarker,
            guidedLockedDirection == null ? 86 : 113,
            guidedLockedDirection == null ? 215 : 229,
            guidedLockedDirection == null ? 255 : 138,
            210);
    }

    /**
     * With no locked direction, the marker is a centred 0.18-wide square from 0.41 to 0.59. A lock
     * moves it toward the side or corner the lane leaves from.
     */
    private AxisAlignedBB createGuidedDirectionMarkerBox(BlockPos startAnchor) {
        double minX = startAnchor.func_177958_n() + 0.41D;
        double maxX = startAnchor.func_177958_n() + 0.59D;
        double minZ = startAnchor.func_177952_p() + 0.41D;
        double maxZ = startAnchor.func_177952_p() + 0.59D;

        if (guidedLockedDirection != null) {
            int stepX = guidedLockedDirection.getStepDx();
            int stepZ = guidedLockedDirection.getStepDz();
            // For a diagonal, each axis goes to the near-corner band, 0.62 to 0.80 for a step of
            // zero or more and 0.20 to 0.38 for a negative step. A zero step therefore lands on
            // the positive side.
            if (guidedLockedDirection.isDiagonal()) {
                minX = startAnchor.func_177958_n() + (stepX >= 0 ? 0.62D : 0.20D);
                maxX = minX + 0.18D;
                minZ = startAnchor.func_177952_p() + (stepZ >= 0 ? 0.62D : 0.20D);
                maxZ = minZ + 0.18D;
            } else if (stepX != 0) {
                minX = startAnchor.func_177958_n() + (stepX > 0 ? 0.74D : 0.08D);
                maxX = minX + 0.18D;
                minZ = startAnchor.func_177952_p() + 0.34D;
                maxZ = startAnchor.func_177952_p() + 0.66D;
            } else if (stepZ != 0) {
                minZ = startAnchor.func_177952_p() + (stepZ > 0 ? 0.74D : 0.08D);
                maxZ = minZ + 0.18D;
                minX = startAnchor.func_177958_n() + 0.34D;
                maxX = startAnchor.func_177958_n() + 0.66D;
            }
        }

        return new AxisAlignedBB(
            minX, startAnchor.func_177956_o() + 1.16D, minZ,
            maxX, startAnchor.func_177956_o() + 1.23D, maxZ
        ).func_72314_b(0.001D, 0.001D, 0.001D);
    }

    public BridgingState getState() {
        return currentState;
    }

    /**
     * Null and IDLE both fall through to "Idle". The same holds for the two sibling display-name
     * methods.
     */
    public static String getStateDisplayName(BridgingState state) {
        if (state == BridgingState.STACK_UP) {
            return "Stack Up";
        }
        if (state == BridgingState.ONE_STACK) {
            return "One Stack";
        }
        if (state == BridgingState.SPEED_BRIDGE) {
            return "Speed Bridge";
        }
        return "Idle";
    }

    public static String getModeDisplayName(PlacementMode mode) {
        if (mode == PlacementMode.STACK_UP) {
            return "Stack Up";
        }
        if (mode == PlacementMode.ONE_STACK) {
            return "One Stack";
        }
        if (mode == PlacementMode.SPEED_BRIDGE) {
            return "Speed Bridge";
        }
        return "Idle";
    }

    public static String getClassificationDisplayName(PlacementClassification classification) {
        if (classification == PlacementClassification.STACK_UP) {
            return "Stack Up";
        }
        if (classification == PlacementClassification.ONE_STACK) {
            return "One Stack";
        }
        if (classification == PlacementClassification.SPEED_BRIDGE) {
            return "Speed Bridge";
        }
        return "Idle";
    }

    public BridgingState getPreviousState() {
        return previousState;
    }

    public long getStateChangeTime() {
        return stateChangeTime;
    }

    public boolean wasPlacementDetected() {
        return placementDetected;
    }

    public int getPlacementsInLastSecond() {
        return placementsPerSecond;
    }

    /**
     * This prunes with a 1000 ms window and refreshes the cached count that
     * getPlacementsInLastSecond returns without pruning. That cached value can be stale until this
     * method runs.
     */
    public int getPlacementsPerSecond() {
        pruneQueue(placementTimestamps, System.currentTimeMillis(), 1000L);
        placementsPerSecond = placementTimestamps.size();
        return placementsPerSecond;
    }

    /**
     * An empty history yields 0.0. The sum is kept in a long and divided as a double, so intervals
     * of 100, 150 and 151 ms give 133.67 rather than 133.
     */
    public double getAverageInterval() {
        if (intervalHistory.isEmpty()) {
            return 0.0D;
        }

        long total = 0L;
        for (Long interval : intervalHistory) {
            total += interval;
        }
        return total / (double) intervalHistory.size();
    }

    public long getLastPlacementTime() {
        return lastPlacementTime;
    }

    public long getLastInterval() {
        return lastInterval;
    }

    public PlacementMode getLastPlacementMode() {
        return lastPlacementMode;
    }

    public PlacementClassification getLastPlacementClassification() {
        return lastPlacementClassification;
    }

    public ClickMode getLastClickMode() {
        return lastPlacementEvent == null ? null : lastPlacementEvent.clickMode;
    }

    public PlacementFeatureExtractor.PlacementFeatures getLastFeatures() {
        return lastFeatures;
    }

    public PatternWindow.Snapshot getLastPatternSnapshot() {
        return lastPatternSnapshot;
    }

    public DebugSnapshot getLastDebugSnapshot() {
        return lastDebugSnapshot;
    }

    public String getHintText() {
        return lastHint;
    }

    public BridgeLabPlanner.CoachPlan getCoachPlan() {
        return lastCoachPlan;
    }

    /**
     * The order of checks matters. OFF wins first, and GUIDED is answered next whether or not Auto
     * Detect is available. Only the remaining mode reaches the availability check.
     */
    public String getCoachStatusText() {
        long now = System.currentTimeMillis();
        BridgeLabConfig.CoachingMode coachingMode = config.getCoachingMode();

        if (coachingMode == BridgeLabConfig.CoachingMode.OFF) {
            return config.isAutoDetectAvailable()
                ? "Coaching mode is off. Select Auto Detect or Guided to show ghost blocks."
                : "Coaching mode is off. Guided is the stable release mode and Auto Detect is coming soon.";
        }

        if (coachingMode == BridgeLabConfig.CoachingMode.GUIDED) {
            BlockPos startAnchor = getGuidedStartAnchor(now);
            boolean liveStartEnabled = isGuidedMultiplayerLiveStartEnabled();
            if (startAnchor == null) {
                return liveStartEnabled
                    ? "Guided " + config.getGuidedTrainingDisplayName() + " ready: place a clean bridge block to arm the live lane."
                    : "Guided speed training is blocked: set the start point first.";
            }
            // A non-empty summary on an inactive plan is shown before the generic ready hints, so
            // a message from the planner is not hidden by them.
            if (lastCoachPlan == null || !lastCoachPlan.isActive()) {
                if (lastCoachPlan != null && !lastCoachPlan.summary.isEmpty()) {
                    return lastCoachPlan.summary;
                }
                if (!isHoldingPlaceableBlock()) {
                    return liveStartEnabled
                        ? "Guided " + config.getGuidedTrainingDisplayName() + " ready: hold bridge blocks to arm the live lane."
                        : "Guided " + config.getGuidedTrainingDisplayName() + " ready: hold bridge blocks and stand on the start guide.";
                }
                return liveStartEnabled
                    ? "Guided " + config.getGuidedTrainingDisplayName() + " ready: place a clean bridge block to begin."
                    : "Guided " + config.getGuidedTrainingDisplayName() + " ready: stand on the start guide to begin.";
            }
            // lastPlacementTime is 0 only until the first confirmed placement after reset(), so
            // "Training ready" means nothing has been placed yet.
            if (lastPlacementTime > 0L && isCoachReady(now)) {
                return "Go: " + lastCoachPlan.summary;
            }
            if (lastPlacementTime > 0L) {
                return "Hold: " + lastCoachPlan.summary;
            }
            return "Training ready: " + lastCoachPlan.summary;
        }

        if (!config.isAutoDetectAvailable()) {
            return "Auto Detect coming soon. Guided is the stable release mode.";
        }

        if (lastCoachPlan == null || !lastCoachPlan.isActive() || currentState == BridgingState.IDLE) {
            return "Auto Detect: waiting for a straight or diagonal bridge pattern.";
        }
        if (isCoachReady(now)) {
            return "Go: " + lastCoachPlan.summary;
        }
        return "Hold: Auto Detect. " + lastCoachPlan.summary;
    }

    /**
     * Guided mode returns early until it has an anchor, a locked direction and a primary ghost.
     * After that it falls through to the shared coordinate line below.
     */
    public String getCoachTargetText() {
        long now = System.currentTimeMillis();

        if (config.getCoachingMode() == BridgeLabConfig.CoachingMode.OFF) {
            return "Next block: coaching is off";
        }

        if (config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED) {
            BlockPos startAnchor = getGuidedStartAnchor(now);
            boolean liveStartEnabled = isGuidedMultiplayerLiveStartEnabled();
            if (startAnchor == null) {
                return liveStartEnabled
                    ? "Next block: waiting for the first valid bridge placement"
                    : "Next block: set the marked start point first";
            }

            if (guidedLockedDirection == null) {
                return liveStartEnabled
                    ? "Next block: waiting for live lane direction lock"
                    : "Next block: left click on the start guide to lock direction";
            }

            if (lastCoachPlan == null || lastCoachPlan.getPrimaryGhost() == null) {
                if (!isHoldingPlaceableBlock()) {
                    return "Next block: hold bridge blocks to preview the drill";
                }
                return liveStartEnabled
                    ? "Next block: keep the bridge context clean to extend the live lane"
                    : "Next block: stand on the start guide or locked lane to preview the drill";
            }
        }

        // Guided mode does not depend on Auto Detect being available
        if (config.getCoachingMode() != BridgeLabConfig.CoachingMode.GUIDED && !config.isAutoDetectAvailable()) {
            return "Next block: Auto Detect coming soon";
        }

        if (lastCoachPlan != null && lastCoachPlan.getPrimaryGhost() != null) {
            BlockPos primaryGhost = lastCoachPlan.getPrimaryGhost();
            // Locale.US keeps the coordinates in ASCII digits with a plain minus sign, whatever
            // the default locale is.
            return String.format(Locale.US, "Next block: %d, %d, %d",
                primaryGhost.func_177958_n(), primaryGhost.func_177956_o(), primaryGhost.func_177952_p());
        }
        return "Next block: waiting for a straight or diagonal bridge lane";
    }

    public String getCoachPatternText() {
        BridgeLabConfig.CoachingMode coachingMode = config.getCoachingMode();
        if (coachingMode == BridgeLabConfig.CoachingMode.OFF) {
            return "Off";
        }
        if (coachingMode == BridgeLabConfig.CoachingMode.GUIDED) {
            return config.getGuidedTrainingDisplayName();
        }
        if (!config.isAutoDetectAvailable()) {
            return "Auto Detect (Coming Soon)";
        }
        return lastCoachPlan != null && lastCoachPlan.isActive() ? lastCoachPlan.pattern.getDisplayName() : "Auto Detect";
    }

    public boolean isCoachReady() {
        return isCoachReady(System.currentTimeMillis());
    }

    public Deque<Long> getIntervalHistory() {
        // The caller gets a copy, so changing it does not affect the engine's history.
        return new ArrayDeque<Long>(intervalHistory);
    }

    public PlacementEvent getPlacementEvent() {
        // The last event is exposed only while the detection flag is set. Otherwise the result is
        // null even if an older event is stored.
        return placementDetected ? lastPlacementEvent : null;
    }

    public List<BlockPos> getTrackedGuidedPracticeBlocksSnapshot() {
        // This returns a copied list. Later placements or clears do not change it.
        return new ArrayList<BlockPos>(guidedPracticePlacedBlocks);
    }

    public void clearTrackedGuidedPracticeBlocks() {
        guidedPracticePlacedBlocks.clear();
    }

    public void resetGuidedDrillState(boolean clearDirectionLock) {
        resetGuidedSequenceProgress(getGuidedStartAnchor(System.currentTimeMillis()), clearDirectionLock);
    }

    /**
     * This is a one-shot flag. Each pending request returns true once, and later calls return
     * false until it is set again.
     */
    public boolean consumeGuidedAutoReturnRequest() {
        if (!guidedAutoReturnPending) {
            return false;
        }
        guidedAutoReturnPending = false;
        return true;
    }

    /**
     * The return time is stamped before the reset. The configured anchor is used instead of the
     * time-based lookup, and the direction lock is kept.
     */
    public void onGuidedAutoReturnedToStart() {
        guidedLastAutoReturnTime = System.currentTimeMillis();
        resetGuidedSequenceProgress(getConfiguredGuidedStartAnchor(), false);
    }

    public void onMarkedStartPointChanged() {
        clearTrackedGuidedPracticeBlocks();
        resetGuidedRuntimeState();
    }

    public String applyGuidedPreset(BridgeLabConfig.GuidedPreset preset) {
        // A null preset changes nothing and returns an empty message.
        if (preset == null) {
            return "";
        }
        // The direction is mapped before config.applyGuidedPreset runs, so it is computed against
        // the settings in force before the switch.
        SpeedBridgePatterns.Direction preservedDirection = mapGuidedDirectionForPreset(preset);
        config.applyGuidedPreset(preset);
        // When no direction maps, the existing lock and sequence progress are left untouched, and
        // only the config changes.
        if (preservedDirection != null) {
            guidedLockedDirection = preservedDirection;
            guidedDirectionLockTime = System.currentTimeMillis();
            resetGuidedSequenceProgress(getGuidedStartAnchor(System.currentTimeMillis()), false);
            logGuidedState("preset switch kept direction: {}", preservedDirection.getId());
            return "Guided preset: " + preset.getDisplayName() + " (" + preservedDirection.getDisplayName() + ")";
        }
        return "Guided preset: " + preset.getDisplayName();
    }

    /**
     * This returns every counter, queue and cached result to its start values. The collaborators
     * are reset too, so stale matches or plans do not outlive the session.
     */
    public void reset() {
        placementTimestamps.clear();
        intervalHistory.clear();
        placementTraces.clear();
        patternWindow.clear();
        lastPlacementTime = 0L;
        lastInterval = 0L;
        placementsPerSecond = 0;
        placementDetected = false;
        currentState = BridgingState.IDLE;
        previousState = BridgingState.IDLE;
        pendingMode = PlacementMode.IDLE;
        pendingModeCount = 0;
        // The state-change time is set to now, not 0, so durations measured from it start at the
        // reset.
        stateChangeTime = System.currentTimeMillis();
        lastPlacementYaw = 0.0F;
        lastPlacedPos = null;
        candidatePos = null;
        candidateWasAir = false;
        candidateValid = false;
        candidateRayTrace = null;
        lastPlacementEvent = null;
        lastFeatures = null;
        // The snapshots are replaced with fresh empty objects rather than null, so their getters
        // return non-null after a reset.
        lastPatternSnapshot = new PatternWindow.Snapshot();
        lastDebugSnapshot = new DebugSnapshot();
        lastPlacementMode = PlacementMode.IDLE;
        lastPlacementClassification = PlacementClassification.IDLE;
        lastHint = "Waiting for confirmed placements.";
        lastSpeedBridgeMatch = null;
        // The classifier plan and the displayed plan start with the same placeholder message.
        lastClassifierCoachPlan = BridgeLabPlanner.CoachPlan.none("Place a few blocks to start the coach.");
        speedBridgeMatcher.reset();
        coachPlanner.reset();
        lastCoachPlan = BridgeLabPlanner.CoachPlan.none("Place a few blocks to start the coach.");
        smoothedSpeedBridgeScore = 0.0D;
        smoothedOneStackScore = 0.0D;
        smoothedConfidence = 0.0D;
        forwardRunBlockUntilMs = 0L;
        // The coaching mode in force at reset is recorded as the current baseline.
        lastCoachingMode = config.getCoachingMode();
        attackPressedEdgeThisTick = false;
        previousAttackKeyDown = false;
        // Practice blocks are cleared before the guided runtime state is reset, in the same order
        // as onMarkedStartPointChanged.
        clearTrackedGuidedPracticeBlocks();
        resetGuidedRuntimeState();
    }
}
