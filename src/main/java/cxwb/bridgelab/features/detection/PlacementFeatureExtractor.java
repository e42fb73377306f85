/*
 * Turns one block placement into an immutable PlacementFeatures snapshot of geometry, player
 * motion, key input, look target and timing. extract reads the player's current and last-tick
 * positions, yaw and movement input. It compares the placed block with the previous placement and
 * classifies where the block lies relative to the player's facing. From these it derives flags
 * such as forward-run and staircase placement. It also keeps the caller's recent intervals plus
 * the current one, at most six positive samples, to compute rhythm statistics. Jump and crouch
 * edge checks compare against whatever previous snapshot the caller passes in.
 */
package cxwb.bridgelab.features.detection;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovementInput;

/**
 * Has no instance fields, so each result depends only on the arguments and one extractor can serve
 * every call.
 */
public final class PlacementFeatureExtractor {

    /**
     * Tolerance on each horizontal axis between the block centre and the player position. For a
     * block at x=10 the centre is 10.5, so a player at x=11.08 still counts, 0.08 past the block's
     * edge.
     */
    private static final double PLAYER_COLUMN_RADIUS = 0.58D;
    /**
     * Cosine threshold against the facing vector: a dot of 0.45 or more, roughly within 63 degrees
     * of the facing direction, counts as AHEAD.
     */
    private static final double DIRECTION_AHEAD_DOT = 0.45D;
    /**
     * A dot of -0.18 or less, roughly more than 100 degrees from facing, counts as BEHIND;
     * anything between the two thresholds is SIDE.
     */
    private static final double DIRECTION_BEHIND_DOT = -0.18D;
    /**
     * Per-tick displacement floors, in blocks, used only by forwardRunPlacement; they are compared
     * with position differences, not a velocity field.
     */
    private static final double FORWARD_MOTION_MIN = 0.035D;
    private static final double FORWARD_RUN_SPEED_MIN = 0.05D;
    /**
     * Smallest strafe drift allowed for a forward run; at higher forward motion the limit becomes
     * half the forward motion instead.
     */
    private static final double STRAFE_DRIFT_LIMIT = 0.028D;
    /**
     * Keeps the newest six positive intervals, the current one included, for the rhythm
     * statistics.
     */
    private static final int RHYTHM_WINDOW_SIZE = 6;

    /**
     * UNDER comes from the player-column check alone. UNKNOWN covers a null player or position, or
     * a sample point on the player's own position.
     */
    public enum BlockPlacementDirection {
        UNDER,
        BEHIND,
        SIDE,
        AHEAD,
        UNKNOWN
    }

    /**
     * Immutable result; the private constructor means only extract builds it, and extract reads a
     * previous instance back for edge detection.
     */
    public static final class PlacementFeatures {
        public final long timestamp;
        public final BlockPos placementPos;
        public final BlockPos previousPlacementPos;
        /**
         * Block offsets from the previous placement; all three are 0 when there was none.
         */
        public final int dx;
        public final int dy;
        public final int dz;
        public final double horizontalDistance;
        public final double verticalDelta;
        public final double playerPosX;
        public final double playerPosY;
        public final double playerPosZ;
        public final double playerLastPosX;
        public final double playerLastPosY;
        public final double playerLastPosZ;
        public final double playerHorizontalSpeed;
        public final double playerForwardMotion;
        public final double playerStrafeMotion;
        public final float pitch;
        public final float yaw;
        /**
         * Yaw change since the caller's previous yaw, wrapped into (-180, 180].
         */
        public final float yawDelta;
        public final float moveForward;
        public final float moveStrafe;
        public final boolean crouchActive;
        public final boolean isJumping;
        public final boolean jumpKeyDown;
        public final boolean onGround;
        public final boolean rightClickHeld;
        public final boolean clickEdgeDetected;
        public final boolean useItemActive;
        public final boolean forwardKeyDown;
        public final boolean backKeyDown;
        public final boolean leftKeyDown;
        public final boolean rightKeyDown;
        public final boolean sprintingActive;
        public final BridgeLabDetectionEngine.RayTraceSnapshot lookedAt;
        /**
         * Face index from the ray trace, or -1 when there was no ray trace; the hit coordinates
         * are then 0.
         */
        public final int lookedFace;
        public final double hitX;
        public final double hitY;
        public final double hitZ;
        public final boolean sameColumnXZ;
        public final boolean sameAsPlayerColumn;
        public final boolean sameColumnPlacement;
        public final boolean outwardExtensionPlacement;
        public final boolean staircasePlacement;
        public final boolean lowVerticalPlacement;
        public final boolean forwardUnderAheadPlacement;
        public final boolean forwardRunPlacement;
        public final BlockPlacementDirection blockPlacementDirection;
        /**
         * Stored as passed, even when zero or negative, though such values are left out of the
         * rhythm samples.
         */
        public final long intervalMs;
        public final boolean movementEvent;
        public final boolean jumpEvent;
        /**
         * Equals timestamp when jumpEvent is set, otherwise 0.
         */
        public final long jumpTimestamp;
        public final boolean isMovingBackward;
        public final boolean isStrafing;
        public final boolean isDiagonal;
        public final double crouchRhythmConsistency;
        public final double useRhythmConsistency;
        public final double rhythmStdDev;
        public final double rollingAverageInterval;
        /**
         * Number of samples behind the rhythm statistics, from 0 to 6.
         */
        public final int rhythmSampleCount;

        /**
         * Arguments are assigned in declaration order, and many neighbours share a type. A swapped
         * pair of booleans or doubles still compiles, so callers must follow this exact order.
         */
        private PlacementFeatures(long timestamp, BlockPos placementPos, BlockPos previousPlacementPos,
                                  int dx, int dy, int dz, double horizontalDistance, double verticalDelta,
                                  double playerPosX, double playerPosY, double playerPosZ, double playerLastPosX,
                                  double playerLastPosY, double playerLastPosZ, double playerHorizontalSpeed,
                                  double playerForwardMotion, double playerStrafeMotion, float pitch, float yaw, float yawDelta,
                                  float moveForward, float moveStrafe, boolean crouchActive, boolean isJumping, boolean jumpKeyDown,
                                  boolean onGround, boolean rightClickHeld, boolean clickEdgeDetected, boolean useItemActive,
                                  boolean forwardKeyDown, boolean backKeyDown, boolean leftKeyDown, boolean rightKeyDown,
                                  boolean sprintingActive, BridgeLabDetectionEngine.RayTraceSnapshot lookedAt, int lookedFace,
                                  double hitX, double hitY, double hitZ, boolean sameColumnXZ, boolean sameAsPlayerColumn,
                                  boolean sameColumnPlacement, boolean outwardExtensionPlacement, boolean staircasePlacement,
                                  boolean lowVerticalPlacement, boolean forwardUnderAheadPlacement, boolean forwardRunPlacement,
                                  BlockPlacementDirection blockPlacementDirection, long intervalMs, boolean movementEvent,
                                  boolean jumpEvent, long jumpTimestamp, boolean isMovingBackward, boolean isStrafing,
                                  boolean isDiagonal, double crouchRhythmConsistency, double useRhythmConsistency,
                                  double rhythmStdDev, double rollingAverageInterval, int rhythmSampleCount) {
            this.timestamp = timestamp;
            this.placementPos = placementPos;
            this.previousPlacementPos = previousPlacementPos;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.horizontalDistance = horizontalDistance;
            this.verticalDelta = verticalDelta;
            this.playerPosX = playerPosX;
            this.playerPosY = playerPosY;
            this.playerPosZ = playerPosZ;
            this.playerLastPosX = playerLastPosX;
            this.playerLastPosY = playerLastPosY;
            this.playerLastPosZ = playerLastPosZ;
            this.playerHorizontalSpeed = playerHorizontalSpeed;
            this.playerForwardMotion = playerForwardMotion;
            this.playerStrafeMotion = playerStrafeMotion;
            this.pitch = pitch;
            this.yaw = yaw;
            this.yawDelta = yawDelta;
            this.moveForward = moveForward;
            this.moveStrafe = moveStrafe;
            this.crouchActive = crouchActive;
            this.isJumping = isJumping;
            this.jumpKeyDown = jumpKeyDown;
            this.onGround = onGround;
            this.rightClickHeld = rightClickHeld;
            this.clickEdgeDetected = clickEdgeDetected;
            this.useItemActive = useItemActive;
            this.forwardKeyDown = forwardKeyDown;
            this.backKeyDown = backKeyDown;
            this.leftKeyDown = leftKeyDown;
            this.rightKeyDown = rightKeyDown;
            this.sprintingActive = sprintingActive;
            this.lookedAt = lookedAt;
            this.lookedFace = lookedFace;
            this.hitX = hitX;
            this.hitY = hitY;
            this.hitZ = hitZ;
            this.sameColumnXZ = sameColumnXZ;
            this.sameAsPlayerColumn = sameAsPlayerColumn;
            this.sameColumnPlacement = sameColumnPlacement;
            this.outwardExtensionPlacement = outwardExtensionPlacement;
            this.staircasePlacement = staircasePlacement;
            this.lowVerticalPlacement = lowVerticalPlacement;
            this.forwardUnderAheadPlacement = forwardUnderAheadPlacement;
            this.forwardRunPlacement = forwardRunPlacement;
            this.blockPlacementDirection = blockPlacementDirection;
            this.intervalMs = intervalMs;
            this.movementEvent = movementEvent;
            this.jumpEvent = jumpEvent;
            this.jumpTimestamp = jumpTimestamp;
            this.isMovingBackward = isMovingBackward;
            this.isStrafing = isStrafing;
            this.isDiagonal = isDiagonal;
            this.crouchRhythmConsistency = crouchRhythmConsistency;
            this.useRhythmConsistency = useRhythmConsistency;
            this.rhythmStdDev = rhythmStdDev;
            this.rollingAverageInterval = rollingAverageInterval;
            this.rhythmSampleCount = rhythmSampleCount;
        }
    }

    /**
     * Builds a snapshot from the player's live state and the caller's history. A null player
     * yields zero positions, zero input and false player flags. placedPos is dereferenced whenever
     * previousPlacementPos is non-null. recentIntervals is only read, never changed.
     */
    public PlacementFeatures extract(long timestamp, EntityPlayerSP player, BlockPos placedPos, BlockPos previousPlacementPos,
                                     BridgeLabDetectionEngine.RayTraceSnapshot lookedAt, long intervalMs, float previousYaw,
                                     Deque<Long> recentIntervals, PlacementFeatures previousFeatures, boolean rightClickHeld,
                                     boolean clickEdgeDetected, boolean crouchActive, boolean jumpKeyDown, boolean useItemActive,
                                     boolean forwardKeyDown, boolean backKeyDown, boolean leftKeyDown, boolean rightKeyDown) {
        // Without a player there is no movement input, so both input axes fall back to 0.
        MovementInput movementInput = player == null ? null : player.field_71158_b;
        float moveForward = movementInput == null ? 0.0F : movementInput.field_78900_b;
        float moveStrafe = movementInput == null ? 0.0F : movementInput.field_78902_a;

        double playerPosX = player == null ? 0.0D : player.field_70165_t;
        double playerPosY = player == null ? 0.0D : player.field_70163_u;
        double playerPosZ = player == null ? 0.0D : player.field_70161_v;
        double playerLastPosX = player == null ? 0.0D : player.field_70142_S;
        double playerLastPosY = player == null ? 0.0D : player.field_70137_T;
        double playerLastPosZ = player == null ? 0.0D : player.field_70136_U;
        // Motion is the displacement since the last tick, taken from two positions rather than a
        // stored velocity.
        double playerMotionX = playerPosX - playerLastPosX;
        double playerMotionZ = playerPosZ - playerLastPosZ;
        double playerHorizontalSpeed = Math.sqrt(playerMotionX * playerMotionX + playerMotionZ * playerMotionZ);

        // Example: placed (10,64,5) after (9,63,5) gives dx=1, dy=1, dz=0 and a horizontal
        // distance of 1.0.
        int dx = previousPlacementPos == null ? 0 : placedPos.func_177958_n() - previousPlacementPos.func_177958_n();
        int dy = previousPlacementPos == null ? 0 : placedPos.func_177956_o() - previousPlacementPos.func_177956_o();
        int dz = previousPlacementPos == null ? 0 : placedPos.func_177952_p() - previousPlacementPos.func_177952_p();
        double horizontalDistance = previousPlacementPos == null ? 0.0D : Math.sqrt(dx * dx + dz * dz);
        double verticalDelta = dy;

        // Needs a previous placement; the first placement never matches on this test.
        boolean sameColumnXZ = previousPlacementPos != null
                && previousPlacementPos.func_177958_n() == placedPos.func_177958_n()
                && previousPlacementPos.func_177952_p() == placedPos.func_177952_p();
        boolean sameAsPlayerColumn = isNearPlayerColumn(player, placedPos);
        // Either test counts: the block shares a column with the previous block, or lies under the
        // player's position.
        boolean sameColumnPlacement = sameColumnXZ || sameAsPlayerColumn;
        float yaw = player == null ? 0.0F : player.field_70177_z;
        double yawRad = Math.toRadians(yaw);
        // Unit facing vector for this yaw: yaw 0 gives (0, 1), pointing along +Z.
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        // A vector at right angles to facing; at yaw 0 it is (1, 0).
        double rightX = forwardZ;
        double rightZ = -forwardX;
        // Projects the tick's motion onto both axes. Moving 0.2 along +Z at yaw 0 gives a forward
        // motion of 0.2 and a strafe motion of 0.
        double playerForwardMotion = playerMotionX * forwardX + playerMotionZ * forwardZ;
        double playerStrafeMotion = playerMotionX * rightX + playerMotionZ * rightZ;

        // Copies into a fresh deque so the caller's history stays untouched, dropping null and
        // non-positive entries.
        Deque<Long> rhythmSamples = new ArrayDeque<Long>();
        if (recentIntervals != null) {
            for (Long value : recentIntervals) {
                if (value != null && value > 0L) {
                    rhythmSamples.addLast(value);
                }
            }
        }
        // The current interval goes last, so it is the newest sample and is kept by the trim
        // below.
        if (intervalMs > 0L) {
            rhythmSamples.addLast(intervalMs);
        }
        // Drops the oldest samples from the front. Seven stored intervals plus the current one
        // make eight, so the first two go.
        while (rhythmSamples.size() > RHYTHM_WINDOW_SIZE) {
            rhythmSamples.removeFirst();
        }

        BlockPlacementDirection blockPlacementDirection = resolvePlacementDirection(player, placedPos, lookedAt, sameAsPlayerColumn);
        // SIDE and BEHIND placements both count as extending outward.
        boolean outwardExtensionPlacement = blockPlacementDirection == BlockPlacementDirection.BEHIND
                || blockPlacementDirection == BlockPlacementDirection.SIDE;
        // Jumping if the jump key is down, if the onGround value is false, or if the player's
        // field_70181_x is above 0.08.
        boolean isJumping = jumpKeyDown || (player != null && (!player.field_70122_E || player.field_70181_x > 0.08D));
        // Analog input thresholds stand in for the keys, so scaled or partial input is caught as
        // well.
        boolean isMovingBackward = backKeyDown || moveForward < -0.1F;
        boolean isStrafing = leftKeyDown || rightKeyDown || Math.abs(moveStrafe) > 0.15F;
        // Diagonal needs a forward or back component together with strafing; strafing alone is not
        // diagonal.
        boolean isDiagonal = (Math.abs(moveForward) > 0.1F || forwardKeyDown || backKeyDown) && isStrafing;
        boolean sprintingActive = player != null && player.func_70051_ag();
        // Forward intent, from the key or an input above 0.35, with back not held and the block
        // under the player or ahead.
        boolean forwardUnderAheadPlacement = (forwardKeyDown || moveForward > 0.35F)
                && !backKeyDown
                && (blockPlacementDirection == BlockPlacementDirection.UNDER || blockPlacementDirection == BlockPlacementDirection.AHEAD);
        // Adds movement checks: forward motion of 0.035 or more, speed of 0.05 or more, or
        // sprinting. Strafe drift must stay within max(0.028, half the forward motion). With a
        // forward motion of 0.1 the drift limit is 0.05, so a strafe of 0.04 passes.
        boolean forwardRunPlacement = forwardUnderAheadPlacement
                && !isDiagonal
                && !isMovingBackward
                && !outwardExtensionPlacement
                && (playerForwardMotion >= FORWARD_MOTION_MIN || playerHorizontalSpeed >= FORWARD_RUN_SPEED_MIN || sprintingActive)
                && Math.abs(playerStrafeMotion) <= Math.max(STRAFE_DRIFT_LIMIT, playerForwardMotion * 0.5D);
        // dy is an integer, so at least 0.9 means a rise of at least one block. The reach is 1.85
        // blocks, or 2.20 when diagonal. dx=1, dz=1 (about 1.41) passes in both cases, while dx=2,
        // dz=0 (2.0) passes only when diagonal.
        boolean staircasePlacement = verticalDelta >= 0.9D
                && !forwardUnderAheadPlacement
                && (sameColumnPlacement || horizontalDistance <= (isDiagonal ? 2.20D : 1.85D));
        // With an integer dy this holds only when the block sits at the previous placement's
        // height.
        boolean lowVerticalPlacement = Math.abs(verticalDelta) <= 0.10D;
        // A same-column drop is no movement event; only horizontal travel or a rise counts.
        boolean movementEvent = previousPlacementPos != null && (horizontalDistance > 0.0D || verticalDelta > 0.0D);
        // Set on a rise, or on a false-to-true edge of isJumping or jumpKeyDown compared with the
        // previous snapshot. On the first call a held jump key counts as well.
        boolean jumpEvent = verticalDelta > 0.0D
                || (previousFeatures != null && !previousFeatures.isJumping && isJumping)
                || (previousFeatures != null && !previousFeatures.jumpKeyDown && jumpKeyDown)
                || (previousFeatures == null && jumpKeyDown && isJumping);
        long jumpTimestamp = jumpEvent ? timestamp : 0L;
        float pitch = player == null ? 0.0F : player.field_70125_A;
        // All three statistics read the same trimmed window, so they always describe the same
        // samples.
        double rhythmStdDev = computeStdDev(rhythmSamples);
        double rollingAverageInterval = computeAverage(rhythmSamples);
        double useRhythmConsistency = computeRhythmConsistency(rhythmStdDev, rollingAverageInterval, rhythmSamples.size());
        double crouchRhythmConsistency = computeCrouchRhythmConsistency(previousFeatures, crouchActive);

        // Fields that are derived without their own local are filled here: the wrapped yaw delta,
        // the onGround flag, and the look data with its defaults when there was no ray trace.
        return new PlacementFeatures(
                timestamp,
                placedPos,
                previousPlacementPos,
                dx,
                dy,
                dz,
                horizontalDistance,
                verticalDelta,
                playerPosX,
                playerPosY,
                playerPosZ,
                playerLastPosX,
                playerLastPosY,
                playerLastPosZ,
                playerHorizontalSpeed,
                playerForwardMotion,
                playerStrafeMotion,
                pitch,
                yaw,
                wrapDegrees(yaw - previousYaw),
                moveForward,
                moveStrafe,
                crouchActive,
                isJumping,
                jumpKeyDown,
                player != null && player.field_70122_E,
                rightClickHeld,
                clickEdgeDetected,
                useItemActive,
                forwardKeyDown,
                backKeyDown,
                leftKeyDown,
                rightKeyDown,
                sprintingActive,
                lookedAt,
                lookedAt == null ? -1 : lookedAt.sideHit,
                lookedAt == null ? 0.0D : lookedAt.hitX,
                lookedAt == null ? 0.0D : lookedAt.hitY,
                lookedAt == null ? 0.0D : lookedAt.hitZ,
                sameColumnXZ,
                sameAsPlayerColumn,
                sameColumnPlacement,
                outwardExtensionPlacement,
                staircasePlacement,
                lowVerticalPlacement,
                forwardUnderAheadPlacement,
                forwardRunPlacement,
                blockPlacementDirection,
                intervalMs,
                movementEvent,
                jumpEvent,
                jumpTimestamp,
                isMovingBackward,
                isStrafing,
                isDiagonal,
                crouchRhythmConsistency,
                useRhythmConsistency,
                rhythmStdDev,
                rollingAverageInterval,
                rhythmSamples.size()
        );
    }

    /**
     * Checks a square, not a circle. Each axis must be within the radius of the block centre on
     * its own, so a player near a corner can match on both axes.
     */
    private static boolean isNearPlayerColumn(EntityPlayerSP player, BlockPos placedPos) {
        if (player == null || placedPos == null) {
            return false;
        }
        double centerX = placedPos.func_177958_n() + 0.5D;
        double centerZ = placedPos.func_177952_p() + 0.5D;
        return Math.abs(centerX - player.field_70165_t) <= PLAYER_COLUMN_RADIUS
                && Math.abs(centerZ - player.field_70161_v) <= PLAYER_COLUMN_RADIUS;
    }

    /**
     * Classifies a placement by the angle between the player's facing and the direction to the
     * placement's sample point; it checks the player column first.
     */
    private static BlockPlacementDirection resolvePlacementDirection(EntityPlayerSP player, BlockPos placedPos,
                                                                     BridgeLabDetectionEngine.RayTraceSnapshot lookedAt,
                                                                     boolean sameAsPlayerColumn) {
        if (player == null || placedPos == null) {
            return BlockPlacementDirection.UNKNOWN;
        }
        if (sameAsPlayerColumn) {
            return BlockPlacementDirection.UNDER;
        }

        // Uses the ray-trace hit point when available, otherwise the block's horizontal centre, so
        // the exact clicked spot decides blocks near the angle limits.
        double sampleX = lookedAt == null ? (placedPos.func_177958_n() + 0.5D) : lookedAt.hitX;
        double sampleZ = lookedAt == null ? (placedPos.func_177952_p() + 0.5D) : lookedAt.hitZ;
        double offsetX = sampleX - player.field_70165_t;
        double offsetZ = sampleZ - player.field_70161_v;
        double horizontalLength = Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
        // Guards the division below: with the point on the player's own position the direction has
        // no meaning.
        if (horizontalLength < 0.0001D) {
            return BlockPlacementDirection.UNKNOWN;
        }

        double yawRad = Math.toRadians(player.field_70177_z);
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        // Cosine of the angle between the offset and facing. At yaw 0, an offset (0,1) gives 1 and
        // AHEAD, (1,0) gives 0 and SIDE, and (0,-1) gives -1 and BEHIND.
        double dot = (offsetX / horizontalLength) * forwardX + (offsetZ / horizontalLength) * forwardZ;
        if (dot >= DIRECTION_AHEAD_DOT) {
            return BlockPlacementDirection.AHEAD;
        }
        if (dot <= DIRECTION_BEHIND_DOT) {
            return BlockPlacementDirection.BEHIND;
        }
        return BlockPlacementDirection.SIDE;
    }

    /**
     * Sums as long and divides as double, so the mean keeps its fraction; null or empty gives 0.
     */
    private static double computeAverage(Deque<Long> values) {
        if (values == null || values.isEmpty()) {
            return 0.0D;
        }
        long sum = 0L;
        for (Long value : values) {
            sum += value.longValue();
        }
        return sum / (double) values.size();
    }

    /**
     * Population standard deviation, dividing by n. Intervals 100 and 120 give a mean of 110, a
     * variance of 100 and a result of 10. Fewer than two samples gives 0.
     */
    private static double computeStdDev(Deque<Long> values) {
        if (values == null || values.size() < 2) {
            return 0.0D;
        }
        double average = computeAverage(values);
        double variance = 0.0D;
        for (Long value : values) {
            double delta = value.longValue() - average;
            variance += delta * delta;
        }
        return Math.sqrt(variance / values.size());
    }

    /**
     * One minus the coefficient of variation, clamped to [0,1]. A deviation of 10 on a mean of 110
     * gives about 0.91. A single sample gives a neutral 0.35, and no samples give 0.
     */
    private static double computeRhythmConsistency(double stdDev, double average, int count) {
        if (count < 2 || average <= 0.0D) {
            return count > 0 ? 0.35D : 0.0D;
        }
        return clamp01(1.0D - (stdDev / Math.max(average, 1.0D)));
    }

    /**
     * Fixed scores, not a statistic. Any change in crouch state from the previous snapshot scores
     * 1.0, steady crouching 0.60, and steady standing 0.15. On the first call it is 0.55 crouched
     * or 0.20 standing.
     */
    private static double computeCrouchRhythmConsistency(PlacementFeatures previousFeatures, boolean crouchActive) {
        if (previousFeatures == null) {
            return crouchActive ? 0.55D : 0.20D;
        }
        if (previousFeatures.crouchActive != crouchActive) {
            return 1.0D;
        }
        return crouchActive ? 0.60D : 0.15D;
    }

    /**
     * Limits a score to the range [0, 1].
     */
    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Loops until the value lies in (-180, 180], so even several full turns are handled. A yaw of
     * 350 after 10 gives 340, which wraps to -20.
     */
    private static float wrapDegrees(float value) {
        float result = value;
        while (result <= -180.0F) {
            result += 360.0F;
        }
        while (result > 180.0F) {
            result -= 360.0F;
        }
        return result;
    }
}
