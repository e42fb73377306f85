/*
 * Turns the bridging state and the features of the last placed block into a CoachPlan: ghost block
 * positions around that block, a per-placement step vector and a one-line summary. buildPlan is
 * the entry point. A speed-bridge matcher result goes straight to a preview built from dataset
 * offsets. Otherwise detectPattern picks a pattern, handlePatternState applies hysteresis, and a
 * ghost builder lays out positions through the locked forward and side vectors. The instance keeps
 * mutable state across calls: the active pattern and its commit time, the locked direction, a
 * variant confirmation counter, and the last active plan with its timestamp. reset clears all of
 * it; the public guided preview builders neither read nor write it.
 */
package cxwb.bridgelab.features.planning;

import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import cxwb.bridgelab.features.detection.PatternWindow;
import cxwb.bridgelab.features.detection.PlacementFeatureExtractor;
import cxwb.bridgelab.features.detection.SpeedBridgePatternMatcher;
import cxwb.bridgelab.features.detection.SpeedBridgePatterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.util.BlockPos;

/**
 * Pattern-based coach system with absolute direction preservation.
 */
public final class BridgeLabPlanner {
    /**
     * buildGhostSet lays out ghosts for eight of these constants, and detectPattern can yield only
     * STACK_UP, ONE_STACK_UP_STRAIGHT, the two DIAGONAL_ONE_STACK variants or NONE. The
     * directional SPEED_* constants with and without jump come only from the two speed mapping
     * methods.
     */
    public enum CoachPattern {
        NONE("No guide"),
        SPEED_FORWARD("Speed Forward"),
        SPEED_BACKWARD("Speed Backward"),
        SPEED_LEFT("Speed Left"),
        SPEED_RIGHT("Speed Right"),
        SPEED_FORWARD_JUMP("Speed Forward Jump"),
        SPEED_BACKWARD_JUMP("Speed Backward Jump"),
        SPEED_LEFT_JUMP("Speed Left Jump"),
        SPEED_RIGHT_JUMP("Speed Right Jump"),
        SPEED_DIAGONAL_FORWARD_LEFT("Diagonal Forward Left"),
        SPEED_DIAGONAL_FORWARD_RIGHT("Diagonal Forward Right"),
        SPEED_DIAGONAL_BACK_LEFT("Diagonal Back Left"),
        SPEED_DIAGONAL_BACK_RIGHT("Diagonal Back Right"),
        SPEED_DIAGONAL_FORWARD_LEFT_JUMP("Diagonal Forward Left Jump"),
        SPEED_DIAGONAL_FORWARD_RIGHT_JUMP("Diagonal Forward Right Jump"),
        SPEED_DIAGONAL_BACK_LEFT_JUMP("Diagonal Back Left Jump"),
        SPEED_DIAGONAL_BACK_RIGHT_JUMP("Diagonal Back Right Jump"),
        SPEED_CONTINUE("Outward Continue"),
        ONE_STACK_STAIRCASE("One-Stack Staircase"),
        TWO_HORIZONTAL_ONE_UP("2 Flat, 1 Up"),
        THREE_HORIZONTAL_ONE_UP("3 Flat, 1 Up"),
        STACK_UP("Stack Up"),
        ONE_STACK_UP_STRAIGHT("One-Stack Up Straight"),
        DIAGONAL_ONE_STACK_A("Diagonal One-Stack A"),
        DIAGONAL_ONE_STACK_B("Diagonal One-Stack B"),
        SPEED_BRIDGE_JUMP("Speed Bridge with Jump"),
        DIAGONAL_SPEED_BRIDGE_A("Diagonal Speed Bridge A"),
        DIAGONAL_SPEED_BRIDGE_B("Diagonal Speed Bridge B");

        /**
         * Human-readable label, fixed per constant and returned unchanged by getDisplayName.
         */
        private final String displayName;

        CoachPattern(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    // Step of the most recent active plan
    private int lastStepX;
    private int lastStepZ;

    // Most recent active plan, kept briefly so the guide does not flicker
    private CoachPlan lastValidPlan;
    /**
     * Time of the last new active plan, or of the last inactive result from createOrPersistNone,
     * which also stamps it. The persistence window is measured from this value.
     */
    private long lastPlanTime;
    /**
     * A kept plan is reused only while less than this many milliseconds have passed since
     * lastPlanTime. For example, with lastPlanTime 1000 it is still reused at 1249 but not at
     * 1250.
     */
    private static final long PERSISTENCE_WINDOW_MS = 250L;

    // Pattern state tracking for hysteresis
    private CoachPattern activePattern;
    /**
     * Time the active pattern was last committed. A compatible switch is refused until
     * COMMIT_THRESHOLD_MS has passed since this value.
     */
    private long activePatternTime;
    private CoachPattern lastCommittedPattern;
    private long lastPatternCommitTime;

    // Absolute direction locking
    private int lockedForwardX;
    private int lockedForwardZ;
    /**
     * Side vector, derived from the forward vector only inside lockDirection. Every component is
     * -1, 0 or 1.
     */
    private int lockedSideX;
    private int lockedSideZ;
    private long directionLockTime;
    /**
     * Counts consecutive diagonal updates whose side vector differed from the locked one. It is
     * zeroed by a matching update and by every lockDirection.
     */
    private int variantChangeCount;

    /**
     * Minimum age in milliseconds of the active pattern before a compatible pattern may replace
     * it. Incompatible changes ignore it.
     */
    private static final long COMMIT_THRESHOLD_MS = 300L;
    /**
     * Number of consecutive mismatching side vectors that shouldUpdateVariant needs before it
     * allows a diagonal variant switch.
     */
    private static final int VARIANT_CHANGE_CONFIRMATIONS = 3;

    /**
     * Result of pattern analysis with ghost positions.
     */
    public static final class CoachPlan {
        public final CoachPattern pattern;
        /**
         * Never null: the constructor substitutes an empty list. The first entry is treated as the
         * primary ghost.
         */
        public final List<BlockPos> ghostPositions;
        /**
         * Step vector for one repetition of the pattern. Guided plans take it from the dataset
         * pattern or direction; ghost builders take it from the locked forward vector.
         */
        public final int stepX;
        public final int stepY;
        public final int stepZ;
        /**
         * Every plan built by this class passes true here, except none(), which passes false.
         */
        public final boolean exactTarget;
        public final String summary;
        private final long planTime;

        /**
         * Private, so plans come only from none() and the planner's own builders.
         */
        private CoachPlan(
                CoachPattern pattern,
                List<BlockPos> ghostPositions,
                int stepX, int stepY, int stepZ,
                boolean exactTarget,
                String summary,
                long planTime) {
            this.pattern = pattern;
            this.ghostPositions = ghostPositions != null ? ghostPositions : Collections.<BlockPos>emptyList();
            this.stepX = stepX;
            this.stepY = stepY;
            this.stepZ = stepZ;
            this.exactTarget = exactTarget;
            // A null summary becomes an empty string, so callers can display it without a null
            // check.
            this.summary = summary == null ? "" : summary;
            this.planTime = planTime;
        }

        public static CoachPlan none(String summary) {
            // Has the NONE pattern, no ghosts and a zero step, so isActive is false for it.
            return new CoachPlan(CoachPattern.NONE, null, 0, 0, 0, false, summary, System.currentTimeMillis());
        }

        public boolean isActive() {
            // Both conditions are required: an empty ghost list or the NONE pattern each make the
            // plan inactive, and only active plans are kept for persistence.
            return !ghostPositions.isEmpty() && pattern != CoachPattern.NONE;
        }

        public int getGhostCount() {
            return ghostPositions.size();
        }

        public BlockPos getPrimaryGhost() {
            // Returns null when there are no ghosts, which includes every plan made by none().
            return ghostPositions.isEmpty() ? null : ghostPositions.get(0);
        }
    }

    /**
     * Build a plan from the current bridging state and the last placed block.
     */
    public CoachPlan buildPlan(
            BridgeLabDetectionEngine.BridgingState state,
            PlacementFeatureExtractor.PlacementFeatures features,
            PatternWindow.Snapshot snapshot,
            BlockPos lastPlacedPos,
            EntityPlayerSP player,
            int faceHit,
            SpeedBridgePatternMatcher.SpeedBridgeMatch speedBridgeMatch) {
        // One clock reading is taken per call and passed down, so every timestamp written in this
        // call matches.
        long currentTime = System.currentTimeMillis();

        if (player == null) {
            // Both early exits go through createOrPersistNone, so a plan shown less than 250 ms
            // ago keeps being returned while the player or placement data is missing.
            return createOrPersistNone("Player not available.", currentTime);
        }
        if (lastPlacedPos == null || features == null) {
            return createOrPersistNone("Place a few blocks to start the coach.", currentTime);
        }

        if (speedBridgeMatch != null) {
            // A matcher result bypasses detection, hysteresis and the direction lock. The exact
            // plan is returned without being stored as lastValidPlan.
            return buildExactSpeedBridgePlan(lastPlacedPos, speedBridgeMatch, currentTime);
        }

        // The last placed block is the origin for all ghosts
        BlockPos anchor = lastPlacedPos;

        // Detection is stateless; all memory of earlier calls lives in handlePatternState and the
        // fields it updates.
        CoachPattern detectedPattern = detectPattern(state, features, snapshot);
        CoachPlan resultPlan = handlePatternState(detectedPattern, state, features, snapshot, anchor, currentTime, faceHit);

        // A plan handed back by the persistence path is the kept plan itself and leaves
        // lastPlanTime alone, so the 250 ms window still counts from the last new plan.
        if (resultPlan != null && resultPlan.isActive() && resultPlan != lastValidPlan) {
            // Storing the step here keeps lastStepX and lastStepZ in line with the latest active
            // plan.
            lastValidPlan = resultPlan;
            lastPlanTime = currentTime;
            lastStepX = resultPlan.stepX;
            lastStepZ = resultPlan.stepZ;
        }

        return resultPlan;
    }

    /**
     * Detect pattern based on current state.
     * Priority order matters: check stack up first, then one-stack.
     */
    private CoachPattern detectPattern(
            BridgeLabDetectionEngine.BridgingState state,
            PlacementFeatureExtractor.PlacementFeatures features,
            PatternWindow.Snapshot snapshot) {

        // FIRST: Check if this is a stack up placement (highest priority)
        // If player is placing straight up, show stack up guide
        if (features.horizontalDistance < 0.2 && features.verticalDelta >= 0.9) {
            return CoachPattern.STACK_UP;
        }

        // Check if diagonal pattern
        boolean isDiagonal = isDiagonalPattern(features);

        // Map bridging state to coach pattern
        if (state == BridgeLabDetectionEngine.BridgingState.STACK_UP) {
            // Already detected as stack up from state engine
            return CoachPattern.STACK_UP;
        } else if (state == BridgeLabDetectionEngine.BridgingState.ONE_STACK) {
            // One-stack: detect if straight or diagonal
            if (isDiagonal) {
                // Determine which diagonal variant
                int variant = detectDiagonalVariant(features, null);
                // detectDiagonalVariant returns 1 only for strafe above 0.15. Any other value
                // gives variant B: strafe 0.1 maps to 0, which still picks B.
                return variant > 0 ? CoachPattern.DIAGONAL_ONE_STACK_A : CoachPattern.DIAGONAL_ONE_STACK_B;
            } else {
                // Straight one-stack (includes up-straight)
                return CoachPattern.ONE_STACK_UP_STRAIGHT;
            }
        }

        // Every other bridging state, including SPEED_BRIDGE, maps to NONE here, so such
        // placements go through the persistence path.
        return CoachPattern.NONE;
    }

    /**
     * Handle state management with pattern persistence (hysteresis).
     */
    private CoachPlan handlePatternState(
            CoachPattern detectedPattern,
            BridgeLabDetectionEngine.BridgingState state,
            PlacementFeatureExtractor.PlacementFeatures features,
            PatternWindow.Snapshot snapshot,
            BlockPos anchor,
            long currentTime,
            int faceHit) {

        // If detected pattern is different from active, check persistence window
        boolean patternChanged = activePattern != null && detectedPattern != activePattern;

        // patternChanged is computed above, before this branch, but is only read further down.
        if (detectedPattern == CoachPattern.NONE) {
            // Pattern lost - but keep showing recent guide using time-based persistence
            if (lastValidPlan != null && lastValidPlan.isActive() && (currentTime - lastPlanTime) < PERSISTENCE_WINDOW_MS) {
                return lastValidPlan;
            }
            // Once the window has expired, the active pattern is dropped, so the next detection is
            // treated as a first detection and relocks the direction.
            if ((currentTime - lastPlanTime) >= PERSISTENCE_WINDOW_MS) {
                activePattern = null;
                lastCommittedPattern = null;
                lastValidPlan = null;
            }
            // If lastValidPlan was null or inactive while still inside the window, activePattern
            // survives this call. createOrPersistNone also restarts lastPlanTime from now.
            return createOrPersistNone("Wait for rhythm to lock in.", currentTime);
        }

        // If first detection, lock it in
        if (activePattern == null) {
            // On a first detection, the pattern is committed and the direction locked immediately,
            // with no hysteresis.
            activePattern = detectedPattern;
            activePatternTime = currentTime;
            lockDirection(features, faceHit);
            return buildGhostSet(detectedPattern, anchor, lockedForwardX, lockedForwardZ, lockedSideX, lockedSideZ, currentTime);
        }

        // Pattern changed - check if it's truly different or just mutation
        if (patternChanged) {
            // Check if it's a compatible mutation (e.g., jump vs non-jump)
            boolean isCompatible = isPatternCompatible(detectedPattern, activePattern);

            // Of the patterns detectPattern produces, only a switch between DIAGONAL_ONE_STACK_A
            // and DIAGONAL_ONE_STACK_B counts as compatible.
            if (isCompatible) {
                // Compatible change - require hysteresis threshold
                if (currentTime - activePatternTime < COMMIT_THRESHOLD_MS) {
                    // Too early to switch - keep active pattern
                    return buildGhostSet(activePattern, anchor, lockedForwardX, lockedForwardZ, lockedSideX, lockedSideZ, currentTime);
                }

                // Only diagonal placements need the extra side-vector confirmation; a compatible
                // non-diagonal change commits as soon as the threshold has passed.
                if (isDiagonalPattern(features)) {
                    // For diagonals, require variant to be consistent
                    int newSideX = (features.dx > 0.3 && features.dz > 0.3) ? -1 :
                                  (features.dx > 0.3 && features.dz < -0.3) ? 1 :
                                  (features.dx < -0.3 && features.dz > 0.3) ? 1 : -1;
                    int newSideZ = (features.dx > 0.3 && features.dz > 0.3) ? 1 :
                                  (features.dx > 0.3 && features.dz < -0.3) ? -1 :
                                  (features.dx < -0.3 && features.dz > 0.3) ? -1 : 1;

                    // A refusal leaves the locked vectors untouched, and the counter keeps growing
                    // only while consecutive calls keep disagreeing.
                    if (!shouldUpdateVariant(newSideX, newSideZ)) {
                        // Don't switch variants until confirmed multiple times - keep active pattern
                        return buildGhostSet(activePattern, anchor, lockedForwardX, lockedForwardZ, lockedSideX, lockedSideZ, currentTime);
                    }
                }

                // Commit to new pattern
                activePattern = detectedPattern;
                activePatternTime = currentTime;
                // Relocking also zeroes variantChangeCount, so a later variant change must be
                // confirmed again from scratch.
                lockDirection(features, faceHit);
            } else {
                // Incompatible change - commit immediately
                activePattern = detectedPattern;
                activePatternTime = currentTime;
                lockDirection(features, faceHit);
            }
        }

        // Reached when the pattern is unchanged or was just committed. An unchanged pattern reuses
        // the old lock, so ghosts keep their absolute direction even if later placements drift.
        return buildGhostSet(activePattern, anchor, lockedForwardX, lockedForwardZ, lockedSideX, lockedSideZ, currentTime);
    }

    /**
     * Build an exact dataset-aligned speed pattern when the matcher already matched it.
     */
    private CoachPlan buildExactSpeedBridgePlan(
            BlockPos anchor,
            SpeedBridgePatternMatcher.SpeedBridgeMatch speedBridgeMatch,
            long currentTime) {
        // The null checks make the method usable with a null match, giving an inactive plan with a
        // fixed message.
        return buildGuidedSpeedPlan(
                anchor,
                speedBridgeMatch == null ? null : speedBridgeMatch.pattern,
                currentTime,
                speedBridgeMatch == null
                        ? "Speed bridge preview unavailable."
                        : speedBridgeMatch.pattern.getDisplayName() + ": exact dataset preview.");
    }

    /**
     * Public and stateless: ghosts are each dataset offset applied to the anchor, in the order of
     * pattern.ghostOffsets. The planner's fields are not read or changed.
     */
    public CoachPlan buildGuidedSpeedPlan(
            BlockPos anchor,
            SpeedBridgePatterns.Pattern pattern,
            long currentTime,
            String summary) {
        if (anchor == null || pattern == null) {
            // A null anchor or pattern gives an inactive plan. The caller's summary is kept if
            // given; otherwise a fixed message is used.
            return CoachPlan.none(summary == null ? "Guided speed preview unavailable." : summary);
        }

        List<BlockPos> ghosts = new ArrayList<BlockPos>();
        for (SpeedBridgePatterns.BlockOffset offset : pattern.ghostOffsets) {
            ghosts.add(offset.applyTo(anchor));
        }

        // The step comes straight from the dataset pattern, including its vertical component,
        // rather than from any locked direction.
        return new CoachPlan(
                mapExactSpeedPattern(pattern),
                ghosts,
                pattern.stepDx,
                pattern.stepDy,
                pattern.stepDz,
                true,
                summary == null ? pattern.getDisplayName() + ": dataset preview." : summary,
                currentTime);
    }

    /**
     * Public and stateless. The ghost list is copied, so later changes to the caller's list do not
     * alter the plan.
     */
    public CoachPlan buildGuidedPreviewPlan(
            List<BlockPos> ghosts,
            SpeedBridgePatterns.Direction direction,
            boolean jumpSelected,
            long currentTime,
            String summary) {
        // An empty ghost list returns early, because a plan with no ghosts would be inactive
        // anyway.
        if (ghosts == null || ghosts.isEmpty() || direction == null) {
            return CoachPlan.none(summary == null ? "Guided speed preview unavailable." : summary);
        }

        return new CoachPlan(
                mapGuidedDirectionPattern(direction, jumpSelected),
                new ArrayList<BlockPos>(ghosts),
                direction.getStepDx(),
                direction.getStepDy(),
                direction.getStepDz(),
                true,
                summary == null ? "Guided speed preview locked." : summary,
                currentTime);
    }

    /**
     * Each direction maps to its jump or non-jump SPEED_* constant according to the caller's flag.
     * For example, DIAGONAL_BACK_LEFT with jumpSelected true gives SPEED_DIAGONAL_BACK_LEFT_JUMP.
     */
    private CoachPattern mapGuidedDirectionPattern(SpeedBridgePatterns.Direction direction, boolean jumpSelected) {
        if (direction == null) {
            return CoachPattern.NONE;
        }
        switch (direction) {
        case FORWARD:
            return jumpSelected ? CoachPattern.SPEED_FORWARD_JUMP : CoachPattern.SPEED_FORWARD;
        case BACKWARD:
            return jumpSelected ? CoachPattern.SPEED_BACKWARD_JUMP : CoachPattern.SPEED_BACKWARD;
        case LEFT:
            return jumpSelected ? CoachPattern.SPEED_LEFT_JUMP : CoachPattern.SPEED_LEFT;
        case RIGHT:
            return jumpSelected ? CoachPattern.SPEED_RIGHT_JUMP : CoachPattern.SPEED_RIGHT;
        case DIAGONAL_FORWARD_LEFT:
            return jumpSelected ? CoachPattern.SPEED_DIAGONAL_FORWARD_LEFT_JUMP : CoachPattern.SPEED_DIAGONAL_FORWARD_LEFT;
        case DIAGONAL_FORWARD_RIGHT:
            return jumpSelected ? CoachPattern.SPEED_DIAGONAL_FORWARD_RIGHT_JUMP : CoachPattern.SPEED_DIAGONAL_FORWARD_RIGHT;
        case DIAGONAL_BACK_LEFT:
            return jumpSelected ? CoachPattern.SPEED_DIAGONAL_BACK_LEFT_JUMP : CoachPattern.SPEED_DIAGONAL_BACK_LEFT;
        case DIAGONAL_BACK_RIGHT:
            return jumpSelected ? CoachPattern.SPEED_DIAGONAL_BACK_RIGHT_JUMP : CoachPattern.SPEED_DIAGONAL_BACK_RIGHT;
        default:
            return CoachPattern.NONE;
        }
    }

    /**
     * Same table as mapGuidedDirectionPattern, but the direction and jump flag are read from the
     * dataset pattern itself.
     */
    private CoachPattern mapExactSpeedPattern(SpeedBridgePatterns.Pattern pattern) {
        if (pattern == null) {
            return CoachPattern.NONE;
        }

        switch (pattern.direction) {
        case FORWARD:
            return pattern.isJump ? CoachPattern.SPEED_FORWARD_JUMP : CoachPattern.SPEED_FORWARD;
        case BACKWARD:
            return pattern.isJump ? CoachPattern.SPEED_BACKWARD_JUMP : CoachPattern.SPEED_BACKWARD;
        case LEFT:
            return pattern.isJump ? CoachPattern.SPEED_LEFT_JUMP : CoachPattern.SPEED_LEFT;
        case RIGHT:
            return pattern.isJump ? CoachPattern.SPEED_RIGHT_JUMP : CoachPattern.SPEED_RIGHT;
        case DIAGONAL_FORWARD_LEFT:
            return pattern.isJump ? CoachPattern.SPEED_DIAGONAL_FORWARD_LEFT_JUMP : CoachPattern.SPEED_DIAGONAL_FORWARD_LEFT;
        case DIAGONAL_FORWARD_RIGHT:
            return pattern.isJump ? CoachPattern.SPEED_DIAGONAL_FORWARD_RIGHT_JUMP : CoachPattern.SPEED_DIAGONAL_FORWARD_RIGHT;
        case DIAGONAL_BACK_LEFT:
            return pattern.isJump ? CoachPattern.SPEED_DIAGONAL_BACK_LEFT_JUMP : CoachPattern.SPEED_DIAGONAL_BACK_LEFT;
        case DIAGONAL_BACK_RIGHT:
            return pattern.isJump ? CoachPattern.SPEED_DIAGONAL_BACK_RIGHT_JUMP : CoachPattern.SPEED_DIAGONAL_BACK_RIGHT;
        default:
            return CoachPattern.NONE;
        }
    }

    /**
     * Build ghost positions for active pattern using LOCKED direction.
     */
    private CoachPlan buildGhostSet(
            CoachPattern pattern,
            BlockPos anchor,
            int forwardX, int forwardZ,
            int sideX, int sideZ,
            long currentTime) {

        // The pattern must be non-null, since a switch on a null enum throws NullPointerException.
        // Callers here pass either a detected pattern or the committed activePattern.
        switch (pattern) {
            case STACK_UP:
                return buildStackUpGhosts(anchor, currentTime);
            case ONE_STACK_UP_STRAIGHT:
                return buildOneStackUpStraightGhosts(anchor, forwardX, forwardZ, currentTime);
            case DIAGONAL_ONE_STACK_A:
            case DIAGONAL_ONE_STACK_B:
                return buildDiagonalOneStackGhosts(anchor, forwardX, forwardZ, sideX, sideZ, pattern, currentTime);
            case SPEED_CONTINUE:
                return buildSpeedBridgeGhosts(anchor, forwardX, forwardZ, currentTime);
            case SPEED_BRIDGE_JUMP:
                return buildSpeedBridgeWithJumpGhosts(anchor, forwardX, forwardZ, currentTime);
            case DIAGONAL_SPEED_BRIDGE_A:
            case DIAGONAL_SPEED_BRIDGE_B:
                return buildDiagonalSpeedBridgeGhosts(anchor, forwardX, forwardZ, sideX, sideZ, pattern, currentTime);
            default:
                // Any other constant, NONE included, yields an inactive plan, which buildPlan does
                // not store.
                return CoachPlan.none("No pattern detected.");
        }
    }

    /**
     * Return persisted plan or create no-pattern message.
     * Uses time-based persistence.
     */
    private CoachPlan createOrPersistNone(String reason, long currentTime) {
        // Inside the window an active kept plan wins over the no-pattern message. For example,
        // with lastPlanTime 1000, a call at 1200 returns the kept plan, and one at 1300 clears it
        // and returns none.
        if (lastValidPlan != null && lastValidPlan.isActive() && (currentTime - lastPlanTime) < PERSISTENCE_WINDOW_MS) {
            return lastValidPlan;
        }
        if ((currentTime - lastPlanTime) >= PERSISTENCE_WINDOW_MS) {
            lastValidPlan = null;
        }
        // The stamp happens on every inactive return, so repeated inactive calls keep restarting
        // the window from the latest call.
        lastPlanTime = currentTime;
        return CoachPlan.none(reason);
    }

    /**
     * Returns an {x, z} unit step for the four horizontal face indices 2 to 5, or null when the
     * face gives no horizontal direction.
     */
    private int[] deriveDirectionFromFace(int faceHit) {
        switch (faceHit) {
            case 2: // NORTH face -> move -Z
                return new int[]{0, -1};
            case 3: // SOUTH face -> move +Z
                return new int[]{0, 1};
            case 4: // WEST face -> move -X
                return new int[]{-1, 0};
            case 5: // EAST face -> move +X
                return new int[]{1, 0};
            case 0: // BOTTOM - upward/downward, no horizontal direction
            case 1: // TOP - upward/downward, no horizontal direction
                return null;
            default:
                return null;
        }
    }

    private boolean isDiagonalPattern(PlacementFeatureExtractor.PlacementFeatures features) {
        if (features == null) {
            return false;
        }
        return features.isDiagonal;
    }

    /**
     * The second argument is not read; the variant depends only on the sign of moveStrafe beyond a
     * 0.15 dead zone.
     */
    private int detectDiagonalVariant(PlacementFeatureExtractor.PlacementFeatures features, PlacementFeatureExtractor.PlacementFeatures lastFeatures) {
        // Simple strafe-based detection
        if (features == null) {
            return 0;
        }
        if (features.moveStrafe > 0.15f) {
            return 1; // A variant
        } else if (features.moveStrafe < -0.15f) {
            return -1; // B variant
        }
        return 0; // Undecided
    }

    /**
     * True only during SPEED_BRIDGE with either the jump key held or a vertical gain above 0.1,
     * and only once the snapshot holds at least 3 samples. A null snapshot gives false.
     */
    private boolean detectJumpMutation(
            BridgeLabDetectionEngine.BridgingState state,
            PlacementFeatureExtractor.PlacementFeatures features,
            PatternWindow.Snapshot snapshot) {
        // Detect if jump mutation is happening (e.g., vertical gain in speed bridge)
        if (state != BridgeLabDetectionEngine.BridgingState.SPEED_BRIDGE || features == null) {
            return false;
        }
        return (features.jumpKeyDown || features.verticalDelta > 0.1) && snapshot != null && snapshot.sampleCount >= 3;
    }

    /**
     * Transform local coordinates (lx, ly, lz) using locked direction vectors.
     * lz = forward offset, lx = lateral offset
     */
    private BlockPos transformLocalToWorld(
            int lx, int ly, int lz,
            BlockPos anchor,
            int forwardX, int forwardZ,
            int sideX, int sideZ) {
        // Worked example: with the anchor at (10, 64, 10), forward (1, 0), side (0, 1), lx 1 and
        // lz 2, the result is (12, 64, 11). A zero side vector makes lx irrelevant.
        int worldX = anchor.func_177958_n() + (lx * sideX) + (lz * forwardX);
        int worldY = anchor.func_177956_o() + ly;
        int worldZ = anchor.func_177952_p() + (lx * sideZ) + (lz * forwardZ);
        return new BlockPos(worldX, worldY, worldZ);
    }

    /**
     * Check if two patterns are compatible for hysteresis (can switch smoothly).
     */
    private boolean isPatternCompatible(CoachPattern pattern1, CoachPattern pattern2) {
        // Null or NONE on either side is never compatible, so such a change always commits
        // immediately.
        if (pattern1 == null || pattern2 == null) {
            return false;
        }
        if (pattern1 == CoachPattern.NONE || pattern2 == CoachPattern.NONE) {
            return false;
        }
        // Identical patterns count as compatible, though handlePatternState only asks about
        // patterns that differ.
        if (pattern1 == pattern2) {
            return true;
        }

        // Same family: one-stack variants
        if ((pattern1 == CoachPattern.DIAGONAL_ONE_STACK_A && pattern2 == CoachPattern.DIAGONAL_ONE_STACK_B) ||
                (pattern1 == CoachPattern.DIAGONAL_ONE_STACK_B && pattern2 == CoachPattern.DIAGONAL_ONE_STACK_A)) {
            return true;
        }

        // Same family: diagonal speed bridges
        if ((pattern1 == CoachPattern.DIAGONAL_SPEED_BRIDGE_A && pattern2 == CoachPattern.DIAGONAL_SPEED_BRIDGE_B) ||
                (pattern1 == CoachPattern.DIAGONAL_SPEED_BRIDGE_B && pattern2 == CoachPattern.DIAGONAL_SPEED_BRIDGE_A)) {
            return true;
        }

        // Speed bridge with jump is compatible with base speed bridge
        if ((pattern1 == CoachPattern.SPEED_CONTINUE && pattern2 == CoachPattern.SPEED_BRIDGE_JUMP) ||
                (pattern1 == CoachPattern.SPEED_BRIDGE_JUMP && pattern2 == CoachPattern.SPEED_CONTINUE)) {
            return true;
        }

        return false;
    }

    /**
     * Lock the direction vectors when pattern is first detected.
     * These absolute values won't change even if histories update.
     */
    private void lockDirection(PlacementFeatureExtractor.PlacementFeatures features, int faceHit) {
        // With null features, the previous lock and variant counter are kept unchanged.
        if (features == null) {
            return;
        }

        // Try feature-based direction first (works for speed-bridge-like placements)
        int fwdX = features.dx > 0.2 ? 1 : (features.dx < -0.2 ? -1 : 0);
        int fwdZ = features.dz > 0.2 ? 1 : (features.dz < -0.2 ? -1 : 0);

        // Fallback: derive direction from targeted face if features incomplete
        if (fwdX == 0 && fwdZ == 0) {
            int[] faceDir = deriveDirectionFromFace(faceHit);
            if (faceDir != null) {
                fwdX = faceDir[0];
                fwdZ = faceDir[1];
            }
        }

        lockedForwardX = fwdX;
        lockedForwardZ = fwdZ;

        // Compute perpendicular (side) vector
        if (lockedForwardX != 0 && lockedForwardZ != 0) {
            // Diagonal
            lockedSideX = -lockedForwardZ;
            lockedSideZ = lockedForwardX;
        } else if (lockedForwardX != 0) {
            lockedSideX = 0;
            lockedSideZ = 1;
        } else {
            lockedSideX = 1;
            lockedSideZ = 0;
        }
        directionLockTime = System.currentTimeMillis();
        variantChangeCount = 0;
    }

    /**
     * Check if diagonal variant should update (requires N consecutive confirmations).
     */
    private boolean shouldUpdateVariant(int newSideX, int newSideZ) {
        // A matching side vector cancels any pending change and restarts the count, so only
        // consecutive mismatches are counted.
        if (newSideX == lockedSideX && newSideZ == lockedSideZ) {
            variantChangeCount = 0;
            return false;
        }

        variantChangeCount++;
        // With a threshold of 3, the third consecutive mismatch returns true; the counter itself
        // is zeroed by the relock that follows.
        if (variantChangeCount >= VARIANT_CHANGE_CONFIRMATIONS) {
            // Allow variant update after enough confirmations
            return true;
        }

        return false;
    }

    // Pattern-specific ghost builders (using local coordinate transform)

    private CoachPlan buildStackUpGhosts(BlockPos anchor, long currentTime) {
        List<BlockPos> ghosts = new ArrayList<>();
        // One ghost directly above the anchor; the step is straight up and does not depend on the
        // locked direction.
        ghosts.add(new BlockPos(anchor.func_177958_n(), anchor.func_177956_o() + 1, anchor.func_177952_p()));
        return new CoachPlan(CoachPattern.STACK_UP, ghosts, 0, 1, 0, true,
            "Stack up: place block above current column.", currentTime);
    }

    private CoachPlan buildOneStackUpStraightGhosts(BlockPos anchor, int forwardX, int forwardZ, long currentTime) {
        List<BlockPos> ghosts = new ArrayList<>();
        // Use local coordinates: lx=0 (center), ly=0/1, lz=1 (forward)
        ghosts.add(transformLocalToWorld(0, 0, 1, anchor, forwardX, forwardZ, 0, 0));
        ghosts.add(transformLocalToWorld(0, 1, 1, anchor, forwardX, forwardZ, 0, 0));
        return new CoachPlan(CoachPattern.ONE_STACK_UP_STRAIGHT, ghosts, forwardX, 1, forwardZ, true,
            "One stack up straight: two-block staircase.", currentTime);
    }

    private CoachPlan buildDiagonalOneStackGhosts(BlockPos anchor, int forwardX, int forwardZ, int sideX, int sideZ, CoachPattern pattern, long currentTime) {
        List<BlockPos> ghosts = new ArrayList<>();
        // lx=0/1, ly=0/1, lz=1 forms L-shape
        ghosts.add(transformLocalToWorld(1, 0, 1, anchor, forwardX, forwardZ, sideX, sideZ));
        ghosts.add(transformLocalToWorld(1, 1, 1, anchor, forwardX, forwardZ, sideX, sideZ));
        ghosts.add(transformLocalToWorld(0, 0, 1, anchor, forwardX, forwardZ, sideX, sideZ));
        // Both diagonal variants share this layout; the pattern only selects the summary text and
        // the pattern the plan reports.
        return new CoachPlan(pattern, ghosts, forwardX, 1, forwardZ, true,
            pattern == CoachPattern.DIAGONAL_ONE_STACK_A ? "Diagonal one-stack A: three-block L-shape." : "Diagonal one-stack B: three-block L-shape.",
            currentTime);
    }

    private CoachPlan buildSpeedBridgeGhosts(BlockPos anchor, int forwardX, int forwardZ, long currentTime) {
        List<BlockPos> ghosts = new ArrayList<>();
        // Use local coordinates: lx=0, ly=0, lz=1 (forward)
        ghosts.add(transformLocalToWorld(0, 0, 1, anchor, forwardX, forwardZ, 0, 0));
        // Flat step: the vertical component is 0 and the single ghost is one block ahead.
        return new CoachPlan(CoachPattern.SPEED_CONTINUE, ghosts, forwardX, 0, forwardZ, true,
            "Speed bridge: one block forward.", currentTime);
    }

    private CoachPlan buildSpeedBridgeWithJumpGhosts(BlockPos anchor, int forwardX, int forwardZ, long currentTime) {
        List<BlockPos> ghosts = new ArrayList<>();
        // Three flat ghosts one, two and three blocks ahead along the locked forward vector; the
        // nearest one is first.
        ghosts.add(transformLocalToWorld(0, 0, 1, anchor, forwardX, forwardZ, 0, 0));
        ghosts.add(transformLocalToWorld(0, 0, 2, anchor, forwardX, forwardZ, 0, 0));
        ghosts.add(transformLocalToWorld(0, 0, 3, anchor, forwardX, forwardZ, 0, 0));
        return new CoachPlan(CoachPattern.SPEED_BRIDGE_JUMP, ghosts, forwardX, 0, forwardZ, true,
            "Speed bridge with jump: three-block preview.", currentTime);
    }

    private CoachPlan buildDiagonalSpeedBridgeGhosts(BlockPos anchor, int forwardX, int forwardZ, int sideX, int sideZ, CoachPattern pattern, long currentTime) {
        List<BlockPos> ghosts = new ArrayList<>();
        // Each ghost advances one block forward and one block sideways. With the anchor at (0, 64,
        // 0), forward (1, 0) and side (0, 1), they fall at (1, 64, 1), (2, 64, 2) and (3, 64, 3).
        ghosts.add(transformLocalToWorld(1, 0, 1, anchor, forwardX, forwardZ, sideX, sideZ));
        ghosts.add(transformLocalToWorld(2, 0, 2, anchor, forwardX, forwardZ, sideX, sideZ));
        ghosts.add(transformLocalToWorld(3, 0, 3, anchor, forwardX, forwardZ, sideX, sideZ));
        return new CoachPlan(pattern, ghosts, forwardX, 0, forwardZ, true,
            pattern == CoachPattern.DIAGONAL_SPEED_BRIDGE_A ? "Diagonal speed bridge A: three-block diagonal." : "Diagonal speed bridge B: three-block diagonal.",
            currentTime);
    }

    /**
     * Reset coach state for the next bridge.
     */
    public void reset() {
        // Zeroing lastPlanTime makes the window look expired on the next call, so no plan from
        // before the reset can be reused.
        lastStepX = 0;
        lastStepZ = 0;
        lastValidPlan = null;
        lastPlanTime = 0L;
        activePattern = null;
        activePatternTime = 0L;
        lastCommittedPattern = null;
        lastPatternCommitTime = 0L;
        lockedForwardX = 0;
        lockedForwardZ = 0;
        lockedSideX = 0;
        lockedSideZ = 0;
        directionLockTime = 0L;
        variantChangeCount = 0;
    }
}
