/*
 * Watches each client tick for a block that turns from air into a solid block at the spot the
 * player was aiming, and turns each such placement into a feature record. It then classifies the
 * recent window of placements as idle, speed bridging or one-stacking. onClientTickStart, at tick
 * start, remembers the aimed air cell. onClientTickEnd, at tick end, confirms the placement
 * through recordPlacement, prunes timed queues, resets after inactivity and rebuilds the coach
 * plan. Classification runs smoothed rhythm scores through hysteresis rules into currentState,
 * while guided mode steps a cursor along a locked direction from a marked or live start block to
 * make preview targets. renderWorldOutlines draws ghosts, the start platform and fading traces
 * from that shared state, and the public getters expose it as text and snapshots.
 */
package cxwb.bridgelab.features.detection;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.SpeedBridgePatterns.Direction;
import cxwb.bridgelab.features.planning.BridgeLabPlanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

/**
 * No field is guarded by a lock; the tick, render and getter methods all read and write the same
 * plain fields directly.
 */
public class BridgeLabDetectionEngine {

    /**
     * All log output, including the guided messages, goes through this logger under the name
     * BridgeLab.
     */
    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");

    // ================================================================
    // CONSTANTS — Windows and thresholds
    // ================================================================

    private static final int MAX_HISTORY_SIZE = 100;
    /**
     * Cap on stored developer traces: recordPlacement drops the oldest entries past 80, and
     * pruneQueues also drops any older than TRACE_FADE_MS.
     */
    private static final int MAX_TRACE_SIZE = 80;
    /**
     * Size passed to the PatternWindow constructor; every snapshot the classifier reads comes from
     * that window.
     */
    private static final int PATTERN_WINDOW_SIZE = 10;
    /**
     * Below four samples the rhythm scores return zero, computeConfidence caps at 0.35 and
     * classifyMode stays idle.
     */
    private static final int MIN_PATTERN_SAMPLES = 4;
    /**
     * Width of the placements-per-second window: placementTimestamps keeps only times at most 1000
     * ms old, so its size is the count for the last second.
     */
    private static final long INPUT_WINDOW_MS = 1000L;
    /**
     * After 900 ms with no placement, resetPatternAfterInactivity clears the window, scores, state
     * and coach plans, so any pause restarts classification from idle.
     */
    private static final long PLACEMENT_INACTIVITY_RESET_MS = 900L;
    /**
     * Trace age at which developer outlines stop drawing and are pruned; their alpha fades
     * linearly toward this age.
     */
    private static final long TRACE_FADE_MS = 5000L;

    // Placement classifier thresholds
    private static final double MODE_ENTRY_SCORE = 0.58;
    /**
     * Entry thresholds for leaving IDLE in determineRhythmIdleEntryMode: 0.52 normally, 0.44 while
     * the window still holds only 3 to 5 samples.
     */
    private static final double IDLE_ENTRY_SCORE = 0.52;
    private static final double IDLE_EARLY_ENTRY_SCORE = 0.44;
    /**
     * A held mode whose own smoothed score is at or above 0.44 is not released by
     * shouldRhythmReleaseToIdle; below that, release needs no pattern or a best score under 0.36.
     */
    private static final double MODE_STAY_SCORE = 0.44;
    private static final double IDLE_RELEASE_SCORE = 0.36;
    /**
     * Lead the winner needs over the other score when both modes are ready; the early window uses
     * the smaller 0.03 margin instead.
     */
    private static final double MODE_SEPARATION_MARGIN = 0.06;
    private static final double IDLE_ENTRY_MARGIN = 0.03;
    /**
     * Lead a rival score needs to switch directly from ONE_STACK to SPEED_BRIDGE (0.20) or the
     * reverse (0.15, lowered to 0.08 with strong diagonal one-stack evidence).
     */
    private static final double ONE_STACK_SWITCH_MARGIN = 0.20;
    private static final double SPEED_BRIDGE_SWITCH_MARGIN = 0.15;
    /**
     * Fraction of the gap smoothedConfidence closes per placement; 0.2 means about a fifth.
     */
    private static final double CONFIDENCE_LERP = 0.2;
    /**
     * Sample bounds of the early entry window: with 3, 4 or 5 placements the idle entry uses the
     * lower score and margin.
     */
    private static final int EARLY_ENTRY_MIN_SAMPLES = 3;
    private static final int EARLY_ENTRY_MAX_SAMPLES = 5;
    /**
     * How long after a forward-run placement later placements can still count as forward running,
     * provided the window still shows forward under-or-ahead placements.
     */
    private static final long FORWARD_RUN_BLOCK_MS = 280L;
    /**
     * Enter and stay thresholds for classifyMode; the lower stay values give hysteresis, so a mode
     * already held is kept on slightly weaker evidence than entering needs.
     */
    private static final double SPEED_BRIDGE_ENTER_SCORE = 0.6;
    private static final double SPEED_BRIDGE_STAY_SCORE = 0.5;
    private static final double ONE_STACK_ENTER_SCORE = 0.6;
    private static final double ONE_STACK_STAY_SCORE = 0.46;
    /**
     * Slack used by classifyMode's immediate shortcuts: the chosen mode's score may trail the
     * other by up to 0.05.
     */
    private static final double MODE_MARGIN = 0.05;
    /**
     * Used by getRequiredConfirmations: a candidate at 0.84 or more with at least 3 samples needs
     * one confirmation, and leaving a mode whose confidence is under 0.4 needs only one.
     */
    private static final double FAST_ENTER_CONFIDENCE_THRESHOLD = 0.84;
    private static final double EXIT_CONFIDENCE_THRESHOLD = 0.4;
    /**
     * Old-score weight 0.58 and new-score weight 0.42 in smoothScore.
     */
    private static final double SCORE_SMOOTHING = 0.42;
    /**
     * Lead a candidate needs over the current non-idle mode's confidence before the normal entry
     * rules apply instead of the two-proposal rule.
     */
    private static final double NON_IDLE_SWITCH_MARGIN = 0.1;
    /**
     * Consecutive proposals updateStableState needs: 1 for fast entry, 2 for normal entry or exit,
     * 3 for a sticky exit.
     */
    private static final int FAST_ENTER_CONFIRMATIONS = 1;
    private static final int ENTER_CONFIRMATIONS = 2;
    private static final int EXIT_CONFIRMATIONS = 2;
    private static final int STICKY_EXIT_CONFIRMATIONS = 3;

    // Guided practice
    private static final long GUIDED_RECENT_PLACEMENT_WINDOW_MS = 1200L;
    /**
     * Squared radius of the guided start check; 2.25 is a 1.5 block horizontal radius around the
     * start block centre.
     */
    private static final double GUIDED_START_HORIZONTAL_RADIUS_SQ = 2.25;
    /**
     * Allowed gap between the player's Y and the top face of the start block.
     */
    private static final double GUIDED_START_VERTICAL_TOLERANCE = 1.35;
    /**
     * The start platform is drawn only within 14 blocks of its centre, since 14 squared is 196.
     */
    private static final double GUIDED_PLATFORM_RENDER_DISTANCE_SQ = 196.0;
    /**
     * Progress within the last 900 ms keeps the guided lane alive even when the player has drifted
     * away from the start and the targets.
     */
    private static final long GUIDED_PROGRESS_STALE_MS = 900L;
    /**
     * Squared reach of 4.5 blocks around sequence anchors and targets, used to decide the player
     * is still on the locked lane.
     */
    private static final double GUIDED_SEQUENCE_CONTEXT_DISTANCE_SQ = 20.25;
    /**
     * Preview sizes in normal mode: three targets on a straight lane, two on a diagonal one.
     */
    private static final int GUIDED_STRAIGHT_NORMAL_PREVIEW_BLOCKS = 3;
    private static final int GUIDED_DIAGONAL_NORMAL_PREVIEW_BLOCKS = 2;
    /**
     * Jump-mode preview sizes indexed by the clamped blocks-before-jump setting; each is a whole
     * number of cycles, for example index 1 on a straight lane has 2 flat steps plus a rise, so 9
     * targets show three cycles, and index 3 on a diagonal has 8 flats plus a rise, so 18 show
     * two.
     */
    private static final int[] GUIDED_FINAL_STRAIGHT_JUMP_PREVIEW_LENGTHS = {4, 9, 12, 15};
    private static final int[] GUIDED_FINAL_DIAGONAL_JUMP_PREVIEW_LENGTHS = {9, 10, 14, 18};
    /**
     * Placements within 8 blocks horizontally and 4 vertically of the start are tracked as
     * practice blocks even when they are off the locked lane.
     */
    private static final int GUIDED_PRACTICE_RESET_HORIZONTAL_RADIUS = 8;
    private static final int GUIDED_PRACTICE_RESET_VERTICAL_RADIUS = 4;
    /**
     * Minimum time between auto-return requests, measured from the stamp set by
     * onGuidedAutoReturnedToStart.
     */
    private static final long GUIDED_AUTO_RETURN_COOLDOWN_MS = 1800L;
    /**
     * An auto return is requested once the player's Y drops at least one block below the start
     * block's Y.
     */
    private static final double GUIDED_AUTO_RETURN_Y_DROP = 1.0;
    private static final double GUIDED_AUTO_RETURN_EARLY_Y_DROP = 1.0;
    private static final float GUIDED_AUTO_RETURN_FALL_DISTANCE = 1.0F;
    /**
     * A placement older than 700 ms cannot arm a multiplayer live start.
     */
    private static final long GUIDED_LIVE_START_WINDOW_MS = 700L;

    // ================================================================
    // PLACEMENT EVENT — Immutable record
    // ================================================================

    public static class PlacementEvent {
        public final long timestamp;
        /**
         * Milliseconds since the previous confirmed placement, or 0 for the first placement after
         * a reset.
         */
        public final long interval;
        public final BlockPos pos;
        /**
         * A copy of the block the aim ray hit, or null when no ray snapshot was captured this
         * tick.
         */
        public final BlockPos targetPos;
        public final RayTraceSnapshot lookedAt;
        /**
         * Side index of the hit face from the ray snapshot, or -1 when none was captured.
         */
        public final int faceHit;
        public final ClickMode clickMode;
        public final double dx, dy, dz;
        /**
         * Block centre minus player position on X and Z; Y is block Y minus the player's Y lowered
         * by 0.1, so a player at Y 65.0 placing at block Y 64 reads -0.9.
         */
        public final double playerOffsetX, playerOffsetY, playerOffsetZ;
        public final double horizontalDistance;
        public final double verticalDelta;
        public final double playerHorizontalSpeed;
        /**
         * Smoothed confidence at the moment of this placement, not the raw score.
         */
        public final double confidence;
        public final PlacementMode mode;
        public final PlacementClassification classification;
        /**
         * Placement count within the last second, including this one.
         */
        public final int placementsPerSecond;
        /**
         * Key states read at the moment of placement, copied from the extracted features.
         */
        public final boolean crouchActive;
        public final boolean jumpActive;
        public final boolean useItemActive;
        public final boolean forwardKeyDown;
        public final boolean backKeyDown;
        public final boolean leftKeyDown;
        public final boolean rightKeyDown;
        /**
         * Reason text from analyzePlacement, which is the guided progress text when guided mode is
         * on.
         */
        public final String hint;
        
        /**
         * Stores each argument as given; recordPlacement derives every value before calling this.
         */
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
        /**
         * Name of the hit type enum constant, kept as text.
         */
        public final String typeOfHit;
        public final BlockPos blockPos;
        /**
         * -1 when the ray carried no side.
         */
        public final int sideHit;
        /**
         * Exact hit point, all 0.0 when the ray had no hit vector; the top-surface click logic
         * reads X and Z relative to the start block centre.
         */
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
     * Values for the debug overlay, rebuilt every tick by refreshDebugSnapshot and again after
     * each placement.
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
         * Idle placeholder with zero metrics and no keys down, used before any placement and after
         * reset.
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
        /**
         * Position, time and class of one placement, used only to draw fading developer outlines
         * coloured by class.
         */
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
     * Outcome of analyzePlacement: the resolved mode, its class, the reason text, the smoothed
     * confidence and the two smoothed scores.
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

    /**
     * Pair of speed-bridge and one-stack scores; the same type carries raw, smoothed and
     * idle-entry variants.
     */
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
        /**
         * Block the next step starts from; each advance moves it to the block it returns.
         */
        private BlockPos base;
        /**
         * Flat steps taken in the current jump cycle, and whether the next jump-mode step is the
         * rise.
         */
        private int jumpFlatPlacementsInCycle;
        private int jumpTransitionStage;
        /**
         * Axis of the next diagonal flat step; it flips after every diagonal step.
         */
        private boolean diagonalNextAxisIsX;

        private GuidedCursorState(BlockPos base, int jumpFlatPlacementsInCycle, int jumpTransitionStage,
                                  boolean diagonalNextAxisIsX) {
            // Builds its own BlockPos from base, so the cursor does not share the caller's
            // position object.
            this.base = base == null ? null : new BlockPos(base);
            this.jumpFlatPlacementsInCycle = jumpFlatPlacementsInCycle;
            this.jumpTransitionStage = jumpTransitionStage;
            this.diagonalNextAxisIsX = diagonalNextAxisIsX;
        }

        /**
         * Lets refreshGuidedPreviewTargets step ahead through the preview without touching the
         * engine's stored cursor fields.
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

    public enum ClickMode {
        /**
         * The only click type; every PlacementEvent carries it.
         */
        PLACEMENT
    }

    public enum PlacementClassification {
        /**
         * Mirrors PlacementMode constant for constant; mapClassification converts by name.
         */
        IDLE,
        SPEED_BRIDGE,
        STACK_UP,
        ONE_STACK
    }

    // ================================================================
    // STATE MACHINE
    // ================================================================

    public enum BridgingState {
        /**
         * Mirrors PlacementMode; toState and toMode convert between the two, and currentState
         * holds this type.
         */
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
    /**
     * Turns each confirmed placement plus player and key state into a features record.
     */
    private final PlacementFeatureExtractor featureExtractor;
    private final PatternWindow patternWindow;
    /**
     * Builds classifier coach plans and guided preview plans; it is reset together with the
     * matcher whenever the pattern resets.
     */
    private final BridgeLabPlanner coachPlanner;
    /**
     * Outside guided mode each placement is fed to it, and a non-null match forces SPEED_BRIDGE.
     */
    private final SpeedBridgePatternMatcher speedBridgeMatcher;

    /**
     * Placement times oldest first, pruned to the last second so its size is the
     * placements-per-second value.
     */
    private final Deque<Long> placementTimestamps = new ArrayDeque<Long>();
    /**
     * Positive gaps between placements, oldest first, capped at 100 entries; passed to the feature
     * extractor and averaged by getAverageInterval.
     */
    private final Deque<Long> intervalHistory = new ArrayDeque<Long>();
    /**
     * Oldest first, at most 80 entries, and none older than TRACE_FADE_MS after pruning.
     */
    private final Deque<PlacementTrace> placementTraces = new ArrayDeque<PlacementTrace>();

    /**
     * Zero means no placement since the last reset; several guided and coach checks treat that as
     * nothing placed yet.
     */
    private long lastPlacementTime;
    private long lastInterval;
    private int placementsPerSecond;
    /**
     * True only during the tick in which onClientTickEnd confirmed a placement; getPlacementEvent
     * returns null otherwise.
     */
    private boolean placementDetected;
    /**
     * State written by resolveRhythmStableMode and set back to IDLE by the inactivity reset;
     * previousState and stateChangeTime change with it.
     */
    private BridgingState currentState = BridgingState.IDLE;
    private BridgingState previousState = BridgingState.IDLE;
    private long stateChangeTime = System.currentTimeMillis();
    
    /**
     * Candidate mode and how many times in a row it was proposed; updateStableState switches once
     * the count reaches the required confirmations.
     */
    private PlacementMode pendingMode = PlacementMode.IDLE;
    private int pendingModeCount;

    private float lastPlacementYaw;
    private BlockPos lastPlacedPos;

    /**
     * Set at tick start to the air cell next to the aimed block face; the tick end treats that
     * cell turning solid as a placement.
     */
    private BlockPos candidatePos;
    private boolean candidateWasAir;
    private boolean candidateValid;
    /**
     * Snapshot of this tick's aim ray, taken even when no candidate is valid, so direction locking
     * and feature extraction can read the latest hit face.
     */
    private RayTraceSnapshot candidateRayTrace;

    private PlacementEvent lastPlacementEvent;
    /**
     * Features of the most recent placement; inside recordPlacement it still holds the previous
     * placement until analysis finishes, which the two-placement checks rely on.
     */
    private PlacementFeatureExtractor.PlacementFeatures lastFeatures;
    /**
     * Pattern snapshot from the latest placement, replaced with an empty snapshot on reset.
     */
    private PatternWindow.Snapshot lastPatternSnapshot = new PatternWindow.Snapshot();
    private DebugSnapshot lastDebugSnapshot = new DebugSnapshot();
    private PlacementMode lastPlacementMode = PlacementMode.IDLE;
    private PlacementClassification lastPlacementClassification = PlacementClassification.IDLE;
    private String lastHint = "Waiting for confirmed placements.";
    /**
     * Plan exposed to renderers and text, rebuilt each tick by updateCoachPlanForMode for the mode
     * in effect.
     */
    private BridgeLabPlanner.CoachPlan lastCoachPlan;
    /**
     * Plan the planner built from the classifier at the latest placement; auto detect reuses it
     * while in STACK_UP.
     */
    private BridgeLabPlanner.CoachPlan lastClassifierCoachPlan;
    /**
     * Exact pattern match from the last placement, or null in guided mode or when the matcher
     * found none.
     */
    private SpeedBridgePatternMatcher.SpeedBridgeMatch lastSpeedBridgeMatch;
    /**
     * Exponential averages of the raw rhythm scores and of confidence, each starting at zero and
     * reset to zero with the pattern.
     */
    private double smoothedSpeedBridgeScore;
    private double smoothedOneStackScore;
    private double smoothedConfidence;
    /**
     * Time until which the forward-run latch stays active; updates only push it later, and resets
     * zero it.
     */
    private long forwardRunBlockUntilMs;
    /**
     * Mode seen at the last check, compared each tick so that a change of coaching mode resets the
     * planner and guided state.
     */
    private BridgeLabConfig.CoachingMode lastCoachingMode;
    
    /**
     * True only on the tick the attack key goes from up to down, so holding the key locks a guided
     * direction once.
     */
    private boolean attackPressedEdgeThisTick;
    private boolean previousAttackKeyDown;
    
    /**
     * Direction of the current guided lane, or null until the player locks one.
     */
    private SpeedBridgePatterns.Direction guidedLockedDirection;
    private long guidedDirectionLockTime;
    /**
     * Multiplayer start block taken from a clean placement when no start point is marked, together
     * with the time it was armed.
     */
    private BlockPos guidedLiveStartAnchor;
    private long guidedLiveStartTime;
    /**
     * First and last block of the current preview, or the cursor base when the preview is empty.
     */
    private BlockPos guidedSequenceAnchor;
    private BlockPos guidedSequenceNextAnchor;
    /**
     * Persistent guided cursor unpacked into fields; getGuidedCursorState packs them and
     * advanceGuidedCursor writes them back.
     */
    private BlockPos guidedCursorBase;
    private int guidedJumpFlatPlacementsInCycle;
    private int guidedJumpTransitionStage;
    private boolean guidedDiagonalNextAxisIsX;
    /**
     * Upcoming guided targets in placement order; index 0 is the block the next placement must
     * match.
     */
    private final List<BlockPos> guidedRemainingTargets = new ArrayList<BlockPos>();
    /**
     * Guided practice blocks in insertion order; a position already present is stored once.
     */
    private final Set<BlockPos> guidedPracticePlacedBlocks = new LinkedHashSet<BlockPos>();
    /**
     * Placement time already handled by applyGuidedPlacementProgress, so one placement is matched
     * at most once across ticks.
     */
    private long guidedLastProcessedPlacementTime;
    private long guidedLastProgressTime;
    /**
     * Key of the settings and start block the guided state was built for; empty means no guided
     * state yet.
     */
    private String guidedRuntimeKey;
    /**
     * Set when the player falls below the start; cleared by consumeGuidedAutoReturnRequest or by
     * any sequence reset.
     */
    private boolean guidedAutoReturnPending;
    private long guidedLastAutoReturnTime;

    // ================================================================
    // CONSTRUCTOR
    // ================================================================

    public BridgeLabDetectionEngine(BridgeLabConfig config) {
        // Builds fresh helpers and idle state; the PatternWindow gets a ten-placement window.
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
        // Remembers the mode in effect now, so the first tick does not treat it as a change; a
        // null config counts as OFF here.
        this.lastCoachingMode = config == null ? BridgeLabConfig.CoachingMode.OFF : config.getCoachingMode();
        // Empty key makes the first syncGuidedRuntimeState call build guided state.
        this.guidedRuntimeKey = "";
    }

    // ================================================================
    // PUBLIC API
    // ================================================================

    /**
     * Call at the start of each client tick to capture current state
     */
    public void onClientTickStart() {
        // Clears last tick's candidate, so an old cell is not confirmed again as a placement.
        placementDetected = false;
        candidateValid = false;
        candidatePos = null;
        candidateWasAir = false;
        // Taken before the world and held-item checks, so candidateRayTrace reflects this tick
        // even when no placement is possible.
        candidateRayTrace = captureRayTrace(mc.field_71476_x);

        // Without a world, a player, or an ItemBlock in hand there is no candidate, so
        // onClientTickEnd cannot record a placement this tick.
        if (!hasPlayerAndWorld() || !isHoldingPlaceableBlock()) {
            return;
        }

        MovingObjectPosition ray = mc.field_71476_x;
        // Only block hits that carry both a position and a side can give a candidate cell.
        if (ray == null || ray.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK
                || ray.func_178782_a() == null || ray.field_178784_b == null) {
            return;
        }

        // The neighbour of the hit block on the hit side, which is the cell a placed block would
        // fill.
        candidatePos = ray.func_178782_a().func_177972_a(ray.field_178784_b);
        candidateWasAir = mc.field_71441_e.func_175623_d(candidatePos);
        // Valid only if that cell is air now; a cell that is already solid cannot show the
        // air-to-solid change.
        candidateValid = candidateWasAir;
    }

    /**
     * Call at the end of each client tick to process recorded placements.
     */
    public boolean onClientTickEnd() {
        // One timestamp shared by every step below, so they all agree on the same moment.
        long now = System.currentTimeMillis();
        boolean attackKeyDown = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74312_F);
        // Rising edge: the attack key is down now and was up on the previous tick.
        attackPressedEdgeThisTick = attackKeyDown && !previousAttackKeyDown;
        previousAttackKeyDown = attackKeyDown;
        
        // Detect placement via block air->solid transition
        if (hasPlayerAndWorld() && candidateValid && candidateWasAir
                && candidatePos != null && !mc.field_71441_e.func_175623_d(candidatePos)) {
            // A placement is the remembered air cell being solid at tick end; anything that fills
            // that cell within the same tick counts as well.
            recordPlacement(now, candidatePos);
            placementDetected = true;
        }

        // Prune old data and update UI state
        pruneQueues(now);
        // Order matters: pruning and the inactivity reset run after the placement is recorded,
        // with placementDetected shielding this tick from the reset, and the coach plan, auto
        // return and debug snapshot are then built from the updated state.
        resetPatternAfterInactivity(now);
        updateCoachPlanForMode(now);
        updateGuidedAutoReturnState(now);
        refreshDebugSnapshot(now);
        
        // True when this tick confirmed a placement.
        return placementDetected;
    }

    /**
     * Alias for onClientTickEnd()
     */
    public boolean onClientTick() {
        // Same work as onClientTickEnd, so only one of the two should run per tick.
        return onClientTickEnd();
    }

    // ================================================================
    // RENDERING
    // ================================================================

    public void renderWorldOutlines(float partialTicks) {
        // Each layer has its own gate: ghosts need an active coach plan, the platform needs guided
        // mode with a marked start, and traces need developer mode and at least one stored trace.
        boolean renderCoach = shouldRenderCoachPlan();
        boolean renderGuidedStart = shouldRenderGuidedStartPlatform();
        boolean renderDeveloperTraces = config.isDeveloperModeEnabled() && !placementTraces.isEmpty();
        
        // Returns before touching render state when there is no world or nothing to draw, so every
        // state change below is paired with its restore.
        if (!hasPlayerAndWorld() || (!renderCoach && !renderDeveloperTraces && !renderGuidedStart)) {
            return;
        }

        long now = System.currentTimeMillis();
        // Viewer position from the render manager; translating by its negative lets every box
        // below use plain world coordinates.
        double viewerX = mc.func_175598_ae().field_78730_l;
        double viewerY = mc.func_175598_ae().field_78731_m;
        double viewerZ = mc.func_175598_ae().field_78728_n;

        // Pushes the matrix and switches the state used for see-through overlay drawing with
        // source-alpha blending; the block after the drawing undoes each change, and the two lists
        // must stay matched.
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(-viewerX, -viewerY, -viewerZ);
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179118_c();
        GlStateManager.func_179129_p();
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179097_i();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);

        // Platform first, then ghosts, then traces, so later layers blend over earlier ones.
        if (renderGuidedStart) {
            renderGuidedStartPlatform();
        }
        if (renderCoach) {
            renderCoachPlan(now);
        }

        if (renderDeveloperTraces) {
            for (PlacementTrace trace : placementTraces) {
                long age = now - trace.timestamp;
                // Traces past five seconds are skipped here and removed by the next prune.
                if (age > TRACE_FADE_MS) {
                    continue;
                }

                AxisAlignedBB boundingBox = getBoundingBox(trace.pos);
                if (boundingBox == null) {
                    continue;
                }

                // Linear fade from 255 at age 0 down to a floor of 30: at 2500 ms it is 127, and
                // the floor is reached near 4412 ms.
                int alpha = (int) Math.max(30D, 255D * (1D - (age / (double) TRACE_FADE_MS)));
                int color = getTraceColor(trace.classification);
                // Splits the packed colour into 8-bit red, green and blue and draws a slightly
                // enlarged outline, so it does not sit exactly on the block faces.
                RenderGlobal.func_181563_a(
                    boundingBox.func_72314_b(0.002D, 0.002D, 0.002D),
                    (color >> 16) & 0xFF,
                    (color >> 8) & 0xFF,
                    color & 0xFF,
                    alpha
                );
            }
        }

        // Restores the state changed above and pops the matrix pushed at the start.
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179126_j();
        GlStateManager.func_179089_o();
        GlStateManager.func_179141_d();
        GlStateManager.func_179145_e();
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }

    /**
     * Turns one confirmed placement into features, a classification, a coach plan, a debug
     * snapshot and a PlacementEvent, then updates the rolling histories.
     */
    private void recordPlacement(long timestamp, BlockPos pos) {
        EntityPlayerSP player = this.mc.field_71439_g;

        if (player == null) {
            return;
        }

        // The first placement after a reset has interval 0, which is kept out of intervalHistory
        // below.
        long interval = this.lastPlacementTime > 0L ? timestamp - this.lastPlacementTime : 0L;
        // Key states at the moment of placement; a missing settings object reads as every key up.
        boolean crouchActive = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74311_E);
        boolean jumpActive = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74314_A);
        boolean useItemActive = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74313_G);
        boolean forwardKeyDown = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74351_w);
        boolean backKeyDown = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74368_y);
        boolean leftKeyDown = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74370_x);
        boolean rightKeyDown = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74366_z);

        // Extracted against the previous placement's position, yaw and features, which are
        // overwritten only after analysis.
        PlacementFeatureExtractor.PlacementFeatures features = this.featureExtractor.extract(
                timestamp,
                player,
                pos,
                this.lastPlacedPos,
                this.candidateRayTrace,
                interval,
                this.lastPlacementYaw,
                this.intervalHistory,
                this.lastFeatures,
                useItemActive,
                false,
                crouchActive,
                jumpActive,
                useItemActive,
                forwardKeyDown,
                backKeyDown,
                leftKeyDown,
                rightKeyDown
        );

        // Added before taking the snapshot, so the window already includes this placement.
        this.patternWindow.add(features);

        PatternWindow.Snapshot snapshot = this.patternWindow.snapshot();
        // The exact matcher is skipped in guided mode, so guided placements do not force
        // SPEED_BRIDGE.
        this.lastSpeedBridgeMatch = this.config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED
                ? null
                : this.speedBridgeMatcher.recordPlacement(features);
        // Analysis may change currentState; the planner call below sees the new state.
        PlacementAnalysis analysis = analyzePlacement(snapshot, features, this.lastSpeedBridgeMatch);
        // -1 when no ray was captured this tick.
        int faceHit = this.candidateRayTrace == null ? -1 : this.candidateRayTrace.sideHit;
        // These updates must come after analyzePlacement, whose two-placement checks read
        // lastFeatures as the previous placement.
        this.lastPlacementTime = timestamp;
        this.lastInterval = interval;
        this.lastPlacementYaw = player.field_70177_z;
        this.lastPlacedPos = new BlockPos(pos);
        this.lastFeatures = features;
        this.lastPatternSnapshot = snapshot;
        this.lastPlacementMode = analysis.mode;
        this.lastPlacementClassification = analysis.classification;
        this.lastHint = analysis.reason;
        // Classifier plan for the new state; lastCoachPlan takes it now and is replaced by
        // updateCoachPlanForMode later in the same tick.
        this.lastClassifierCoachPlan = this.coachPlanner.buildPlan(
                this.currentState,
                features,
                snapshot,
                this.lastPlacedPos,
                player,
                faceHit,
                this.lastSpeedBridgeMatch
        );
        this.lastCoachPlan = this.lastClassifierCoachPlan;
        this.lastDebugSnapshot = new DebugSnapshot(
                analysis.mode,
                analysis.confidence,
                snapshot.horizontalTrend,
                snapshot.verticalTrend,
                snapshot.crouchRatio,
                snapshot.crouchRhythmConsistency,
                snapshot.useRhythmConsistency,
                snapshot.jumpRatio,
                snapshot.outwardExtensionRatio,
                snapshot.staircaseRatio,
                snapshot.sameColumnRatio,
                interval,
                features.crouchActive,
                features.jumpKeyDown,
                features.useItemActive,
                features.forwardKeyDown,
                features.backKeyDown,
                features.leftKeyDown,
                features.rightKeyDown,
                analysis.reason
        );

        // Counted after pruning, so the first placement of a burst reads 1 and the fifth placement
        // within one second reads 5.
        this.placementTimestamps.addLast(timestamp);
        pruneQueue(this.placementTimestamps, timestamp, INPUT_WINDOW_MS);
        this.placementsPerSecond = this.placementTimestamps.size();

        // Zero intervals are not stored, so the history and its average start from the second
        // placement.
        if (interval > 0L) {
            this.intervalHistory.addLast(interval);
            while (this.intervalHistory.size() > MAX_HISTORY_SIZE) {
                this.intervalHistory.removeFirst();
            }
        }
        // Recorded for guided practice independently of the classification.
        recordGuidedPracticePlacement(pos);

        this.placementTraces.addLast(new PlacementTrace(pos, timestamp, analysis.classification));
        // Drops the oldest traces once more than 80 are stored.
        while (this.placementTraces.size() > MAX_TRACE_SIZE) {
            this.placementTraces.removeFirst();
        }

        // Offset from the player's position to the placed block's centre; for a block at x 10 and
        // a player at x 10.3 the X offset is 0.2.
        double playerOffsetX = pos.func_177958_n() + 0.5D - player.field_70165_t;
        double playerOffsetY = pos.func_177956_o() - (player.field_70163_u - 0.1D);
        double playerOffsetZ = pos.func_177952_p() + 0.5D - player.field_70161_v;

        // Copy of the aimed block, so later ray changes do not alter the event.
        BlockPos targetPos = this.candidateRayTrace == null || this.candidateRayTrace.blockPos == null
                ? null
                : new BlockPos(this.candidateRayTrace.blockPos);

        this.lastPlacementEvent = new PlacementEvent(timestamp,
                interval,
                pos,
                targetPos,
                this.candidateRayTrace,
                faceHit,
                ClickMode.PLACEMENT,
                features.dx,
                features.dy,
                features.dz,
                playerOffsetX,
                playerOffsetY,
                playerOffsetZ,
                features.horizontalDistance,
                features.verticalDelta,
                features.playerHorizontalSpeed,
                analysis.confidence,
                analysis.mode,
                analysis.classification,
                this.placementsPerSecond,
                features.crouchActive,
                features.jumpKeyDown,
                features.useItemActive,
                features.forwardKeyDown,
                features.backKeyDown,
                features.leftKeyDown,
                features.rightKeyDown,
                analysis.reason);

        // Logs the key window metrics when debug logging is on; the speed pattern reads none
        // without an exact match.
        if (this.config.isDebugLoggingEnabled()) {
            LOGGER.info(
                    "BridgeLab placement detected: mode={}, pps={}, movesPerJump={}, verticalGainRatio={}, placementStdDev={}, jumpStdDev={}, speedPattern={}, reason={}",
                    new Object[]{analysis.mode,
                    Integer.valueOf(this.placementsPerSecond),
                    Double.valueOf(snapshot.movesPerJump),
                    Double.valueOf(snapshot.verticalGainRatio),
                    Double.valueOf(snapshot.placementIntervalStdDev),
                    Double.valueOf(snapshot.jumpIntervalStdDev),
                    this.lastSpeedBridgeMatch == null ? "none" : this.lastSpeedBridgeMatch.describe(),
                    analysis.reason});
        }
    }

    /**
     * Scores the window, smooths the scores, resolves the mode (which may move currentState), then
     * builds the confidence and reason for this placement.
     */
    private PlacementAnalysis analyzePlacement(PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            SpeedBridgePatternMatcher.SpeedBridgeMatch speedBridgeMatch) {
        // Captured before resolving, so the displayed score knows whether this placement is
        // leaving idle.
        PlacementMode currentModeBeforeAnalysis = toMode(this.currentState);
        // Fallback time when no features are given.
        long timestamp = features == null ? System.currentTimeMillis() : features.timestamp;
        ModeScores rawScores = computeRhythmModeScores(snapshot);
        // Each smoothed score moves a fifth of the way toward the raw score: starting from 0 with
        // raw 0.7 it reads 0.14, then 0.252, then about 0.342.
        this.smoothedSpeedBridgeScore = lerp(this.smoothedSpeedBridgeScore, rawScores.speedBridgeScore, 0.2D);
        this.smoothedOneStackScore = lerp(this.smoothedOneStackScore, rawScores.oneStackScore, 0.2D);
        ModeScores stableScores = new ModeScores(this.smoothedSpeedBridgeScore, this.smoothedOneStackScore);
        // Idle entry scores lean on the early startup scores, so a mode can be entered before the
        // slow smoothed scores catch up.
        ModeScores idleEntryScores = computeRhythmIdleEntryScores(snapshot, rawScores, stableScores);
        // The latch is updated before the check, so this placement can both arm it and be judged
        // by it.
        updateRhythmForwardRunLatch(snapshot, features, timestamp);
        boolean forwardRunPlacement = isRhythmForwardRunPlacement(snapshot, features, timestamp);
        PlacementMode mode = resolveRhythmStableMode(snapshot, stableScores, idleEntryScores, timestamp,
                forwardRunPlacement, speedBridgeMatch);
        double displayedModeScore = getDisplayedModeScore(mode, stableScores, idleEntryScores, snapshot,
                currentModeBeforeAnalysis == PlacementMode.IDLE);
        // An exact speed-bridge match sets a floor on both the shown score and the confidence
        // target.
        if (speedBridgeMatch != null) {
            displayedModeScore = Math.max(displayedModeScore, speedBridgeMatch.getConfidence());
        }
        // In idle the target is 0.55 of the best entry score, so an entry score of 0.6 gives a
        // target of 0.33.
        double targetConfidence = mode == PlacementMode.IDLE
                ? clamp01(Math.max(idleEntryScores.speedBridgeScore, idleEntryScores.oneStackScore) * 0.55D)
                : displayedModeScore;
        if (speedBridgeMatch != null) {
            targetConfidence = Math.max(targetConfidence, speedBridgeMatch.getConfidence());
        }
        // Confidence eases toward the target in the same way as the scores, using CONFIDENCE_LERP.
        this.smoothedConfidence = lerp(this.smoothedConfidence, targetConfidence, CONFIDENCE_LERP);
        String reason = buildRhythmReason(mode, snapshot, stableScores, idleEntryScores, features,
                forwardRunPlacement, speedBridgeMatch);
        // In guided mode the rhythm reason is replaced by guided progress text, though the mode is
        // still resolved above.
        if (this.config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED) {
            reason = buildGuidedPlacementReason();
        }
        return new PlacementAnalysis(mode, mapClassification(mode), reason,
                this.smoothedConfidence, stableScores.speedBridgeScore, stableScores.oneStackScore);
    }

    /**
     * Threshold classifier over the older trend measures: immediate two-placement shortcuts first,
     * then stay-or-enter rules with hysteresis on currentState, and IDLE when no rule fires.
     */
    private PlacementMode classifyMode(PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            double speedBridgeScore,
            double oneStackScore,
            boolean forwardRunPlacement) {

        // Ratios derived from the trends; see the helpers for the floors that keep them finite.
        double horizontalDominance = getHorizontalDominanceRatio(snapshot);
        double verticalDominance = getVerticalDominanceRatio(snapshot);
        double verticalShare = getVerticalShare(snapshot);
        double rhythmStability = getRhythmStability(snapshot);
        boolean staircaseSignal = hasStaircaseSignal(snapshot, features, verticalShare, verticalDominance);
        boolean repeatedStaircase = hasRepeatedStaircaseEvidence(
                snapshot,
                features,
                rhythmStability,
                verticalShare,
                verticalDominance
        );
        boolean bridgeLikeWindow = hasBridgeLikeEvidence(snapshot, features, horizontalDominance, verticalShare);
        // Two consecutive upward staircase placements commit to ONE_STACK right away when its
        // score trails by no more than 0.05.
        if (supportsImmediateOneStack(snapshot, features)
                && repeatedStaircase
                && oneStackScore + MODE_MARGIN >= speedBridgeScore) {
            return PlacementMode.ONE_STACK;
        }
        // Two consecutive flat, long placements commit to SPEED_BRIDGE right away unless this is a
        // forward run.
        if (!forwardRunPlacement && supportsImmediateSpeedBridge(snapshot, features)
                && bridgeLikeWindow
                && speedBridgeScore + MODE_MARGIN >= oneStackScore) {
            return PlacementMode.SPEED_BRIDGE;
        }
        // A forward run that missed the shortcuts stays idle.
        if (forwardRunPlacement) {
            return PlacementMode.IDLE;
        }

        if (snapshot.sampleCount < MIN_PATTERN_SAMPLES) {
            return PlacementMode.IDLE;
        }

        // Hysteresis: the held mode uses its lower stay threshold, so in SPEED_BRIDGE a score of
        // 0.52 can still count as strong while entering needs 0.6.
        double speedBridgeThreshold = this.currentState == BridgingState.SPEED_BRIDGE ? SPEED_BRIDGE_STAY_SCORE : SPEED_BRIDGE_ENTER_SCORE;
        double oneStackThreshold = this.currentState == BridgingState.ONE_STACK ? ONE_STACK_STAY_SCORE : ONE_STACK_ENTER_SCORE;
        // One-stack vertical gates are loosest while in ONE_STACK and tightest while in
        // SPEED_BRIDGE, so leaving speed bridging needs clearer height gain.
        double oneStackVerticalShareThreshold = this.currentState == BridgingState.ONE_STACK ? 0.22D : this.currentState == BridgingState.SPEED_BRIDGE ? 0.31D : 0.25D;
        double oneStackVerticalDominanceThreshold = this.currentState == BridgingState.ONE_STACK ? 0.22D : this.currentState == BridgingState.SPEED_BRIDGE ? 0.40D : 0.28D;
        // Negative margins let one-stack win slightly below the speed score when idle or already
        // one-stacking; in SPEED_BRIDGE with four or more samples it must lead by 0.10.
        double oneStackSwitchMargin = this.currentState == BridgingState.SPEED_BRIDGE
                ? (snapshot.sampleCount < MIN_PATTERN_SAMPLES ? 0.14D : 0.10D)
                : this.currentState == BridgingState.ONE_STACK ? -0.08D : -0.02D;

        // Strong speed evidence: score over the threshold, a bridge-like window, horizontal
        // dominance over 1.18 or 1.28 and vertical share within 0.48 or 0.44, the looser values
        // while in SPEED_BRIDGE.
        boolean speedStrong = speedBridgeScore >= speedBridgeThreshold
                && bridgeLikeWindow
                && horizontalDominance >= (this.currentState == BridgingState.SPEED_BRIDGE ? 1.18D : 1.28D)
                && verticalShare <= (this.currentState == BridgingState.SPEED_BRIDGE ? 0.48D : 0.44D);
        // Fallback for mixed windows that are still clearly horizontal and show outward extension.
        boolean speedMixedHold = speedBridgeScore >= 0.50D
                && bridgeLikeWindow
                && horizontalDominance >= 1.56D
                && verticalShare <= 0.56D
                && snapshot.outwardExtensionRatio >= 0.12D;
        // Strong one-stack evidence needs both staircase checks, the vertical gates, and at least
        // one sign of steady rhythm, jumping or stairs.
        boolean oneStackStrong = oneStackScore >= oneStackThreshold
                && staircaseSignal
                && repeatedStaircase
                && verticalShare >= oneStackVerticalShareThreshold
                && verticalDominance >= oneStackVerticalDominanceThreshold
                && (rhythmStability >= 0.46D || snapshot.jumpRatio >= 0.30D || snapshot.staircaseRatio >= 0.28D);
        // Weak window: not bridge-like at all, or low scores with no dominant direction, stairs or
        // extension.
        boolean mixedWeakWindow = !bridgeLikeWindow
                || (Math.max(speedBridgeScore, oneStackScore) < 0.56D
                && horizontalDominance < 1.18D
                && verticalDominance < 0.34D
                && snapshot.staircaseRatio < 0.16D
                && snapshot.outwardExtensionRatio < 0.12D);

        // One-stack is tested before speed bridge, so a window strong in both goes to ONE_STACK
        // when its margin holds.
        if (oneStackStrong && oneStackScore >= speedBridgeScore + oneStackSwitchMargin) {
            return PlacementMode.ONE_STACK;
        }
        // Speed must be 25% above one-stack: with one-stack at 0.5, speed must reach 0.625.
        if ((speedStrong || speedMixedHold) && speedBridgeScore >= oneStackScore * 1.25D) {
            return PlacementMode.SPEED_BRIDGE;
        }
        // Keeps SPEED_BRIDGE on a looser bar unless repeated staircases bring one-stack close.
        if (this.currentState == BridgingState.SPEED_BRIDGE
                && speedBridgeScore >= 0.47D
                && bridgeLikeWindow
                && horizontalDominance >= 1.14D
                && (!repeatedStaircase || oneStackScore < speedBridgeScore + 0.06D)) {
            return PlacementMode.SPEED_BRIDGE;
        }
        // Keeps ONE_STACK while its score stays at 0.42 or more, which is 0.04 under the stay
        // score, and staircases repeat.
        if (this.currentState == BridgingState.ONE_STACK
                && oneStackScore >= ONE_STACK_STAY_SCORE - 0.04D
                && repeatedStaircase
                && verticalShare >= 0.20D
                && verticalDominance >= 0.20D) {
            return PlacementMode.ONE_STACK;
        }
        if (mixedWeakWindow) {
            return PlacementMode.IDLE;
        }
        // Last chance to commit, needing a clear 0.12 lead over the other mode.
        if (speedBridgeScore >= speedBridgeThreshold + 0.05D && bridgeLikeWindow && speedBridgeScore >= oneStackScore + 0.12D) {
            return PlacementMode.SPEED_BRIDGE;
        }
        if (oneStackScore >= oneStackThreshold + 0.06D && repeatedStaircase && oneStackScore >= speedBridgeScore + 0.12D) {
            return PlacementMode.ONE_STACK;
        }

        return PlacementMode.IDLE;
    }

    /**
     * Window score for horizontal bridging: four weighted parts whose weights sum to 1.0, a small
     * rhythm bonus, penalties for stairs, same-column, forward-under-ahead and vertical share,
     * then adjustments from the newest placement, clamped to 0..1.
     */
    private double computeSpeedBridgeScore(PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features) {

        double verticalShare = getVerticalShare(snapshot);
        double horizontalDominance = getHorizontalDominanceRatio(snapshot);
        double rhythmStability = getRhythmStability(snapshot);
        // Full credit at horizontalTrend 1.35 and above, none at 0.50 or below.
        double horizontalScore = clamp01((snapshot.horizontalTrend - 0.50D) / 0.85D);
        // Mostly the share of low vertical placements, plus credit that falls to zero as vertical
        // share reaches 0.54.
        double flatScore = clamp01(snapshot.lowVerticalRatio * 0.72D + (1.0D - clamp01(verticalShare / 0.54D)) * 0.28D);
        // Best single sign of bridging support; crouch and use rhythm count at reduced weight.
        double supportScore = clamp01(Math.max(snapshot.outwardExtensionRatio,
                Math.max(snapshot.bridgeContextRatio,
                        Math.max(snapshot.crouchRhythmConsistency * 0.75D,
                                snapshot.useRhythmConsistency * 0.55D))));
        double dominanceScore = clamp01((horizontalDominance - 1.10D) / 1.10D);

        double score = horizontalScore * 0.36D
                + flatScore * 0.24D
                + supportScore * 0.24D
                + dominanceScore * 0.16D;
        // Up to 0.03 extra as rhythm stability rises from 0.24 to 0.66.
        score += clamp01((rhythmStability - 0.24D) / 0.42D) * 0.03D;
        score -= snapshot.staircaseRatio * 0.20D;
        score -= snapshot.sameColumnRatio * 0.10D;
        score -= snapshot.forwardUnderAheadRatio * 0.32D;
        // Vertical share above 0.38 costs up to 0.14, reaching the full penalty at 0.66.
        score -= clamp01((verticalShare - 0.38D) / 0.28D) * 0.14D;

        // Adjustments from the newest placement only; a flat outward straight step of at least 0.9
        // blocks earns 0.06 plus 0.04, and 0.05 more if it is also flagged low.
        if (features != null) {
            if (features.outwardExtensionPlacement) {
                score += 0.06D;
            }
            if (!features.isDiagonal && features.outwardExtensionPlacement && features.horizontalDistance >= 0.90D && features.verticalDelta <= 0.55D) {
                score += 0.04D;
            }
            if (features.lowVerticalPlacement) {
                score += 0.05D;
            }
            if (features.forwardUnderAheadPlacement && !features.outwardExtensionPlacement) {
                score -= 0.10D;
            }
            if (features.verticalDelta > 0.0D && features.horizontalDistance <= features.verticalDelta * 1.20D) {
                score -= 0.05D;
            }
            if (features.isDiagonal && features.staircasePlacement && features.verticalDelta > 0.0D) {
                score -= 0.08D;
            }
        }

        return clamp01(score);
    }

    /**
     * Window score for one-stacking: eight weighted parts whose weights sum to 1.0, a
     * vertical-share bonus, penalties for flat and strongly horizontal windows, then adjustments
     * from the newest placement, clamped to 0..1.
     */
    private double computeOneStackScore(PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features) {

        double horizontalDominance = getHorizontalDominanceRatio(snapshot);
        double verticalDominance = getVerticalDominanceRatio(snapshot);
        double verticalShare = getVerticalShare(snapshot);
        double rhythmStability = getRhythmStability(snapshot);
        double jumpAlignment = getJumpAlignmentScore(snapshot);
        // Each part is linear between its zero and full points: staircaseRatio 0.30 gives (0.30
        // minus 0.08) over 0.44, which is 0.5.
        double verticalScore = clamp01((snapshot.verticalTrend - 0.10D) / 0.66D);
        double staircaseScore = clamp01((snapshot.staircaseRatio - 0.08D) / 0.44D);
        double upwardScore = clamp01((snapshot.upwardRatio - 0.14D) / 0.56D);
        double ratioScore = clamp01((verticalDominance - 0.22D) / 0.88D);
        // Diagonal credit is capped at upward ratio plus 0.16, so diagonals without height gain
        // count for little.
        double diagonalSupport = clamp01(Math.min(snapshot.diagonalRatio + (snapshot.staircaseRatio * 0.45D) + 0.10D, snapshot.upwardRatio + 0.16D));
        double columnScore = clamp01(snapshot.sameColumnRatio / 0.90D);

        double score = verticalScore * 0.18D
                + staircaseScore * 0.24D
                + upwardScore * 0.15D
                + ratioScore * 0.16D
                + diagonalSupport * 0.09D
                + columnScore * 0.05D
                + rhythmStability * 0.08D
                + jumpAlignment * 0.05D;
        // A diagonal staircase placement stacks several bonuses: 0.20 here, then 0.10 and 0.12
        // below, and 0.05 more if it also gains height, before the final clamp.
        if (features != null && features.isDiagonal && features.staircasePlacement) {
            score += 0.20D;
        }
        score += clamp01((verticalShare - 0.20D) / 0.38D) * 0.12D;
        score -= snapshot.lowVerticalRatio * 0.09D;
        // Horizontal dominance above 2.55 costs up to 0.12, in full at 4.10.
        score -= clamp01((horizontalDominance - 2.55D) / 1.55D) * 0.12D;
        score -= snapshot.forwardUnderAheadRatio * 0.06D;

        if (features != null) {
            if (features.staircasePlacement) {
                score += 0.10D;
            }
            if (features.verticalDelta > 0.0D && features.horizontalDistance <= 2.20D && !features.forwardUnderAheadPlacement) {
                score += 0.10D;
            }
            if (features.isDiagonal && features.staircasePlacement) {
                score += 0.12D;
            }
            if (features.isDiagonal && features.staircasePlacement && features.verticalDelta > 0.0D) {
                score += 0.05D;
            }
            if (features.outwardExtensionPlacement && !features.staircasePlacement && features.horizontalDistance >= 0.90D && features.verticalDelta < 0.80D) {
                score -= 0.06D;
            }
            // Flat or downward newest placements lose 0.06.
            if (features.lowVerticalPlacement || features.verticalDelta <= 0.0D) {
                score -= 0.06D;
            }
        }

        return clamp01(score);
    }

    /**
     * True when this and the previous placement were both upward staircase steps and the window
     * leans vertical with some stair, upward or diagonal sign; always false while in SPEED_BRIDGE.
     */
    private boolean supportsImmediateOneStack(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features
    ) {
        if (currentState == BridgingState.SPEED_BRIDGE) {
            return false;
        }

        // Outside SPEED_BRIDGE these gates are 0.34 vertical dominance, 0.30 upward ratio and 0.20
        // staircase ratio.
        double immediateVerticalDominanceThreshold = currentState == BridgingState.SPEED_BRIDGE ? 0.48 : 0.34;
        double immediateUpwardRatioThreshold = currentState == BridgingState.SPEED_BRIDGE ? 0.38 : 0.30;
        double immediateStaircaseRatioThreshold = currentState == BridgingState.SPEED_BRIDGE ? 0.28 : 0.20;

        return features != null
               && lastFeatures != null
               && snapshot.sampleCount >= 2
               && features.staircasePlacement
               && lastFeatures.staircasePlacement
               && features.verticalDelta > 0.0
               && lastFeatures.verticalDelta > 0.0
               && getVerticalDominanceRatio(snapshot) >= immediateVerticalDominanceThreshold
               && (
                       snapshot.staircaseRatio >= immediateStaircaseRatioThreshold
                       || snapshot.upwardRatio >= immediateUpwardRatioThreshold
                       || snapshot.diagonalRatio >= 0.18
                       || features.isDiagonal
                       || lastFeatures.isDiagonal
               );
    }

    /**
     * Needs two consecutive placements that were flagged low, not staircase and at least 0.95
     * blocks away, an edge-bridging sign on either, horizontal dominance of 1.5, and no forward
     * run.
     */
    private boolean supportsImmediateSpeedBridge(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features
    ) {
        if (features == null || lastFeatures == null) {
            return false;
        }

        // Any one of outward extension, crouching, backward motion, strafing or diagonal movement
        // on either placement is enough.
        boolean movementSignal = features.outwardExtensionPlacement
                                 || lastFeatures.outwardExtensionPlacement
                                 || features.crouchActive
                                 || lastFeatures.crouchActive
                                 || features.isMovingBackward
                                 || lastFeatures.isMovingBackward
                                 || features.isStrafing
                                 || lastFeatures.isStrafing
                                 || features.isDiagonal
                                 || lastFeatures.isDiagonal;

        return snapshot.sampleCount >= 2
               && features.horizontalDistance >= 0.95
               && lastFeatures.horizontalDistance >= 0.95
               && features.lowVerticalPlacement
               && lastFeatures.lowVerticalPlacement
               && !features.staircasePlacement
               && !lastFeatures.staircasePlacement
               && movementSignal
               && getHorizontalDominanceRatio(snapshot) >= 1.5
               && !isForwardRunPlacement(snapshot, features);
    }

    /**
     * Forward running: forward motion, placements under or ahead of the player, and none of the
     * backward, sideways, diagonal, crouch or outward signs of edge bridging; needs at least four
     * samples.
     */
    private boolean isForwardRunPlacement(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features
    ) {
        if (features == null || snapshot.sampleCount < MIN_PATTERN_SAMPLES) {
            return false;
        }

        // Per-placement forward intent, from the key or forward input over 0.35, counts only while
        // the back key is up.
        boolean forwardMotion = snapshot.forwardRatio >= 0.55
                                || ((features.forwardKeyDown || features.moveForward > 0.35F)
                                    && !features.backKeyDown);
        boolean underOrAheadPlacement = snapshot.underAheadRatio >= 0.55
                                        || features.blockPlacementDirection == PlacementFeatureExtractor.BlockPlacementDirection.UNDER
                                        || features.blockPlacementDirection == PlacementFeatureExtractor.BlockPlacementDirection.AHEAD;
        boolean edgeSafeBridgeSignals = snapshot.backwardRatio >= 0.28
                                        || snapshot.sidewaysRatio >= 0.42
                                        || snapshot.diagonalRatio >= 0.30
                                        || snapshot.crouchRatio >= 0.30
                                        || snapshot.outwardExtensionRatio >= 0.34;

        return forwardMotion && underOrAheadPlacement && !edgeSafeBridgeSignals;
    }

    /**
     * Vertical part of the combined trend, with negatives treated as 0; the 0.35 floor keeps tiny
     * windows from reading as strongly vertical, so 0.1 and 0.1 give about 0.29 instead of 0.5,
     * while horizontal 1.0 and vertical 0.5 give 0.33.
     */
    private double getVerticalShare(PatternWindow.Snapshot snapshot) {
        double horizontal = Math.max(0.0, snapshot.horizontalTrend);
        double vertical = Math.max(0.0, snapshot.verticalTrend);
        return vertical / Math.max(0.35, horizontal + vertical);
    }

    /**
     * Vertical over horizontal trend with a 0.35 floor on the divisor: vertical 0.7 over
     * horizontal 0.2 reads 2.0, not 3.5.
     */
    private double getVerticalDominanceRatio(PatternWindow.Snapshot snapshot) {
        return Math.max(0.0, snapshot.verticalTrend) / Math.max(0.35, snapshot.horizontalTrend);
    }

    /**
     * Horizontal over vertical plus 0.08, with a 0.25 floor: horizontal 1.0 with no vertical gives
     * 4.0, and with vertical 0.5 it gives about 1.72.
     */
    private double getHorizontalDominanceRatio(PatternWindow.Snapshot snapshot) {
        return Math.max(0.0, snapshot.horizontalTrend) / Math.max(0.25, snapshot.verticalTrend + 0.08);
    }

    /**
     * Blend of use rhythm (weight 0.72) and interval steadiness (0.28); under two samples it is 0.
     */
    private double getRhythmStability(PatternWindow.Snapshot snapshot) {
        if (snapshot.sampleCount < 2) {
            return 0.0;
        }

        double meanInterval = Math.max(1.0, snapshot.meanInterval);
        // Steadiness falls with the deviation relative to the larger of 36 ms and 0.82 of the
        // mean: mean 200 and deviation 40 give 1 minus 40/164, about 0.76.
        double intervalConsistency = snapshot.meanInterval <= 0.0
                ? 0.0
                : clamp01(1.0 - (snapshot.intervalStdDev / Math.max(36.0, meanInterval * 0.82)));
        return clamp01(snapshot.useRhythmConsistency * 0.72 + intervalConsistency * 0.28);
    }

    /**
     * How closely the jump ratio tracks the upward and staircase ratios: jump 0.5, upward 0.5 and
     * stairs 0.3 give 1.0 and about 0.58, which blend to about 0.81.
     */
    private double getJumpAlignmentScore(PatternWindow.Snapshot snapshot) {
        if (snapshot.sampleCount < 2) {
            return 0.0;
        }

        double jumpVsUpward = 1.0 - Math.min(1.0, Math.abs(snapshot.jumpRatio - snapshot.upwardRatio) / 0.42);
        double jumpVsStair = 1.0 - Math.min(1.0, Math.abs(snapshot.jumpRatio - snapshot.staircaseRatio) / 0.48);
        return clamp01(jumpVsUpward * 0.55 + jumpVsStair * 0.45);
    }

    /**
     * Loose stair test: any one of a stair ratio, an upward ratio, a diagonal-and-upward pair, or
     * an upward staircase placement in a vertical-leaning window.
     */
    private boolean hasStaircaseSignal(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            double verticalShare,
            double verticalDominance
    ) {
        return snapshot.staircaseRatio >= 0.14
               || snapshot.upwardRatio >= 0.30
               || (
                       snapshot.diagonalRatio >= 0.18
                       && snapshot.upwardRatio >= 0.24
               )
               || (
                       features != null
                       && features.verticalDelta > 0.0
                       && features.staircasePlacement
                       && verticalShare >= 0.18
                       && verticalDominance >= 0.18
               );
    }

    /**
     * Stricter stair test that wants repetition: a stair ratio of 0.18, upward plus jumping, a
     * steady diagonal climb, or two staircase placements in a row.
     */
    private boolean hasRepeatedStaircaseEvidence(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            double rhythmStability,
            double verticalShare,
            double verticalDominance
    ) {
        return snapshot.staircaseRatio >= 0.18
               || (
                       snapshot.upwardRatio >= 0.34
                       && snapshot.jumpRatio >= 0.22
                       && verticalShare >= 0.22
               )
               || (
                       snapshot.diagonalRatio >= 0.18
                       && snapshot.upwardRatio >= 0.24
                       && verticalDominance >= 0.24
                       && (rhythmStability >= 0.38 || snapshot.staircaseRatio >= 0.16)
               )
               || (
                       features != null
                       && lastFeatures != null
                       && features.staircasePlacement
                       && lastFeatures.staircasePlacement
               );
    }

    /**
     * Permissive bridge test: any one of extension, bridge context, diagonals, horizontal
     * dominance of 1.1, a vertical share of 0.18, or a movement sign on the newest placement.
     */
    private boolean hasBridgeLikeEvidence(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            double horizontalDominance,
            double verticalShare
    ) {
        return snapshot.outwardExtensionRatio >= 0.12
               || snapshot.bridgeContextRatio >= 0.18
               || snapshot.diagonalRatio >= 0.18
               || horizontalDominance >= 1.1
               || verticalShare >= 0.18
               || (
                       features != null
                       && (
                               features.outwardExtensionPlacement
                               || features.isDiagonal
                               || features.isMovingBackward
                               || features.isStrafing
                       )
               );
    }

    /**
     * Confirmation counter: a candidate different from the current mode counts up while it repeats
     * and restarts at 1 when it changes, and the state switches once the count reaches
     * getRequiredConfirmations; in SPEED_BRIDGE, IDLE proposed twice with two required switches on
     * the second proposal.
     */
    private void updateStableState(
            PlacementMode candidateMode,
            double candidateConfidence,
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            long timestamp
    ) {
        PlacementMode currentMode = toMode(currentState);

        if (candidateMode == currentMode) {
            // Agreement with the held mode cancels any half-confirmed switch.
            pendingMode = candidateMode;
            pendingModeCount = 0;
            return;
        }

        if (candidateMode != pendingMode) {
            pendingMode = candidateMode;
            pendingModeCount = 1;
        } else {
            pendingModeCount++;
        }

        // Idle has no confidence of its own here.
        double currentModeConfidence = currentMode == PlacementMode.IDLE
                ? 0.0
                : computeConfidence(snapshot, currentMode, features);
        int requiredConfirmations = getRequiredConfirmations(
                candidateMode,
                currentMode,
                candidateConfidence,
                currentModeConfidence,
                snapshot,
                features
        );
        BridgingState candidateState = toState(candidateMode);

        // After a switch the counter restarts, so the next change needs fresh confirmations.
        if (pendingModeCount >= requiredConfirmations && candidateState != currentState) {
            previousState = currentState;
            currentState = candidateState;
            stateChangeTime = timestamp;
            pendingMode = candidateMode;
            pendingModeCount = 0;
        }
    }

    /**
     * Confidence in a mode; with under four samples it is samples/4 capped at 0.35, so 1 sample
     * gives 0.25 and 2 or 3 give 0.35.
     */
    private double computeConfidence(
            PatternWindow.Snapshot snapshot,
            PlacementMode mode,
            PlacementFeatureExtractor.PlacementFeatures features
    ) {
        if (snapshot.sampleCount < MIN_PATTERN_SAMPLES) {
            return Math.min(0.35, snapshot.sampleCount / 4.0);
        }

        if (mode == PlacementMode.ONE_STACK) {
            return computeOneStackScore(snapshot, features);
        }

        if (mode == PlacementMode.SPEED_BRIDGE) {
            return computeSpeedBridgeScore(snapshot, features);
        }

        // IDLE or STACK_UP - half of the stronger of both scores
        return clamp01(Math.max(
                computeSpeedBridgeScore(snapshot, features),
                computeOneStackScore(snapshot, features)
        ) * 0.5);
    }

    /**
     * How many consecutive proposals a switch needs, from 1 to 3, with exits from a strong mode
     * made sticky.
     */
    private int getRequiredConfirmations(
            PlacementMode candidateMode,
            PlacementMode currentMode,
            double candidateConfidence,
            double currentModeConfidence,
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features
    ) {
        if (candidateMode == PlacementMode.IDLE) {
            if (currentMode == PlacementMode.IDLE) {
                // Integer.MAX_VALUE, so the count can never reach it.
                return Integer.MAX_VALUE;
            }
            // A one-stack that is still climbing needs three idle proposals before it is dropped.
            if (currentMode == PlacementMode.ONE_STACK
                && snapshot.upwardRatio >= 0.30
                && (snapshot.staircaseRatio >= 0.2 || getVerticalShare(snapshot) >= 0.28)) {
                return STICKY_EXIT_CONFIRMATIONS;
            }
            if (!isForwardRunPlacement(snapshot, features)
                && currentModeConfidence >= 0.52
                && candidateConfidence < 0.60) {
                return STICKY_EXIT_CONFIRMATIONS;
            }
            // Forward running or a current confidence under 0.4 drops to idle after one proposal;
            // otherwise two.
            return isForwardRunPlacement(snapshot, features) || currentModeConfidence < EXIT_CONFIDENCE_THRESHOLD ? 1 : EXIT_CONFIRMATIONS;
        }

        // Speed bridge to one-stack needs three proposals when the bridge looks confident and
        // stairs are not clearly repeating or the one-stack lead is under 0.14, or when the window
        // is short and rhythmless.
        if (currentMode == PlacementMode.SPEED_BRIDGE && candidateMode == PlacementMode.ONE_STACK) {
            double rhythmStability = getRhythmStability(snapshot);
            boolean repeatedStaircase = hasRepeatedStaircaseEvidence(
                    snapshot,
                    features,
                    rhythmStability,
                    getVerticalShare(snapshot),
                    getVerticalDominanceRatio(snapshot)
            );
            boolean confidentSpeedBridge = currentModeConfidence >= 0.7
                                           || (
                                                   snapshot.outwardExtensionRatio >= 0.24
                                                   && getHorizontalDominanceRatio(snapshot) >= 1.35
                                           );
            if (confidentSpeedBridge
                && (!repeatedStaircase || candidateConfidence < currentModeConfidence + 0.14)) {
                return 3;
            }
            if (snapshot.sampleCount < MIN_PATTERN_SAMPLES
                && (!repeatedStaircase || rhythmStability < 0.44)
                && candidateConfidence < 0.88) {
                return 3;
            }
        }

        // The two-placement shortcuts allow a switch on the first proposal.
        if (
                (candidateMode == PlacementMode.ONE_STACK
                 && supportsImmediateOneStack(snapshot, features))
                || (candidateMode == PlacementMode.SPEED_BRIDGE
                    && supportsImmediateSpeedBridge(snapshot, features))
        ) {
            return FAST_ENTER_CONFIRMATIONS;
        }

        if (currentMode != PlacementMode.IDLE
            && candidateMode != currentMode
            && candidateConfidence < currentModeConfidence + NON_IDLE_SWITCH_MARGIN) {
            return ENTER_CONFIRMATIONS;
        }

        // A candidate at 0.84 or more with at least three samples enters at once; otherwise two
        // proposals.
        return candidateConfidence >= FAST_ENTER_CONFIDENCE_THRESHOLD && snapshot.sampleCount >= 3 ? FAST_ENTER_CONFIRMATIONS : ENTER_CONFIRMATIONS;
    }

    /**
     * Raw rhythm scores from the snapshot alone, before smoothing.
     */
    private ModeScores computeRhythmModeScores(PatternWindow.Snapshot snapshot) {
        return new ModeScores(computeRhythmSpeedBridgeScore(snapshot), computeRhythmOneStackScore(snapshot));
    }

    /**
     * Per mode, the higher of the smoothed score and a blend of raw and early startup scores, so a
     * short window can still qualify for entry.
     */
    private ModeScores computeRhythmIdleEntryScores(
            PatternWindow.Snapshot snapshot,
            ModeScores rawScores,
            ModeScores stableScores
    ) {
        double speedBridgeEntryScore = Math.max(
                stableScores.speedBridgeScore,
                blendIdleEntryScore(rawScores.speedBridgeScore, computeRhythmEarlySpeedBridgeScore(snapshot), snapshot)
        );
        double oneStackEntryScore = Math.max(
                stableScores.oneStackScore,
                blendIdleEntryScore(rawScores.oneStackScore, computeRhythmEarlyOneStackScore(snapshot), snapshot)
        );
        return new ModeScores(speedBridgeEntryScore, oneStackEntryScore);
    }

    /**
     * Decides the mode for this placement and writes currentState, previousState and
     * stateChangeTime directly whenever it changes; no confirmation counter is used on this path.
     */
    private PlacementMode resolveRhythmStableMode(
        PatternWindow.Snapshot snapshot,
        ModeScores scores,
        ModeScores idleEntryScores,
        long timestamp,
        boolean forwardRunPlacement,
        SpeedBridgePatternMatcher.SpeedBridgeMatch speedBridgeMatch
    ) {
        PlacementMode currentMode = toMode(currentState);
        final PlacementMode nextMode;

        // An exact pattern match overrides everything and forces SPEED_BRIDGE.
        if (speedBridgeMatch != null) {
            if (currentMode != PlacementMode.SPEED_BRIDGE) {
                previousState = currentState;
                currentState = BridgingState.SPEED_BRIDGE;
                stateChangeTime = timestamp;
            }
            nextMode = PlacementMode.SPEED_BRIDGE;
        } else if (forwardRunPlacement) {
            // A forward-run placement forces IDLE, changing state only if it was not idle already.
            if (currentMode != PlacementMode.IDLE) {
                previousState = currentState;
                currentState = BridgingState.IDLE;
                stateChangeTime = timestamp;
            }
            nextMode = PlacementMode.IDLE;
        } else {
            // The idle entry rules decide the mode only when starting from idle; a held mode is
            // decided by the switch and release checks below.
            PlacementMode dominantMode = currentMode == PlacementMode.IDLE
                                         ? determineRhythmIdleEntryMode(snapshot, scores, idleEntryScores)
                                         : determineRhythmDominantMode(snapshot, scores);
            // Starts at the held mode, so without a clear switch or release the mode stays.
            PlacementMode resolvedMode = currentMode;

            if (currentMode == PlacementMode.IDLE) {
                resolvedMode = dominantMode;
            } else if (currentMode == PlacementMode.ONE_STACK) {
                // One-stack to speed bridge needs a speed pattern, a 0.20 lead, and a speed score
                // of at least 0.58.
                if (isRhythmSpeedBridgePattern(snapshot)
                    && scores.speedBridgeScore > scores.oneStackScore + ONE_STACK_SWITCH_MARGIN
                    && scores.speedBridgeScore >= MODE_ENTRY_SCORE) {
                    resolvedMode = PlacementMode.SPEED_BRIDGE;
                } else if (shouldRhythmReleaseToIdle(snapshot, scores, currentMode)) {
                    resolvedMode = PlacementMode.IDLE;
                }
            } else if (currentMode == PlacementMode.SPEED_BRIDGE) {
                // Strong diagonal one-stack evidence eases the switch from speed bridge: a 0.08
                // lead instead of 0.15 and a 0.56 score instead of 0.58.
                double speedBridgeSwitchMargin = isRhythmStrongDiagonalOneStackEvidence(snapshot)
                                                 ? 0.08
                                                 : SPEED_BRIDGE_SWITCH_MARGIN;
                double oneStackCommitScore = isRhythmStrongDiagonalOneStackEvidence(snapshot)
                                             ? MODE_ENTRY_SCORE - 0.02
                                             : MODE_ENTRY_SCORE;
                if (isRhythmOneStackPattern(snapshot)
                    && scores.oneStackScore > scores.speedBridgeScore + speedBridgeSwitchMargin
                    && scores.oneStackScore >= oneStackCommitScore) {
                    resolvedMode = PlacementMode.ONE_STACK;
                } else if (shouldRhythmReleaseToIdle(snapshot, scores, currentMode)) {
                    resolvedMode = PlacementMode.IDLE;
                }
            }

            // State changes only when the resolved mode differs.
            nextMode = resolvedMode;
            if (nextMode != currentMode) {
                previousState = currentState;
                currentState = toState(nextMode);
                stateChangeTime = timestamp;
            }
        }

        return nextMode;
    }

    /**
     * Picks a mode whose pattern holds and whose score is at least 0.58, checking one-stack first;
     * a mode wins by a 0.06 lead or by being the only one ready, otherwise IDLE.
     */
    private PlacementMode determineRhythmDominantMode(PatternWindow.Snapshot snapshot, ModeScores scores) {
        if (isRhythmDataInsufficient(snapshot)) {
            return PlacementMode.IDLE;
        }

        boolean oneStackReady = isRhythmOneStackPattern(snapshot)
                                && scores.oneStackScore >= MODE_ENTRY_SCORE;
        boolean speedBridgeReady = isRhythmSpeedBridgePattern(snapshot)
                                   && scores.speedBridgeScore >= MODE_ENTRY_SCORE;

        // 1-stack is checked first
        if (oneStackReady && scores.oneStackScore >= scores.speedBridgeScore + MODE_SEPARATION_MARGIN) {
            return PlacementMode.ONE_STACK;
        }
        if (speedBridgeReady && scores.speedBridgeScore >= scores.oneStackScore + MODE_SEPARATION_MARGIN) {
            return PlacementMode.SPEED_BRIDGE;
        }
        if (oneStackReady && !speedBridgeReady) {
            return PlacementMode.ONE_STACK;
        }
        if (speedBridgeReady && !oneStackReady) {
            return PlacementMode.SPEED_BRIDGE;
        }
        return PlacementMode.IDLE;
    }

    /**
     * Entry test from idle using the blended entry scores, with easier bars in the early window
     * and extra room for diagonal one-stack startups; outside the early window it falls back to
     * the dominance rule.
     */
    private PlacementMode determineRhythmIdleEntryMode(
            PatternWindow.Snapshot snapshot,
            ModeScores stableScores,
            ModeScores idleEntryScores
    ) {
        if (!isRhythmIdleEntryEligible(snapshot)) {
            return PlacementMode.IDLE;
        }

        boolean earlyWindow = isRhythmEarlyEntryWindow(snapshot);
        boolean diagonalOneStackStartup = isRhythmDiagonalOneStackStartup(snapshot);
        boolean strongDiagonalOneStackEvidence = isRhythmStrongDiagonalOneStackEvidence(snapshot);
        boolean oneStackPattern = isRhythmOneStackPattern(snapshot) || isRhythmEarlyOneStackPattern(snapshot);
        boolean speedBridgePattern = isRhythmSpeedBridgePattern(snapshot) || isRhythmEarlySpeedBridgePattern(snapshot);
        double requiredScore = earlyWindow ? IDLE_EARLY_ENTRY_SCORE : IDLE_ENTRY_SCORE;
        double margin = earlyWindow ? IDLE_ENTRY_MARGIN : MODE_SEPARATION_MARGIN;

        // Diagonal 1-stack evidence lowers the early 1-stack entry score and adds
        // an allowance when competing against speed bridge.
        double oneStackRequiredScore = requiredScore;
        // Early window with strong diagonal evidence: one-stack needs 0.41 and gets 0.08
        // allowance, so entry scores of 0.45 and 0.44 compare 0.53 against 0.47 and pick
        // ONE_STACK.
        if (earlyWindow && strongDiagonalOneStackEvidence) {
            oneStackRequiredScore -= 0.03;
        } else if (earlyWindow && diagonalOneStackStartup) {
            oneStackRequiredScore -= 0.01;
        }
        double diagonalOneStackAllowance = 0.0;
        if (diagonalOneStackStartup) {
            diagonalOneStackAllowance += earlyWindow ? 0.03 : 0.02;
        }
        if (strongDiagonalOneStackEvidence) {
            diagonalOneStackAllowance += earlyWindow ? 0.05 : 0.03;
        }

        boolean oneStackReady = oneStackPattern && idleEntryScores.oneStackScore >= oneStackRequiredScore;
        boolean speedBridgeReady = speedBridgePattern && idleEntryScores.speedBridgeScore >= requiredScore;

        if (oneStackReady
            && idleEntryScores.oneStackScore + diagonalOneStackAllowance
            >= idleEntryScores.speedBridgeScore + margin) {
            return PlacementMode.ONE_STACK;
        }
        if (speedBridgeReady && idleEntryScores.speedBridgeScore >= idleEntryScores.oneStackScore + margin) {
            return PlacementMode.SPEED_BRIDGE;
        }
        if (oneStackReady && !speedBridgeReady) {
            return PlacementMode.ONE_STACK;
        }
        if (speedBridgeReady && !oneStackReady) {
            return PlacementMode.SPEED_BRIDGE;
        }
        // The early window does not fall back, so 3 to 5 samples without a clear winner stay idle.
        return earlyWindow ? PlacementMode.IDLE : determineRhythmDominantMode(snapshot, stableScores);
    }

    /**
     * Releases when data is insufficient, or when the held mode's score is under 0.44 and either
     * no pattern is present or both scores are under 0.36.
     */
    private boolean shouldRhythmReleaseToIdle(PatternWindow.Snapshot snapshot, ModeScores scores, PlacementMode currentMode) {
        if (isRhythmDataInsufficient(snapshot)) {
            return true;
        }

        double currentScore = getRhythmModeScore(scores, currentMode);
        if (currentScore >= MODE_STAY_SCORE) {
            return false;
        }

        boolean noPattern = !isRhythmOneStackPattern(snapshot) && !isRhythmSpeedBridgePattern(snapshot);
        double strongestScore = Math.max(scores.speedBridgeScore, scores.oneStackScore);
        return noPattern || strongestScore < IDLE_RELEASE_SCORE;
    }

    /**
     * Three samples and two movement events are the minimum for any idle entry.
     */
    private boolean isRhythmIdleEntryEligible(PatternWindow.Snapshot snapshot) {
        return snapshot.sampleCount >= EARLY_ENTRY_MIN_SAMPLES
               && snapshot.movementCount >= 2;
    }

    private boolean isRhythmEarlyEntryWindow(PatternWindow.Snapshot snapshot) {
        return snapshot.sampleCount >= EARLY_ENTRY_MIN_SAMPLES
               && snapshot.sampleCount <= EARLY_ENTRY_MAX_SAMPLES;
    }

    /**
     * Under four samples or two movements; at exactly three samples idle entry is already allowed,
     * but the raw rhythm scores still return 0, so the blended entry scores then come from the
     * early scores alone.
     */
    private boolean isRhythmDataInsufficient(PatternWindow.Snapshot snapshot) {
        return snapshot.sampleCount < MIN_PATTERN_SAMPLES
               || snapshot.movementCount < 2;
    }

    /**
     * One-stack rhythm: at least two jumps, about one move per jump (0.8 to 1.3), a quarter of the
     * gain vertical, and steady jump and placement timing.
     */
    private boolean isRhythmOneStackPattern(PatternWindow.Snapshot snapshot) {
        return snapshot.jumpCount >= 2
               && snapshot.movesPerJump >= 0.8
               && snapshot.movesPerJump <= 1.3
               && snapshot.verticalGainRatio >= 0.25
               && snapshot.jumpRhythmConsistency >= 0.35
               && snapshot.placementRhythmConsistency >= 0.35;
    }

    /**
     * Speed-bridge rhythm: three movements, over 1.4 moves per jump, horizontal dominance,
     * irregular placement timing, and low vertical gain unless there are at least two moves per
     * jump.
     */
    private boolean isRhythmSpeedBridgePattern(PatternWindow.Snapshot snapshot) {
        return snapshot.movementCount >= 3
               && snapshot.movesPerJump > 1.4
               && snapshot.horizontalDominance >= 1.25
               && (snapshot.placementIntervalStdDev >= 35.0 || snapshot.placementRhythmConsistency <= 0.55)
               && (snapshot.verticalGainRatio <= 0.32 || snapshot.movesPerJump >= 2.0);
    }

	/**
	 * Looser early version: a slightly wider moves-per-jump range and lower gain, and the two
	 * jumps may be replaced by strong stair evidence or a diagonal startup.
	 */
	private boolean isRhythmEarlyOneStackPattern(PatternWindow.Snapshot s) {
		return isRhythmIdleEntryEligible(s)
				&& s.movesPerJump >= 0.75 && s.movesPerJump <= 1.35
				&& s.verticalGainRatio >= 0.22
				&& (s.jumpCount >= 2 || (s.upwardRatio >= 0.50 && s.staircaseRatio >= 0.28) || isRhythmDiagonalOneStackStartup(s))
				&& (s.placementRhythmConsistency >= 0.22 || s.jumpRhythmConsistency >= 0.22 || s.staircaseRatio >= 0.40);
	}

	/**
	 * Early speed bridge: no jumps or at least 1.55 moves per jump, mostly horizontal, low gain,
	 * and some sign of flat extension.
	 */
	private boolean isRhythmEarlySpeedBridgePattern(PatternWindow.Snapshot s) {
		return isRhythmIdleEntryEligible(s)
				&& s.movementCount >= 2
				&& (s.jumpCount <= 0 || s.movesPerJump >= 1.55)
				&& s.horizontalDominance >= 1.18
				&& s.verticalGainRatio <= 0.30
				&& (s.lowVerticalRatio >= 0.34 || s.outwardExtensionRatio >= 0.24 || s.bridgeContextRatio >= 0.35);
	}

	/**
	 * Five positive parts weighted to 1.0 minus three one-stack penalties; the score is cut to 65%
	 * when jumps come every 1.1 moves or less.
	 */
	private double computeRhythmSpeedBridgeScore(PatternWindow.Snapshot s) {
		if (isRhythmDataInsufficient(s)) return 0.0;
		// Without jumps, credit grows with movement count: two movements give 0.5 and four or more
		// give 1.
		double moveScore = s.jumpCount <= 0
				? clamp01(s.movementCount / 4.0)
				: scoreAtLeast(s.movesPerJump, 1.4, 2.6);
		double horizontalScore = scoreAtLeast(s.horizontalDominance, 1.25, 2.3);
		// Irregular timing is rewarded: a 115 ms deviation or zero placement consistency gives
		// full credit.
		double irregularity = Math.max(scoreAtLeast(s.placementIntervalStdDev, 38.0, 115.0), clamp01(1.0 - s.placementRhythmConsistency));
		double lowVertical = scoreAtMost(s.verticalGainRatio, 0.15, 0.35);
		double lowVerticalRatioScore = scoreAtLeast(s.lowVerticalRatio, 0.45, 0.8);
		double oneStackJumpPenalty = scoreWithinRange(s.movesPerJump, 0.8, 1.3, 0.45, 1.85);
		double oneStackRhythmPenalty = scoreAtLeast(s.jumpRhythmConsistency, 0.72, 0.95)
				* scoreAtLeast(s.verticalGainRatio, 0.24, 0.38);
		double diagonalOneStackPenalty = scoreRhythmDiagonalOneStackEvidence(s)
				* scoreAtLeast(s.verticalGainRatio, 0.20, 0.36);
		double score = moveScore * 0.34
				+ horizontalScore * 0.28
				+ irregularity * 0.20
				+ lowVertical * 0.10
				+ lowVerticalRatioScore * 0.08
				- oneStackJumpPenalty * 0.10
				- oneStackRhythmPenalty * 0.18
				- diagonalOneStackPenalty * 0.14;
		if (s.jumpCount > 0 && s.movesPerJump <= 1.10) score *= 0.65;
		return clamp01(score);
	}

	/**
	 * Six positive parts weighted to 1.0 minus horizontal and speed-style penalties, then scaled
	 * down for fewer than two jumps (x0.60) or gain under 0.18 (x0.55).
	 */
	private double computeRhythmOneStackScore(PatternWindow.Snapshot s) {
		if (isRhythmDataInsufficient(s)) return 0.0;
		double jumpDistanceScore = scoreWithinRange(s.movesPerJump, 0.8, 1.3, 0.45, 1.85);
		double jumpRhythmScore = s.jumpCount < 2
				? 0.0
				: Math.max(s.jumpRhythmConsistency, scoreAtMost(s.jumpIntervalStdDev, 40.0, 110.0));
		double placementRhythmScore = Math.max(s.placementRhythmConsistency, scoreAtMost(s.placementIntervalStdDev, 30.0, 90.0));
		double verticalScore = scoreAtLeast(s.verticalGainRatio, 0.25, 0.40);
		double jumpAlignmentScore = scoreAtLeast(s.jumpAlignmentRatio, 0.55, 0.85);
		double stableForwardScore = scoreRhythmDiagonalOneStackEvidence(s);
		// Adds 0.25 to the diagonal part when the stored previous placement moved exactly one
		// block on both axes and climbed; at weight 0.02 that is worth 0.005.
		if (lastFeatures != null && Math.abs(lastFeatures.dx) == 1 && Math.abs(lastFeatures.dz) == 1 && lastFeatures.verticalDelta > 0.0)
			stableForwardScore += 0.25;
		double horizontalPenalty = scoreAtLeast(s.horizontalDominance, 1.6, 3.0);
		double speedBridgePenalty = scoreAtLeast(s.movesPerJump, 1.45, 2.4);
		double score = jumpDistanceScore * 0.34
				+ jumpRhythmScore * 0.24
				+ placementRhythmScore * 0.18
				+ verticalScore * 0.16
				+ jumpAlignmentScore * 0.06
				+ stableForwardScore * 0.02
				- horizontalPenalty * 0.10
				- speedBridgePenalty * 0.12;
		// The scaling happens before the strong diagonal bonus, so that bonus is not scaled.
		if (s.jumpCount < 2) score *= 0.60;
		if (s.verticalGainRatio < 0.18) score *= 0.55;
		if (isRhythmStrongDiagonalOneStackEvidence(s)) score += 0.05;
		return clamp01(score);
	}

	/**
	 * Startup score for 3 to 5 samples that needs no jumps: two movements give move credit 0.5 and
	 * three give 1.0.
	 */
	private double computeRhythmEarlySpeedBridgeScore(PatternWindow.Snapshot s) {
		if (!isRhythmIdleEntryEligible(s)) return 0.0;
		double moveScore = s.jumpCount <= 0
				? clamp01((s.movementCount - 1.0) / 2.0)
				: scoreAtLeast(s.movesPerJump, 1.45, 2.4);
		double horizontalScore = scoreAtLeast(s.horizontalDominance, 1.18, 1.95);
		double lowVerticalScore = scoreAtMost(s.verticalGainRatio, 0.16, 0.32);
		double continuationScore = clamp01(s.lowVerticalRatio * 0.45 + s.outwardExtensionRatio * 0.35 + s.bridgeContextRatio * 0.20);
		// The jump penalty applies only when jumps exist and is already scaled to at most 0.20.
		double jumpPenalty = s.jumpCount > 0 ? scoreWithinRange(s.movesPerJump, 0.8, 1.35, 0.45, 1.85) * 0.20 : 0.0;
		double stairPenalty = scoreAtLeast(s.staircaseRatio, 0.24, 0.52)
				* scoreAtLeast(s.verticalGainRatio, 0.20, 0.35);
		double diagonalOneStackPenalty = scoreRhythmDiagonalOneStackEvidence(s)
				* scoreAtLeast(s.verticalGainRatio, 0.18, 0.32);
		double score = moveScore * 0.34
				+ horizontalScore * 0.26
				+ lowVerticalScore * 0.22
				+ continuationScore * 0.18
				- jumpPenalty
				- stairPenalty * 0.18
				- diagonalOneStackPenalty * 0.18;
		return clamp01(score);
	}

	/**
	 * Startup one-stack score; the diagonal bonus is 0.10 with strong evidence or 0.08 with only a
	 * startup shape.
	 */
	private double computeRhythmEarlyOneStackScore(PatternWindow.Snapshot s) {
		if (!isRhythmIdleEntryEligible(s)) return 0.0;
		double jumpScore = scoreWithinRange(s.movesPerJump, 0.78, 1.30, 0.45, 1.75);
		double stairScore = Math.max(scoreAtLeast(s.staircaseRatio, 0.22, 0.55), scoreAtLeast(s.upwardRatio, 0.34, 0.70));
		double verticalScore = scoreAtLeast(s.verticalGainRatio, 0.22, 0.38);
		double rhythmScore = Math.max(clamp01(s.placementRhythmConsistency), s.jumpCount >= 2 ? clamp01(s.jumpRhythmConsistency) : 0.0);
		double alignmentScore = scoreAtLeast(s.jumpAlignmentRatio, 0.42, 0.78);
		double stableStaircaseScore = clamp01(scoreAtLeast(s.diagonalRatio, 0.18, 0.42) * 0.45
				+ scoreAtLeast(s.staircaseRatio, 0.24, 0.52) * 0.35
				+ scoreAtLeast(s.jumpAlignmentRatio, 0.40, 0.78) * 0.20);
		double speedPenalty = scoreAtLeast(s.movesPerJump, 1.45, 2.2);
		double horizontalPenalty = scoreAtLeast(s.horizontalDominance, 1.55, 2.6);
		double score = jumpScore * 0.27
				+ stairScore * 0.23
				+ verticalScore * 0.19
				+ rhythmScore * 0.12
				+ alignmentScore * 0.11
				+ stableStaircaseScore * 0.08
				- speedPenalty * 0.12
				- horizontalPenalty * 0.08;
		if (isRhythmStrongDiagonalOneStackEvidence(s)) score += 0.10;
		else if (isRhythmDiagonalOneStackStartup(s)) score += 0.08;
		return clamp01(score);
	}

	/**
	 * Minimum shape of a diagonal staircase climb: some diagonals, stairs, gain and jump
	 * alignment, and horizontal dominance no higher than 2.6.
	 */
	private boolean isRhythmDiagonalOneStackStartup(PatternWindow.Snapshot s) {
		return s.diagonalRatio >= 0.16
				&& s.staircaseRatio >= 0.26
				&& s.verticalGainRatio >= 0.22
				&& s.jumpAlignmentRatio >= 0.36
				&& s.horizontalDominance <= 2.60;
	}

	/**
	 * Four-part evidence score whose weights sum to 1.0, each part linear between its zero and
	 * full points.
	 */
	private double scoreRhythmDiagonalOneStackEvidence(PatternWindow.Snapshot s) {
		return clamp01(scoreAtLeast(s.diagonalRatio, 0.18, 0.42) * 0.28
				+ scoreAtLeast(s.staircaseRatio, 0.28, 0.58) * 0.30
				+ scoreAtLeast(s.verticalGainRatio, 0.24, 0.40) * 0.22
				+ scoreAtLeast(s.jumpAlignmentRatio, 0.40, 0.82) * 0.20);
	}

	/**
	 * Startup shape plus evidence of 0.62 or more, at most 1.6 moves per jump, and dominance no
	 * higher than 2.2.
	 */
	private boolean isRhythmStrongDiagonalOneStackEvidence(PatternWindow.Snapshot s) {
		return isRhythmDiagonalOneStackStartup(s)
				&& scoreRhythmDiagonalOneStackEvidence(s) >= 0.62
				&& s.movesPerJump <= 1.60
				&& s.horizontalDominance <= 2.20;
	}

	// Keeps forward-run detection active for a short time after a forward-run placement.
	private void updateRhythmForwardRunLatch(PatternWindow.Snapshot s, PlacementFeatureExtractor.PlacementFeatures f, long timestamp) {
		// A timestamp of 0 or less does not arm the latch.
		if (timestamp <= 0L) return;
		if (isExplicitForwardRunPlacement(f) || isWindowForwardRunPlacement(s, f)) {
			// Extends and never shortens: a forward run at 1000 ms latches until 1280 ms.
			forwardRunBlockUntilMs = Math.max(forwardRunBlockUntilMs, timestamp + FORWARD_RUN_BLOCK_MS);
		}
	}

	/**
	 * True for an explicit or window forward run, or while the latch holds and the window still
	 * shows forward under-or-ahead placements without backward motion, extension or strong
	 * diagonal climbing.
	 */
	private boolean isRhythmForwardRunPlacement(PatternWindow.Snapshot s, PlacementFeatureExtractor.PlacementFeatures f, long timestamp) {
		if (isExplicitForwardRunPlacement(f)) return true;
		if (isWindowForwardRunPlacement(s, f)) return true;
		return timestamp > 0L
				&& timestamp <= forwardRunBlockUntilMs
				&& s.forwardUnderAheadRatio >= 0.20
				&& s.backwardRatio < 0.24
				&& s.outwardExtensionRatio < 0.32
				&& !isRhythmStrongDiagonalOneStackEvidence(s);
	}

	/**
	 * Per-placement forward run: flagged by the extractor, or a forward under-or-ahead placement
	 * with forward intent, real forward motion and strafing not dominating; backward, extension
	 * and staircase placements do not count.
	 */
	private boolean isExplicitForwardRunPlacement(PlacementFeatureExtractor.PlacementFeatures f) {
		if (f == null) return false;
		if (f.forwardRunPlacement) return true;
		if (!f.forwardUnderAheadPlacement
				|| f.isMovingBackward
				|| f.outwardExtensionPlacement
				|| f.staircasePlacement) {
			return false;
		}
		boolean activeForwardIntent = f.forwardKeyDown || f.moveForward > 0.30f || f.sprintingActive;
		boolean playerMovingForward = f.playerForwardMotion >= 0.020
				|| (f.playerHorizontalSpeed >= 0.050 && f.playerForwardMotion >= 0.010);
		// Strafe may be up to 0.055 or 90% of forward motion, whichever is larger.
		boolean strafeDoesNotDominate = Math.abs(f.playerStrafeMotion) <= Math.max(0.055, f.playerForwardMotion * 0.90);
		// Diagonal placements also need forward motion above 85% of strafe.
		return activeForwardIntent && playerMovingForward && strafeDoesNotDominate && (!f.isDiagonal || Math.abs(f.playerForwardMotion) > Math.abs(f.playerStrafeMotion) * 0.85);
	}

	/**
	 * Window forward run: at least three samples, a third forward under-or-ahead, and a
	 * forward-run ratio or forward intent, with little backward motion, extension, stairs or
	 * diagonal climbing.
	 */
	private boolean isWindowForwardRunPlacement(PatternWindow.Snapshot s, PlacementFeatureExtractor.PlacementFeatures f) {
		boolean forwardIntent = f != null
				&& (f.forwardKeyDown || f.moveForward > 0.25f || f.sprintingActive)
				&& f.playerForwardMotion >= 0.010;
		return s.sampleCount >= 3
				&& s.forwardUnderAheadRatio >= 0.34
				&& (s.forwardRunRatio >= 0.30 || (s.forwardRatio >= 0.60 && forwardIntent))
				&& s.backwardRatio < 0.20
				&& s.outwardExtensionRatio < 0.26
				&& s.staircaseRatio < 0.28
				&& !isRhythmStrongDiagonalOneStackEvidence(s);
	}

	/**
	 * Score of a given mode; IDLE and STACK_UP use the better of the two.
	 */
	private double getRhythmModeScore(ModeScores scores, PlacementMode mode) {
		if (mode == PlacementMode.ONE_STACK) return scores.oneStackScore;
		if (mode == PlacementMode.SPEED_BRIDGE) return scores.speedBridgeScore;
		return Math.max(scores.speedBridgeScore, scores.oneStackScore);
	}

	/**
	 * Shown score; right after leaving idle in the early window it can use 78% of the entry score
	 * when that is higher than the smoothed score.
	 */
	private double getDisplayedModeScore(PlacementMode mode, ModeScores scores, ModeScores idleScores, PatternWindow.Snapshot s, boolean hasEnteredFromIdle) {
		double stableScore = getRhythmModeScore(scores, mode);
		if (mode == PlacementMode.IDLE) return Math.max(idleScores.speedBridgeScore, idleScores.oneStackScore);
		if (hasEnteredFromIdle && isRhythmEarlyEntryWindow(s)) {
			return Math.max(stableScore, getRhythmModeScore(idleScores, mode) * 0.78);
		}
		return stableScore;
	}

	/**
	 * Weight on the startup score shrinks as samples grow: 0.78 up to 3, 0.64 up to 5, 0.45 after;
	 * with 4 samples, raw 0.3 and startup 0.6 blend to 0.492.
	 */
	private double blendIdleEntryScore(double rawScore, double idleScore, PatternWindow.Snapshot s) {
		if (!isRhythmIdleEntryEligible(s)) return rawScore;
		double idleWeight = s.sampleCount <= 3 ? 0.78 : (s.sampleCount <= 5 ? 0.64 : 0.45);
		return clamp01(rawScore * (1.0 - idleWeight) + idleScore * idleWeight);
	}

	/**
	 * 1 inside the preferred range, 0 at or past the hard bounds, linear between: with 0.8 to 1.3
	 * preferred and 0.45 to 1.85 hard, 1.5 gives about 0.64 and 0.6 gives about 0.43.
	 */
	private double scoreWithinRange(double value, double preferredMin, double preferredMax, double hardMin, double hardMax) {
		if (value >= preferredMin && value <= preferredMax) return 1.0;
		if (value <= hardMin || value >= hardMax) return 0.0;
		if (value < preferredMin) {
			return clamp01((value - hardMin) / Math.max(0.0001, preferredMin - hardMin));
		}
		return clamp01((hardMax - value) / Math.max(0.0001, hardMax - preferredMax));
	}

	/**
	 * 0 at zeroAt, 1 at fullAt, linear between: scoreAtLeast(0.30, 0.25, 0.40) is about 0.33.
	 */
	private double scoreAtLeast(double value, double zeroAt, double fullAt) {
		if (fullAt <= zeroAt) return value >= fullAt ? 1.0 : 0.0;
		return clamp01((value - zeroAt) / (fullAt - zeroAt));
	}

	/**
	 * The full point comes first, then the zero point: scoreAtMost(0.25, 0.15, 0.35) is 0.5.
	 */
	private double scoreAtMost(double value, double fullAt, double zeroAt) {
		if (zeroAt <= fullAt) return value <= fullAt ? 1.0 : 0.0;
		return clamp01((zeroAt - value) / (zeroAt - fullAt));
	}

	/**
	 * Moves current toward target by the given fraction of the gap.
	 */
	private double lerp(double current, double target, double factor) {
		return current + ((target - current) * factor);
	}

	private double clamp01(double v) {
		return Math.max(0.0, Math.min(1.0, v));
	}

	/**
	 * Name-for-name mapping; anything unmatched, including null, becomes IDLE.
	 */
	private PlacementClassification mapClassification(PlacementMode mode) {
		if (mode == PlacementMode.STACK_UP) return PlacementClassification.STACK_UP;
		if (mode == PlacementMode.ONE_STACK) return PlacementClassification.ONE_STACK;
		if (mode == PlacementMode.SPEED_BRIDGE) return PlacementClassification.SPEED_BRIDGE;
		return PlacementClassification.IDLE;
	}

	/**
	 * Same name mapping into the state type, with null giving IDLE.
	 */
	private BridgingState toState(PlacementMode mode) {
		if (mode == PlacementMode.STACK_UP) return BridgingState.STACK_UP;
		if (mode == PlacementMode.ONE_STACK) return BridgingState.ONE_STACK;
		if (mode == PlacementMode.SPEED_BRIDGE) return BridgingState.SPEED_BRIDGE;
		return BridgingState.IDLE;
	}

	private PlacementMode toMode(BridgingState state) {
		if (state == BridgingState.STACK_UP) return PlacementMode.STACK_UP;
		if (state == BridgingState.ONE_STACK) return PlacementMode.ONE_STACK;
		if (state == BridgingState.SPEED_BRIDGE) return PlacementMode.SPEED_BRIDGE;
		return PlacementMode.IDLE;
	}

	/**
	 * Drops timestamps older than a second and traces older than five seconds, keeping
	 * placementsPerSecond in step with the queue.
	 */
	private void pruneQueues(long now) {
		pruneQueue(placementTimestamps, now, INPUT_WINDOW_MS);
		placementsPerSecond = placementTimestamps.size();
		while (!placementTraces.isEmpty() && now - placementTraces.peekFirst().timestamp > TRACE_FADE_MS) {
			placementTraces.removeFirst();
		}
	}

	// Clears all detection and coaching state once placements have stopped for a while.
	private void resetPatternAfterInactivity(long now) {
		// Skips the tick that just placed, the case of no placement yet, and anything within 900
		// ms of the last placement.
		if (placementDetected || lastPlacementTime <= 0L || now - lastPlacementTime < PLACEMENT_INACTIVITY_RESET_MS) {
			return;
		}

		patternWindow.clear();
		intervalHistory.clear();
		placementTimestamps.clear();
		placementsPerSecond = 0;
		lastPlacementTime = 0L;
		lastInterval = 0L;
		// Yaw is reseeded from the player, so the next extraction compares against the current
		// facing.
		lastPlacementYaw = mc.field_71439_g == null ? 0.0F : mc.field_71439_g.field_70177_z;
		lastPlacedPos = null;
		pendingMode = PlacementMode.IDLE;
		pendingModeCount = 0;
		// Records the drop to idle as a state change with its time.
		previousState = currentState;
		currentState = BridgingState.IDLE;
		stateChangeTime = now;
		lastFeatures = null;
		lastPatternSnapshot = new PatternWindow.Snapshot();
		lastPlacementMode = PlacementMode.IDLE;
		lastPlacementClassification = PlacementClassification.IDLE;
		lastHint = "Idle: waiting for a stable placement pattern.";
		lastSpeedBridgeMatch = null;
		lastClassifierCoachPlan = BridgeLabPlanner.CoachPlan.none("Place a few blocks to start the coach.");
		speedBridgeMatcher.reset();
		coachPlanner.reset();
		lastCoachPlan = BridgeLabPlanner.CoachPlan.none("Place a few blocks to start the coach.");
		smoothedSpeedBridgeScore = 0.0D;
		smoothedOneStackScore = 0.0D;
		smoothedConfidence = 0.0D;
		forwardRunBlockUntilMs = 0L;
		// Updated here so the mode-change check in updateCoachPlanForMode does not fire for this
		// tick.
		lastCoachingMode = config.getCoachingMode();
		// Guided mode keeps its direction lock and only restarts the sequence from the start
		// block; other modes clear all guided state.
		if (config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED) {
			resetGuidedSequenceProgress(getGuidedStartAnchor(System.currentTimeMillis()), false);
		} else {
			resetGuidedRuntimeState();
		}
		// Keeps the live key states in an otherwise zeroed snapshot.
		lastDebugSnapshot = new DebugSnapshot(PlacementMode.IDLE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0L, isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74311_E), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74314_A), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74313_G), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74351_w), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74368_y), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74370_x), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74366_z), lastHint);
	}

	/**
	 * Assumes oldest first; an entry exactly maxAgeMs old is kept.
	 */
	private void pruneQueue(Deque<Long> queue, long now, long maxAgeMs) {
		while (!queue.isEmpty() && now - queue.peekFirst() > maxAgeMs) {
			queue.removeFirst();
		}
	}

	private boolean hasPlayerAndWorld() {
		return mc.field_71439_g != null && mc.field_71441_e != null;
	}

	/**
	 * Only a held stack whose item is an ItemBlock counts; anything else means no candidate cell.
	 */
	private boolean isHoldingPlaceableBlock() {
		EntityPlayerSP player = mc.field_71439_g;
		if (player == null) {
			return false;
		}

		ItemStack heldItem = player.func_70694_bm();
		return heldItem != null && heldItem.func_77973_b() instanceof ItemBlock;
	}

	/**
	 * Uses the block's own box at that position and falls back to a full unit cube when the block
	 * returns none.
	 */
	private AxisAlignedBB getBoundingBox(BlockPos pos) {
		Block block = mc.field_71441_e.func_180495_p(pos).func_177230_c();
		AxisAlignedBB boundingBox = block.func_180646_a(mc.field_71441_e, pos);
		if (boundingBox != null) {
			return boundingBox;
		}
		return new AxisAlignedBB(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), pos.func_177958_n() + 1.0D, pos.func_177956_o() + 1.0D, pos.func_177952_p() + 1.0D);
	}

	/**
	 * Fixed colour per class; anything else, including IDLE, uses the last colour.
	 */
	private int getTraceColor(PlacementClassification classification) {
		if (classification == PlacementClassification.STACK_UP) {
			return 0xE91E63;
		}
		if (classification == PlacementClassification.ONE_STACK) {
			return 0xFF9800;
		}
		if (classification == PlacementClassification.SPEED_BRIDGE) {
			return 0x4CAF50;
		}
		return 0x90A4AE;
	}

	/**
	 * A missing binding reads as not pressed.
	 */
	private boolean isKeyDown(KeyBinding keyBinding) {
		return keyBinding != null && keyBinding.func_151470_d();
	}

	/**
	 * Copies the ray's position, side index, hit point and sub-hit into plain fields, so later ray
	 * changes do not alter the snapshot.
	 */
	private RayTraceSnapshot captureRayTrace(MovingObjectPosition ray) {
		if (ray == null) {
			return null;
		}

		BlockPos blockPos = ray.func_178782_a() == null ? null : new BlockPos(ray.func_178782_a());
		int sideHit = ray.field_178784_b == null ? -1 : ray.field_178784_b.func_176745_a();
		double hitX = ray.field_72307_f == null ? 0.0D : ray.field_72307_f.field_72450_a;
		double hitY = ray.field_72307_f == null ? 0.0D : ray.field_72307_f.field_72448_b;
		double hitZ = ray.field_72307_f == null ? 0.0D : ray.field_72307_f.field_72449_c;
		Integer subHit = ray.field_72313_a == null ? null : Integer.valueOf(ray.subHit);
		return new RayTraceSnapshot(
				ray.field_72313_a.name(),
				blockPos,
				sideHit,
				hitX,
				hitY,
				hitZ,
				subHit
		);
	}

	/**
	 * Rebuilds lastCoachPlan each tick for the configured coaching mode; a mode change first
	 * resets the planner and all guided runtime state.
	 */
	private void updateCoachPlanForMode(long now) {
		BridgeLabConfig.CoachingMode coachingMode = config.getCoachingMode();
		if (coachingMode != lastCoachingMode) {
			coachPlanner.reset();
			resetGuidedRuntimeState();
			lastCoachingMode = coachingMode;
		}

		if (coachingMode == BridgeLabConfig.CoachingMode.OFF) {
			lastCoachPlan = BridgeLabPlanner.CoachPlan.none("Coaching mode is off.");
			return;
		}

		if (coachingMode == BridgeLabConfig.CoachingMode.GUIDED) {
			lastCoachPlan = buildGuidedCoachPlan(now);
			return;
		}

		lastCoachPlan = buildAutoDetectCoachPlan(now);
	}

	/**
	 * Auto detect shows a no-jump guide only while in SPEED_BRIDGE with a known last placement,
	 * and in STACK_UP reuses the classifier plan while it is active.
	 */
	private BridgeLabPlanner.CoachPlan buildAutoDetectCoachPlan(long now) {
		if (!config.isAutoDetectAvailable()) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect coming soon. Guided is the stable release mode.");
		}
		if (!hasPlayerAndWorld()) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect: waiting for a loaded world.");
		}
		if ((currentState == BridgingState.STACK_UP) && (lastClassifierCoachPlan != null) && lastClassifierCoachPlan.isActive()) {
			return lastClassifierCoachPlan;
		}
		if ((currentState != BridgingState.SPEED_BRIDGE) || (lastPlacementTime <= 0L) || (lastPlacedPos == null) || (lastFeatures == null)) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect: waiting for a straight or diagonal bridge pattern.");
		}

		// Lane direction from the last placement step, or the player's facing when the step gives
		// none.
		SpeedBridgePatterns.Direction direction = resolveAutoDetectDirection();
		if (direction == null) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect: waiting for a cleaner straight or diagonal bridge lane.");
		}

		List<BlockPos> ghosts = buildAutoDetectGhosts(lastPlacedPos, direction);
		if (ghosts.isEmpty()) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect: waiting for the next bridge lane.");
		}

		return coachPlanner.buildGuidedPreviewPlan(
				ghosts,
				direction,
				false,
				now,
				"Auto Detect " + direction.getDisplayName().toLowerCase(Locale.US) + " no-jump guide.");
	}

	/**
	 * Guided flow: find the start, sync state to the settings, require blocks in hand, lock a
	 * direction, keep the player near the start or lane, then match placements to targets and
	 * return a preview plan.
	 */
	private BridgeLabPlanner.CoachPlan buildGuidedCoachPlan(long now) {
		if (!hasPlayerAndWorld()) {
			return BridgeLabPlanner.CoachPlan.none("Guided speed training is unavailable without a loaded world.");
		}
		if (config.getGuidedTrainingFamily() != BridgeLabConfig.GuidedTrainingFamily.SPEED) {
			return BridgeLabPlanner.CoachPlan.none("Guided training family is not available yet.");
		}

		// The marked start point if there is one; otherwise the live start, which may be armed
		// right here from the latest placement.
		BlockPos startAnchor = getGuidedStartAnchor(now);
		String drillName = config.getGuidedTrainingDisplayName();
		// Runs before the null check, so losing the start also clears state built for the old one.
		syncGuidedRuntimeState(startAnchor);
		if (startAnchor == null) {
			return BridgeLabPlanner.CoachPlan.none(isGuidedMultiplayerLiveStartEnabled()
					? "Guided " + drillName + ": waiting for the first valid bridge placement to arm the live lane."
					: "Guided " + drillName + " is blocked: set the start point first.");
		}

		// Whether the start in use is the armed multiplayer live start.
		boolean liveStartActive = isGuidedLiveStartActive(startAnchor);
		if (!isHoldingPlaceableBlock()) {
			// Without recent progress, putting the blocks away restarts the sequence but keeps the
			// lock.
			if (!hasRecentGuidedProgress(now)) {
				resetGuidedSequenceProgress(startAnchor, false);
			}
			return BridgeLabPlanner.CoachPlan.none(liveStartActive
					? "Guided " + drillName + ": hold bridge blocks to continue the live lane."
					: "Guided " + drillName + ": hold bridge blocks and stand on the start guide.");
		}
		boolean nearStart = isPlayerNearGuidedStart(startAnchor);
		// A live start locks its direction from the placement on its own; a marked start locks
		// only when attack is pressed while the player is near it.
		if (liveStartActive && (guidedLockedDirection == null)) {
			SpeedBridgePatterns.Direction liveDirection = resolveGuidedLiveStartDirection();
			if (liveDirection != null) {
				lockGuidedDirection(liveDirection, startAnchor);
			}
		} else if (attackPressedEdgeThisTick && nearStart) {
			SpeedBridgePatterns.Direction nextDirection = resolveGuidedLockDirection(startAnchor, config.getGuidedSpeedVariantGroup());
			if (nextDirection != null) {
				lockGuidedDirection(nextDirection, startAnchor);
			}
		}

		// An armed live start that could not resolve a direction is dropped, so a later placement
		// can re-arm it.
		if (guidedLockedDirection == null) {
			if (liveStartActive) {
				clearGuidedLiveStartAnchor();
				resetGuidedRuntimeState();
				return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": waiting for a clean bridge placement to lock the live lane.");
			}
			if (!nearStart) {
				return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": stand on the start guide, then left click to set direction.");
			}
			return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": left click to set direction.");
		}
		// Standing on the start while an existing sequence has moved off it, is out of reach, and
		// has had no progress for 900 ms restarts the sequence at the start.
		boolean nearSequence = isPlayerNearGuidedSequence();
		if (nearStart && (guidedSequenceAnchor != null) && !startAnchor.equals(guidedSequenceAnchor) && !nearSequence && !hasRecentGuidedProgress(now)) {
			resetGuidedSequenceProgress(startAnchor, false);
			nearSequence = false;
		}
		// Away from both start and lane: without recent progress a live lane pauses and a marked
		// lane restarts; either way no plan is shown.
		if (!nearStart && !nearSequence) {
			if (!hasRecentGuidedProgress(now)) {
				if (liveStartActive) {
					clearGuidedLiveStartAnchor();
					resetGuidedRuntimeState();
					return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": live lane paused. Place the next bridge block cleanly to re-arm it.");
				}
				resetGuidedSequenceProgress(startAnchor, false);
			}
			return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": return to the start guide or the locked lane.");
		}

		// Initialised before matching so there are targets to compare, then again to rebuild the
		// preview after the cursor moved.
		ensureGuidedSequenceInitialized(startAnchor);
		applyGuidedPlacementProgress(now, startAnchor);
		ensureGuidedSequenceInitialized(startAnchor);
		if (guidedRemainingTargets.isEmpty()) {
			return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": waiting for the next guided target.");
		}

		boolean jumpSelected = config.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP;
		// The plan gets a copy of the targets, so later changes to the list do not reach it.
		return coachPlanner.buildGuidedPreviewPlan(
				new ArrayList<BlockPos>(guidedRemainingTargets),
				guidedLockedDirection,
				jumpSelected,
				now,
				buildGuidedCoachSummary(guidedLockedDirection, guidedRemainingTargets.size(), jumpSelected));
	}

	/**
	 * Summary with drill name, locked direction in lower case, and the number of visible targets.
	 */
	private String buildGuidedCoachSummary(SpeedBridgePatterns.Direction direction, int remainingTargets, boolean jumpSelected) {
		String directionName = direction == null ? "current direction" : direction.getDisplayName().toLowerCase(Locale.US);
		if (jumpSelected) {
			return config.getGuidedTrainingDisplayName() + " locked " + directionName + ". Next " + remainingTargets + " target(s) visible.";
		}
		return config.getGuidedTrainingDisplayName() + " locked " + directionName + ". Next " + remainingTargets + " target(s) visible.";
	}

	/**
	 * Detects changes of settings or start block through the runtime key and rebuilds guided
	 * state, keeping the live start if it is the same block and the locked direction if it still
	 * fits the selected variant group.
	 */
	private void syncGuidedRuntimeState(BlockPos startAnchor) {
		String nextKey = buildGuidedRuntimeKey(startAnchor);
		if (nextKey.equals(guidedRuntimeKey)) {
			return;
		}

		boolean hadRuntimeState = !guidedRuntimeKey.isEmpty();
		SpeedBridgePatterns.Direction previousDirection = guidedLockedDirection;
		BlockPos previousLiveStartAnchor = guidedLiveStartAnchor == null ? null : new BlockPos(guidedLiveStartAnchor);
		long previousLiveStartTime = guidedLiveStartTime;
		// Decided before the reset wipes the direction.
		boolean preserveDirection = previousDirection != null && isCandidateDirectionForVariantGroup(previousDirection, config.getGuidedSpeedVariantGroup());
		resetGuidedRuntimeState();
		if ((previousLiveStartAnchor != null) && (startAnchor != null) && previousLiveStartAnchor.equals(startAnchor)) {
			guidedLiveStartAnchor = previousLiveStartAnchor;
			guidedLiveStartTime = previousLiveStartTime;
		}
		guidedRuntimeKey = nextKey;
		// A fresh start clears the lock; a kept direction is restored just after and the sequence
		// restarted without clearing it.
		if (startAnchor != null) {
			resetGuidedSequenceProgress(startAnchor, true);
		}
		if (preserveDirection) {
			guidedLockedDirection = previousDirection;
			guidedDirectionLockTime = System.currentTimeMillis();
			resetGuidedSequenceProgress(startAnchor, false);
		}
		// Logs only when state existed before, not on the first build.
		if (hadRuntimeState) {
			logGuidedState("runtime reset for {}", nextKey);
		}
	}

	/**
	 * Joins every setting that shapes the lane plus the start coordinates, separated by '|', with
	 * missing in place of coordinates when there is no start.
	 */
	private String buildGuidedRuntimeKey(BlockPos startAnchor) {
		StringBuilder builder = new StringBuilder();
		builder.append(config.getCoachingMode().getId()).append('|');
		builder.append(config.getGuidedTrainingFamily().getId()).append('|');
		builder.append(config.getGuidedSpeedVariantGroup().getId()).append('|');
		builder.append(config.getGuidedSpeedMutation().getId()).append('|');
		builder.append(config.getGuidedBlocksBeforeJump()).append('|');
		builder.append(config.getGuidedDiagonalFace().getId()).append('|');
		if (startAnchor == null) {
			builder.append("missing");
		} else {
			builder.append(startAnchor.func_177958_n()).append(',');
			builder.append(startAnchor.func_177956_o()).append(',');
			builder.append(startAnchor.func_177952_p());
		}
		return builder.toString();
	}

	/**
	 * Clears the lock, live start, cursor, targets and timers, and empties the runtime key so the
	 * next sync rebuilds.
	 */
	private void resetGuidedRuntimeState() {
		guidedLockedDirection = null;
		guidedDirectionLockTime = 0L;
		clearGuidedLiveStartAnchor();
		guidedSequenceAnchor = null;
		guidedSequenceNextAnchor = null;
		guidedCursorBase = null;
		guidedJumpFlatPlacementsInCycle = 0;
		guidedJumpTransitionStage = 0;
		guidedDiagonalNextAxisIsX = getInitialGuidedDiagonalAxisIsX();
		guidedRemainingTargets.clear();
		guidedLastProcessedPlacementTime = 0L;
		guidedLastProgressTime = 0L;
		guidedAutoReturnPending = false;
		guidedRuntimeKey = "";
	}

	/**
	 * Restarts the lane from the start block, optionally dropping the lock; the cursor base
	 * becomes the start itself, so the first target is one step from it.
	 */
	private void resetGuidedSequenceProgress(BlockPos startAnchor, boolean clearDirectionLock) {
		if (clearDirectionLock) {
			guidedLockedDirection = null;
			guidedDirectionLockTime = 0L;
		}
		guidedRemainingTargets.clear();
		guidedSequenceAnchor = null;
		guidedSequenceNextAnchor = null;
		guidedCursorBase = startAnchor == null ? null : new BlockPos(startAnchor);
		guidedJumpFlatPlacementsInCycle = 0;
		guidedJumpTransitionStage = 0;
		guidedDiagonalNextAxisIsX = getInitialGuidedDiagonalAxisIsX();
		// Marks the current last placement as handled, so a placement made before the restart is
		// not matched as progress.
		guidedLastProcessedPlacementTime = lastPlacementTime;
		guidedLastProgressTime = 0L;
		guidedAutoReturnPending = false;
	}

	/**
	 * Sets the lane direction, stamps the lock time used by the auto-return arming window, and
	 * restarts the sequence.
	 */
	private void lockGuidedDirection(SpeedBridgePatterns.Direction direction, BlockPos startAnchor) {
		if (direction == null) {
			return;
		}
		guidedLockedDirection = direction;
		guidedDirectionLockTime = System.currentTimeMillis();
		resetGuidedSequenceProgress(startAnchor, false);
		logGuidedState("direction locked: {} from {}", direction.getId(), formatBlockPos(startAnchor));
	}

	/**
	 * Diagonal lanes on face B start stepping along X; all others start along Z.
	 */
	private boolean getInitialGuidedDiagonalAxisIsX() {
		return (config.getGuidedSpeedVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL)
				&& (config.getGuidedDiagonalFace() == BridgeLabConfig.GuidedDiagonalFace.FACE_B);
	}

	private void clearGuidedLiveStartAnchor() {
		guidedLiveStartAnchor = null;
		guidedLiveStartTime = 0L;
	}

    /**
     * Live start is used only when mc.func_71356_B() is false, guided speed training is selected,
     * and no start point is marked.
     */
    private boolean isGuidedMultiplayerLiveStartEnabled() {
        return this.hasPlayerAndWorld() && !this.mc.func_71356_B() && this.config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED && this.config.getGuidedTrainingFamily() == BridgeLabConfig.GuidedTrainingFamily.SPEED && !this.config.hasMarkedStartPoint();
    }

    private boolean isGuidedLiveStartActive(BlockPos startAnchor) {
        return this.isGuidedMultiplayerLiveStartEnabled() && this.guidedLiveStartAnchor != null && startAnchor != null && startAnchor.equals(this.guidedLiveStartAnchor);
    }

    /**
     * Start for lane context checks: the marked point, else a copy of the live start, without
     * arming anything.
     */
    private BlockPos getCurrentGuidedContextStartAnchor() {
        BlockPos configuredAnchor = this.getConfiguredGuidedStartAnchor();
        if (configuredAnchor != null) {
            return configuredAnchor;
        }
        return this.guidedLiveStartAnchor == null ? null : new BlockPos(this.guidedLiveStartAnchor);
    }

    /**
     * Marked start first; without one, live start handling, which may clear or arm the anchor as a
     * side effect.
     */
    private BlockPos getGuidedStartAnchor(long now) {
        BlockPos configuredAnchor = this.getConfiguredGuidedStartAnchor();
        if (configuredAnchor != null) {
            return configuredAnchor;
        }
        if (!this.isGuidedMultiplayerLiveStartEnabled()) {
            this.clearGuidedLiveStartAnchor();
            return null;
        }
        this.updateGuidedLiveStartAnchor(now);
        return this.guidedLiveStartAnchor == null ? null : new BlockPos(this.guidedLiveStartAnchor);
    }

    /**
     * Drops a live start once there is no placement within 1.2 s, no progress within 0.9 s and the
     * player is off the lane, then arms a new one if the latest placement qualifies.
     */
    private void updateGuidedLiveStartAnchor(long now) {
        if (this.guidedLiveStartAnchor != null && !this.hasRecentGuidedPlacement(now) && !this.hasRecentGuidedProgress(now) && !this.isPlayerNearGuidedSequence()) {
            this.clearGuidedLiveStartAnchor();
        }
        if (this.guidedLiveStartAnchor != null) {
            return;
        }
        if (this.isGuidedLiveStartCandidate(now)) {
            this.guidedLiveStartAnchor = new BlockPos(this.lastPlacedPos);
            this.guidedLiveStartTime = now;
            this.logGuidedState("live start armed from {}", this.formatBlockPos(this.guidedLiveStartAnchor));
        }
    }

    /**
     * A placement arms the live start only if it is within 700 ms, made with use held, counted as
     * movement, outward and not a forward run, with attack up; the window must show enough bridge
     * context and outward steps and few forward runs.
     */
    private boolean isGuidedLiveStartCandidate(long now) {
        if (!this.isGuidedMultiplayerLiveStartEnabled() || this.lastPlacedPos == null || this.lastFeatures == null || this.lastPatternSnapshot == null) {
            return false;
        }
        if (now - this.lastPlacementTime > GUIDED_LIVE_START_WINDOW_MS || !this.lastFeatures.useItemActive || !this.lastFeatures.movementEvent || this.lastFeatures.forwardRunPlacement || !this.lastFeatures.outwardExtensionPlacement || this.attackPressedEdgeThisTick || this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74312_F)) {
            return false;
        }
        // Safe mode raises each bar and also rejects plain sprinting forward without crouch or
        // backward motion.
        boolean multiplayerSafeMode = this.config.isMultiplayerSafeMode();
        double minBridgeContext = multiplayerSafeMode ? 0.28 : 0.2;
        double minOutwardRatio = multiplayerSafeMode ? 0.22 : 0.14;
        double minDiagonalRatio = multiplayerSafeMode ? 0.26 : 0.18;
        double maxForwardRatio = multiplayerSafeMode ? 0.18 : 0.28;
        if (this.lastPatternSnapshot.bridgeContextRatio < minBridgeContext || this.lastPatternSnapshot.outwardExtensionRatio < minOutwardRatio || this.lastPatternSnapshot.forwardRunRatio > maxForwardRatio) {
            return false;
        }
        if (multiplayerSafeMode && this.lastFeatures.sprintingActive && !this.lastFeatures.crouchActive && !this.lastFeatures.isMovingBackward && this.lastFeatures.playerForwardMotion >= 0.025) {
            return false;
        }
        // Diagonal groups need a diagonal step; straight groups need a straight step and a window
        // under 30% diagonal.
        if (this.config.getGuidedSpeedVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL) {
            Direction observedDirection = Direction.fromStep(Integer.signum(this.lastFeatures.dx), Integer.signum(this.lastFeatures.dz));
            return (this.lastFeatures.isDiagonal || this.lastPatternSnapshot.diagonalRatio >= minDiagonalRatio) && observedDirection != null && observedDirection.isDiagonal();
        }
        Direction observedDirection = Direction.fromStep(Integer.signum(this.lastFeatures.dx), Integer.signum(this.lastFeatures.dz));
        return observedDirection != null && !observedDirection.isDiagonal() && !this.lastFeatures.isDiagonal && this.lastPatternSnapshot.diagonalRatio < 0.3;
    }

    /**
     * Prefers the step of the last placement when it fits the group; a straight step in a diagonal
     * group is turned diagonal with the configured face; otherwise facing decides.
     */
    private Direction resolveGuidedLiveStartDirection() {
        BridgeLabConfig.GuidedSpeedVariantGroup variantGroup;
        Direction placementDirection;
        if (this.lastFeatures == null) {
            return null;
        }
        variantGroup = this.config.getGuidedSpeedVariantGroup();
        placementDirection = Direction.fromStep(Integer.signum(this.lastFeatures.dx), Integer.signum(this.lastFeatures.dz));
        if (placementDirection != null && this.isCandidateDirectionForVariantGroup(placementDirection, variantGroup)) {
            return placementDirection;
        }
        if (variantGroup == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL && !this.lastFeatures.isDiagonal) {
            Direction straightDirection = this.resolveGuidedDirectionFromFacing(BridgeLabConfig.GuidedSpeedVariantGroup.STRAIGHT);
            Direction mappedDirection = this.mapStraightDirectionToDiagonal(straightDirection, this.config.getGuidedDiagonalFace());
            if (mappedDirection != null) {
                return mappedDirection;
            }
        }
        return this.resolveGuidedDirectionFromFacing(variantGroup);
    }

    /**
     * Order of evidence: a click near the start, then for diagonals the clicked face combined with
     * facing, then facing alone, then for straight groups the clicked face.
     */
    private Direction resolveGuidedLockDirection(BlockPos startAnchor, BridgeLabConfig.GuidedSpeedVariantGroup variantGroup) {
        RayTraceSnapshot rayTrace = this.candidateRayTrace == null ? this.captureRayTrace(this.mc.field_71476_x) : this.candidateRayTrace;
        Direction clickDirection = this.resolveGuidedDirectionFromStartClick(startAnchor, rayTrace, variantGroup);
        if (clickDirection != null) {
            return clickDirection;
        }
        Direction facingDirection = this.resolveGuidedDirectionFromFacing(variantGroup);
        if (variantGroup == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL && this.isGuidedLockRayTraceRelevant(startAnchor, rayTrace)) {
            Direction faceBasedDirection = this.resolveGuidedDiagonalDirectionFromRayTrace(rayTrace, facingDirection);
            if (faceBasedDirection != null) {
                return faceBasedDirection;
            }
        }
        if (facingDirection != null) {
            return facingDirection;
        }
        if (variantGroup != BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL && rayTrace != null) {
            int[] faceVector = this.getHorizontalFaceVector(rayTrace.sideHit);
            if (faceVector != null) {
                return Direction.fromStep(faceVector[0], faceVector[1]);
            }
        }
        return null;
    }

    /**
     * Click-based direction: null unless the ray is relevant to the start, otherwise the
     * top-surface helper, then the hit face.
     */
    private Direction resolveGuidedDirectionFromStartClick(BlockPos startAnchor, RayTraceSnapshot rayTrace, BridgeLabConfig.GuidedSpeedVariantGroup variantGroup) {
        if (!this.isGuidedLockRayTraceRelevant(startAnchor, rayTrace)) {
            return null;
        }
        Direction topSurfaceDirection = this.resolveGuidedDirectionFromTopSurfaceClick(startAnchor, rayTrace, variantGroup);
        if (topSurfaceDirection != null) {
            return topSurfaceDirection;
        }
        if (variantGroup == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL) {
            return this.resolveGuidedDiagonalDirectionFromRayTrace(rayTrace, this.resolveGuidedDirectionFromFacing(variantGroup));
        }
        int[] faceVector = this.getHorizontalFaceVector(rayTrace.sideHit);
        return faceVector == null ? null : Direction.fromStep(faceVector[0], faceVector[1]);
    }

    /**
     * Top-face click on the start block: the hit offset from the centre picks the direction;
     * diagonal groups need both axes past 0.25, and straight groups take the larger axis, so
     * offsets 0.4 and -0.1 give step (1, 0).
     */
    private Direction resolveGuidedDirectionFromTopSurfaceClick(BlockPos startAnchor, RayTraceSnapshot rayTrace, BridgeLabConfig.GuidedSpeedVariantGroup variantGroup) {
        if (startAnchor == null || rayTrace == null || rayTrace.blockPos == null || rayTrace.sideHit != 1 || !startAnchor.equals(rayTrace.blockPos)) {
            return null;
        }
        double localX = rayTrace.hitX - (startAnchor.func_177958_n() + 0.5);
        double localZ = rayTrace.hitZ - (startAnchor.func_177952_p() + 0.5);
        int clickX = this.normalizeDirectionComponent(localX);
        int clickZ = this.normalizeDirectionComponent(localZ);
        if (variantGroup == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL) {
            if (clickX != 0 && clickZ != 0) {
                return Direction.fromStep(clickX, clickZ);
            }
            return null;
        }
        if (Math.abs(localX) >= Math.abs(localZ) && clickX != 0) {
            return Direction.fromStep(clickX, 0);
        }
        if (clickZ != 0) {
            return Direction.fromStep(0, clickZ);
        }
        return null;
    }

    /**
     * Builds a diagonal from a horizontal face: the face gives one axis, and facing, or else the
     * marked start yaw, or else +1, gives the other.
     */
    private Direction resolveGuidedDiagonalDirectionFromRayTrace(RayTraceSnapshot rayTrace, Direction facingDirection) {
        int[] faceVector = this.getHorizontalFaceVector(rayTrace == null ? -1 : rayTrace.sideHit);
        if (faceVector == null) {
            return null;
        }
        EntityPlayerSP player = this.mc.field_71439_g;
        if (player == null && facingDirection == null) {
            return null;
        }
        int forwardX = facingDirection == null ? 0 : facingDirection.getStepDx();
        int forwardZ = facingDirection == null ? 0 : facingDirection.getStepDz();
        if (forwardX == 0 && forwardZ == 0 && player != null) {
            double yawRad = Math.toRadians(player.field_70177_z);
            forwardX = this.normalizeDirectionComponent(-Math.sin(yawRad));
            forwardZ = this.normalizeDirectionComponent(Math.cos(yawRad));
        }
        if (faceVector[0] != 0) {
            if (forwardZ == 0) {
                forwardZ = this.normalizeDirectionComponent(Math.cos(Math.toRadians(this.config.getMarkedStartYaw())));
            }
            if (forwardZ == 0) {
                forwardZ = 1;
            }
            return Direction.fromStep(faceVector[0], forwardZ);
        }
        if (forwardX == 0) {
            forwardX = this.normalizeDirectionComponent(-Math.sin(Math.toRadians(this.config.getMarkedStartYaw())));
        }
        if (forwardX == 0) {
            forwardX = 1;
        }
        return Direction.fromStep(forwardX, faceVector[1]);
    }

    /**
     * Relevant when the hit block is within one block of the start on every axis and the hit side
     * is one of the four horizontal faces.
     */
    private boolean isGuidedLockRayTraceRelevant(BlockPos startAnchor, RayTraceSnapshot rayTrace) {
        return startAnchor != null && rayTrace != null && rayTrace.blockPos != null && Math.abs(rayTrace.blockPos.func_177958_n() - startAnchor.func_177958_n()) <= 1 && Math.abs(rayTrace.blockPos.func_177956_o() - startAnchor.func_177956_o()) <= 1 && Math.abs(rayTrace.blockPos.func_177952_p() - startAnchor.func_177952_p()) <= 1 && this.getHorizontalFaceVector(rayTrace.sideHit) != null;
    }

    /**
     * Side indices 2 to 5 map to unit X/Z steps; any other index returns null.
     */
    private int[] getHorizontalFaceVector(int sideHit) {
        switch (sideHit) {
            case 4: {
                return new int[]{-1, 0};
            }
            case 5: {
                return new int[]{1, 0};
            }
            case 2: {
                return new int[]{0, -1};
            }
            case 3: {
                return new int[]{0, 1};
            }
        }
        return null;
    }

    /**
     * Rounds to -1, 0 or 1 with a dead zone: 0.3 gives 1 and 0.2 gives 0.
     */
    private int normalizeDirectionComponent(double value) {
        if (value > 0.25) {
            return 1;
        }
        if (value < -0.25) {
            return -1;
        }
        return 0;
    }

    /**
     * Picks the allowed direction whose unit step best lines up with the facing vector from yaw;
     * the first best wins ties.
     */
    private Direction resolveGuidedDirectionFromFacing(BridgeLabConfig.GuidedSpeedVariantGroup variantGroup) {
        EntityPlayerSP player = this.mc.field_71439_g;
        if (player == null) {
            return null;
        }
        double yawRad = Math.toRadians(player.field_70177_z);
        // Facing vector from yaw: yaw 0 gives (0, 1) and yaw 90 gives (-1, 0).
        double facingX = -Math.sin(yawRad);
        double facingZ = Math.cos(yawRad);
        Direction bestDirection = null;
        double bestScore = -Double.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            if (!this.isCandidateDirectionForVariantGroup(direction, variantGroup)) continue;
            double directionLength = Math.sqrt(direction.getStepDx() * direction.getStepDx() + direction.getStepDz() * direction.getStepDz());
            if (directionLength <= 0.0) continue;
            // Dot product with the normalised step; diagonal steps are divided by the square root
            // of 2 so they compete on equal terms.
            double score = direction.getStepDx() / directionLength * facingX + direction.getStepDz() / directionLength * facingZ;
            if (bestDirection != null && !(score > bestScore)) continue;
            bestDirection = direction;
            bestScore = score;
        }
        return bestDirection;
    }

    /**
     * Diagonal groups accept only diagonal directions and other groups only straight ones; nulls
     * are rejected.
     */
    private boolean isCandidateDirectionForVariantGroup(Direction direction, BridgeLabConfig.GuidedSpeedVariantGroup variantGroup) {
        if (direction == null || variantGroup == null) {
            return false;
        }
        return variantGroup == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL ? direction.isDiagonal() : !direction.isDiagonal();
    }

    /**
     * Direction to keep across a preset switch: unchanged if it fits the new group, otherwise
     * converted between straight and diagonal.
     */
    private Direction mapGuidedDirectionForPreset(BridgeLabConfig.GuidedPreset preset) {
        if (preset == null || this.guidedLockedDirection == null) {
            return null;
        }
        if (this.isCandidateDirectionForVariantGroup(this.guidedLockedDirection, preset.getVariantGroup())) {
            return this.guidedLockedDirection;
        }
        if (preset.getVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL) {
            return this.mapStraightDirectionToDiagonal(this.guidedLockedDirection, this.config.getGuidedPresetFace(preset));
        }
        return this.mapDiagonalDirectionToStraight(this.guidedLockedDirection, this.config.getGuidedDiagonalFace());
    }

    /**
     * Adds a left or right quarter turn to the straight step; a step plus its turn gives the
     * diagonal between them.
     */
    private Direction mapStraightDirectionToDiagonal(Direction direction, BridgeLabConfig.GuidedDiagonalFace face) {
        if (direction == null || direction.isDiagonal()) {
            return direction;
        }
        Direction lateral = face == BridgeLabConfig.GuidedDiagonalFace.FACE_B ? this.rotateRight(direction) : this.rotateLeft(direction);
        if (lateral == null) {
            return null;
        }
        return Direction.fromStep(direction.getStepDx() + lateral.getStepDx(), direction.getStepDz() + lateral.getStepDz());
    }

    /**
     * Splits a diagonal into its X and Z parts; for face B it keeps the part whose right turn is
     * the other part, otherwise the part whose left turn is, with fallbacks X for face B and Z
     * otherwise.
     */
    private Direction mapDiagonalDirectionToStraight(Direction direction, BridgeLabConfig.GuidedDiagonalFace face) {
        if (direction == null || !direction.isDiagonal()) {
            return direction;
        }
        Direction xComponent = Direction.fromStep(Integer.signum(direction.getStepDx()), 0);
        Direction zComponent = Direction.fromStep(0, Integer.signum(direction.getStepDz()));
        if (xComponent == null || zComponent == null) {
            return null;
        }
        if (face == BridgeLabConfig.GuidedDiagonalFace.FACE_B) {
            if (this.rotateRight(zComponent) == xComponent) {
                return zComponent;
            }
            if (this.rotateRight(xComponent) == zComponent) {
                return xComponent;
            }
            return xComponent;
        }
        if (this.rotateLeft(zComponent) == xComponent) {
            return zComponent;
        }
        if (this.rotateLeft(xComponent) == zComponent) {
            return xComponent;
        }
        return zComponent;
    }

    /**
     * Quarter turns over the four straight directions; rotateRight undoes rotateLeft, and
     * diagonals give null.
     */
    private Direction rotateLeft(Direction direction) {
        if (direction == null || direction.isDiagonal()) {
            return null;
        }
        switch (direction) {
            case FORWARD: {
                return Direction.LEFT;
            }
            case LEFT: {
                return Direction.BACKWARD;
            }
            case BACKWARD: {
                return Direction.RIGHT;
            }
            case RIGHT: {
                return Direction.FORWARD;
            }
        }
        return null;
    }

    /**
     * Reverse of rotateLeft over the same four straight directions.
     */
    private Direction rotateRight(Direction direction) {
        if (direction == null || direction.isDiagonal()) {
            return null;
        }
        switch (direction) {
            case FORWARD: {
                return Direction.RIGHT;
            }
            case LEFT: {
                return Direction.FORWARD;
            }
            case BACKWARD: {
                return Direction.LEFT;
            }
            case RIGHT: {
                return Direction.BACKWARD;
            }
        }
        return null;
    }

    /**
     * Diagonal when the last step or 30% of the window is diagonal; otherwise the larger axis of
     * the last step, falling back to facing.
     */
    private Direction resolveAutoDetectDirection() {
        if (this.lastFeatures == null) {
            return null;
        }
        boolean diagonalContext = this.lastFeatures.isDiagonal || this.lastPatternSnapshot != null && this.lastPatternSnapshot.diagonalRatio >= 0.3;
        if (diagonalContext) {
            Direction diagonalDirection = Direction.fromStep(Integer.signum(this.lastFeatures.dx), Integer.signum(this.lastFeatures.dz));
            if (diagonalDirection != null && diagonalDirection.isDiagonal()) {
                return diagonalDirection;
            }
            return this.resolveGuidedDirectionFromFacing(BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL);
        }
        int straightDx = Integer.signum(this.lastFeatures.dx);
        int straightDz = Integer.signum(this.lastFeatures.dz);
        if (Math.abs(this.lastFeatures.dx) >= Math.abs(this.lastFeatures.dz) && straightDx != 0) {
            return Direction.fromStep(straightDx, 0);
        }
        if (straightDz != 0) {
            return Direction.fromStep(0, straightDz);
        }
        return this.resolveGuidedDirectionFromFacing(BridgeLabConfig.GuidedSpeedVariantGroup.STRAIGHT);
    }

    /**
     * Next few blocks from the last placement along the direction, using a throwaway cursor so
     * guided state is untouched.
     */
    private List<BlockPos> buildAutoDetectGhosts(BlockPos from, SpeedBridgePatterns.Direction dir) {
        if (from == null || dir == null) {
            return Collections.emptyList();
        }
        GuidedCursorState cursor = new GuidedCursorState(new BlockPos(from), 0, 0, shouldAutoDetectDiagonalStartOnX(dir));
        int ghostCount = dir.isDiagonal() ? GUIDED_DIAGONAL_NORMAL_PREVIEW_BLOCKS : GUIDED_STRAIGHT_NORMAL_PREVIEW_BLOCKS;
        List<BlockPos> ghosts = new ArrayList<>(ghostCount);
        for (int i = 0; i < ghostCount; ++i) {
            BlockPos next = advanceGuidedNormalCursor(cursor, dir);
            if (next == null) {
                break;
            }
            ghosts.add(next);
        }
        return ghosts;
    }

    /**
     * Starts a diagonal on X when sideways input and motion exceed forward by more than 0.05; near
     * ties use the larger axis of the last step.
     */
    private boolean shouldAutoDetectDiagonalStartOnX(SpeedBridgePatterns.Direction dir) {
        if (dir == null || !dir.isDiagonal() || lastFeatures == null) {
            return false;
        }
        double sideways = Math.abs(lastFeatures.moveStrafe) + Math.abs(lastFeatures.playerStrafeMotion);
        double parallel = Math.abs(lastFeatures.moveForward) + Math.abs(lastFeatures.playerForwardMotion);
        if (Math.abs(sideways - parallel) > 0.05D) {
            return sideways > parallel;
        }
        return Math.abs(lastFeatures.dx) >= Math.abs(lastFeatures.dz);
    }

    /**
     * Seeds the cursor at the start if needed and rebuilds the preview; nothing happens without a
     * lock.
     */
    private void ensureGuidedSequenceInitialized(BlockPos from) {
        if (this.guidedLockedDirection == null || from == null) {
            return;
        }
        if (this.guidedCursorBase == null) {
            this.guidedCursorBase = new BlockPos(from);
        }
        refreshGuidedPreviewTargets(from);
    }

    /**
     * Matches the newest placement to the first target once; a match removes it, advances the
     * stored cursor and rebuilds the preview, while a miss off the lane with no recent progress
     * restarts the sequence.
     */
    private void applyGuidedPlacementProgress(long now, BlockPos from) {
        if (this.lastPlacementTime <= 0L || this.lastPlacementTime == this.guidedLastProcessedPlacementTime || this.lastPlacedPos == null) {
            return;
        }
        this.guidedLastProcessedPlacementTime = this.lastPlacementTime;
        if (this.guidedRemainingTargets.isEmpty()) {
            return;
        }
        BlockPos expected = this.guidedRemainingTargets.get(0);
        if (!expected.equals(this.lastPlacedPos)) {
            // Off-target placements still on the lane, or within 900 ms of progress, leave the
            // sequence as it is.
            if (!matchesGuidedPracticeLane(from, this.lastPlacedPos, this.guidedLockedDirection) && !hasRecentGuidedProgress(now)) {
                resetGuidedSequenceProgress(from, false);
            }
            return;
        }
        BlockPos matched = this.guidedRemainingTargets.remove(0);
        this.guidedLastProgressTime = now;
        logGuidedState("progress matched {} ({} target(s) remaining)", formatBlockPos(matched), guidedRemainingTargets.size());
        // Moves the stored cursor onto the matched block, so the rebuilt preview starts one step
        // further.
        BlockPos next = advanceGuidedCursor(this.guidedLockedDirection);
        if (next != null) {
            this.guidedSequenceAnchor = new BlockPos(next);
        }
        refreshGuidedPreviewTargets(from);
        if (!this.guidedRemainingTargets.isEmpty()) {
            logGuidedState("preview extended to {}", formatBlockPos(this.guidedRemainingTargets.get(0)));
        } else {
            logGuidedState("sequence advanced to {}", formatBlockPos(this.guidedSequenceAnchor));
        }
    }

    /**
     * Refills the targets by stepping a copy of the stored cursor, so previewing does not move the
     * real cursor; the anchors become the first and last targets.
     */
    private void refreshGuidedPreviewTargets(BlockPos from) {
        this.guidedRemainingTargets.clear();
        if (from == null || this.guidedLockedDirection == null || this.guidedCursorBase == null) {
            this.guidedSequenceAnchor = null;
            this.guidedSequenceNextAnchor = null;
            return;
        }

        GuidedCursorState previewCursor = getGuidedCursorState().copy();
        int previewCount = getGuidedPreviewLength(this.guidedLockedDirection);
        for (int i = 0; i < previewCount; ++i) {
            BlockPos next = advanceGuidedCursor(previewCursor, this.guidedLockedDirection);
            if (next == null) {
                break;
            }
            this.guidedRemainingTargets.add(next);
        }
        this.guidedSequenceAnchor = this.guidedRemainingTargets.isEmpty() ? new BlockPos(this.guidedCursorBase) : new BlockPos(this.guidedRemainingTargets.get(0));
        this.guidedSequenceNextAnchor = this.guidedRemainingTargets.isEmpty() ? new BlockPos(this.guidedCursorBase) : new BlockPos(this.guidedRemainingTargets.get(this.guidedRemainingTargets.size() - 1));
    }

    /**
     * Jump mode uses the cadence tables; normal mode uses three straight or two diagonal targets.
     */
    private int getGuidedPreviewLength(SpeedBridgePatterns.Direction dir) {
        if (dir == null) {
            return 0;
        }
        if (config.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP) {
            return getGuidedJumpPreviewLength(dir);
        }
        return dir.isDiagonal() ? GUIDED_DIAGONAL_NORMAL_PREVIEW_BLOCKS : GUIDED_STRAIGHT_NORMAL_PREVIEW_BLOCKS;
    }

    private int getGuidedJumpPreviewLength(SpeedBridgePatterns.Direction dir) {
        int cadenceIndex = getGuidedJumpCadenceIndex();
        return dir.isDiagonal()
            ? GUIDED_FINAL_DIAGONAL_JUMP_PREVIEW_LENGTHS[cadenceIndex]
            : GUIDED_FINAL_STRAIGHT_JUMP_PREVIEW_LENGTHS[cadenceIndex];
    }

    /**
     * Blocks-before-jump setting clamped to 0..3, so it always indexes the preview tables.
     */
    private int getGuidedJumpCadenceIndex() {
        return Math.max(0, Math.min(3, config.getGuidedBlocksBeforeJump()));
    }

    /**
     * Flat steps before each rise: the setting plus one, doubled on diagonals since each diagonal
     * block moves along one axis; setting 2 gives 3 straight or 6 diagonal.
     */
    private int getGuidedJumpFlatPlacementsPerCycle(SpeedBridgePatterns.Direction dir) {
        int cadenceIndex = getGuidedJumpCadenceIndex();
        int baseCount = cadenceIndex + 1;
        return dir != null && dir.isDiagonal() ? baseCount * 2 : baseCount;
    }

    private GuidedCursorState getGuidedCursorState() {
        return new GuidedCursorState(this.guidedCursorBase, this.guidedJumpFlatPlacementsInCycle, this.guidedJumpTransitionStage, this.guidedDiagonalNextAxisIsX);
    }

    /**
     * Steps the stored cursor and writes its fields back only when a block was produced.
     */
    private BlockPos advanceGuidedCursor(SpeedBridgePatterns.Direction dir) {
        GuidedCursorState cursor = getGuidedCursorState();
        BlockPos next = advanceGuidedCursor(cursor, dir);
        if (next == null) {
            return null;
        }
        this.guidedCursorBase = cursor.base == null ? null : new BlockPos(cursor.base);
        this.guidedJumpFlatPlacementsInCycle = cursor.jumpFlatPlacementsInCycle;
        this.guidedJumpTransitionStage = cursor.jumpTransitionStage;
        this.guidedDiagonalNextAxisIsX = cursor.diagonalNextAxisIsX;
        return next;
    }

    /**
     * Dispatch by mutation; a missing cursor base or direction gives null.
     */
    private BlockPos advanceGuidedCursor(GuidedCursorState cursor, SpeedBridgePatterns.Direction dir) {
        if (cursor == null || cursor.base == null || dir == null) {
            return null;
        }
        if (config.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP) {
            return advanceGuidedJumpCursor(cursor, dir, getGuidedJumpFlatPlacementsPerCycle(dir));
        }
        return advanceGuidedNormalCursor(cursor, dir);
    }

    private BlockPos advanceGuidedNormalCursor(GuidedCursorState cursor, SpeedBridgePatterns.Direction dir) {
        if (dir.isDiagonal()) {
            return advanceGuidedDiagonalFlatStep(cursor, dir);
        }
        // Straight lanes move one block along the direction each step.
        BlockPos next = offsetBlock(cursor.base, dir.getStepDx(), 0, dir.getStepDz());
        cursor.base = next;
        return next;
    }

    /**
     * Flat steps until flatPerCycle is reached, then one rise straight up from the last block;
     * with 2 flats on a straight +X lane from x 0, y 64 the targets are x 1, x 2, then x 2 at y
     * 65, then x 3 at y 65.
     */
    private BlockPos advanceGuidedJumpCursor(GuidedCursorState cursor, SpeedBridgePatterns.Direction dir, int flatPerCycle) {
        if (cursor.jumpTransitionStage <= 0 && cursor.jumpFlatPlacementsInCycle < flatPerCycle) {
            BlockPos next;
            if (dir.isDiagonal()) {
                next = advanceGuidedDiagonalFlatStep(cursor, dir);
            } else {
                next = offsetBlock(cursor.base, dir.getStepDx(), 0, dir.getStepDz());
                cursor.base = next;
            }
            ++cursor.jumpFlatPlacementsInCycle;
            if (cursor.jumpFlatPlacementsInCycle >= flatPerCycle) {
                cursor.jumpTransitionStage = 1;
            }
            return next;
        }

        // After the flat run, the next target rises one block
        BlockPos rise = offsetBlock(cursor.base, 0, 1, 0);
        cursor.base = rise;
        cursor.jumpFlatPlacementsInCycle = 0;
        cursor.jumpTransitionStage = 0;
        return rise;
    }

    /**
     * Direction (1, 1) starting on X from (0, 0) gives (1, 0), (1, 1), (2, 1), (2, 2).
     */
    private BlockPos advanceGuidedDiagonalFlatStep(GuidedCursorState cursor, SpeedBridgePatterns.Direction dir) {
        // Diagonal lanes alternate single steps along X and Z
        BlockPos next = offsetBlock(cursor.base,
            cursor.diagonalNextAxisIsX ? dir.getStepDx() : 0,
            0,
            cursor.diagonalNextAxisIsX ? 0 : dir.getStepDz());
        cursor.base = next;
        cursor.diagonalNextAxisIsX = !cursor.diagonalNextAxisIsX;
        return next;
    }

    /**
     * Integer offset that returns a new position and leaves origin as it was.
     */
    private BlockPos offsetBlock(BlockPos origin, int dx, int dy, int dz) {
        return new BlockPos(origin.func_177958_n() + dx, origin.func_177956_o() + dy, origin.func_177952_p() + dz);
    }

    /**
     * In guided mode with a marked start and while mc.func_71356_B() is true, remembers placements
     * on the locked lane or near the start.
     */
    private void recordGuidedPracticePlacement(BlockPos placed) {
        if (placed == null || config.getCoachingMode() != BridgeLabConfig.CoachingMode.GUIDED || !mc.func_71356_B()) {
            return;
        }
        BlockPos start = getConfiguredGuidedStartAnchor();
        if (start == null) {
            return;
        }
        boolean hasTrackedLane = this.guidedLockedDirection != null && matchesGuidedPracticeLane(start, placed, this.guidedLockedDirection);
        if (!hasTrackedLane && !isWithinGuidedPracticeResetArea(start, placed)) {
            return;
        }
        this.guidedPracticePlacedBlocks.add(new BlockPos(placed));
    }

    /**
     * Box of 8 blocks each way horizontally and 4 vertically around the start.
     */
    private boolean isWithinGuidedPracticeResetArea(BlockPos start, BlockPos placed) {
        if (start == null || placed == null) {
            return false;
        }
        return Math.abs(placed.func_177958_n() - start.func_177958_n()) <= GUIDED_PRACTICE_RESET_HORIZONTAL_RADIUS
            && Math.abs(placed.func_177952_p() - start.func_177952_p()) <= GUIDED_PRACTICE_RESET_HORIZONTAL_RADIUS
            && Math.abs(placed.func_177956_o() - start.func_177956_o()) <= GUIDED_PRACTICE_RESET_VERTICAL_RADIUS;
    }

    /**
     * Requests a return to the start when a locked lane is in use and the player drops a block
     * below the start, at most once per 1.8 s, only while no request is pending and
     * mc.func_71356_B() is true.
     */
    private void updateGuidedAutoReturnState(long now) {
        if (!hasPlayerAndWorld() || !mc.func_71356_B() || config.getCoachingMode() != BridgeLabConfig.CoachingMode.GUIDED
            || this.guidedLockedDirection == null || this.guidedAutoReturnPending || now - this.guidedLastAutoReturnTime < GUIDED_AUTO_RETURN_COOLDOWN_MS) {
            return;
        }
        BlockPos start = getConfiguredGuidedStartAnchor();
        EntityPlayerSP player = mc.field_71439_g;
        if (start == null || player == null || !isGuidedAutoReturnArmed(start, now)) {
            return;
        }
        // A start block at Y 64 gives a threshold of 63.0 for the player's Y.
        double returnThresholdY = start.func_177956_o() - GUIDED_AUTO_RETURN_Y_DROP;
        boolean fellPastStart = player.field_70163_u <= returnThresholdY;
        boolean airborneBelowStart = player.field_70143_R >= GUIDED_AUTO_RETURN_FALL_DISTANCE && player.field_70163_u <= returnThresholdY;
        if (fellPastStart || airborneBelowStart) {
            this.guidedAutoReturnPending = true;
            logGuidedState("auto return requested at y={}", player.field_70163_u);
        }
    }

    /**
     * Armed while near the start or lane, within 900 ms of progress, within 5 s of the lock, or
     * once any practice block is tracked.
     */
    private boolean isGuidedAutoReturnArmed(BlockPos start, long now) {
        return isPlayerNearGuidedStart(start)
            || isPlayerNearGuidedSequence()
            || hasRecentGuidedProgress(now)
            || now - this.guidedDirectionLockTime <= 5000L
            || !this.guidedPracticePlacedBlocks.isEmpty();
    }

    /**
     * Zero means never, so this is false until the first placement after a reset.
     */
    private boolean hasRecentGuidedPlacement(long now) {
        return this.lastPlacementTime > 0L && now - this.lastPlacementTime <= GUIDED_RECENT_PLACEMENT_WINDOW_MS;
    }

    private boolean hasRecentGuidedProgress(long now) {
        return this.guidedLastProgressTime > 0L && now - this.guidedLastProgressTime <= GUIDED_PROGRESS_STALE_MS;
    }

    /**
     * Near any sequence anchor or preview target within 4.5 blocks; anchors equal to the start are
     * ignored so standing on the start does not count as being on the lane.
     */
    private boolean isPlayerNearGuidedSequence() {
        BlockPos start = getCurrentGuidedContextStartAnchor();
        boolean nearAnchor = this.guidedSequenceAnchor != null
            && (start == null || !this.guidedSequenceAnchor.equals(start))
            && isPlayerNearBlock(this.guidedSequenceAnchor, GUIDED_SEQUENCE_CONTEXT_DISTANCE_SQ);
        boolean nearNext = this.guidedSequenceNextAnchor != null
            && (start == null || !this.guidedSequenceNextAnchor.equals(start))
            && isPlayerNearBlock(this.guidedSequenceNextAnchor, GUIDED_SEQUENCE_CONTEXT_DISTANCE_SQ);
        if (nearAnchor || nearNext) {
            return true;
        }
        for (BlockPos remaining : this.guidedRemainingTargets) {
            if (isPlayerNearBlock(remaining, GUIDED_SEQUENCE_CONTEXT_DISTANCE_SQ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Squared distance from the player to the block centre.
     */
    private boolean isPlayerNearBlock(BlockPos target, double maxDistanceSq) {
        EntityPlayerSP player = mc.field_71439_g;
        return player != null
            && target != null
            && player.func_70092_e(target.func_177958_n() + 0.5D, target.func_177956_o() + 0.5D, target.func_177952_p() + 0.5D) <= maxDistanceSq;
    }

    /**
     * Lane test from the start: the start column always matches; straight lanes need the same
     * cross axis and no backward offset; diagonal lanes need both projections non-negative and
     * within one of each other, so (3, -2) on step (1, -1) gives 3 and 2 and matches.
     */
    private boolean matchesGuidedPracticeLane(BlockPos start, BlockPos placed, SpeedBridgePatterns.Direction dir) {
        if (start == null || placed == null || dir == null) {
            return false;
        }
        int relativeX = placed.func_177958_n() - start.func_177958_n();
        int relativeZ = placed.func_177952_p() - start.func_177952_p();
        if (relativeX == 0 && relativeZ == 0) {
            return true;
        }
        int stepX = dir.getStepDx();
        int stepZ = dir.getStepDz();
        if (stepX == 0 && stepZ == 0) {
            return false;
        }
        if (stepX != 0 && stepZ != 0) {
            int projectedX = relativeX * stepX;
            int projectedZ = relativeZ * stepZ;
            return projectedX >= 0 && projectedZ >= 0 && Math.abs(projectedX - projectedZ) <= 1;
        }
        if (stepX != 0) {
            return relativeZ == 0 && relativeX / stepX >= 0;
        }
        return relativeX == 0 && relativeZ / stepZ >= 0;
    }

    /**
     * On the start when within 1.5 blocks horizontally of its centre and with the player's Y
     * within 1.35 of the block's top.
     */
    private boolean isPlayerNearGuidedStart(BlockPos start) {
        EntityPlayerSP player = mc.field_71439_g;
        if (player == null || start == null) {
            return false;
        }
        double dx = (start.func_177958_n() + 0.5D) - player.field_70165_t;
        double dz = (start.func_177952_p() + 0.5D) - player.field_70161_v;
        return dx * dx + dz * dz <= GUIDED_START_HORIZONTAL_RADIUS_SQ && Math.abs(player.field_70163_u - (start.func_177956_o() + 1.0D)) <= GUIDED_START_VERTICAL_TOLERANCE;
    }

    /**
     * Prefixes [guided]; skipped without a config or when debug logging is off.
     */
    private void logGuidedState(String message, Object... args) {
        if (config == null || !config.isDebugLoggingEnabled()) {
            return;
        }
        LOGGER.info("[guided] " + message, args);
    }

    private String formatBlockPos(BlockPos pos) {
        if (pos == null) {
            return "null";
        }
        return pos.func_177958_n() + "," + pos.func_177956_o() + "," + pos.func_177952_p();
    }

    /**
     * Coordinates are floored, so a marked X of -3.2 becomes -4 and a marked Y of 65.0 puts the
     * anchor at 64.
     */
    private BlockPos getConfiguredGuidedStartAnchor() {
        if (!config.hasMarkedStartPoint()) {
            return null;
        }
        // The anchor is the support block one below the marked position
        int blockX = (int)Math.floor(config.getMarkedStartX());
        int blockZ = (int)Math.floor(config.getMarkedStartZ());
        double markedY = config.getMarkedStartY();
        int supportY = (int)(Math.floor(markedY) - 1.0D);
        return new BlockPos(blockX, supportY, blockZ);
    }

    /**
     * Shown only in guided mode with a marked start; a live start gets no platform.
     */
    private boolean shouldRenderGuidedStartPlatform() {
        return hasPlayerAndWorld()
            && config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED
            && getConfiguredGuidedStartAnchor() != null;
    }

/**
 * Draws the start block outline, a top plate, two foot pads and a direction marker; the plate and
 * marker colours change once a direction is locked.
 */
private void renderGuidedStartPlatform() {
        BlockPos startAnchor = getConfiguredGuidedStartAnchor();
        if (startAnchor == null || mc.field_71439_g == null) {
            return;
        }

        double distanceSq = mc.field_71439_g.func_70092_e(
            startAnchor.func_177958_n() + 0.5D,
            startAnchor.func_177956_o() + 0.5D,
            startAnchor.func_177952_p() + 0.5D
        );
        if (distanceSq > GUIDED_PLATFORM_RENDER_DISTANCE_SQ) {
            return;
        }

        // Boxes are grown by a thousandth or two so they draw just outside the faces beneath them.
        AxisAlignedBB floorBox = new AxisAlignedBB(
            startAnchor.func_177958_n(), startAnchor.func_177956_o(), startAnchor.func_177952_p(),
            startAnchor.func_177958_n() + 1.0D, startAnchor.func_177956_o() + 1.0D, startAnchor.func_177952_p() + 1.0D
        ).func_72314_b(0.002D, 0.002D, 0.002D);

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
     * Small centred marker before a lock; afterwards it moves toward the locked edge, or toward
     * the corner for diagonals, so a +X lock puts it at 0.74 to 0.92 on X.
     */
    private AxisAlignedBB createGuidedDirectionMarkerBox(BlockPos startAnchor) {
        double minX = startAnchor.func_177958_n() + 0.41D;
        double maxX = startAnchor.func_177958_n() + 0.59D;
        double minZ = startAnchor.func_177952_p() + 0.41D;
        double maxZ = startAnchor.func_177952_p() + 0.59D;

        if (guidedLockedDirection != null) {
            int stepX = guidedLockedDirection.getStepDx();
            int stepZ = guidedLockedDirection.getStepDz();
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
     * Display labels; all three helpers use the same text and show null or unmatched values as
     * Idle.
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

    /**
     * Value as last pruned, without pruning now.
     */
    public int getPlacementsInLastSecond() {
        return placementsPerSecond;
    }

    /**
     * Prunes against the current time first, so the count drops once placements stop.
     */
    public int getPlacementsPerSecond() {
        pruneQueue(placementTimestamps, System.currentTimeMillis(), INPUT_WINDOW_MS);
        placementsPerSecond = placementTimestamps.size();
        return placementsPerSecond;
    }

    /**
     * Mean of the stored positive intervals, 0 when there are none: 200 and 300 give 250.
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

    /**
     * Null until the first placement.
     */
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
     * Status line per mode: guided explains what is missing before the plan is active, then
     * prefixes Go or Hold by coach readiness; auto detect needs an active plan outside IDLE.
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
            // May arm or clear a live start as a side effect.
            BlockPos startAnchor = getGuidedStartAnchor(now);
            boolean liveStartEnabled = isGuidedMultiplayerLiveStartEnabled();
            if (startAnchor == null) {
                return liveStartEnabled
                    ? "Guided " + config.getGuidedTrainingDisplayName() + " ready: place a clean bridge block to arm the live lane."
                    : "Guided speed training is blocked: set the start point first.";
            }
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
            // Once a placement exists, Go or Hold follows the coach timing.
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
     * Next-block text: guided explains missing steps first, and any mode with a primary ghost
     * prints its coordinates.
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
            return String.format(Locale.US, "Next block: %d, %d, %d",
                primaryGhost.func_177958_n(), primaryGhost.func_177956_o(), primaryGhost.func_177952_p());
        }
        return "Next block: waiting for a straight or diagonal bridge lane";
    }

    /**
     * Short pattern label for the mode; auto detect uses the plan's pattern name while the plan is
     * active.
     */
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

    /**
     * A copy, so callers cannot change the stored history.
     */
    public Deque<Long> getIntervalHistory() {
        return new ArrayDeque<Long>(intervalHistory);
    }

    /**
     * The event only during the tick that produced it.
     */
    public PlacementEvent getPlacementEvent() {
        return placementDetected ? lastPlacementEvent : null;
    }

    /**
     * A copy in insertion order.
     */
    public List<BlockPos> getTrackedGuidedPracticeBlocksSnapshot() {
        return new ArrayList<BlockPos>(guidedPracticePlacedBlocks);
    }

    public void clearTrackedGuidedPracticeBlocks() {
        guidedPracticePlacedBlocks.clear();
    }

    /**
     * Restarts the guided sequence at the current start, optionally dropping the lock.
     */
    public void resetGuidedDrillState(boolean clearDirectionLock) {
        resetGuidedSequenceProgress(getGuidedStartAnchor(System.currentTimeMillis()), clearDirectionLock);
    }

    /**
     * Returns true once per request and clears it.
     */
    public boolean consumeGuidedAutoReturnRequest() {
        if (!guidedAutoReturnPending) {
            return false;
        }
        guidedAutoReturnPending = false;
        return true;
    }

    /**
     * Stamps the cooldown and restarts the lane at the marked start.
     */
    public void onGuidedAutoReturnedToStart() {
        guidedLastAutoReturnTime = System.currentTimeMillis();
        resetGuidedSequenceProgress(getConfiguredGuidedStartAnchor(), false);
    }

    /**
     * A moved start invalidates tracked blocks and all guided state.
     */
    public void onMarkedStartPointChanged() {
        clearTrackedGuidedPracticeBlocks();
        resetGuidedRuntimeState();
    }

    /**
     * Works out the kept direction before the preset changes the group, then restores it and
     * restarts the sequence.
     */
    public String applyGuidedPreset(BridgeLabConfig.GuidedPreset preset) {
        if (preset == null) {
            return "";
        }
        SpeedBridgePatterns.Direction preservedDirection = mapGuidedDirectionForPreset(preset);
        config.applyGuidedPreset(preset);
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
     * Full reset of detection, coaching and guided state, including tracked practice blocks, which
     * the inactivity reset keeps.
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
        stateChangeTime = System.currentTimeMillis();
        lastPlacementYaw = 0.0F;
        lastPlacedPos = null;
        candidatePos = null;
        candidateWasAir = false;
        candidateValid = false;
        candidateRayTrace = null;
        lastPlacementEvent = null;
        lastFeatures = null;
        lastPatternSnapshot = new PatternWindow.Snapshot();
        lastDebugSnapshot = new DebugSnapshot();
        lastPlacementMode = PlacementMode.IDLE;
        lastPlacementClassification = PlacementClassification.IDLE;
        lastHint = "Waiting for confirmed placements.";
        lastSpeedBridgeMatch = null;
        lastClassifierCoachPlan = BridgeLabPlanner.CoachPlan.none("Place a few blocks to start the coach.");
        speedBridgeMatcher.reset();
        coachPlanner.reset();
        lastCoachPlan = BridgeLabPlanner.CoachPlan.none("Place a few blocks to start the coach.");
        smoothedSpeedBridgeScore = 0.0D;
        smoothedOneStackScore = 0.0D;
        smoothedConfidence = 0.0D;
        forwardRunBlockUntilMs = 0L;
        lastCoachingMode = config.getCoachingMode();
        attackPressedEdgeThisTick = false;
        previousAttackKeyDown = false;
        clearTrackedGuidedPracticeBlocks();
        resetGuidedRuntimeState();
    }

    /**
     * Rebuilds the debug snapshot with live key states; without features it shows zeros, otherwise
     * the last mode, smoothed confidence and last window.
     */
    private void refreshDebugSnapshot(long now) {
        PlacementFeatureExtractor.PlacementFeatures features = lastFeatures;
        PatternWindow.Snapshot snapshot = lastPatternSnapshot == null ? new PatternWindow.Snapshot()
                : lastPatternSnapshot;
        boolean crouchActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74311_E);
        boolean jumpActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74314_A);
        boolean useItemActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74313_G);
        boolean forwardActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74351_w);
        boolean backActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74368_y);
        boolean leftActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74370_x);
        boolean rightActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74366_z);

        if (features == null) {
            lastDebugSnapshot = new DebugSnapshot(
                    PlacementMode.IDLE,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0L,
                    crouchActive,
                    jumpActive,
                    useItemActive,
                    forwardActive,
                    backActive,
                    leftActive,
                    rightActive,
                    lastHint == null || lastHint.isEmpty() ? "Waiting for confirmed placements." : lastHint);
            return;
        }

        // Falls back to the state's mode when no mode was recorded.
        PlacementMode debugMode = lastPlacementMode != null ? lastPlacementMode : toMode(currentState);
        double confidence = smoothedConfidence;

        lastDebugSnapshot = new DebugSnapshot(
                debugMode,
                confidence,
                snapshot.horizontalTrend,
                snapshot.verticalTrend,
                snapshot.crouchRatio,
                snapshot.crouchRhythmConsistency,
                snapshot.useRhythmConsistency,
                snapshot.jumpRatio,
                snapshot.outwardExtensionRatio,
                snapshot.staircaseRatio,
                snapshot.sameColumnRatio,
                lastInterval,
                crouchActive,
                jumpActive,
                useItemActive,
                forwardActive,
                backActive,
                leftActive,
                rightActive,
                lastHint == null || lastHint.isEmpty()
                        ? buildRhythmReason(debugMode, snapshot,
                                new ModeScores(smoothedSpeedBridgeScore, smoothedOneStackScore),
                                computeRhythmIdleEntryScores(snapshot,
                                        new ModeScores(smoothedSpeedBridgeScore, smoothedOneStackScore),
                                        new ModeScores(smoothedSpeedBridgeScore, smoothedOneStackScore)),
                                features, isRhythmForwardRunPlacement(snapshot, features, now), lastSpeedBridgeMatch)
                        : lastHint);
    }

    /**
     * Reason text: exact match, forward run and data collection take priority, then a mode
     * summary, then for idle which startup is closest and why it has not committed.
     */
    private String buildRhythmReason(PlacementMode mode,
            PatternWindow.Snapshot snapshot,
            ModeScores stableScores,
            ModeScores idleEntryScores,
            PlacementFeatureExtractor.PlacementFeatures features,
            boolean forwardRunPlacement,
            SpeedBridgePatternMatcher.SpeedBridgeMatch speedBridgeMatch) {
        String context = buildContextSuffix(features);
        if (speedBridgeMatch != null) {
            return "Speed Bridge exact: " + speedBridgeMatch.describe() + context + ".";
        }
        if (forwardRunPlacement) {
            return "Idle: true forward-running placement under or ahead of the player is intentionally kept out of bridge modes"
                    + context
                    + ".";
        }
        if (!isRhythmIdleEntryEligible(snapshot)) {
            // The 3 shown is the minimum placement count for idle entry.
            return String.format(Locale.US,
                    "Idle: collecting rhythm data (%d/%d placements, %d movement events)%s.",
                    snapshot.sampleCount,
                    3,
                    snapshot.movementCount,
                    context);
        }
        if (mode == PlacementMode.ONE_STACK) {
            return String.format(Locale.US,
                    "One Stack: %.2f moves/jump, jump std %.0f ms, placement std %.0f ms, vertical gain %.0f%%%s.",
                    snapshot.movesPerJump,
                    snapshot.jumpIntervalStdDev,
                    snapshot.placementIntervalStdDev,
                    snapshot.verticalGainRatio * 100.0D,
                    context);
        }
        if (mode == PlacementMode.SPEED_BRIDGE) {
            return String.format(Locale.US,
                    "Speed Bridge: %.2f moves/jump, horizontal dominance %.2fx, placement std %.0f ms, vertical gain %.0f%%%s.",
                    snapshot.movesPerJump,
                    snapshot.horizontalDominance,
                    snapshot.placementIntervalStdDev,
                    snapshot.verticalGainRatio * 100.0D,
                    context);
        }

        boolean earlyWindow = isRhythmEarlyEntryWindow(snapshot);
        double requiredScore = earlyWindow ? IDLE_EARLY_ENTRY_SCORE : IDLE_ENTRY_SCORE;
        // The idle explanation follows the stronger entry score; ties go to one-stack.
        if (idleEntryScores.oneStackScore >= idleEntryScores.speedBridgeScore) {
            if (snapshot.jumpCount < 2 && earlyWindow) {
                return String.format(Locale.US,
                        "Idle: one-stack startup is forming, but it still needs one more clear jump/stair step to leave idle%s.",
                        context);
            }
            if (idleEntryScores.oneStackScore >= requiredScore) {
                return String.format(Locale.US,
                        "Idle: one-stack startup is already above the %.0f%% floor, but the competing speed score is still too close to commit%s.",
                        requiredScore * 100.0D,
                        context);
            }
            return String.format(Locale.US,
                    "Idle: one-stack startup is visible, but entry score %.0f%% is still below the %d%% commit gate%s.",
                    idleEntryScores.oneStackScore * 100.0D,
                    (int) Math.round(requiredScore * 100.0D),
                    context);
        }
        if (earlyWindow) {
            if (idleEntryScores.speedBridgeScore >= requiredScore) {
                return String.format(Locale.US,
                        "Idle: speed-bridge startup is above the %.0f%% floor, but the staircase score is still too close to separate cleanly%s.",
                        requiredScore * 100.0D,
                        context);
            }
            return String.format(Locale.US,
                    "Idle: speed-bridge startup is visible, but entry score %.0f%% is still below the %d%% commit gate%s.",
                    idleEntryScores.speedBridgeScore * 100.0D,
                    (int) Math.round(requiredScore * 100.0D),
                    context);
        }
        if (stableScores.oneStackScore >= stableScores.speedBridgeScore) {
            return String.format(Locale.US,
                    "Idle: one-stack rhythm is close, but jump std %.0f ms and vertical gain %.0f%% are not stable enough yet%s.",
                    snapshot.jumpIntervalStdDev,
                    snapshot.verticalGainRatio * 100.0D,
                    context);
        }
        return String.format(Locale.US,
                "Idle: movement is active, but %.2f moves/jump and placement std %.0f ms do not form a stable speed-bridge window yet%s.",
                snapshot.movesPerJump,
                snapshot.placementIntervalStdDev,
                context);
    }

    /**
     * Guided status for the placement reason: missing start, missing lock, extending targets, or
     * the visible target count.
     */
    private String buildGuidedPlacementReason() {
        String drillName = config.getGuidedTrainingDisplayName();
        BlockPos startAnchor = getGuidedStartAnchor(System.currentTimeMillis());
        if (startAnchor == null) {
            return isGuidedMultiplayerLiveStartEnabled()
                    ? "Guided " + drillName + ": waiting for the first clean bridge placement."
                    : "Guided " + drillName + ": waiting for a marked practice start.";
        }
        if (guidedLockedDirection == null) {
            return isGuidedLiveStartActive(startAnchor)
                    ? "Guided " + drillName + ": waiting for live lane direction lock."
                    : "Guided " + drillName + ": waiting for direction lock.";
        }
        if (guidedRemainingTargets.isEmpty()) {
            return "Guided " + drillName + ": locked "
                    + guidedLockedDirection.getDisplayName().toLowerCase(Locale.US)
                    + ", extending the next drill targets.";
        }
        return "Guided " + drillName + ": locked "
                + guidedLockedDirection.getDisplayName().toLowerCase(Locale.US)
                + ", next " + guidedRemainingTargets.size() + " target(s) visible.";
    }

    /**
     * Takes the new score while the old one is 0 or less; otherwise 58% old and 42% new, so 0.5
     * then 0.8 gives 0.626.
     */
    private double smoothScore(double previousScore, double nextScore) {
        return previousScore <= 0.0D ? nextScore : previousScore * (1.0D - SCORE_SMOOTHING) + nextScore * SCORE_SMOOTHING;
    }

    /**
     * 72% raw and 28% smoothed, clamped: 0.9 and 0.5 give 0.788.
     */
    private double blendScore(double rawScore, double smoothedScore) {
        return clamp01(rawScore * 0.72D + smoothedScore * 0.28D);
    }

    /**
     * Fixed sentences per mode for the threshold classifier; idle cases are ordered forward run,
     * too few samples, then which score leads.
     */
    private String buildReason(PlacementMode mode,
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            double speedBridgeScore,
            double oneStackScore,
            boolean forwardRunPlacement) {
        String context = buildContextSuffix(features);
        double rhythmStability = getRhythmStability(snapshot);
        if (mode == PlacementMode.ONE_STACK) {
            return "One Stack: repeated upward staircase gain is staying competitive with horizontal movement and the recent rhythm is stable enough to commit"
                    + context
                    + ".";
        }
        if (mode == PlacementMode.SPEED_BRIDGE) {
            return "Speed Bridge: horizontal extension is still dominating the recent window, so one upward placement is not enough to break the bridge pattern"
                    + context
                    + ".";
        }
        if (forwardRunPlacement) {
            return "Idle: forward placing under or ahead of the player is intentionally kept out of Speed Bridge"
                    + context
                    + ".";
        }
        if (snapshot.sampleCount < MIN_PATTERN_SAMPLES) {
            return "Idle: waiting for 2-3 confirmed placements so the pattern can stabilize"
                    + context
                    + ".";
        }
        if (oneStackScore > speedBridgeScore) {
            // Stability under 0.42 is described as inconsistent, otherwise as mixed.
            return rhythmStability < 0.42D
                    ? "Idle: upward gain is present, but the staircase rhythm is still too inconsistent to commit"
                            + context
                            + "."
                    : "Idle: upward gain is present, but the staircase evidence is still too mixed to commit"
                            + context
                            + ".";
        }
        if (speedBridgeScore > oneStackScore) {
            return "Idle: horizontal extension is present, but the bridge pattern is not stable enough yet"
                    + context
                    + ".";
        }
        return "Idle: the recent placement window is too mixed to commit" + context + ".";
    }

    /**
     * First matching context wins: diagonal staircase, diagonal, backward, strafing, then forward.
     */
    private String buildContextSuffix(PlacementFeatureExtractor.PlacementFeatures features) {
        if (features == null) {
            return "";
        }
        if (features.isDiagonal && features.staircasePlacement) {
            return " in a diagonal staircase context";
        }
        if (features.isDiagonal) {
            return " in a diagonal context";
        }
        if (features.isMovingBackward) {
            return " while moving backward";
        }
        if (features.isStrafing) {
            return " while strafing";
        }
        if (features.forwardKeyDown) {
            return " while moving forward";
        }
        return "";
    }

    /**
     * Guided shows a plan only when a start exists; auto detect only outside IDLE.
     */
    private boolean shouldRenderCoachPlan() {
        if (!hasPlayerAndWorld() || lastCoachPlan == null || !lastCoachPlan.isActive()) {
            return false;
        }

        BridgeLabConfig.CoachingMode coachingMode = config.getCoachingMode();
        if (coachingMode == BridgeLabConfig.CoachingMode.OFF) {
            return false;
        }
        if (coachingMode == BridgeLabConfig.CoachingMode.GUIDED) {
            return getGuidedStartAnchor(System.currentTimeMillis()) != null;
        }
        return currentState != BridgingState.IDLE;
    }

    /**
     * Ready means the expected next-placement time has come: at least max(55, target interval
     * times (1 minus tolerance)) ms since the last placement, so 250 ms and 0.2 give 200 ms;
     * before any guided placement it means locked, holding blocks and standing on the start.
     */
    private boolean isCoachReady(long now) {
        BridgeLabConfig.CoachingMode coachingMode = config.getCoachingMode();
        if (coachingMode == BridgeLabConfig.CoachingMode.OFF
                || lastCoachPlan == null
                || !lastCoachPlan.isActive()) {
            return false;
        }
        if (coachingMode == BridgeLabConfig.CoachingMode.GUIDED && lastPlacementTime <= 0L) {
            BlockPos startAnchor = getGuidedStartAnchor(now);
            return guidedLockedDirection != null
                    && startAnchor != null
                    && isHoldingPlaceableBlock()
                    && isPlayerNearGuidedStart(startAnchor);
        }
        if (lastPlacementTime <= 0L) {
            return false;
        }
        // Auto detect also needs a smoothed confidence of 0.42.
        if (coachingMode == BridgeLabConfig.CoachingMode.AUTO_DETECT
                && (currentState == BridgingState.IDLE || smoothedConfidence < 0.42D)) {
            return false;
        }

        long elapsed = Math.max(0L, now - lastPlacementTime);
        long leadWindow = Math.max(55L,
                Math.round(config.getTargetIntervalMs() * (1.0D - config.getTolerancePercent())));
        return elapsed >= leadWindow;
    }

    /**
     * Draws each ghost within 8 blocks; air cells use a full cube, and filled cells use their own
     * box and count as blocked.
     */
    private void renderCoachPlan(long now) {
        if (lastCoachPlan == null || !lastCoachPlan.isActive() || mc.field_71439_g == null) {
            return;
        }

        for (int i = 0; i < lastCoachPlan.getGhostCount(); i++) {
            BlockPos ghostPos = lastCoachPlan.ghostPositions.get(i);
            double centerDistanceSq = mc.field_71439_g.func_70092_e(
                    ghostPos.func_177958_n() + 0.5D,
                    ghostPos.func_177956_o() + 0.5D,
                    ghostPos.func_177952_p() + 0.5D);
            if (centerDistanceSq > 64.0D) {
                continue;
            }

            AxisAlignedBB boundingBox = mc.field_71441_e.func_175623_d(ghostPos)
                    ? new AxisAlignedBB(
                            ghostPos.func_177958_n(),
                            ghostPos.func_177956_o(),
                            ghostPos.func_177952_p(),
                            ghostPos.func_177958_n() + 1.0D,
                            ghostPos.func_177956_o() + 1.0D,
                            ghostPos.func_177952_p() + 1.0D)
                    : getBoundingBox(ghostPos);
            if (boundingBox == null) {
                continue;
            }

            boolean blocked = !mc.field_71441_e.func_175623_d(ghostPos);
            boolean ready = !blocked && isCoachReady(now);
            boolean futureGuidedGhost = config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED
                    && i > 0;
            int color;
            int fillAlpha;
            int lineAlpha;
            // The first ghost, and every ghost outside guided mode, uses the strong palette; later
            // guided ghosts use fainter ones, and within each blocked beats ready beats waiting.
            if (i == 0 || !futureGuidedGhost) {
                color = blocked ? 0xD85C5C : ready ? 0x71E58A : 0xE0A24B;
                fillAlpha = blocked ? 46 : ready ? 60 : 34;
                lineAlpha = blocked ? 170 : ready ? 210 : 180;
            } else {
                color = blocked ? 0xD85C5C : ready ? 0x67C8FF : 0x7AA1C2;
                fillAlpha = blocked ? 22 : ready ? 20 : 14;
                lineAlpha = blocked ? 85 : ready ? 130 : 105;
            }

            AxisAlignedBB expanded = boundingBox.func_72314_b(0.002D, 0.002D, 0.002D);
            drawFilledBox(expanded, color, fillAlpha);
            RenderGlobal.func_181563_a(
                    expanded,
                    (color >> 16) & 255,
                    (color >> 8) & 255,
                    color & 255,
                    lineAlpha);
        }
    }

    /**
     * Draws the box's six faces as one batch in a single translucent colour, with alpha given as
     * 0..255.
     */
    private void drawFilledBox(AxisAlignedBB box, int color, int alpha) {
        Tessellator tessellator = Tessellator.func_178181_a();
        WorldRenderer worldRenderer = tessellator.func_178180_c();
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        float alphaValue = alpha / 255.0F;

        // Draw mode 7 is GL_QUADS in OpenGL, so every four vertices make one face; each vertex
        // gets a position and then a colour.
        worldRenderer.func_181668_a(7, DefaultVertexFormats.field_181706_f);

        // North.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // South.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // West.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // East.
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // Top.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // Bottom.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // Ends the batch and draws it.
        tessellator.func_78381_a();
    }
}
