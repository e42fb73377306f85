package cxwb.bridgelab.features.detection;

public class BridgeLabDetectionEngine {
    private BridgingState currentState;
    private BridgingState previousState;
    private long stateChangeTime;
    private PlacementMode pendingMode;
    private int pendingModeCount;
    private PlacementFeatureExtractor.PlacementFeatures lastFeatures;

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

    private static final class ModeScores {
        private final double speedBridgeScore;
        private final double oneStackScore;

        private ModeScores(double speedBridgeScore, double oneStackScore) {
            this.speedBridgeScore = speedBridgeScore;
            this.oneStackScore = oneStackScore;
        }
    }

    /**
     * Needs two consecutive upward staircase placements. It never fires while in SPEED_BRIDGE, so
     * leaving speed bridge always goes through the full confirmation rules.
     */
    private boolean supportsImmediateOneStack(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features
    ) {
        if (currentState == BridgingState.SPEED_BRIDGE) {
            return false;
        }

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
     * Needs two consecutive long, low, non-staircase placements plus a movement cue from either
     * one. A forward run never qualifies.
     */
    private boolean supportsImmediateSpeedBridge(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features
    ) {
        if (features == null || lastFeatures == null) {
            return false;
        }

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
     * Forward motion placing under or ahead, with none of the edge bridging cues, counts as
     * running rather than bridging. Fewer than 4 samples never count.
     */
    private boolean isForwardRunPlacement(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features
    ) {
        if (features == null || snapshot.sampleCount < 4) {
            return false;
        }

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

    private double getVerticalShare(PatternWindow.Snapshot snapshot) {
        // Negative trends count as zero. The 0.35 floor stops tiny trends from reading as a full
        // share. Example: 0.1 and 0.1 gives 0.1 / 0.35 ≈ 0.29, not 0.5.
        double horizontal = Math.max(0.0, snapshot.horizontalTrend);
        double vertical = Math.max(0.0, snapshot.verticalTrend);
        return vertical / Math.max(0.35, horizontal + vertical);
    }

    private double getVerticalDominanceRatio(PatternWindow.Snapshot snapshot) {
        // The 0.35 floor avoids dividing by a zero or negative horizontal trend. Example: vertical
        // 0.7 over horizontal 0.2 gives 0.7 / 0.35 = 2.0.
        return Math.max(0.0, snapshot.verticalTrend) / Math.max(0.35, snapshot.horizontalTrend);
    }

    private double getHorizontalDominanceRatio(PatternWindow.Snapshot snapshot) {
        // The +0.08 and the 0.25 floor damp this ratio when vertical movement is small. Example:
        // horizontal 1.0 with vertical 0.5 gives 1.0 / 0.58 ≈ 1.72.
        return Math.max(0.0, snapshot.horizontalTrend) / Math.max(0.25, snapshot.verticalTrend + 0.08);
    }

    private double getRhythmStability(PatternWindow.Snapshot snapshot) {
        if (snapshot.sampleCount < 2) {
            return 0.0;
        }

        // The divisor is at least 36. Example: mean 200, std dev 41 gives 1 − 41 / 164 = 0.75, and
        // with use consistency 0.6 the result is 0.432 + 0.21 = 0.642.
        double meanInterval = Math.max(1.0, snapshot.meanInterval);
        double intervalConsistency = snapshot.meanInterval <= 0.0
                ? 0.0
                : clamp01(1.0 - (snapshot.intervalStdDev / Math.max(36.0, meanInterval * 0.82)));
        return clamp01(snapshot.useRhythmConsistency * 0.72 + intervalConsistency * 0.28);
    }

    private double getJumpAlignmentScore(PatternWindow.Snapshot snapshot) {
        if (snapshot.sampleCount < 2) {
            return 0.0;
        }

        // A gap of 0.42 or more zeroes the upward term. Example: jump 0.5, upward 0.4, staircase
        // 0.26 gives 0.762 × 0.55 + 0.5 × 0.45 ≈ 0.644.
        double jumpVsUpward = 1.0 - Math.min(1.0, Math.abs(snapshot.jumpRatio - snapshot.upwardRatio) / 0.42);
        double jumpVsStair = 1.0 - Math.min(1.0, Math.abs(snapshot.jumpRatio - snapshot.staircaseRatio) / 0.48);
        return clamp01(jumpVsUpward * 0.55 + jumpVsStair * 0.45);
    }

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

    private boolean hasBridgeLikeEvidence(
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            double horizontalDominance,
            double verticalShare
    ) {
        // Any single signal is enough. A vertical share of 0.18 or more also counts as
        // bridge-like.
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
     * Debounces mode changes. A candidate that differs from the current mode must come in for
     * requiredConfirmations consecutive calls before the state switches. Example: in SPEED_BRIDGE,
     * a ONE_STACK candidate that needs 3 switches on its third call in a row, and any other
     * candidate in between restarts the count at 1.
     */
    private void updateStableState(
            PlacementMode candidateMode,
            double candidateConfidence,
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            long timestamp
    ) {
        PlacementMode currentMode = toMode(currentState);

        // A candidate equal to the current mode clears the pending streak, so earlier votes for
        // another mode don't carry over.
        if (candidateMode == currentMode) {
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

        if (pendingModeCount >= requiredConfirmations && candidateState != currentState) {
            previousState = currentState;
            currentState = candidateState;
            stateChangeTime = timestamp;
            pendingMode = candidateMode;
            pendingModeCount = 0;
        }
    }

    private double computeConfidence(
            PatternWindow.Snapshot snapshot,
            PlacementMode mode,
            PlacementFeatureExtractor.PlacementFeatures features
    ) {
        // Below 4 samples, confidence is capped: 1 sample gives 0.25, and 2 or 3 samples give
        // 0.35.
        if (snapshot.sampleCount < 4) {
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
                // The count can never reach Integer.MAX_VALUE, so this pairing never produces a
                // transition.
                return Integer.MAX_VALUE;
            }
            // Keeps 1-stack sticky against IDLE while the window still shows climbing.
            if (currentMode == PlacementMode.ONE_STACK
                && snapshot.upwardRatio >= 0.30
                && (snapshot.staircaseRatio >= 0.2 || getVerticalShare(snapshot) >= 0.28)) {
                return 3;
            }
            if (!isForwardRunPlacement(snapshot, features)
                && currentModeConfidence >= 0.52
                && candidateConfidence < 0.60) {
                return 3;
            }
            // A forward run, or a weak current mode below 0.4, drops to IDLE after one call.
            // Otherwise two calls are needed.
            return isForwardRunPlacement(snapshot, features) || currentModeConfidence < 0.4 ? 1 : 2;
        }

        // Leaving speed bridge for 1-stack is guarded. Example: current 0.72 and candidate 0.80
        // fall short of 0.72 + 0.14 = 0.86, so 3 confirmations are required.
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
            if (snapshot.sampleCount < 4
                && (!repeatedStaircase || rhythmStability < 0.44)
                && candidateConfidence < 0.88) {
                return 3;
            }
        }

        // This comes after the SPEED_BRIDGE to ONE_STACK guard, so a single confirmation can't
        // skip those stricter returns.
        if (
                (candidateMode == PlacementMode.ONE_STACK
                 && supportsImmediateOneStack(snapshot, features))
                || (candidateMode == PlacementMode.SPEED_BRIDGE
                    && supportsImmediateSpeedBridge(snapshot, features))
        ) {
            return 1;
        }

        // Moving between two non-idle modes needs a lead of at least 0.10. Without it, two
        // confirmations are required.
        if (currentMode != PlacementMode.IDLE
            && candidateMode != currentMode
            && candidateConfidence < currentModeConfidence + 0.10) {
            return 2;
        }

        // One confirmation is enough only with confidence of at least 0.84 over 3 or more samples.
        return candidateConfidence >= 0.84 && snapshot.sampleCount >= 3 ? 1 : 2;
    }

    private ModeScores computeRhythmModeScores(PatternWindow.Snapshot snapshot) {
        return new ModeScores(computeRhythmSpeedBridgeScore(snapshot), computeRhythmOneStackScore(snapshot));
    }

    private ModeScores computeRhythmIdleEntryScores(
            PatternWindow.Snapshot snapshot,
            ModeScores rawScores,
            ModeScores stableScores
    ) {
        // Each entry score is never lower than the matching stable score.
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
     * Unlike updateStableState, this sets the state directly with no confirmation count. The order
     * of checks is the precedence: a speed-bridge match wins, then a forward run forces IDLE, and
     * only then are the scores compared.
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

        if (speedBridgeMatch != null) {
            if (currentMode != PlacementMode.SPEED_BRIDGE) {
                previousState = currentState;
                currentState = BridgingState.SPEED_BRIDGE;
                stateChangeTime = timestamp;
            }
            nextMode = PlacementMode.SPEED_BRIDGE;
        } else if (forwardRunPlacement) {
            if (currentMode != PlacementMode.IDLE) {
                previousState = currentState;
                currentState = BridgingState.IDLE;
                stateChangeTime = timestamp;
            }
            nextMode = PlacementMode.IDLE;
        } else {
            PlacementMode dominantMode = currentMode == PlacementMode.IDLE
                                         ? determineRhythmIdleEntryMode(snapshot, scores, idleEntryScores)
                                         : determineRhythmDominantMode(snapshot, scores);
            PlacementMode resolvedMode = currentMode;

            if (currentMode == PlacementMode.IDLE) {
                resolvedMode = dominantMode;
            } else if (currentMode == PlacementMode.ONE_STACK) {
                if (isRhythmSpeedBridgePattern(snapshot)
                    && scores.speedBridgeScore > scores.oneStackScore + 0.2
                    && scores.speedBridgeScore >= 0.58) {
                    resolvedMode = PlacementMode.SPEED_BRIDGE;
                } else if (shouldRhythmReleaseToIdle(snapshot, scores, currentMode)) {
                    resolvedMode = PlacementMode.IDLE;
                }
            } else if (currentMode == PlacementMode.SPEED_BRIDGE) {
                // Strong diagonal 1-stack evidence lowers both the lead and the floor needed to
                // leave speed bridge. Example: speed 0.50 and one-stack 0.59 is a 0.09 lead, so it
                // switches only when the 0.08 margin applies.
                double speedBridgeSwitchMargin = isRhythmStrongDiagonalOneStackEvidence(snapshot)
                                                 ? 0.08
                                                 : 0.15;
                double oneStackCommitScore = isRhythmStrongDiagonalOneStackEvidence(snapshot)
                                             ? 0.5599999999999999
                                             : 0.58;
                if (isRhythmOneStackPattern(snapshot)
                    && scores.oneStackScore > scores.speedBridgeScore + speedBridgeSwitchMargin
                    && scores.oneStackScore >= oneStackCommitScore) {
                    resolvedMode = PlacementMode.ONE_STACK;
                } else if (shouldRhythmReleaseToIdle(snapshot, scores, currentMode)) {
                    resolvedMode = PlacementMode.IDLE;
                }
            }

            nextMode = resolvedMode;
            if (nextMode != currentMode) {
                previousState = currentState;
                currentState = toState(nextMode);
                stateChangeTime = timestamp;
            }
        }

        return nextMode;
    }

    private PlacementMode determineRhythmDominantMode(PatternWindow.Snapshot snapshot, ModeScores scores) {
        if (isRhythmDataInsufficient(snapshot)) {
            return PlacementMode.IDLE;
        }

        boolean oneStackReady = isRhythmOneStackPattern(snapshot)
                                && scores.oneStackScore >= 0.58;
        boolean speedBridgeReady = isRhythmSpeedBridgePattern(snapshot)
                                   && scores.speedBridgeScore >= 0.58;

        // 1-stack is checked first
        if (oneStackReady && scores.oneStackScore >= scores.speedBridgeScore + 0.06) {
            return PlacementMode.ONE_STACK;
        }
        // If both modes are ready but within 0.06 of each other, neither branch fires and the
        // result is IDLE.
        if (speedBridgeReady && scores.speedBridgeScore >= scores.oneStackScore + 0.06) {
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

    private PlacementMode determineRhythmIdleEntryMode(
            PatternWindow.Snapshot snapshot,
            ModeScores stableScores,
            ModeScores idleEntryScores
    ) {
        if (!isRhythmIdleEntryEligible(snapshot)) {
            return PlacementMode.IDLE;
        }

        // The early window is samples 3 to 5. There the entry bar is 0.44 with a 0.03 lead,
        // instead of 0.52 with a 0.06 lead.
        boolean earlyWindow = isRhythmEarlyEntryWindow(snapshot);
        boolean diagonalOneStackStartup = isRhythmDiagonalOneStackStartup(snapshot);
        boolean strongDiagonalOneStackEvidence = isRhythmStrongDiagonalOneStackEvidence(snapshot);
        boolean oneStackPattern = isRhythmOneStackPattern(snapshot) || isRhythmEarlyOneStackPattern(snapshot);
        boolean speedBridgePattern = isRhythmSpeedBridgePattern(snapshot) || isRhythmEarlySpeedBridgePattern(snapshot);
        double requiredScore = earlyWindow ? 0.44 : 0.52;
        double margin = earlyWindow ? 0.03 : 0.06;

        // Diagonal 1-stack evidence lowers the early 1-stack entry score and adds
        // an allowance when competing against speed bridge.
        double oneStackRequiredScore = requiredScore;
        // The else-if makes the strong-evidence cut take precedence over the startup cut; the two
        // never add up.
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

        // Example in the early window with both diagonal flags set: the one-stack bar is 0.41 and
        // the allowance is 0.08. So one-stack 0.46 against speed 0.50 gives 0.54 ≥ 0.53, and
        // ONE_STACK wins.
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
        // In the early window an unresolved contest stays IDLE. Later windows fall back to the
        // stable-score rules.
        return earlyWindow ? PlacementMode.IDLE : determineRhythmDominantMode(snapshot, stableScores);
    }

    private boolean shouldRhythmReleaseToIdle(PatternWindow.Snapshot snapshot, ModeScores scores, PlacementMode currentMode) {
        if (isRhythmDataInsufficient(snapshot)) {
            return true;
        }

        // A current score of 0.44 or more always holds the mode, unless data is insufficient.
        double currentScore = getRhythmModeScore(scores, currentMode);
        if (currentScore >= 0.44) {
            return false;
        }

        boolean noPattern = !isRhythmOneStackPattern(snapshot) && !isRhythmSpeedBridgePattern(snapshot);
        double strongestScore = Math.max(scores.speedBridgeScore, scores.oneStackScore);
        return noPattern || strongestScore < 0.36;
    }

    private boolean isRhythmIdleEntryEligible(PatternWindow.Snapshot snapshot) {
        // Entry is allowed from 3 samples, but the dominant-mode and release checks need 4. At
        // exactly 3 samples the stable-score fallback therefore returns IDLE.
        return snapshot.sampleCount >= 3
               && snapshot.movementCount >= 2;
    }

    private boolean isRhythmEarlyEntryWindow(PatternWindow.Snapshot snapshot) {
        return snapshot.sampleCount >= 3
               && snapshot.sampleCount <= 5;
    }

    private boolean isRhythmDataInsufficient(PatternWindow.Snapshot snapshot) {
        return snapshot.sampleCount < 4
               || snapshot.movementCount < 2;
    }

    /**
     * About one move per jump. A movesPerJump value between 1.3 and 1.4 fits neither this nor the
     * speed-bridge pattern.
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
     * More than 1.4 moves per jump with irregular placement timing. Vertical gain is tolerated
     * once moves per jump reach 2.0.
     */
    private boolean isRhythmSpeedBridgePattern(PatternWindow.Snapshot snapshot) {
        return snapshot.movementCount >= 3
               && snapshot.movesPerJump > 1.4
               && snapshot.horizontalDominance >= 1.25
               && (snapshot.placementIntervalStdDev >= 35.0 || snapshot.placementRhythmConsistency <= 0.55)
               && (snapshot.verticalGainRatio <= 0.32 || snapshot.movesPerJump >= 2.0);
    }

}
