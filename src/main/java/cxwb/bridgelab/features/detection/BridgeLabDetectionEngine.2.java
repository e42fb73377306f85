package cxwb.bridgelab.features.detection;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.planning.BridgeLabPlanner;
import java.util.Deque;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.util.BlockPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records block placements and classifies the player's bridging mode from the
 * recent placement pattern.
 */
public class BridgeLabDetectionEngine {
    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");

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

    public enum ClickMode {
        PLACEMENT
    }

    /**
     * Result of one analysis pass. The confidence and both scores are the smoothed values, not the
     * raw ones.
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

    private void recordPlacement(long timestamp, BlockPos pos) {
        // Without a player nothing is recorded, and lastPlacementTime keeps its old value.
        EntityPlayerSP player = this.mc.field_71439_g;

        if (player == null) {
            return;
        }

        // The first placement after reset has no predecessor and gets interval 0. Such zero
        // intervals are kept out of intervalHistory below.
        long interval = this.lastPlacementTime > 0L ? timestamp - this.lastPlacementTime : 0L;
        // Each key lookup passes null to isKeyDown when field_71474_y is null, instead of
        // dereferencing it.
        boolean crouchActive = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74311_E);
        boolean jumpActive = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74314_A);
        boolean useItemActive = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74313_G);
        boolean forwardKeyDown = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74351_w);
        boolean backKeyDown = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74368_y);
        boolean leftKeyDown = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74370_x);
        boolean rightKeyDown = isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74366_z);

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

        this.patternWindow.add(features);

        PatternWindow.Snapshot snapshot = this.patternWindow.snapshot();
        // In guided coaching the matcher is not fed at all, and the match stays null for the
        // analysis, planner and log.
        this.lastSpeedBridgeMatch = this.config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED
                ? null
                : this.speedBridgeMatcher.recordPlacement(features);
        // Analysis runs before the last* fields below are overwritten. The extractor and the
        // analysis must still see the previous placement's time, yaw, position and features, or
        // the interval and deltas would compare the placement with itself.
        PlacementAnalysis analysis = analyzePlacement(snapshot, features, this.lastSpeedBridgeMatch);
        // -1 marks a placement with no candidate ray trace.
        int faceHit = this.candidateRayTrace == null ? -1 : this.candidateRayTrace.sideHit;
        this.lastPlacementTime = timestamp;
        this.lastInterval = interval;
        this.lastPlacementYaw = player.field_70177_z;
        // Stored as a new BlockPos rather than the caller's instance.
        this.lastPlacedPos = new BlockPos(pos);
        this.lastFeatures = features;
        this.lastPatternSnapshot = snapshot;
        this.lastPlacementMode = analysis.mode;
        this.lastPlacementClassification = analysis.classification;
        this.lastHint = analysis.reason;
        // currentState is not changed in this method, so the plan sees the state held before this
        // placement.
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

        // After pruning with a 1000 ms window, the remaining count is reported as placements per
        // second.
        this.placementTimestamps.addLast(timestamp);
        pruneQueue(this.placementTimestamps, timestamp, 1000L);
        this.placementsPerSecond = this.placementTimestamps.size();

        if (interval > 0L) {
            this.intervalHistory.addLast(interval);
            // History is capped at 100 intervals; the oldest are dropped first.
            while (this.intervalHistory.size() > 100) {
                this.intervalHistory.removeFirst();
            }
        }
        recordGuidedPracticePlacement(pos);

        this.placementTraces.addLast(new PlacementTrace(pos, timestamp, analysis.classification));
        // Only the newest 80 traces are kept.
        while (this.placementTraces.size() > 80) {
            this.placementTraces.removeFirst();
        }

        // X and Z are measured from the block centre (+0.5). A block at 10 against a player value
        // of 10.3 gives 0.2. Y compares the block's base with a point 0.1 below the player value.
        double playerOffsetX = pos.func_177958_n() + 0.5D - player.field_70165_t;
        double playerOffsetY = pos.func_177956_o() - (player.field_70163_u - 0.1D);
        double playerOffsetZ = pos.func_177952_p() + 0.5D - player.field_70161_v;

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

    private PlacementAnalysis analyzePlacement(PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            SpeedBridgePatternMatcher.SpeedBridgeMatch speedBridgeMatch) {
        // Captured before resolving the new mode, so the displayed score can tell an entry from
        // IDLE apart from a held mode.
        PlacementMode currentModeBeforeAnalysis = toMode(this.currentState);
        // Without features, the wall clock stands in for the placement time.
        long timestamp = features == null ? System.currentTimeMillis() : features.timestamp;
        ModeScores rawScores = computeRhythmModeScores(snapshot);
        // Exponential smoothing: each placement moves the stored score 20% of the way to the raw
        // score. Going from 0.50 toward a raw 1.00 gives 0.60, so a single odd placement cannot
        // flip the mode.
        this.smoothedSpeedBridgeScore = lerp(this.smoothedSpeedBridgeScore, rawScores.speedBridgeScore, 0.2D);
        this.smoothedOneStackScore = lerp(this.smoothedOneStackScore, rawScores.oneStackScore, 0.2D);
        ModeScores stableScores = new ModeScores(this.smoothedSpeedBridgeScore, this.smoothedOneStackScore);
        ModeScores idleEntryScores = computeRhythmIdleEntryScores(snapshot, rawScores, stableScores);
        // The latch is updated before it is queried, so the current placement already counts
        // toward the forward-run decision.
        updateRhythmForwardRunLatch(snapshot, features, timestamp);
        boolean forwardRunPlacement = isRhythmForwardRunPlacement(snapshot, features, timestamp);
        PlacementMode mode = resolveRhythmStableMode(snapshot, stableScores, idleEntryScores, timestamp,
                forwardRunPlacement, speedBridgeMatch);
        double displayedModeScore = getDisplayedModeScore(mode, stableScores, idleEntryScores, snapshot,
                currentModeBeforeAnalysis == PlacementMode.IDLE);
        // A speed-bridge pattern match acts as a floor. Neither the displayed score nor the target
        // confidence can fall below the matcher's confidence.
        if (speedBridgeMatch != null) {
            displayedModeScore = Math.max(displayedModeScore, speedBridgeMatch.getConfidence());
        }
        // In IDLE, confidence shows only how close a mode is to being entered, scaled down. An
        // idle-entry score of 0.80 gives 0.44.
        double targetConfidence = mode == PlacementMode.IDLE
                ? clamp01(Math.max(idleEntryScores.speedBridgeScore, idleEntryScores.oneStackScore) * 0.55D)
                : displayedModeScore;
        if (speedBridgeMatch != null) {
            targetConfidence = Math.max(targetConfidence, speedBridgeMatch.getConfidence());
        }
        this.smoothedConfidence = lerp(this.smoothedConfidence, targetConfidence, 0.2D);
        String reason = buildRhythmReason(mode, snapshot, stableScores, idleEntryScores, features,
                forwardRunPlacement, speedBridgeMatch);
        // Guided coaching replaces only the text. The mode and confidence are still computed as
        // usual.
        if (this.config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED) {
            reason = buildGuidedPlacementReason();
        }
        return new PlacementAnalysis(mode, mapClassification(mode), reason,
                this.smoothedConfidence, stableScores.speedBridgeScore, stableScores.oneStackScore);
    }

    private PlacementMode classifyMode(PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            double speedBridgeScore,
            double oneStackScore,
            boolean forwardRunPlacement) {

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
        // These fast paths run before the sample-count check, so they can fire on fewer than 4
        // samples. The 0.05 slack lets a mode win while its score is up to 0.05 below the other's.
        if (supportsImmediateOneStack(snapshot, features)
                && repeatedStaircase
                && oneStackScore + 0.05D >= speedBridgeScore) {
            return PlacementMode.ONE_STACK;
        }
        // A forward-run placement blocks only the speed-bridge fast path. The one-stack fast path
        // above can still fire, and anything else falls to IDLE just below.
        if (!forwardRunPlacement && supportsImmediateSpeedBridge(snapshot, features)
                && bridgeLikeWindow
                && speedBridgeScore + 0.05D >= oneStackScore) {
            return PlacementMode.SPEED_BRIDGE;
        }
        if (forwardRunPlacement) {
            return PlacementMode.IDLE;
        }

        if (snapshot.sampleCount < 4) {
            return PlacementMode.IDLE;
        }

        // Hysteresis: each threshold is looser for the mode already held. While in SPEED_BRIDGE a
        // score of 0.55 passes; from IDLE or ONE_STACK it needs 0.60.
        double speedBridgeThreshold = this.currentState == BridgingState.SPEED_BRIDGE ? 0.50D : 0.60D;
        double oneStackThreshold = this.currentState == BridgingState.ONE_STACK ? 0.46D : 0.60D;
        double oneStackVerticalShareThreshold = this.currentState == BridgingState.ONE_STACK ? 0.22D : this.currentState == BridgingState.SPEED_BRIDGE ? 0.31D : 0.25D;
        double oneStackVerticalDominanceThreshold = this.currentState == BridgingState.ONE_STACK ? 0.22D : this.currentState == BridgingState.SPEED_BRIDGE ? 0.40D : 0.28D;
        // Extra lead one-stack needs over speed-bridge to be chosen at the check below. From
        // SPEED_BRIDGE it must beat it by 0.10. While already in ONE_STACK it may trail by up to
        // 0.08.
        double oneStackSwitchMargin = this.currentState == BridgingState.SPEED_BRIDGE
                ? (snapshot.sampleCount < 4 ? 0.14D : 0.10D)
                : this.currentState == BridgingState.ONE_STACK ? -0.08D : -0.02D;

        boolean speedStrong = speedBridgeScore >= speedBridgeThreshold
                && bridgeLikeWindow
                && horizontalDominance >= (this.currentState == BridgingState.SPEED_BRIDGE ? 1.18D : 1.28D)
                && verticalShare <= (this.currentState == BridgingState.SPEED_BRIDGE ? 0.48D : 0.44D);
        boolean speedMixedHold = speedBridgeScore >= 0.50D
                && bridgeLikeWindow
                && horizontalDominance >= 1.56D
                && verticalShare <= 0.56D
                && snapshot.outwardExtensionRatio >= 0.12D;
        boolean oneStackStrong = oneStackScore >= oneStackThreshold
                && staircaseSignal
                && repeatedStaircase
                && verticalShare >= oneStackVerticalShareThreshold
                && verticalDominance >= oneStackVerticalDominanceThreshold
                && (rhythmStability >= 0.46D || snapshot.jumpRatio >= 0.30D || snapshot.staircaseRatio >= 0.28D);
        boolean mixedWeakWindow = !bridgeLikeWindow
                || (Math.max(speedBridgeScore, oneStackScore) < 0.56D
                && horizontalDominance < 1.18D
                && verticalDominance < 0.34D
                && snapshot.staircaseRatio < 0.16D
                && snapshot.outwardExtensionRatio < 0.12D);

        if (oneStackStrong && oneStackScore >= speedBridgeScore + oneStackSwitchMargin) {
            return PlacementMode.ONE_STACK;
        }
        // Speed-bridge must also be at least 1.25 times the one-stack score. With one-stack at
        // 0.48, speed-bridge needs 0.60.
        if ((speedStrong || speedMixedHold) && speedBridgeScore >= oneStackScore * 1.25D) {
            return PlacementMode.SPEED_BRIDGE;
        }
        // Hold rules: they apply only while the current state already matches, and they keep a
        // mode on weaker evidence than entering it needs.
        if (this.currentState == BridgingState.SPEED_BRIDGE
                && speedBridgeScore >= 0.47D
                && bridgeLikeWindow
                && horizontalDominance >= 1.14D
                && (!repeatedStaircase || oneStackScore < speedBridgeScore + 0.06D)) {
            return PlacementMode.SPEED_BRIDGE;
        }
        if (this.currentState == BridgingState.ONE_STACK
                && oneStackScore >= 0.42000000000000004D
                && repeatedStaircase
                && verticalShare >= 0.20D
                && verticalDominance >= 0.20D) {
            return PlacementMode.ONE_STACK;
        }
        // Any window that is not bridge-like ends here as IDLE, unless a one-stack rule above
        // already matched. The final fallbacks below therefore only see bridge-like windows.
        if (mixedWeakWindow) {
            return PlacementMode.IDLE;
        }
        // Last-chance entries need a clear 0.12 lead over the other mode, on top of a raised
        // threshold.
        if (speedBridgeScore >= speedBridgeThreshold + 0.05D && bridgeLikeWindow && speedBridgeScore >= oneStackScore + 0.12D) {
            return PlacementMode.SPEED_BRIDGE;
        }
        if (oneStackScore >= oneStackThreshold + 0.06D && repeatedStaircase && oneStackScore >= speedBridgeScore + 0.12D) {
            return PlacementMode.ONE_STACK;
        }

        return PlacementMode.IDLE;
    }

    private double computeSpeedBridgeScore(PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features) {

        double verticalShare = getVerticalShare(snapshot);
        double horizontalDominance = getHorizontalDominanceRatio(snapshot);
        double rhythmStability = getRhythmStability(snapshot);
        // Weights 0.36, 0.24, 0.24 and 0.16 sum to 1.0 before bonuses and penalties. Horizontal
        // trend earns credit from 0.50 and is full at 1.35, so 0.925 gives 0.5.
        double horizontalScore = clamp01((snapshot.horizontalTrend - 0.50D) / 0.85D);
        // A vertical share of 0.54 or more removes all credit from the second flatness term.
        double flatScore = clamp01(snapshot.lowVerticalRatio * 0.72D + (1.0D - clamp01(verticalShare / 0.54D)) * 0.28D);
        double supportScore = clamp01(Math.max(snapshot.outwardExtensionRatio,
                Math.max(snapshot.bridgeContextRatio,
                        Math.max(snapshot.crouchRhythmConsistency * 0.75D,
                                snapshot.useRhythmConsistency * 0.55D))));
        // Dominance of 1.10 or less gives 0, and 2.20 or more gives full credit.
        double dominanceScore = clamp01((horizontalDominance - 1.10D) / 1.10D);

        double score = horizontalScore * 0.36D
                + flatScore * 0.24D
                + supportScore * 0.24D
                + dominanceScore * 0.16D;
        score += clamp01((rhythmStability - 0.24D) / 0.42D) * 0.03D;
        score -= snapshot.staircaseRatio * 0.20D;
        score -= snapshot.sameColumnRatio * 0.10D;
        score -= snapshot.forwardUnderAheadRatio * 0.32D;
        // This penalty starts at a vertical share of 0.38 and reaches the full 0.14 at 0.66.
        score -= clamp01((verticalShare - 0.38D) / 0.28D) * 0.14D;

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
            // Penalises steep placements, where horizontal distance is at most 1.2 times the
            // vertical rise. A rise of 1.0 with 1.1 horizontal qualifies.
            if (features.verticalDelta > 0.0D && features.horizontalDistance <= features.verticalDelta * 1.20D) {
                score -= 0.05D;
            }
            if (features.isDiagonal && features.staircasePlacement && features.verticalDelta > 0.0D) {
                score -= 0.08D;
            }
        }

        // Intermediate sums may leave 0..1; only the result is clamped.
        return clamp01(score);
    }

    private double computeOneStackScore(PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features) {

        double horizontalDominance = getHorizontalDominanceRatio(snapshot);
        double verticalDominance = getVerticalDominanceRatio(snapshot);
        double verticalShare = getVerticalShare(snapshot);
        double rhythmStability = getRhythmStability(snapshot);
        double jumpAlignment = getJumpAlignmentScore(snapshot);
        double verticalScore = clamp01((snapshot.verticalTrend - 0.10D) / 0.66D);
        double staircaseScore = clamp01((snapshot.staircaseRatio - 0.08D) / 0.44D);
        double upwardScore = clamp01((snapshot.upwardRatio - 0.14D) / 0.56D);
        double ratioScore = clamp01((verticalDominance - 0.22D) / 0.88D);
        double diagonalSupport = clamp01(Math.min(snapshot.diagonalRatio + (snapshot.staircaseRatio * 0.45D) + 0.10D, snapshot.upwardRatio + 0.16D));
        double columnScore = clamp01(snapshot.sameColumnRatio / 0.90D);

        // Base weights sum to 1.0. The bonuses below can push the pre-clamp sum well past it.
        double score = verticalScore * 0.18D
                + staircaseScore * 0.24D
                + upwardScore * 0.15D
                + ratioScore * 0.16D
                + diagonalSupport * 0.09D
                + columnScore * 0.05D
                + rhythmStability * 0.08D
                + jumpAlignment * 0.05D;
        // This bonus stacks with the per-feature ones below. A rising diagonal staircase placement
        // gains 0.20 + 0.10 + 0.12 + 0.05 = 0.47 in total.
        if (features != null && features.isDiagonal && features.staircasePlacement) {
            score += 0.20D;
        }
        score += clamp01((verticalShare - 0.20D) / 0.38D) * 0.12D;
        score -= snapshot.lowVerticalRatio * 0.09D;
        // Only strongly horizontal windows are penalised: from dominance 2.55, with the full 0.12
        // at 4.10.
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
            // Flat or falling placements lose credit even when they are also staircase placements.
            if (features.lowVerticalPlacement || features.verticalDelta <= 0.0D) {
                score -= 0.06D;
            }
        }

        return clamp01(score);
    }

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

    private final Minecraft mc = Minecraft.func_71410_x();
    private final BridgeLabConfig config;
    private final PlacementFeatureExtractor featureExtractor;
    private final PatternWindow patternWindow;
    private final BridgeLabPlanner coachPlanner;
    private final SpeedBridgePatternMatcher speedBridgeMatcher;
    private final Deque<Long> placementTimestamps;
    private final Deque<Long> intervalHistory;
    private final Deque<PlacementTrace> placementTraces;
    private long lastPlacementTime;
    private long lastInterval;
    private int placementsPerSecond;
    private BridgingState currentState;
    private float lastPlacementYaw;
    private BlockPos lastPlacedPos;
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
}
