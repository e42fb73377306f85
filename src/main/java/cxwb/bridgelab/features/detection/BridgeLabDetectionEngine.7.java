package cxwb.bridgelab.features.detection;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.util.BlockPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BridgeLabDetectionEngine {
    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");
    private static final int[] GUIDED_FINAL_STRAIGHT_JUMP_PREVIEW_LENGTHS = new int[]{4, 9, 12, 15};
    private static final int[] GUIDED_FINAL_DIAGONAL_JUMP_PREVIEW_LENGTHS = new int[]{9, 10, 14, 18};

    private final Minecraft mc = Minecraft.func_71410_x();

    private final BridgeLabConfig config;

    private long lastPlacementTime;

    private BlockPos lastPlacedPos;

    private PlacementFeatureExtractor.PlacementFeatures lastFeatures;

    private SpeedBridgePatterns.Direction guidedLockedDirection;

    private long guidedDirectionLockTime;

    private BlockPos guidedSequenceAnchor;

    private BlockPos guidedSequenceNextAnchor;

    private BlockPos guidedCursorBase;

    private int guidedJumpFlatPlacementsInCycle;

    private int guidedJumpTransitionStage;

    private boolean guidedDiagonalNextAxisIsX;

    private final List<BlockPos> guidedRemainingTargets;

    private final Set<BlockPos> guidedPracticePlacedBlocks;

    private long guidedLastProcessedPlacementTime;

    private long guidedLastProgressTime;

    private boolean guidedAutoReturnPending;

    private long guidedLastAutoReturnTime;

    /**
     * Builds preview targets from a throwaway cursor, so engine state is untouched. It always uses
     * flat stepping, even in jump mode: 3 targets straight, 2 diagonal (two alternating steps make
     * one diagonal block).
     */
    private List<BlockPos> buildAutoDetectGhosts(BlockPos from, SpeedBridgePatterns.Direction dir) {
        if (from == null || dir == null) {
            return Collections.emptyList();
        }
        GuidedCursorState cursor = new GuidedCursorState(new BlockPos(from), 0, 0, shouldAutoDetectDiagonalStartOnX(dir));
        int ghostCount = dir.isDiagonal() ? 2 : 3;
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
     * Picks which axis the first diagonal step takes. Sideways input must exceed forward input by
     * more than 0.05 to choose X. Closer values fall back to the larger placement offset, and a
     * tie on that goes to X.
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

    private void ensureGuidedSequenceInitialized(BlockPos from) {
        if (this.guidedLockedDirection == null || from == null) {
            return;
        }
        if (this.guidedCursorBase == null) {
            this.guidedCursorBase = new BlockPos(from);
        }
        refreshGuidedPreviewTargets(from);
    }

    private void applyGuidedPlacementProgress(long now, BlockPos from) {
        // Each placement timestamp is handled once. It is marked processed before the empty check,
        // so a placement arriving with no targets is not reconsidered later.
        if (this.lastPlacementTime <= 0L || this.lastPlacementTime == this.guidedLastProcessedPlacementTime || this.lastPlacedPos == null) {
            return;
        }
        this.guidedLastProcessedPlacementTime = this.lastPlacementTime;
        if (this.guidedRemainingTargets.isEmpty()) {
            return;
        }
        BlockPos expected = this.guidedRemainingTargets.get(0);
        // A mismatch only resets progress when the block is off the lane and nothing matched in
        // the last 900 ms. Stray or fast blocks therefore don't wipe a running sequence.
        if (!expected.equals(this.lastPlacedPos)) {
            if (!matchesGuidedPracticeLane(from, this.lastPlacedPos, this.guidedLockedDirection) && !hasRecentGuidedProgress(now)) {
                resetGuidedSequenceProgress(from, false);
            }
            return;
        }
        BlockPos matched = this.guidedRemainingTargets.remove(0);
        this.guidedLastProgressTime = now;
        logGuidedState("progress matched {} ({} target(s) remaining)", formatBlockPos(matched), guidedRemainingTargets.size());
        // Commits one step of the real cursor. The previews below are then rebuilt from the new
        // position.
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

    private void refreshGuidedPreviewTargets(BlockPos from) {
        this.guidedRemainingTargets.clear();
        if (from == null || this.guidedLockedDirection == null || this.guidedCursorBase == null) {
            this.guidedSequenceAnchor = null;
            this.guidedSequenceNextAnchor = null;
            return;
        }

        // Steps a copy so that building previews never advances the committed cursor.
        GuidedCursorState previewCursor = getGuidedCursorState().copy();
        int previewCount = getGuidedPreviewLength(this.guidedLockedDirection);
        for (int i = 0; i < previewCount; ++i) {
            BlockPos next = advanceGuidedCursor(previewCursor, this.guidedLockedDirection);
            if (next == null) {
                break;
            }
            this.guidedRemainingTargets.add(next);
        }
        // With no targets both anchors collapse to the cursor base. Otherwise they are the first
        // and last previewed targets.
        this.guidedSequenceAnchor = this.guidedRemainingTargets.isEmpty() ? new BlockPos(this.guidedCursorBase) : new BlockPos(this.guidedRemainingTargets.get(0));
        this.guidedSequenceNextAnchor = this.guidedRemainingTargets.isEmpty() ? new BlockPos(this.guidedCursorBase) : new BlockPos(this.guidedRemainingTargets.get(this.guidedRemainingTargets.size() - 1));
    }

    private int getGuidedPreviewLength(SpeedBridgePatterns.Direction dir) {
        if (dir == null) {
            return 0;
        }
        if (config.getGuidedSpeedMutation() == BridgeLabConfig.GuidedSpeedMutation.JUMP) {
            return getGuidedJumpPreviewLength(dir);
        }
        return dir.isDiagonal() ? 2 : 3;
    }

    /**
     * Every length is a whole number of jump cycles (flat steps plus one rise). For example, at
     * index 1 a straight cycle is 2 flat + 1 rise = 3, so 9 is 3 cycles. A diagonal cycle is 4 + 1
     * = 5, so 10 is 2 cycles.
     */
    private int getGuidedJumpPreviewLength(SpeedBridgePatterns.Direction dir) {
        int cadenceIndex = getGuidedJumpCadenceIndex();
        return dir.isDiagonal()
            ? GUIDED_FINAL_DIAGONAL_JUMP_PREVIEW_LENGTHS[cadenceIndex]
            : GUIDED_FINAL_STRAIGHT_JUMP_PREVIEW_LENGTHS[cadenceIndex];
    }

    private int getGuidedJumpCadenceIndex() {
        // Clamped to 0..3 so that any configured value indexes the four-entry length tables.
        return Math.max(0, Math.min(3, config.getGuidedBlocksBeforeJump()));
    }

    private int getGuidedJumpFlatPlacementsPerCycle(SpeedBridgePatterns.Direction dir) {
        int cadenceIndex = getGuidedJumpCadenceIndex();
        // A diagonal block takes two alternating flat steps, so the flat count doubles. For
        // example, index 2 gives 3 straight and 6 diagonal.
        int baseCount = cadenceIndex + 1;
        return dir != null && dir.isDiagonal() ? baseCount * 2 : baseCount;
    }

    private GuidedCursorState getGuidedCursorState() {
        return new GuidedCursorState(this.guidedCursorBase, this.guidedJumpFlatPlacementsInCycle, this.guidedJumpTransitionStage, this.guidedDiagonalNextAxisIsX);
    }

    /**
     * The engine fields change only when a step was actually produced.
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
        BlockPos next = offsetBlock(cursor.base, dir.getStepDx(), 0, dir.getStepDz());
        cursor.base = next;
        return next;
    }

    private BlockPos advanceGuidedJumpCursor(GuidedCursorState cursor, SpeedBridgePatterns.Direction dir, int flatPerCycle) {
        // The rise branch is also taken when the flat count already meets a smaller flatPerCycle,
        // for instance after the cadence setting dropped mid-cycle.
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

    private BlockPos offsetBlock(BlockPos origin, int dx, int dy, int dz) {
        return new BlockPos(origin.func_177958_n() + dx, origin.func_177956_o() + dy, origin.func_177952_p() + dz);
    }

    private void recordGuidedPracticePlacement(BlockPos placed) {
        if (placed == null || config.getCoachingMode() != BridgeLabConfig.CoachingMode.GUIDED || !mc.func_71356_B()) {
            return;
        }
        BlockPos start = getConfiguredGuidedStartAnchor();
        if (start == null) {
            return;
        }
        // Accepts blocks on the locked lane, or, without a lane match, inside the box around the
        // start. The set ignores duplicates.
        boolean hasTrackedLane = this.guidedLockedDirection != null && matchesGuidedPracticeLane(start, placed, this.guidedLockedDirection);
        if (!hasTrackedLane && !isWithinGuidedPracticeResetArea(start, placed)) {
            return;
        }
        this.guidedPracticePlacedBlocks.add(new BlockPos(placed));
    }

    /**
     * Box of 8 blocks each way horizontally and 4 vertically around the anchor.
     */
    private boolean isWithinGuidedPracticeResetArea(BlockPos start, BlockPos placed) {
        if (start == null || placed == null) {
            return false;
        }
        return Math.abs(placed.func_177958_n() - start.func_177958_n()) <= 8
            && Math.abs(placed.func_177952_p() - start.func_177952_p()) <= 8
            && Math.abs(placed.func_177956_o() - start.func_177956_o()) <= 4;
    }

    private void updateGuidedAutoReturnState(long now) {
        // The 1800 ms cooldown and the pending flag stop repeated return requests while the player
        // is still falling.
        if (!hasPlayerAndWorld() || !mc.func_71356_B() || config.getCoachingMode() != BridgeLabConfig.CoachingMode.GUIDED
            || this.guidedLockedDirection == null || this.guidedAutoReturnPending || now - this.guidedLastAutoReturnTime < 1800L) {
            return;
        }
        BlockPos start = getConfiguredGuidedStartAnchor();
        EntityPlayerSP player = mc.field_71439_g;
        if (start == null || player == null || !isGuidedAutoReturnArmed(start, now)) {
            return;
        }
        // The anchor is already one below the marked Y, so this is two below it. Marked Y 64.7
        // gives anchor 63 and threshold 62.0.
        double returnThresholdY = start.func_177956_o() - 1.0D;
        boolean fellPastStart = player.field_70163_u <= returnThresholdY;
        boolean airborneBelowStart = player.field_70143_R >= 1.0F && player.field_70163_u <= returnThresholdY;
        if (fellPastStart || airborneBelowStart) {
            this.guidedAutoReturnPending = true;
            logGuidedState("auto return requested at y={}", player.field_70163_u);
        }
    }

    /**
     * Any one of these suffices. Time since direction lock counts for 5 s, so an early fall still
     * triggers a return.
     */
    private boolean isGuidedAutoReturnArmed(BlockPos start, long now) {
        return isPlayerNearGuidedStart(start)
            || isPlayerNearGuidedSequence()
            || hasRecentGuidedProgress(now)
            || now - this.guidedDirectionLockTime <= 5000L
            || !this.guidedPracticePlacedBlocks.isEmpty();
    }

    private boolean hasRecentGuidedPlacement(long now) {
        // A zero time means nothing has been placed yet.
        return this.lastPlacementTime > 0L && now - this.lastPlacementTime <= 1200L;
    }

    private boolean hasRecentGuidedProgress(long now) {
        return this.guidedLastProgressTime > 0L && now - this.guidedLastProgressTime <= 900L;
    }

    private boolean isPlayerNearGuidedSequence() {
        BlockPos start = getCurrentGuidedContextStartAnchor();
        // 20.25 is 4.5 squared. Anchors equal to the start are skipped, so standing on the start
        // platform is judged only by isPlayerNearGuidedStart.
        boolean nearAnchor = this.guidedSequenceAnchor != null
            && (start == null || !this.guidedSequenceAnchor.equals(start))
            && isPlayerNearBlock(this.guidedSequenceAnchor, 20.25D);
        boolean nearNext = this.guidedSequenceNextAnchor != null
            && (start == null || !this.guidedSequenceNextAnchor.equals(start))
            && isPlayerNearBlock(this.guidedSequenceNextAnchor, 20.25D);
        if (nearAnchor || nearNext) {
            return true;
        }
        for (BlockPos remaining : this.guidedRemainingTargets) {
            if (isPlayerNearBlock(remaining, 20.25D)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPlayerNearBlock(BlockPos target, double maxDistanceSq) {
        EntityPlayerSP player = mc.field_71439_g;
        // Distance is measured to the block centre, hence the 0.5 offsets.
        return player != null
            && target != null
            && player.func_70092_e(target.func_177958_n() + 0.5D, target.func_177956_o() + 0.5D, target.func_177952_p() + 0.5D) <= maxDistanceSq;
    }

    private boolean matchesGuidedPracticeLane(BlockPos start, BlockPos placed, SpeedBridgePatterns.Direction dir) {
        if (start == null || placed == null || dir == null) {
            return false;
        }
        int relativeX = placed.func_177958_n() - start.func_177958_n();
        int relativeZ = placed.func_177952_p() - start.func_177952_p();
        // The start column always matches, whatever the height. Height is never compared here.
        if (relativeX == 0 && relativeZ == 0) {
            return true;
        }
        int stepX = dir.getStepDx();
        int stepZ = dir.getStepDz();
        if (stepX == 0 && stepZ == 0) {
            return false;
        }
        // Diagonal lanes form a staircase because steps alternate axes. Both projections must be
        // non-negative and differ by at most 1. For step (1,-1), offset (2,-1) projects to 2 and 1
        // and matches.
        if (stepX != 0 && stepZ != 0) {
            int projectedX = relativeX * stepX;
            int projectedZ = relativeZ * stepZ;
            return projectedX >= 0 && projectedZ >= 0 && Math.abs(projectedX - projectedZ) <= 1;
        }
        if (stepX != 0) {
            // A straight lane allows no sideways offset and nothing behind the start.
            return relativeZ == 0 && relativeX / stepX >= 0;
        }
        return relativeX == 0 && relativeZ / stepZ >= 0;
    }

    private boolean isPlayerNearGuidedStart(BlockPos start) {
        EntityPlayerSP player = mc.field_71439_g;
        if (player == null || start == null) {
            return false;
        }
        double dx = (start.func_177958_n() + 0.5D) - player.field_70165_t;
        double dz = (start.func_177952_p() + 0.5D) - player.field_70161_v;
        // 2.25 is 1.5 squared, measured horizontally from the block centre. Height is checked
        // against the top face of the anchor block within 1.35.
        return dx * dx + dz * dz <= 2.25D && Math.abs(player.field_70163_u - (start.func_177956_o() + 1.0D)) <= 1.35D;
    }

    private void logGuidedState(String message, Object... args) {
        // Also tolerates a missing config, so logging never throws.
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

    private boolean shouldRenderGuidedStartPlatform() {
        return hasPlayerAndWorld()
            && config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED
            && getConfiguredGuidedStartAnchor() != null;
    }

    /**
     * Mutable cursor. The constructor copies base so that stepping one cursor never shares a
     * position object with another.
     */
    private static final class GuidedCursorState {
        private BlockPos base;

        private int jumpFlatPlacementsInCycle;

        private int jumpTransitionStage;

        private boolean diagonalNextAxisIsX;

        private GuidedCursorState(BlockPos base, int jumpFlatPlacementsInCycle, int jumpTransitionStage, boolean diagonalNextAxisIsX)
        {
            this.base = base == null ? null : new BlockPos(base);
            this.jumpFlatPlacementsInCycle = jumpFlatPlacementsInCycle;
            this.jumpTransitionStage = jumpTransitionStage;
            this.diagonalNextAxisIsX = diagonalNextAxisIsX;
        }

        private GuidedCursorState copy()
        {
            return new GuidedCursorState(this.base, this.jumpFlatPlacementsInCycle, this.jumpTransitionStage, this.diagonalNextAxisIsX);
        }
    }
}
