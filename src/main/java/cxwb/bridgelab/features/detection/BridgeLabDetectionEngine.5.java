package cxwb.bridgelab.features.detection;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.planning.BridgeLabPlanner;
import java.util.Deque;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;

public class BridgeLabDetectionEngine {

	private final Minecraft mc = Minecraft.func_71410_x();
	private final BridgeLabConfig config;
	private final PatternWindow patternWindow;
	private final BridgeLabPlanner coachPlanner;
	private final SpeedBridgePatternMatcher speedBridgeMatcher;
	private final Deque<Long> placementTimestamps;
	private final Deque<Long> intervalHistory;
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
	private final List<BlockPos> guidedRemainingTargets;
	private long guidedLastProcessedPlacementTime;
	private long guidedLastProgressTime;
	private String guidedRuntimeKey;
	private boolean guidedAutoReturnPending;

	public enum BridgingState {

		IDLE, SPEED_BRIDGE, STACK_UP, ONE_STACK
	}

	public enum PlacementMode {

		IDLE, SPEED_BRIDGE, STACK_UP, ONE_STACK
	}

	public enum PlacementClassification {

		IDLE, SPEED_BRIDGE, STACK_UP, ONE_STACK
	}

	public static class RayTraceSnapshot {

		public final String typeOfHit;
		public final BlockPos blockPos;
		public final int sideHit;
		public final double hitX;
		public final double hitY;
		public final double hitZ;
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

	// Clears all detection and coaching state once placements have stopped for a while.
	private void resetPatternAfterInactivity(long now) {
		// Returns while a placement is flagged, when nothing has been placed since the last reset
		// (lastPlacementTime is zeroed below, so this runs once per pause), or until 900 ms have
		// passed. For example, a placement at 10000 ms stays live through 10899 ms and resets from
		// 10900 ms.
		if (placementDetected || lastPlacementTime <= 0L || now - lastPlacementTime < 900L) {
			return;
		}

		patternWindow.clear();
		intervalHistory.clear();
		placementTimestamps.clear();
		placementsPerSecond = 0;
		lastPlacementTime = 0L;
		lastInterval = 0L;
		lastPlacementYaw = mc.field_71439_g == null ? 0.0F : mc.field_71439_g.field_70177_z;
		lastPlacedPos = null;
		pendingMode = PlacementMode.IDLE;
		pendingModeCount = 0;
		// previousState keeps what was active before the drop to IDLE.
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
		// Recording the mode here keeps updateCoachPlanForMode from seeing a change and resetting
		// guided state a second time.
		lastCoachingMode = config.getCoachingMode();
		if (config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED) {
			// In guided mode only sequence progress is rewound to the start anchor. The direction
			// lock and runtime key survive the pause.
			resetGuidedSequenceProgress(getGuidedStartAnchor(System.currentTimeMillis()), false);
		} else {
			resetGuidedRuntimeState();
		}
		// Zeroed scores with the current key states. Each lookup treats missing settings or a
		// missing binding as not pressed.
		lastDebugSnapshot = new DebugSnapshot(PlacementMode.IDLE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0L, isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74311_E), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74314_A), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74313_G), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74351_w), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74368_y), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74370_x), isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74366_z), lastHint);
	}

	private void pruneQueue(Deque<Long> queue, long now, long maxAgeMs) {
		// Stops at the first entry young enough, so it assumes oldest-first order. An entry
		// exactly maxAgeMs old is kept.
		while (!queue.isEmpty() && now - queue.peekFirst() > maxAgeMs) {
			queue.removeFirst();
		}
	}

	private boolean hasPlayerAndWorld() {
		return mc.field_71439_g != null && mc.field_71441_e != null;
	}

	private boolean isHoldingPlaceableBlock() {
		EntityPlayerSP player = mc.field_71439_g;
		if (player == null) {
			return false;
		}

		ItemStack heldItem = player.func_70694_bm();
		// An empty hand or a non-block item both count as not placeable.
		return heldItem != null && heldItem.func_77973_b() instanceof ItemBlock;
	}

	private AxisAlignedBB getBoundingBox(BlockPos pos) {
		Block block = mc.field_71441_e.func_180495_p(pos).func_177230_c();
		AxisAlignedBB boundingBox = block.func_180646_a(mc.field_71441_e, pos);
		if (boundingBox != null) {
			return boundingBox;
		}
		// Falls back to a full unit cube when the block reports no box. For example, pos (3,64,-2)
		// gives (3,64,-2) to (4,65,-1).
		return new AxisAlignedBB(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), pos.func_177958_n() + 1.0D, pos.func_177956_o() + 1.0D, pos.func_177952_p() + 1.0D);
	}

	/**
	 * Plain RGB with no alpha. IDLE and null fall through to grey.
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

	private boolean isKeyDown(KeyBinding keyBinding) {
		return keyBinding != null && keyBinding.func_151470_d();
	}

	private RayTraceSnapshot captureRayTrace(MovingObjectPosition ray) {
		if (ray == null) {
			return null;
		}

		BlockPos blockPos = ray.func_178782_a() == null ? null : new BlockPos(ray.func_178782_a());
		// -1 stands for no side. The hit coordinates below default to 0 when there is no hit
		// vector.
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

	private void updateCoachPlanForMode(long now) {
		BridgeLabConfig.CoachingMode coachingMode = config.getCoachingMode();
		// A coaching mode change drops planner and guided state so nothing from the previous mode
		// carries over. lastCoachingMode must be stored afterwards, or this reset repeats every
		// call.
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

	private BridgeLabPlanner.CoachPlan buildAutoDetectCoachPlan(long now) {
		if (!config.isAutoDetectAvailable()) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect coming soon. Guided is the stable release mode.");
		}
		if (!hasPlayerAndWorld()) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect: waiting for a loaded world.");
		}
		// While stacking up, an active classifier plan takes precedence over the bridge guide.
		if ((currentState == BridgingState.STACK_UP) && (lastClassifierCoachPlan != null) && lastClassifierCoachPlan.isActive()) {
			return lastClassifierCoachPlan;
		}
		// The bridge guide needs the speed-bridge state plus a recorded time, position and feature
		// set. Any one missing gives a waiting plan.
		if ((currentState != BridgingState.SPEED_BRIDGE) || (lastPlacementTime <= 0L) || (lastPlacedPos == null) || (lastFeatures == null)) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect: waiting for a straight or diagonal bridge pattern.");
		}

		SpeedBridgePatterns.Direction direction = resolveAutoDetectDirection();
		if (direction == null) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect: waiting for a cleaner straight or diagonal bridge lane.");
		}

		java.util.List<BlockPos> ghosts = buildAutoDetectGhosts(lastPlacedPos, direction);
		if (ghosts.isEmpty()) {
			return BridgeLabPlanner.CoachPlan.none("Auto Detect: waiting for the next bridge lane.");
		}

		return coachPlanner.buildGuidedPreviewPlan(
				ghosts,
				direction,
				false,
				now,
				"Auto Detect " + direction.getDisplayName().toLowerCase(java.util.Locale.US) + " no-jump guide.");
	}

	private BridgeLabPlanner.CoachPlan buildGuidedCoachPlan(long now) {
		if (!hasPlayerAndWorld()) {
			return BridgeLabPlanner.CoachPlan.none("Guided speed training is unavailable without a loaded world.");
		}
		if (config.getGuidedTrainingFamily() != BridgeLabConfig.GuidedTrainingFamily.SPEED) {
			return BridgeLabPlanner.CoachPlan.none("Guided training family is not available yet.");
		}

		BlockPos startAnchor = getGuidedStartAnchor(now);
		String drillName = config.getGuidedTrainingDisplayName();
		// The sync runs before the null check so a config change or a lost anchor still resets
		// runtime state on the early return.
		syncGuidedRuntimeState(startAnchor);
		if (startAnchor == null) {
			return BridgeLabPlanner.CoachPlan.none(isGuidedMultiplayerLiveStartEnabled()
					? "Guided " + drillName + ": waiting for the first valid bridge placement to arm the live lane."
					: "Guided " + drillName + " is blocked: set the start point first.");
		}

		boolean liveStartActive = isGuidedLiveStartActive(startAnchor);
		if (!isHoldingPlaceableBlock()) {
			// Without blocks in hand, progress is kept only while it is recent. Otherwise the
			// sequence restarts at the anchor but keeps the direction lock.
			if (!hasRecentGuidedProgress(now)) {
				resetGuidedSequenceProgress(startAnchor, false);
			}
			return BridgeLabPlanner.CoachPlan.none(liveStartActive
					? "Guided " + drillName + ": hold bridge blocks to continue the live lane."
					: "Guided " + drillName + ": hold bridge blocks and stand on the start guide.");
		}
		boolean nearStart = isPlayerNearGuidedStart(startAnchor);
		// A live start with no lock yet takes its direction from placements. In every other case,
		// a fresh attack press near the start picks the lock, replacing any existing one.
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

		if (guidedLockedDirection == null) {
			if (liveStartActive) {
				// A live lane whose direction cannot be resolved is disarmed entirely, so it must
				// be re-armed by a new placement.
				clearGuidedLiveStartAnchor();
				resetGuidedRuntimeState();
				return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": waiting for a clean bridge placement to lock the live lane.");
			}
			if (!nearStart) {
				return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": stand on the start guide, then left click to set direction.");
			}
			return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": left click to set direction.");
		}
		boolean nearSequence = isPlayerNearGuidedSequence();
		// The player is back at the start, the sequence has moved off it, and progress has
		// stalled, so the run restarts from the start anchor.
		if (nearStart && (guidedSequenceAnchor != null) && !startAnchor.equals(guidedSequenceAnchor) && !nearSequence && !hasRecentGuidedProgress(now)) {
			resetGuidedSequenceProgress(startAnchor, false);
			nearSequence = false;
		}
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

		// Initialization runs before and after progress is applied. Progress is therefore matched
		// against an initialized sequence, and the target list is checked only after it.
		ensureGuidedSequenceInitialized(startAnchor);
		applyGuidedPlacementProgress(now, startAnchor);
		ensureGuidedSequenceInitialized(startAnchor);
		if (guidedRemainingTargets.isEmpty()) {
			return BridgeLabPlanner.CoachPlan.none("Guided " + drillName + ": waiting for the next guided target.");
		}

		boolean jumpSelected = config.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP;
		return coachPlanner.buildGuidedPreviewPlan(
				new java.util.ArrayList<BlockPos>(guidedRemainingTargets),
				guidedLockedDirection,
				jumpSelected,
				now,
				buildGuidedCoachSummary(guidedLockedDirection, guidedRemainingTargets.size(), jumpSelected));
	}

	private String buildGuidedCoachSummary(SpeedBridgePatterns.Direction direction, int remainingTargets, boolean jumpSelected) {
		String directionName = direction == null ? "current direction" : direction.getDisplayName().toLowerCase(java.util.Locale.US);
		if (jumpSelected) {
			return config.getGuidedTrainingDisplayName() + " locked " + directionName + ". Next " + remainingTargets + " target(s) visible.";
		}
		return config.getGuidedTrainingDisplayName() + " locked " + directionName + ". Next " + remainingTargets + " target(s) visible.";
	}

	private void syncGuidedRuntimeState(BlockPos startAnchor) {
		String nextKey = buildGuidedRuntimeKey(startAnchor);
		if (nextKey.equals(guidedRuntimeKey)) {
			return;
		}

		// An empty key means no runtime state existed, so the reset log is skipped the first time.
		boolean hadRuntimeState = !guidedRuntimeKey.isEmpty();
		SpeedBridgePatterns.Direction previousDirection = guidedLockedDirection;
		// The live anchor is copied before resetGuidedRuntimeState clears it. It is restored only
		// when the start anchor is unchanged.
		BlockPos previousLiveStartAnchor = guidedLiveStartAnchor == null ? null : new BlockPos(guidedLiveStartAnchor);
		long previousLiveStartTime = guidedLiveStartTime;
		// A locked direction survives a key change only if it is still a candidate for the current
		// variant group. This is decided before the reset wipes the lock.
		boolean preserveDirection = previousDirection != null && isCandidateDirectionForVariantGroup(previousDirection, config.getGuidedSpeedVariantGroup());
		resetGuidedRuntimeState();
		if ((previousLiveStartAnchor != null) && (startAnchor != null) && previousLiveStartAnchor.equals(startAnchor)) {
			guidedLiveStartAnchor = previousLiveStartAnchor;
			guidedLiveStartTime = previousLiveStartTime;
		}
		guidedRuntimeKey = nextKey;
		if (startAnchor != null) {
			resetGuidedSequenceProgress(startAnchor, true);
		}
		if (preserveDirection) {
			guidedLockedDirection = previousDirection;
			guidedDirectionLockTime = System.currentTimeMillis();
			// The first reset cleared the lock. Once the lock is restored, progress is reset again
			// without clearing it, which also stamps a new lock time.
			resetGuidedSequenceProgress(startAnchor, false);
		}
		if (hadRuntimeState) {
			logGuidedState("runtime reset for {}", nextKey);
		}
	}

	/**
	 * Builds a key from mode, family, variant group, mutation, blocks before jump, diagonal face
	 * and anchor, separated by '|'. It ends in "12,64,-3" for an anchor, or "missing" without one.
	 * Changing any of these rebuilds runtime state.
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
		// An empty key makes the next syncGuidedRuntimeState treat the state as new.
		guidedRuntimeKey = "";
	}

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
		// This marks placements up to now as processed, so only later placements are newer than
		// the mark.
		guidedLastProcessedPlacementTime = lastPlacementTime;
		guidedLastProgressTime = 0L;
		guidedAutoReturnPending = false;
	}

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
	 * Only the diagonal group with face B starts on the X axis. Every other setting starts on the
	 * other axis.
	 */
	private boolean getInitialGuidedDiagonalAxisIsX() {
		return (config.getGuidedSpeedVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL)
				&& (config.getGuidedDiagonalFace() == BridgeLabConfig.GuidedDiagonalFace.FACE_B);
	}

	private void clearGuidedLiveStartAnchor() {
		guidedLiveStartAnchor = null;
		guidedLiveStartTime = 0L;
	}
}
