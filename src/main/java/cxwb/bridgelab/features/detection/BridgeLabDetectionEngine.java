package cxwb.bridgelab.features.detection;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.planning.BridgeLabPlanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

public class BridgeLabDetectionEngine {

    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");

    // ================================================================
    // CONSTANTS — Windows and thresholds
    // ================================================================

    private static final int MAX_HISTORY_SIZE = 100;
    private static final int MAX_TRACE_SIZE = 80;
    private static final int PATTERN_WINDOW_SIZE = 10;
    private static final int MIN_PATTERN_SAMPLES = 4;
    /**
     * This is a one-second window, matching the per-second unit of placementsPerSecond.
     */
    private static final long INPUT_WINDOW_MS = 1000L;
    private static final long PLACEMENT_INACTIVITY_RESET_MS = 900L;
    private static final long TRACE_FADE_MS = 5000L;

    // Placement classifier thresholds
    private static final double MODE_ENTRY_SCORE = 0.58;
    private static final double IDLE_ENTRY_SCORE = 0.52;
    private static final double IDLE_EARLY_ENTRY_SCORE = 0.44;
    private static final double MODE_STAY_SCORE = 0.44;
    private static final double IDLE_RELEASE_SCORE = 0.36;
    private static final double MODE_SEPARATION_MARGIN = 0.06;
    private static final double IDLE_ENTRY_MARGIN = 0.03;
    private static final double ONE_STACK_SWITCH_MARGIN = 0.20;
    private static final double SPEED_BRIDGE_SWITCH_MARGIN = 0.15;
    private static final double CONFIDENCE_LERP = 0.2;
    private static final int EARLY_ENTRY_MIN_SAMPLES = 3;
    private static final int EARLY_ENTRY_MAX_SAMPLES = 5;
    private static final long FORWARD_RUN_BLOCK_MS = 280L;
    private static final double SPEED_BRIDGE_ENTER_SCORE = 0.6;
    private static final double SPEED_BRIDGE_STAY_SCORE = 0.5;
    private static final double ONE_STACK_ENTER_SCORE = 0.6;
    private static final double ONE_STACK_STAY_SCORE = 0.46;
    private static final double MODE_MARGIN = 0.05;
    private static final double FAST_ENTER_CONFIDENCE_THRESHOLD = 0.84;
    private static final double EXIT_CONFIDENCE_THRESHOLD = 0.4;
    private static final double SCORE_SMOOTHING = 0.42;
    private static final double NON_IDLE_SWITCH_MARGIN = 0.1;
    /**
     * Fast entry needs one confirmation against two for normal entry. Exit needs two, or three
     * when sticky.
     */
    private static final int FAST_ENTER_CONFIRMATIONS = 1;
    private static final int ENTER_CONFIRMATIONS = 2;
    private static final int EXIT_CONFIRMATIONS = 2;
    private static final int STICKY_EXIT_CONFIRMATIONS = 3;

    // Guided practice
    private static final long GUIDED_RECENT_PLACEMENT_WINDOW_MS = 1200L;
    /**
     * This is a squared value. 2.25 is a radius of 1.5 blocks.
     */
    private static final double GUIDED_START_HORIZONTAL_RADIUS_SQ = 2.25;
    private static final double GUIDED_START_VERTICAL_TOLERANCE = 1.35;
    /**
     * This is a squared value. 196 is a distance of 14 blocks.
     */
    private static final double GUIDED_PLATFORM_RENDER_DISTANCE_SQ = 196.0;
    private static final long GUIDED_PROGRESS_STALE_MS = 900L;
    /**
     * This is a squared value. 20.25 is a distance of 4.5 blocks.
     */
    private static final double GUIDED_SEQUENCE_CONTEXT_DISTANCE_SQ = 20.25;
    private static final int GUIDED_STRAIGHT_NORMAL_PREVIEW_BLOCKS = 3;
    private static final int GUIDED_DIAGONAL_NORMAL_PREVIEW_BLOCKS = 2;
    private static final int[] GUIDED_FINAL_STRAIGHT_JUMP_PREVIEW_LENGTHS = {4, 9, 12, 15};
    private static final int[] GUIDED_FINAL_DIAGONAL_JUMP_PREVIEW_LENGTHS = {9, 10, 14, 18};
    private static final int GUIDED_PRACTICE_RESET_HORIZONTAL_RADIUS = 8;
    private static final int GUIDED_PRACTICE_RESET_VERTICAL_RADIUS = 4;
    private static final long GUIDED_AUTO_RETURN_COOLDOWN_MS = 1800L;
    private static final double GUIDED_AUTO_RETURN_Y_DROP = 1.0;
    private static final double GUIDED_AUTO_RETURN_EARLY_Y_DROP = 1.0;
    private static final float GUIDED_AUTO_RETURN_FALL_DISTANCE = 1.0F;
    private static final long GUIDED_LIVE_START_WINDOW_MS = 700L;

    // ================================================================
    // PLACEMENT EVENT — Immutable record
    // ================================================================

    public static class PlacementEvent {
        public final long timestamp;
        public final long interval;
        public final BlockPos pos;
        public final BlockPos targetPos;
        public final RayTraceSnapshot lookedAt;
        public final int faceHit;
        public final ClickMode clickMode;
        public final double dx, dy, dz;
        public final double playerOffsetX, playerOffsetY, playerOffsetZ;
        public final double horizontalDistance;
        public final double verticalDelta;
        public final double playerHorizontalSpeed;
        public final double confidence;
        public final PlacementMode mode;
        public final PlacementClassification classification;
        public final int placementsPerSecond;
        public final boolean crouchActive;
        public final boolean jumpActive;
        public final boolean useItemActive;
        public final boolean forwardKeyDown;
        public final boolean backKeyDown;
        public final boolean leftKeyDown;
        public final boolean rightKeyDown;
        public final String hint;
        
        public PlacementEvent(long timestamp, long interval, BlockPos pos, BlockPos targetPos, 
                             RayTraceSnapshot lookedAt, int faceHit, ClickMode clickMode, 
                             double dx, double dy, double dz, 
                             double playerOffsetX, double playerOffsetY, double playerOffsetZ,
                             double horizontalDistance, double verticalDelta, double playerHorizontalSpeed,
                             double confidence, PlacementMode mode, PlacementClassification classification,
                             int placementsPerSecond,
                             boolean crouchActive, boolean jumpActive, boolean useItemActive,
                             boolean forwardKeyDown, boolean backKeyDown, boolean leftKeyDown,
                             boolean rightKeyDown, String hint) {
            this.timestamp = timestamp;
            this.interval = interval;
            this.pos = pos;
            this.targetPos = targetPos;
            this.lookedAt = lookedAt;
            this.faceHit = faceHit;
            this.clickMode = clickMode;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.playerOffsetX = playerOffsetX;
            this.playerOffsetY = playerOffsetY;
            this.playerOffsetZ = playerOffsetZ;
            this.horizontalDistance = horizontalDistance;
            this.verticalDelta = verticalDelta;
            this.playerHorizontalSpeed = playerHorizontalSpeed;
            this.confidence = confidence;
            this.mode = mode;
            this.classification = classification;
            this.placementsPerSecond = placementsPerSecond;
            this.crouchActive = crouchActive;
            this.jumpActive = jumpActive;
            this.useItemActive = useItemActive;
            this.forwardKeyDown = forwardKeyDown;
            this.backKeyDown = backKeyDown;
            this.leftKeyDown = leftKeyDown;
            this.rightKeyDown = rightKeyDown;
            this.hint = hint;
        }
    }

    // ================================================================
    // SNAPSHOTS
    // ================================================================

    public static class RayTraceSnapshot {
        public final String typeOfHit;
        public final BlockPos blockPos;
        public final int sideHit;
        public final double hitX, hitY, hitZ;
        public final Integer subHit;
        
        public RayTraceSnapshot(String typeOfHit, BlockPos blockPos, int sideHit, double hitX, double hitY, double hitZ, Integer subHit) {
            this.typeOfHit = typeOfHit;
            this.blockPos = blockPos;
            this.sideHit = sideHit;
            this.hitX = hitX;
            this.hitY = hitY;
            this.hitZ = hitZ;
            this.subHit = subHit;
        }
    }

    /**
     * This is an immutable view of classifier state for the debug display. It is replaced each
     * tick rather than edited.
     */
    public static final class DebugSnapshot {
        public final PlacementMode state;
        public final double confidence;
        public final double horizontalTrend;
        public final double verticalTrend;
        public final double crouchRatio;
        public final double crouchRhythmConsistency;
        public final double useRhythmConsistency;
        public final double jumpRatio;
        public final double outwardRatio;
        public final double staircaseRatio;
        public final double sameColumnRatio;
        public final long intervalMs;
        public final boolean crouchActive;
        public final boolean jumpActive;
        public final boolean useItemActive;
        public final boolean forwardActive;
        public final boolean backActive;
        public final boolean leftActive;
        public final boolean rightActive;
        public final String reason;

        /**
         * This is the snapshot shown before any placement is analysed: IDLE, all ratios zero, and
         * the same waiting text as the initial lastHint.
         */
        public DebugSnapshot() {
            this(PlacementMode.IDLE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0L,
                false, false, false, false, false, false, false, "Waiting for confirmed placements.");
        }

        public DebugSnapshot(PlacementMode state, double confidence, double horizontalTrend, double verticalTrend,
                             double crouchRatio, double crouchRhythmConsistency, double useRhythmConsistency,
                             double jumpRatio, double outwardRatio, double staircaseRatio, double sameColumnRatio,
                             long intervalMs, boolean crouchActive, boolean jumpActive, boolean useItemActive,
                             boolean forwardActive, boolean backActive, boolean leftActive, boolean rightActive,
                             String reason) {
            this.state = state;
            this.confidence = confidence;
            this.horizontalTrend = horizontalTrend;
            this.verticalTrend = verticalTrend;
            this.crouchRatio = crouchRatio;
            this.crouchRhythmConsistency = crouchRhythmConsistency;
            this.useRhythmConsistency = useRhythmConsistency;
            this.jumpRatio = jumpRatio;
            this.outwardRatio = outwardRatio;
            this.staircaseRatio = staircaseRatio;
            this.sameColumnRatio = sameColumnRatio;
            this.intervalMs = intervalMs;
            this.crouchActive = crouchActive;
            this.jumpActive = jumpActive;
            this.useItemActive = useItemActive;
            this.forwardActive = forwardActive;
            this.backActive = backActive;
            this.leftActive = leftActive;
            this.rightActive = rightActive;
            this.reason = reason;
        }
    }

    // ================================================================
    // TRACKING LISTS
    // ================================================================

    private static final class PlacementTrace {
        private final BlockPos pos;
        private final long timestamp;
        private final PlacementClassification classification;

        private PlacementTrace(BlockPos pos, long timestamp, PlacementClassification classification) {
            this.pos = pos;
            this.timestamp = timestamp;
            this.classification = classification;
        }
    }

    /**
     * This holds the result of classifying one placement, carrying both raw mode scores alongside
     * the chosen mode.
     */
    private static final class PlacementAnalysis {
        private final PlacementMode mode;
        private final PlacementClassification classification;
        private final String reason;
        private final double confidence;
        private final double speedBridgeScore;
        private final double oneStackScore;

        private PlacementAnalysis(PlacementMode mode, PlacementClassification classification, String reason,
                                  double confidence, double speedBridgeScore, double oneStackScore) {
            this.mode = mode;
            this.classification = classification;
            this.reason = reason;
            this.confidence = confidence;
            this.speedBridgeScore = speedBridgeScore;
            this.oneStackScore = oneStackScore;
        }
    }

    private static final class ModeScores {
        private final double speedBridgeScore;
        private final double oneStackScore;

        private ModeScores(double speedBridgeScore, double oneStackScore) {
            this.speedBridgeScore = speedBridgeScore;
            this.oneStackScore = oneStackScore;
        }
    }

    // Mutable cursor used while stepping through guided targets
    private static final class GuidedCursorState {
        private BlockPos base;
        private int jumpFlatPlacementsInCycle;
        private int jumpTransitionStage;
        private boolean diagonalNextAxisIsX;

        private GuidedCursorState(BlockPos base, int jumpFlatPlacementsInCycle, int jumpTransitionStage,
                                  boolean diagonalNextAxisIsX) {
            // A null base stays null. Otherwise the cursor keeps its own BlockPos instance.
            this.base = base == null ? null : new BlockPos(base);
            this.jumpFlatPlacementsInCycle = jumpFlatPlacementsInCycle;
            this.jumpTransitionStage = jumpTransitionStage;
            this.diagonalNextAxisIsX = diagonalNextAxisIsX;
        }

        /**
         * This returns an independent cursor. Reassigning fields on the copy leaves this cursor
         * unchanged.
         */
        private GuidedCursorState copy() {
            return new GuidedCursorState(base, jumpFlatPlacementsInCycle, jumpTransitionStage, diagonalNextAxisIsX);
        }
    }

    // ================================================================
    // PLACEMENT MODE
    // ================================================================

    public enum PlacementMode {
        IDLE,          // No placement pattern active
        SPEED_BRIDGE,
        STACK_UP,
        ONE_STACK
    }

    /**
     * PLACEMENT is the only click mode.
     */
    public enum ClickMode {
        PLACEMENT
    }

    /**
     * This lists the same four constants as PlacementMode and BridgingState. Adding a value to one
     * without the others leaves it with no counterpart of the same name.
     */
    public enum PlacementClassification {
        IDLE,
        SPEED_BRIDGE,
        STACK_UP,
        ONE_STACK
    }

    // ================================================================
    // STATE MACHINE
    // ================================================================

    public enum BridgingState {
        IDLE,
        SPEED_BRIDGE,
        STACK_UP,
        ONE_STACK
    }

    // ================================================================
    // STATE
    // ================================================================

    private final Minecraft mc = Minecraft.func_71410_x();
    private final BridgeLabConfig config;
    private final PlacementFeatureExtractor featureExtractor;
    private final PatternWindow patternWindow;
    private final BridgeLabPlanner coachPlanner;
    private final SpeedBridgePatternMatcher speedBridgeMatcher;

    private final Deque<Long> placementTimestamps = new ArrayDeque<Long>();
    private final Deque<Long> intervalHistory = new ArrayDeque<Long>();
    private final Deque<PlacementTrace> placementTraces = new ArrayDeque<PlacementTrace>();

    private long lastPlacementTime;
    private long lastInterval;
    private int placementsPerSecond;
    private boolean placementDetected;
    private BridgingState currentState = BridgingState.IDLE;
    private BridgingState previousState = BridgingState.IDLE;
    private long stateChangeTime = System.currentTimeMillis();
    
    private PlacementMode pendingMode = PlacementMode.IDLE;
    private int pendingModeCount;

    private float lastPlacementYaw;
    private BlockPos lastPlacedPos;

    private BlockPos candidatePos;
    private boolean candidateWasAir;
    private boolean candidateValid;
    private RayTraceSnapshot candidateRayTrace;

    private PlacementEvent lastPlacementEvent;
    private PlacementFeatureExtractor.PlacementFeatures lastFeatures;
    private PatternWindow.Snapshot lastPatternSnapshot = new PatternWindow.Snapshot();
    private DebugSnapshot lastDebugSnapshot = new DebugSnapshot();
    private PlacementMode lastPlacementMode = PlacementMode.IDLE;
    private PlacementClassification lastPlacementClassification = PlacementClassification.IDLE;
    private String lastHint = "Waiting for confirmed placements.";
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
    private BlockPos guidedLiveStartAnchor;
    private long guidedLiveStartTime;
    private BlockPos guidedSequenceAnchor;
    private BlockPos guidedSequenceNextAnchor;
    private BlockPos guidedCursorBase;
    private int guidedJumpFlatPlacementsInCycle;
    private int guidedJumpTransitionStage;
    private boolean guidedDiagonalNextAxisIsX;
    private final List<BlockPos> guidedRemainingTargets = new ArrayList<BlockPos>();
    private final Set<BlockPos> guidedPracticePlacedBlocks = new LinkedHashSet<BlockPos>();
    private long guidedLastProcessedPlacementTime;
    private long guidedLastProgressTime;
    private String guidedRuntimeKey;
    private boolean guidedAutoReturnPending;
    private long guidedLastAutoReturnTime;

    // ================================================================
    // CONSTRUCTOR
    // ================================================================

    public BridgeLabDetectionEngine(BridgeLabConfig config) {
        this.config = config;
        this.featureExtractor = new PlacementFeatureExtractor();
        this.patternWindow = new PatternWindow(PATTERN_WINDOW_SIZE);
        this.coachPlanner = new BridgeLabPlanner();
        this.speedBridgeMatcher = new SpeedBridgePatternMatcher();
        this.currentState = BridgingState.IDLE;
        this.previousState = BridgingState.IDLE;
        this.lastPlacementMode = PlacementMode.IDLE;
        this.lastPlacementClassification = PlacementClassification.IDLE;
        this.lastHint = "Waiting for confirmed placements.";
        this.lastClassifierCoachPlan = BridgeLabPlanner.CoachPlan.none("Place a few blocks to start the coach.");
        this.lastCoachPlan = BridgeLabPlanner.CoachPlan.none("Place a few blocks to start the coach.");
        // With no config, the coaching mode starts as OFF instead of being read from config.
        this.lastCoachingMode = config == null ? BridgeLabConfig.CoachingMode.OFF : config.getCoachingMode();
        this.guidedRuntimeKey = "";
    }

    // ================================================================
    // PUBLIC API
    // ================================================================

    /**
     * Call at the start of each client tick to capture current state
     */
    public void onClientTickStart() {
        placementDetected = false;
        candidateValid = false;
        candidatePos = null;
        candidateWasAir = false;
        // The ray trace is captured before the early returns below, so candidateRayTrace reflects
        // the crosshair even when no block is held or no block is targeted.
        candidateRayTrace = captureRayTrace(mc.field_71476_x);

        // Without a placeable block in hand no candidate is set, so blocks appearing in the
        // targeted cell are not counted as the player's placements.
        if (!hasPlayerAndWorld() || !isHoldingPlaceableBlock()) {
            return;
        }

        MovingObjectPosition ray = mc.field_71476_x;
        if (ray == null || ray.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK
                || ray.func_178782_a() == null || ray.field_178784_b == null) {
            return;
        }

        // The candidate is the cell next to the looked-at block on the hit face, which is the cell
        // a placement from this view would fill.
        candidatePos = ray.func_178782_a().func_177972_a(ray.field_178784_b);
        candidateWasAir = mc.field_71441_e.func_175623_d(candidatePos);
        candidateValid = candidateWasAir;
    }

    /**
     * Call at the end of each client tick to process recorded placements.
     */
    public boolean onClientTickEnd() {
        long now = System.currentTimeMillis();
        boolean attackKeyDown = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74312_F);
        // True only on the tick the attack key goes from up to down. Holding the key keeps it
        // false after the first tick.
        attackPressedEdgeThisTick = attackKeyDown && !previousAttackKeyDown;
        previousAttackKeyDown = attackKeyDown;
        
        // Detect placement via block air->solid transition
        if (hasPlayerAndWorld() && candidateValid && candidateWasAir
                && candidatePos != null && !mc.field_71441_e.func_175623_d(candidatePos)) {
            recordPlacement(now, candidatePos);
            placementDetected = true;
        }

        // Prune old data and update UI state
        pruneQueues(now);
        resetPatternAfterInactivity(now);
        updateCoachPlanForMode(now);
        updateGuidedAutoReturnState(now);
        refreshDebugSnapshot(now);
        
        return placementDetected;
    }

    /**
     * Alias for onClientTickEnd()
     */
    public boolean onClientTick() {
        return onClientTickEnd();
    }

    // ================================================================
    // RENDERING
    // ================================================================

    public void renderWorldOutlines(float partialTicks) {
        boolean renderCoach = shouldRenderCoachPlan();
        boolean renderGuidedStart = shouldRenderGuidedStartPlatform();
        boolean renderDeveloperTraces = config.isDeveloperModeEnabled() && !placementTraces.isEmpty();
        
        // This returns before any GL state is touched, so nothing needs restoring on this path.
        if (!hasPlayerAndWorld() || (!renderCoach && !renderDeveloperTraces && !renderGuidedStart)) {
            return;
        }

        long now = System.currentTimeMillis();
        double viewerX = mc.func_175598_ae().field_78730_l;
        double viewerY = mc.func_175598_ae().field_78731_m;
        double viewerZ = mc.func_175598_ae().field_78728_n;

        GlStateManager.func_179094_E();
        // Outlines are drawn in world coordinates, so the view is shifted by the camera position
        // once instead of offsetting every box.
        GlStateManager.func_179137_b(-viewerX, -viewerY, -viewerZ);
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179118_c();
        GlStateManager.func_179129_p();
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179097_i();
        // This is standard alpha blending for colour. The destination alpha is replaced by the
        // source alpha.
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);

        if (renderGuidedStart) {
            renderGuidedStartPlatform();
        }
        if (renderCoach) {
            renderCoachPlan(now);
        }

        if (renderDeveloperTraces) {
            for (PlacementTrace trace : placementTraces) {
                long age = now - trace.timestamp;
                // Traces older than the fade window are skipped even if they are still queued.
                if (age > TRACE_FADE_MS) {
                    continue;
                }

                AxisAlignedBB boundingBox = getBoundingBox(trace.pos);
                if (boundingBox == null) {
                    continue;
                }

                // The alpha fades linearly from 255 to a floor of 30 over TRACE_FADE_MS. For
                // example, at age 2500 ms it is 255 * 0.5 = 127, and at age 4500 ms it is 25.5,
                // which is raised to 30.
                int alpha = (int) Math.max(30D, 255D * (1D - (age / (double) TRACE_FADE_MS)));
                int color = getTraceColor(trace.classification);
                // The box grows by 0.002 on each side so the outline sits just outside the block
                // faces. The colour is packed as 0xRRGGBB and split into channels here.
                RenderGlobal.func_181563_a(
                    boundingBox.func_72314_b(0.002D, 0.002D, 0.002D),
                    (color >> 16) & 0xFF,
                    (color >> 8) & 0xFF,
                    color & 0xFF,
                    alpha
                );
            }
        }

        // This block undoes the setup block above. Any state added to the setup needs a matching
        // restore here, or later world rendering inherits it.
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179126_j();
        GlStateManager.func_179089_o();
        GlStateManager.func_179141_d();
        GlStateManager.func_179145_e();
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }
}
