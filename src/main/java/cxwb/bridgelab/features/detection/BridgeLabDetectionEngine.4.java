package cxwb.bridgelab.features.detection;
import java.util.Deque;

public class BridgeLabDetectionEngine {
	private final Deque<Long> placementTimestamps;
	private final Deque<PlacementTrace> placementTraces;
	private int placementsPerSecond;
	private PlacementFeatureExtractor.PlacementFeatures lastFeatures;
	private long forwardRunBlockUntilMs;

	private boolean isRhythmEarlyOneStackPattern(PatternWindow.Snapshot s) {
		return isRhythmIdleEntryEligible(s)
				&& s.movesPerJump >= 0.75 && s.movesPerJump <= 1.35
				&& s.verticalGainRatio >= 0.22
				&& (s.jumpCount >= 2 || (s.upwardRatio >= 0.50 && s.staircaseRatio >= 0.28) || isRhythmDiagonalOneStackStartup(s))
				&& (s.placementRhythmConsistency >= 0.22 || s.jumpRhythmConsistency >= 0.22 || s.staircaseRatio >= 0.40);
	}

	private boolean isRhythmEarlySpeedBridgePattern(PatternWindow.Snapshot s) {
		return isRhythmIdleEntryEligible(s)
				&& s.movementCount >= 2
				&& (s.jumpCount <= 0 || s.movesPerJump >= 1.55)
				&& s.horizontalDominance >= 1.18
				&& s.verticalGainRatio <= 0.30
				&& (s.lowVerticalRatio >= 0.34 || s.outwardExtensionRatio >= 0.24 || s.bridgeContextRatio >= 0.35);
	}

	private double computeRhythmSpeedBridgeScore(PatternWindow.Snapshot s) {
		if (isRhythmDataInsufficient(s)) return 0.0;
		// With no jumps, the move score grows with movementCount and is full at 4 moves.
		double moveScore = s.jumpCount <= 0
				? clamp01(s.movementCount / 4.0)
				: scoreAtLeast(s.movesPerJump, 1.4, 2.6);
		double horizontalScore = scoreAtLeast(s.horizontalDominance, 1.25, 2.3);
		// Either a wide interval spread or low placement consistency counts as irregular,
		// whichever is higher.
		double irregularity = Math.max(scoreAtLeast(s.placementIntervalStdDev, 38.0, 115.0), clamp01(1.0 - s.placementRhythmConsistency));
		double lowVertical = scoreAtMost(s.verticalGainRatio, 0.15, 0.35);
		double lowVerticalRatio = scoreAtLeast(s.lowVerticalRatio, 0.45, 0.8);
		double oneStackJumpPenalty = scoreWithinRange(s.movesPerJump, 0.8, 1.3, 0.45, 1.85);
		double oneStackRhythmPenalty = scoreAtLeast(s.jumpRhythmConsistency, 0.72, 0.95)
				* scoreAtLeast(s.verticalGainRatio, 0.24, 0.38);
		double diagonalOneStackPenalty = scoreRhythmDiagonalOneStackEvidence(s)
				* scoreAtLeast(s.verticalGainRatio, 0.20, 0.36);
		// The positive weights sum to 1.0, so the score tops out at 1 before penalties. The same
		// holds in the other three score methods.
		double score = moveScore * 0.34
				+ horizontalScore * 0.28
				+ irregularity * 0.20
				+ lowVertical * 0.10
				+ lowVerticalRatio * 0.08
				- oneStackJumpPenalty * 0.10
				- oneStackRhythmPenalty * 0.18
				- diagonalOneStackPenalty * 0.14;
		// About one move per jump looks like one-stacking, so this cuts the speed-bridge score to
		// 65% after the penalties.
		if (s.jumpCount > 0 && s.movesPerJump <= 1.10) score *= 0.65;
		return clamp01(score);
	}

	private double computeRhythmOneStackScore(PatternWindow.Snapshot s) {
		if (isRhythmDataInsufficient(s)) return 0.0;
		double jumpDistanceScore = scoreWithinRange(s.movesPerJump, 0.8, 1.3, 0.45, 1.85);
		// Jump rhythm needs at least two jumps to form an interval, so it scores 0 below that.
		double jumpRhythmScore = s.jumpCount < 2
				? 0.0
				: Math.max(s.jumpRhythmConsistency, scoreAtMost(s.jumpIntervalStdDev, 40.0, 110.0));
		double placementRhythmScore = Math.max(s.placementRhythmConsistency, scoreAtMost(s.placementIntervalStdDev, 30.0, 90.0));
		double verticalScore = scoreAtLeast(s.verticalGainRatio, 0.25, 0.40);
		double jumpAlignmentScore = scoreAtLeast(s.jumpAlignmentRatio, 0.55, 0.85);
		double stableForwardScore = scoreRhythmDiagonalOneStackEvidence(s);
		// This bonus can push stableForwardScore above 1. At weight 0.02 it adds at most 0.005,
		// and the final clamp bounds the total.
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
		// The multipliers apply before the flat +0.05 bonus, so the bonus is never scaled down.
		if (s.jumpCount < 2) score *= 0.60;
		if (s.verticalGainRatio < 0.18) score *= 0.55;
		if (isRhythmStrongDiagonalOneStackEvidence(s)) score += 0.05;
		return clamp01(score);
	}

	private double computeRhythmEarlySpeedBridgeScore(PatternWindow.Snapshot s) {
		if (!isRhythmIdleEntryEligible(s)) return 0.0;
		// With no jumps, 1 move scores 0 and 3 or more moves score 1.
		double moveScore = s.jumpCount <= 0
				? clamp01((s.movementCount - 1.0) / 2.0)
				: scoreAtLeast(s.movesPerJump, 1.45, 2.4);
		double horizontalScore = scoreAtLeast(s.horizontalDominance, 1.18, 1.95);
		double lowVerticalScore = scoreAtMost(s.verticalGainRatio, 0.16, 0.32);
		double continuationScore = clamp01(s.lowVerticalRatio * 0.45 + s.outwardExtensionRatio * 0.35 + s.bridgeContextRatio * 0.20);
		// The 0.20 weight is applied here, not in the sum below.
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

	private boolean isRhythmDiagonalOneStackStartup(PatternWindow.Snapshot s) {
		return s.diagonalRatio >= 0.16
				&& s.staircaseRatio >= 0.26
				&& s.verticalGainRatio >= 0.22
				&& s.jumpAlignmentRatio >= 0.36
				&& s.horizontalDominance <= 2.60;
	}

	private double scoreRhythmDiagonalOneStackEvidence(PatternWindow.Snapshot s) {
		return clamp01(scoreAtLeast(s.diagonalRatio, 0.18, 0.42) * 0.28
				+ scoreAtLeast(s.staircaseRatio, 0.28, 0.58) * 0.30
				+ scoreAtLeast(s.verticalGainRatio, 0.24, 0.40) * 0.22
				+ scoreAtLeast(s.jumpAlignmentRatio, 0.40, 0.82) * 0.20);
	}

	/**
	 * Strong evidence requires the startup shape plus a combined evidence score of at least 0.62.
	 */
	private boolean isRhythmStrongDiagonalOneStackEvidence(PatternWindow.Snapshot s) {
		return isRhythmDiagonalOneStackStartup(s)
				&& scoreRhythmDiagonalOneStackEvidence(s) >= 0.62
				&& s.movesPerJump <= 1.60
				&& s.horizontalDominance <= 2.20;
	}

	// Keeps forward-run detection active for a short time after a forward-run placement.
	private void updateRhythmForwardRunLatch(PatternWindow.Snapshot s, PlacementFeatureExtractor.PlacementFeatures f, long timestamp) {
		if (timestamp <= 0L) return;
		if (isExplicitForwardRunPlacement(f) || isWindowForwardRunPlacement(s, f)) {
			// Math.max keeps a later placement from shortening an already extended 280 ms latch.
			// Non-positive timestamps are ignored above.
			forwardRunBlockUntilMs = Math.max(forwardRunBlockUntilMs, timestamp + 280L);
		}
	}

	private boolean isRhythmForwardRunPlacement(PatternWindow.Snapshot s, PlacementFeatureExtractor.PlacementFeatures f, long timestamp) {
		if (isExplicitForwardRunPlacement(f)) return true;
		if (isWindowForwardRunPlacement(s, f)) return true;
		// Inside the latch, looser window ratios are accepted, for example forwardUnderAheadRatio
		// of 0.20 instead of the 0.34 in isWindowForwardRunPlacement.
		return timestamp > 0L
				&& timestamp <= forwardRunBlockUntilMs
				&& s.forwardUnderAheadRatio >= 0.20
				&& s.backwardRatio < 0.24
				&& s.outwardExtensionRatio < 0.32
				&& !isRhythmStrongDiagonalOneStackEvidence(s);
	}

	private boolean isExplicitForwardRunPlacement(PlacementFeatureExtractor.PlacementFeatures f) {
		if (f == null) return false;
		if (f.forwardRunPlacement) return true;
		// Without the explicit flag, a placement qualifies only when it is forward-under-ahead and
		// not backward, outward or staircase.
		if (!f.forwardUnderAheadPlacement
				|| f.isMovingBackward
				|| f.outwardExtensionPlacement
				|| f.staircasePlacement) {
			return false;
		}
		boolean activeForwardIntent = f.forwardKeyDown || f.moveForward > 0.30f || f.sprintingActive;
		boolean playerMovingForward = f.playerForwardMotion >= 0.020
				|| (f.playerHorizontalSpeed >= 0.050 && f.playerForwardMotion >= 0.010);
		// Strafe may reach 0.055 or 90% of forward motion, whichever is larger; with forward 0.10
		// the limit is 0.09.
		boolean strafeDoesNotDominate = Math.abs(f.playerStrafeMotion) <= Math.max(0.055, f.playerForwardMotion * 0.90);
		// Diagonal placements also need forward motion above 85% of strafe motion.
		return activeForwardIntent && playerMovingForward && strafeDoesNotDominate && (!f.isDiagonal || Math.abs(f.playerForwardMotion) > Math.abs(f.playerStrafeMotion) * 0.85);
	}

	private boolean isWindowForwardRunPlacement(PatternWindow.Snapshot s, PlacementFeatureExtractor.PlacementFeatures f) {
		// A null f gives no forward intent, but forwardRunRatio alone can still satisfy the window
		// check.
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

	private double getRhythmModeScore(ModeScores scores, PlacementMode mode) {
		if (mode == PlacementMode.ONE_STACK) return scores.oneStackScore;
		if (mode == PlacementMode.SPEED_BRIDGE) return scores.speedBridgeScore;
		// Any mode other than ONE_STACK or SPEED_BRIDGE takes the better of the two scores.
		return Math.max(scores.speedBridgeScore, scores.oneStackScore);
	}

	private double getDisplayedModeScore(PlacementMode mode, ModeScores scores, ModeScores idleScores, PatternWindow.Snapshot s, boolean hasEnteredFromIdle) {
		double stableScore = getRhythmModeScore(scores, mode);
		if (mode == PlacementMode.IDLE) return Math.max(idleScores.speedBridgeScore, idleScores.oneStackScore);
		if (hasEnteredFromIdle && isRhythmEarlyEntryWindow(s)) {
			// During early entry, the idle score is discounted to 78% and can only raise the
			// displayed value.
			return Math.max(stableScore, getRhythmModeScore(idleScores, mode) * 0.78);
		}
		return stableScore;
	}

	private double blendIdleEntryScore(double rawScore, double idleScore, PatternWindow.Snapshot s) {
		if (!isRhythmIdleEntryEligible(s)) return rawScore;
		// Early windows lean on the idle score: weight 0.78 up to 3 samples, 0.64 up to 5, then
		// 0.45. With raw 0.4, idle 0.8 and 3 samples the result is 0.088 + 0.624 = 0.712.
		double idleWeight = s.sampleCount <= 3 ? 0.78 : (s.sampleCount <= 5 ? 0.64 : 0.45);
		return clamp01(rawScore * (1.0 - idleWeight) + idleScore * idleWeight);
	}

	/**
	 * Returns 1 inside the preferred band and 0 at or beyond either hard bound, ramping linearly
	 * in between; for example, 1.6 with (0.8, 1.3, 0.45, 1.85) gives (1.85 - 1.6) / 0.55 ≈ 0.45.
	 * The 0.0001 floor avoids dividing by zero when a preferred bound equals its hard bound.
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
	 * Linear ramp from 0 at zeroAt to 1 at fullAt; for example, 1.8 with (1.25, 2.3) gives 0.55 /
	 * 1.05 ≈ 0.52. If fullAt is not above zeroAt, it becomes a step at fullAt.
	 */
	private double scoreAtLeast(double value, double zeroAt, double fullAt) {
		if (fullAt <= zeroAt) return value >= fullAt ? 1.0 : 0.0;
		return clamp01((value - zeroAt) / (fullAt - zeroAt));
	}

	/**
	 * Mirror of scoreAtLeast: 1 at or below fullAt, falling to 0 at zeroAt, or a step when zeroAt
	 * is not above fullAt.
	 */
	private double scoreAtMost(double value, double fullAt, double zeroAt) {
		if (zeroAt <= fullAt) return value <= fullAt ? 1.0 : 0.0;
		return clamp01((zeroAt - value) / (zeroAt - fullAt));
	}

	private double lerp(double current, double target, double factor) {
		return current + ((target - current) * factor);
	}

	private double clamp01(double v) {
		return Math.max(0.0, Math.min(1.0, v));
	}

	/**
	 * The three enums share constant names. Any mode not listed maps to IDLE, as in toState and
	 * toMode.
	 */
	private PlacementClassification mapClassification(PlacementMode mode) {
		if (mode == PlacementMode.STACK_UP) return PlacementClassification.STACK_UP;
		if (mode == PlacementMode.ONE_STACK) return PlacementClassification.ONE_STACK;
		if (mode == PlacementMode.SPEED_BRIDGE) return PlacementClassification.SPEED_BRIDGE;
		return PlacementClassification.IDLE;
	}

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
	 * placementsPerSecond is the count left after the 1000 ms prune. Traces are kept for 5000 ms,
	 * and the loop stops at the first fresh head, so it relies on oldest-first order.
	 */
	private void pruneQueues(long now) {
		pruneQueue(placementTimestamps, now, 1000L);
		placementsPerSecond = placementTimestamps.size();
		while (!placementTraces.isEmpty() && now - placementTraces.peekFirst().timestamp > 5000L) {
			placementTraces.removeFirst();
		}
	}

	public enum BridgingState {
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

	public enum PlacementMode {
		IDLE,
		SPEED_BRIDGE,
		STACK_UP,
		ONE_STACK
	}

	private static final class ModeScores {
		private final double speedBridgeScore;
		private final double oneStackScore;

		private ModeScores(double speedBridgeScore, double oneStackScore) {
			this.speedBridgeScore = speedBridgeScore;
			this.oneStackScore = oneStackScore;
		}
	}
}
