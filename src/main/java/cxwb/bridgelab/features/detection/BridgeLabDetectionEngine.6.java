package cxwb.bridgelab.features.detection;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.SpeedBridgePatterns.Direction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.util.BlockPos;

/**
 * Tracks placements and works out the guided start anchor and bridge direction. Directions come
 * from placement steps, clicked faces and player yaw.
 */
public class BridgeLabDetectionEngine {
    private final Minecraft mc = Minecraft.func_71410_x();
    private final BridgeLabConfig config;
    private long lastPlacementTime;
    private BlockPos lastPlacedPos;
    private RayTraceSnapshot candidateRayTrace;
    private PlacementFeatureExtractor.PlacementFeatures lastFeatures;
    private PatternWindow.Snapshot lastPatternSnapshot;
    private boolean attackPressedEdgeThisTick;
    private Direction guidedLockedDirection;
    private BlockPos guidedLiveStartAnchor;
    private long guidedLiveStartTime;

    /**
     * Immutable snapshot of a ray trace hit. subHit is boxed, so it may be null.
     */
    public static class RayTraceSnapshot {
        public final String typeOfHit;
        public final BlockPos blockPos;
        public final int sideHit;
        public final double hitX;
        public final double hitY;
        public final double hitZ;
        public final Integer subHit;

        public RayTraceSnapshot(String typeOfHit, BlockPos blockPos, int sideHit, double hitX, double hitY, double hitZ,
                Integer subHit) {
            this.typeOfHit = typeOfHit;
            this.blockPos = blockPos;
            this.sideHit = sideHit;
            this.hitX = hitX;
            this.hitY = hitY;
            this.hitZ = hitZ;
            this.subHit = subHit;
        }
    }

    private boolean isGuidedMultiplayerLiveStartEnabled() {
        return this.hasPlayerAndWorld() && !this.mc.func_71356_B() && this.config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED && this.config.getGuidedTrainingFamily() == BridgeLabConfig.GuidedTrainingFamily.SPEED && !this.config.hasMarkedStartPoint();
    }

    private boolean isGuidedLiveStartActive(BlockPos startAnchor) {
        return this.isGuidedMultiplayerLiveStartEnabled() && this.guidedLiveStartAnchor != null && startAnchor != null && startAnchor.equals(this.guidedLiveStartAnchor);
    }

    /**
     * Read-only counterpart of getGuidedStartAnchor. It never arms or clears the live anchor.
     */
    private BlockPos getCurrentGuidedContextStartAnchor() {
        BlockPos configuredAnchor = this.getConfiguredGuidedStartAnchor();
        if (configuredAnchor != null) {
            return configuredAnchor;
        }
        // Hands out a new BlockPos instance rather than the stored field.
        return this.guidedLiveStartAnchor == null ? null : new BlockPos(this.guidedLiveStartAnchor);
    }

    private BlockPos getGuidedStartAnchor(long now) {
        BlockPos configuredAnchor = this.getConfiguredGuidedStartAnchor();
        if (configuredAnchor != null) {
            return configuredAnchor;
        }
        // Once live start is no longer enabled, the stored anchor is cleared so it cannot revive
        // when the mode is enabled again.
        if (!this.isGuidedMultiplayerLiveStartEnabled()) {
            this.clearGuidedLiveStartAnchor();
            return null;
        }
        this.updateGuidedLiveStartAnchor(now);
        return this.guidedLiveStartAnchor == null ? null : new BlockPos(this.guidedLiveStartAnchor);
    }

    private void updateGuidedLiveStartAnchor(long now) {
        // The anchor is dropped only when all three staleness checks fail together. The same call
        // may then arm a new anchor from the latest placement.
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

    private boolean isGuidedLiveStartCandidate(long now) {
        if (!this.isGuidedMultiplayerLiveStartEnabled() || this.lastPlacedPos == null || this.lastFeatures == null || this.lastPatternSnapshot == null) {
            return false;
        }
        // A live start needs a placement within the last 700 ms. That placement must have used the
        // item, been outward and not a forward run, and happened with no attack edge this tick and
        // the key binding not held.
        if (now - this.lastPlacementTime > 700L || !this.lastFeatures.useItemActive || !this.lastFeatures.movementEvent || this.lastFeatures.forwardRunPlacement || !this.lastFeatures.outwardExtensionPlacement || this.attackPressedEdgeThisTick || this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74312_F)) {
            return false;
        }
        boolean multiplayerSafeMode = this.config.isMultiplayerSafeMode();
        // Safe mode tightens every ratio: a higher minimum bridge context and outward share, and a
        // lower cap on the forward-run share.
        double minBridgeContext = multiplayerSafeMode ? 0.28 : 0.2;
        double minOutwardRatio = multiplayerSafeMode ? 0.22 : 0.14;
        double minDiagonalRatio = multiplayerSafeMode ? 0.26 : 0.18;
        double maxForwardRatio = multiplayerSafeMode ? 0.18 : 0.28;
        if (this.lastPatternSnapshot.bridgeContextRatio < minBridgeContext || this.lastPatternSnapshot.outwardExtensionRatio < minOutwardRatio || this.lastPatternSnapshot.forwardRunRatio > maxForwardRatio) {
            return false;
        }
        // In safe mode, sprinting forward at 0.025 or more without crouching or backing up is
        // never taken as a start.
        if (multiplayerSafeMode && this.lastFeatures.sprintingActive && !this.lastFeatures.crouchActive && !this.lastFeatures.isMovingBackward && this.lastFeatures.playerForwardMotion >= 0.025) {
            return false;
        }
        if (this.config.getGuidedSpeedVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL) {
            Direction observedDirection = Direction.fromStep(Integer.signum(this.lastFeatures.dx), Integer.signum(this.lastFeatures.dz));
            return (this.lastFeatures.isDiagonal || this.lastPatternSnapshot.diagonalRatio >= minDiagonalRatio) && observedDirection != null && observedDirection.isDiagonal();
        }
        Direction observedDirection = Direction.fromStep(Integer.signum(this.lastFeatures.dx), Integer.signum(this.lastFeatures.dz));
        // The 0.3 diagonal-ratio cap matches the threshold resolveAutoDetectDirection uses to
        // treat context as diagonal.
        return observedDirection != null && !observedDirection.isDiagonal() && !this.lastFeatures.isDiagonal && this.lastPatternSnapshot.diagonalRatio < 0.3;
    }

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
        // When the group is diagonal but the placement was straight, the facing direction is
        // mapped through the configured diagonal face.
        if (variantGroup == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL && !this.lastFeatures.isDiagonal) {
            Direction straightDirection = this.resolveGuidedDirectionFromFacing(BridgeLabConfig.GuidedSpeedVariantGroup.STRAIGHT);
            Direction mappedDirection = this.mapStraightDirectionToDiagonal(straightDirection, this.config.getGuidedDiagonalFace());
            if (mappedDirection != null) {
                return mappedDirection;
            }
        }
        return this.resolveGuidedDirectionFromFacing(variantGroup);
    }

    private Direction resolveGuidedLockDirection(BlockPos startAnchor, BridgeLabConfig.GuidedSpeedVariantGroup variantGroup) {
        // A ray trace kept from the candidate placement takes priority over the current one.
        RayTraceSnapshot rayTrace = this.candidateRayTrace == null ? this.captureRayTrace(this.mc.field_71476_x) : this.candidateRayTrace;
        // Priority: a click at the start anchor, then a face-based diagonal, then facing, then the
        // raw face for straight groups.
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

    private Direction resolveGuidedDirectionFromTopSurfaceClick(BlockPos startAnchor, RayTraceSnapshot rayTrace, BridgeLabConfig.GuidedSpeedVariantGroup variantGroup) {
        // Only a click on the top face (side 1) of the anchor block itself counts. The hit point
        // is taken relative to the block centre, so each local offset lies within ±0.5.
        if (startAnchor == null || rayTrace == null || rayTrace.blockPos == null || rayTrace.sideHit != 1 || !startAnchor.equals(rayTrace.blockPos)) {
            return null;
        }
        double localX = rayTrace.hitX - (startAnchor.func_177958_n() + 0.5);
        double localZ = rayTrace.hitZ - (startAnchor.func_177952_p() + 0.5);
        int clickX = this.normalizeDirectionComponent(localX);
        int clickZ = this.normalizeDirectionComponent(localZ);
        // Diagonal needs both offsets past the dead zone. A hit at (+0.3, -0.35) from centre gives
        // step (1, -1); a hit at (+0.3, -0.1) gives nothing.
        if (variantGroup == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL) {
            if (clickX != 0 && clickZ != 0) {
                return Direction.fromStep(clickX, clickZ);
            }
            return null;
        }
        // For straight groups the larger offset wins, and an exact tie goes to the X axis.
        if (Math.abs(localX) >= Math.abs(localZ) && clickX != 0) {
            return Direction.fromStep(clickX, 0);
        }
        if (clickZ != 0) {
            return Direction.fromStep(0, clickZ);
        }
        return null;
    }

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
        // A side face fixes only one axis of the diagonal. The other sign comes from the facing
        // direction, then the player's yawRad, then the marked start yaw. Only if all three land
        // inside the ±0.25 dead zone does it default to +1.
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

    private boolean isGuidedLockRayTraceRelevant(BlockPos startAnchor, RayTraceSnapshot rayTrace) {
        // Relevant only when the hit block lies within one block of the anchor on every axis (a
        // 3×3×3 cube) and the hit face is horizontal.
        return startAnchor != null && rayTrace != null && rayTrace.blockPos != null && Math.abs(rayTrace.blockPos.func_177958_n() - startAnchor.func_177958_n()) <= 1 && Math.abs(rayTrace.blockPos.func_177956_o() - startAnchor.func_177956_o()) <= 1 && Math.abs(rayTrace.blockPos.func_177952_p() - startAnchor.func_177952_p()) <= 1 && this.getHorizontalFaceVector(rayTrace.sideHit) != null;
    }

    /**
     * Sides 2 to 5 are the horizontal faces, returned as {dx, dz}. Any other side, including -1
     * for no hit, yields null.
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
     * Dead zone of ±0.25: 0.3 maps to 1, 0.1 maps to 0, -0.26 maps to -1.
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

    private Direction resolveGuidedDirectionFromFacing(BridgeLabConfig.GuidedSpeedVariantGroup variantGroup) {
        EntityPlayerSP player = this.mc.field_71439_g;
        if (player == null) {
            return null;
        }
        double yawRad = Math.toRadians(player.field_70177_z);
        double facingX = -Math.sin(yawRad);
        double facingZ = Math.cos(yawRad);
        Direction bestDirection = null;
        // Starts at the lowest finite double, so the first candidate always beats it.
        double bestScore = -1.7976931348623157E308;
        for (Direction direction : Direction.values()) {
            if (!this.isCandidateDirectionForVariantGroup(direction, variantGroup)) continue;
            double directionLength = Math.sqrt(direction.getStepDx() * direction.getStepDx() + direction.getStepDz() * direction.getStepDz());
            if (directionLength <= 0.0) continue;
            // The score is the dot product of the unit step with the facing vector. At yaw 0 the
            // facing vector is (0, 1), so a step of (0, 1) scores 1.0 and a diagonal (1, 1) scores
            // about 0.707.
            double score = direction.getStepDx() / directionLength * facingX + direction.getStepDz() / directionLength * facingZ;
            // Only a strictly higher score replaces the current best, so on equal scores the
            // earlier enum constant wins.
            if (bestDirection != null && !(score > bestScore)) continue;
            bestDirection = direction;
            bestScore = score;
        }
        return bestDirection;
    }

    private boolean isCandidateDirectionForVariantGroup(Direction direction, BridgeLabConfig.GuidedSpeedVariantGroup variantGroup) {
        if (direction == null || variantGroup == null) {
            return false;
        }
        return variantGroup == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL ? direction.isDiagonal() : !direction.isDiagonal();
    }

    private Direction mapGuidedDirectionForPreset(BridgeLabConfig.GuidedPreset preset) {
        if (preset == null || this.guidedLockedDirection == null) {
            return null;
        }
        // A locked direction already in the preset's group is kept unchanged. Otherwise it is
        // converted to the preset's group.
        if (this.isCandidateDirectionForVariantGroup(this.guidedLockedDirection, preset.getVariantGroup())) {
            return this.guidedLockedDirection;
        }
        if (preset.getVariantGroup() == BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL) {
            return this.mapStraightDirectionToDiagonal(this.guidedLockedDirection, this.config.getGuidedPresetFace(preset));
        }
        return this.mapDiagonalDirectionToStraight(this.guidedLockedDirection, this.config.getGuidedDiagonalFace());
    }

    private Direction mapStraightDirectionToDiagonal(Direction direction, BridgeLabConfig.GuidedDiagonalFace face) {
        if (direction == null || direction.isDiagonal()) {
            return direction;
        }
        // The diagonal is the sum of the straight step and a perpendicular step. With FACE_B,
        // FORWARD becomes FORWARD plus RIGHT; with any other face it becomes FORWARD plus LEFT.
        Direction lateral = face == BridgeLabConfig.GuidedDiagonalFace.FACE_B ? this.rotateRight(direction) : this.rotateLeft(direction);
        if (lateral == null) {
            return null;
        }
        return Direction.fromStep(direction.getStepDx() + lateral.getStepDx(), direction.getStepDz() + lateral.getStepDz());
    }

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
            // The two FACE_B checks undo mapStraightDirectionToDiagonal, which forms a diagonal as
            // d plus rotateRight(d). So the component whose right rotation is the other one is
            // returned; the other face mirrors this with rotateLeft.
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
     * Quarter turn among the four straight directions. Diagonals and null give null.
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

    private Direction resolveAutoDetectDirection() {
        if (this.lastFeatures == null) {
            return null;
        }
        // A diagonal ratio of 0.3 or more counts as diagonal context even when the last placement
        // was straight.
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
        // The dominant axis wins, with ties going to X: dx=2, dz=-2 gives (1, 0).
        if (Math.abs(this.lastFeatures.dx) >= Math.abs(this.lastFeatures.dz) && straightDx != 0) {
            return Direction.fromStep(straightDx, 0);
        }
        if (straightDz != 0) {
            return Direction.fromStep(0, straightDz);
        }
        // With no placement step at all, the direction falls back to the player's facing.
        return this.resolveGuidedDirectionFromFacing(BridgeLabConfig.GuidedSpeedVariantGroup.STRAIGHT);
    }
}
