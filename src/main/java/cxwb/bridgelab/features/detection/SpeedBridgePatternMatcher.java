/*
 * Recognizes which known bridging pattern a player's recent block placements follow. Each
 * placement is added to a short history of positions, movement direction and jump evidence are
 * taken from the placement features, and every pattern from SpeedBridgePatterns.all() is scored by
 * how many trailing steps of its path line up with that history, anchored at the newest block. The
 * active match is kept as state and feeds back into scoring (family and name bonuses) and into the
 * weak-jump check, so placements must be recorded in the order they happen. selectGuidedPattern
 * picks a pattern for a requested direction and jump mode, and falls back to ghost-height ordering
 * when nothing aligns; reset clears all state.
 */
package cxwb.bridgelab.features.detection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.util.BlockPos;

public final class SpeedBridgePatternMatcher {
    /**
     * The history is capped at ten positions, so countMatchedPlacements can never report more than
     * ten matched placements.
     */
    private static final int MAX_HISTORY_SIZE = 10;
    /**
     * The automatic path needs at least two aligned placements before a pattern becomes a
     * candidate; the guided path accepts one.
     */
    private static final int MIN_MATCHED_PLACEMENTS = 2;
    /**
     * Grace period after the last successful match during which recordPlacement still returns the
     * old match when nothing aligns.
     */
    private static final long MATCH_PERSISTENCE_MS = 250L;
    /**
     * A placement interval at or above this many milliseconds can count as a weak jump hint.
     */
    private static final long WEAK_JUMP_INTERVAL_MS = 170L;
    /**
     * A vertical position change above this value between updates counts as strong jump evidence.
     */
    private static final double JUMP_Y_MOTION_THRESHOLD = 0.08D;

    public static final class SpeedBridgeMatch {
        public final SpeedBridgePatterns.Pattern pattern;
        public final int matchedPlacements;
        public final boolean jumpObserved;
        public final double score;
        public final long timestamp;

        private SpeedBridgeMatch(SpeedBridgePatterns.Pattern pattern, int matchedPlacements,
                boolean jumpObserved, double score, long timestamp) {
            this.pattern = pattern;
            this.matchedPlacements = matchedPlacements;
            this.jumpObserved = jumpObserved;
            this.score = score;
            this.timestamp = timestamp;
        }

        /**
         * With no jump and 5 matched placements: 0.82 + min(0.10, 3 * 0.025) = 0.895; the history
         * bonus reaches its 0.10 limit at 6 matches, and fewer than 2 matches adds nothing.
         */
        public double getConfidence() {
            double base = pattern.isJump ? 0.86D : 0.82D;
            double historyBonus = Math.min(0.10D, Math.max(0, matchedPlacements - MIN_MATCHED_PLACEMENTS) * 0.025D);
            return Math.min(0.97D, base + historyBonus);
        }

        public String describe() {
            return pattern.name
                + " direction=" + pattern.direction.getId()
                + " jump=" + pattern.isJump
                + " matched=" + matchedPlacements
                + " component=" + pattern.sourceComponent;
        }
    }

    /**
     * observeJump never sets both flags, because weak is only computed when strong is false.
     */
    private static final class JumpObservation {
        private final boolean strong;
        private final boolean weak;

        private JumpObservation(boolean strong, boolean weak) {
            this.strong = strong;
            this.weak = weak;
        }
    }

    /**
     * Scoring result before it is stamped with a time; toMatch turns it into the public match.
     */
    private static final class MatchCandidate {
        private final SpeedBridgePatterns.Pattern pattern;
        private final int matchedPlacements;
        private final boolean jumpObserved;
        private final double score;

        private MatchCandidate(SpeedBridgePatterns.Pattern pattern, int matchedPlacements,
                boolean jumpObserved, double score) {
            this.pattern = pattern;
            this.matchedPlacements = matchedPlacements;
            this.jumpObserved = jumpObserved;
            this.score = score;
        }

        private SpeedBridgeMatch toMatch(long timestamp) {
            return new SpeedBridgeMatch(pattern, matchedPlacements, jumpObserved, score, timestamp);
        }
    }

    /**
     * Oldest position first, newest last; consecutive duplicates are not stored.
     */
    private final Deque<BlockPos> placementHistory = new ArrayDeque<>();
    private SpeedBridgeMatch activeMatch;
    /**
     * Time of the last placement that produced or refreshed a match, measured against
     * MATCH_PERSISTENCE_MS.
     */
    private long lastMatchTime;

    /**
     * Returns the match that is active after this placement, or null; input without a placement
     * position leaves all state untouched.
     */
    public SpeedBridgeMatch recordPlacement(PlacementFeatureExtractor.PlacementFeatures features) {
        if (features == null || features.placementPos == null) {
            return activeMatch;
        }

        BlockPos placementPos = new BlockPos(features.placementPos);
        // Placing on the same block again adds no new step to the history, but scoring below still
        // runs and refreshes the match time.
        if (placementHistory.isEmpty() || !placementHistory.peekLast().equals(placementPos)) {
            placementHistory.addLast(placementPos);
        }
        while (placementHistory.size() > MAX_HISTORY_SIZE) {
            placementHistory.removeFirst();
        }

        // A missing or non-positive feature timestamp falls back to the wall clock.
        long timestamp = features.timestamp > 0L ? features.timestamp : System.currentTimeMillis();
        SpeedBridgePatterns.Direction direction = resolveDirection(features);
        JumpObservation jumpObservation = observeJump(features);
        MatchCandidate bestCandidate = findBestCandidate(direction, jumpObservation);
        // Re-scores the currently active pattern against the updated history; it becomes null if
        // the pattern no longer aligns or its direction differs from the resolved one.
        MatchCandidate activeCandidate = activeMatch == null
            ? null
            : scorePattern(activeMatch.pattern, direction, jumpObservation);

        // Within the same family, switch freely to the best-scoring variant.
        if (bestCandidate != null && activeCandidate != null
            && activeMatch.pattern.sameFamily(bestCandidate.pattern)) {
            activeMatch = bestCandidate.toMatch(timestamp);
            lastMatchTime = timestamp;
            return activeMatch;
        }
        // Across families the active pattern is kept unless another pattern scores strictly
        // higher, so ties stay with the current match.
        if (activeCandidate != null && (bestCandidate == null || activeCandidate.score >= bestCandidate.score)) {
            activeMatch = activeCandidate.toMatch(timestamp);
            lastMatchTime = timestamp;
            return activeMatch;
        }
        // The active pattern no longer aligns, so the best alternative takes over.
        if (bestCandidate != null) {
            activeMatch = bestCandidate.toMatch(timestamp);
            lastMatchTime = timestamp;
            return activeMatch;
        }

        // Keep the previous match briefly so a single off-pattern placement doesn't drop it.
        if (activeMatch != null && timestamp - lastMatchTime <= MATCH_PERSISTENCE_MS) {
            return activeMatch;
        }

        // The grace window has run out with nothing aligning, so the match is dropped.
        activeMatch = null;
        return null;
    }

    public SpeedBridgeMatch getActiveMatch() {
        return activeMatch;
    }

    /**
     * Only patterns with exactly this direction and jump flag are considered; returns null if
     * direction is null or no pattern has that combination.
     */
    public SpeedBridgePatterns.Pattern selectGuidedPattern(SpeedBridgePatterns.Direction direction, boolean jump,
            PlacementFeatureExtractor.PlacementFeatures features) {
        if (direction == null) {
            return null;
        }

        // Null features yield no jump evidence at all.
        JumpObservation jumpObservation = observeJump(features);
        MatchCandidate bestCandidate = null;
        SpeedBridgePatterns.Pattern fallbackPattern = null;

        for (SpeedBridgePatterns.Pattern pattern : SpeedBridgePatterns.all()) {
            if (pattern.direction != direction || pattern.isJump != jump) {
                continue;
            }

            MatchCandidate candidate = scoreGuidedPattern(pattern, jumpObservation);
            if (candidate != null && (bestCandidate == null
                || candidate.score > bestCandidate.score
                || (candidate.score == bestCandidate.score
                    && candidate.matchedPlacements > bestCandidate.matchedPlacements))) {
                bestCandidate = candidate;
            }

            // The fallback is tracked over every filtered pattern, even ones whose path does not
            // align with the history.
            if (fallbackPattern == null || isBetterGuidedFallback(pattern, fallbackPattern, jumpObservation)) {
                fallbackPattern = pattern;
            }
        }

        return bestCandidate == null ? fallbackPattern : bestCandidate.pattern;
    }

    public void reset() {
        // Clearing lastMatchTime together with activeMatch keeps an earlier grace window from
        // carrying over into the next session.
        placementHistory.clear();
        activeMatch = null;
        lastMatchTime = 0L;
    }

    /**
     * Ties on score go to more matched placements; full ties keep the earlier pattern in all()
     * order because both comparisons are strict.
     */
    private MatchCandidate findBestCandidate(SpeedBridgePatterns.Direction direction, JumpObservation jumpObservation) {
        MatchCandidate bestCandidate = null;
        for (SpeedBridgePatterns.Pattern pattern : SpeedBridgePatterns.all()) {
            MatchCandidate candidate = scorePattern(pattern, direction, jumpObservation);
            if (candidate == null) {
                continue;
            }
            if (bestCandidate == null
                || candidate.score > bestCandidate.score
                || (candidate.score == bestCandidate.score && candidate.matchedPlacements > bestCandidate.matchedPlacements)) {
                bestCandidate = candidate;
            }
        }
        return bestCandidate;
    }

    /**
     * A null direction means the pattern is not filtered by direction.
     */
    private MatchCandidate scorePattern(SpeedBridgePatterns.Pattern pattern, SpeedBridgePatterns.Direction direction,
            JumpObservation jumpObservation) {
        if (pattern == null) {
            return null;
        }
        if (direction != null && pattern.direction != direction) {
            return null;
        }

        int matchedPlacements = countMatchedPlacements(pattern);
        if (matchedPlacements < MIN_MATCHED_PLACEMENTS) {
            return null;
        }

        // Matched placements dominate; jump evidence and continuity with the active match break ties.
        double score = matchedPlacements * 100.0D + pattern.realPath.size();
        // Example: a 6-step jump pattern aligned on 4 placements with a strong jump, matching the
        // active pattern's name and family, scores 400 + 6 + 35 + 18 + 6 = 465; a non-jump 6-step
        // pattern with the same alignment and no active match scores 400 + 6 - 15 = 391.
        if (jumpObservation.strong) {
            score += pattern.isJump ? 35.0D : -15.0D;
        } else if (jumpObservation.weak) {
            score += pattern.isJump ? 10.0D : 2.0D;
        } else {
            score += pattern.isJump ? 0.0D : 12.0D;
        }

        if (activeMatch != null) {
            if (activeMatch.pattern.sameFamily(pattern)) {
                score += 18.0D;
            }
            if (activeMatch.pattern.name.equals(pattern.name)) {
                score += 6.0D;
            }
        }

        // jumpObserved is true for either strong or weak evidence.
        return new MatchCandidate(pattern, matchedPlacements, jumpObservation.strong || jumpObservation.weak, score);
    }

    /**
     * Same scoring as scorePattern, but with no direction check (selectGuidedPattern filters
     * first) and a threshold of a single matched placement.
     */
    private MatchCandidate scoreGuidedPattern(SpeedBridgePatterns.Pattern pattern, JumpObservation jumpObservation) {
        if (pattern == null) {
            return null;
        }

        int matchedPlacements = countMatchedPlacements(pattern);
        if (matchedPlacements <= 0) {
            return null;
        }

        double score = matchedPlacements * 100.0D + pattern.realPath.size();
        if (jumpObservation.strong) {
            score += pattern.isJump ? 35.0D : -15.0D;
        } else if (jumpObservation.weak) {
            score += pattern.isJump ? 10.0D : 2.0D;
        } else {
            score += pattern.isJump ? 0.0D : 12.0D;
        }

        if (activeMatch != null) {
            if (activeMatch.pattern.sameFamily(pattern)) {
                score += 18.0D;
            }
            if (activeMatch.pattern.name.equals(pattern.name)) {
                score += 6.0D;
            }
        }

        return new MatchCandidate(pattern, matchedPlacements, jumpObservation.strong || jumpObservation.weak, score);
    }

    // Aligns the tail of the pattern path with the most recent placements, anchored at the latest one.
    private int countMatchedPlacements(SpeedBridgePatterns.Pattern pattern) {
        if (pattern == null || placementHistory.isEmpty()) {
            return 0;
        }

        List<BlockPos> history = new ArrayList<>(placementHistory);
        // With 7 stored positions and a 4-step path, path steps 0..3 are compared with history
        // entries 3..6; with 2 positions and a 5-step path, path steps 3..4 are compared with
        // history entries 0..1.
        int available = Math.min(history.size(), pattern.realPath.size());
        int patternStart = pattern.realPath.size() - available;
        int historyStart = history.size() - available;
        // Each expected offset is checked against the actual position together with the newest
        // placement as the anchor.
        BlockPos anchor = history.get(history.size() - 1);

        for (int index = 0; index < available; index++) {
            SpeedBridgePatterns.BlockOffset expected = pattern.realPath.get(patternStart + index);
            BlockPos actual = history.get(historyStart + index);
            if (!expected.matches(anchor, actual)) {
                // Matching is all or nothing: one mismatch scores the whole pattern as 0 instead
                // of counting a shorter run.
                return 0;
            }
        }

        return available;
    }

    /**
     * Tries, in order, the sign of the feature's dx/dz step, then the newest pair of consecutive
     * history positions that fromStep accepts, then the active pattern's direction, and otherwise
     * returns null.
     */
    private SpeedBridgePatterns.Direction resolveDirection(PlacementFeatureExtractor.PlacementFeatures features) {
        if (features != null) {
            SpeedBridgePatterns.Direction featureDirection = SpeedBridgePatterns.Direction.fromStep(
                Integer.signum(features.dx),
                Integer.signum(features.dz)
            );
            if (featureDirection != null) {
                return featureDirection;
            }
        }

        // Walks backwards so the most recent step that yields a direction wins.
        List<BlockPos> history = new ArrayList<>(placementHistory);
        for (int index = history.size() - 1; index > 0; index--) {
            BlockPos current = history.get(index);
            BlockPos previous = history.get(index - 1);
            SpeedBridgePatterns.Direction historyDirection = SpeedBridgePatterns.Direction.fromStep(
                Integer.signum(current.func_177958_n() - previous.func_177958_n()),
                Integer.signum(current.func_177952_p() - previous.func_177952_p())
            );
            if (historyDirection != null) {
                return historyDirection;
            }
        }

        return activeMatch == null ? null : activeMatch.pattern.direction;
    }

    private JumpObservation observeJump(PlacementFeatureExtractor.PlacementFeatures features) {
        if (features == null) {
            return new JumpObservation(false, false);
        }

        // Any one of the three jump flags or a vertical change above the threshold is enough for
        // strong evidence.
        boolean strongJump = features.jumpKeyDown
            || features.isJumping
            || features.jumpEvent
            || Math.abs(features.playerPosY - features.playerLastPosY) > JUMP_Y_MOTION_THRESHOLD;
        // A slow placement rhythm in the active match's direction hints at a jump even without direct evidence.
        boolean weakJump = !strongJump
            && features.intervalMs >= WEAK_JUMP_INTERVAL_MS
            && activeMatch != null
            && activeMatch.pattern.direction == resolveDirection(features);

        // Example: a 200 ms interval, no jump flags, a vertical change of 0.02 and an active east
        // pattern with east resolved gives weak only. When features and history give no direction,
        // resolveDirection returns the active direction, so the direction test passes.
        return new JumpObservation(strongJump, weakJump);
    }

    /**
     * Ranks fallbacks by how close the first ghost offset's y is to the target height (1 on a
     * strong jump, else 0), then by longer real path, then by lower sourceComponent; empty ghost
     * lists count as y 0.
     */
    private boolean isBetterGuidedFallback(SpeedBridgePatterns.Pattern candidate, SpeedBridgePatterns.Pattern current,
            JumpObservation jumpObservation) {
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }

        // Example: on a strong jump, a candidate with ghost y 1 (distance 0) beats a current
        // pattern with ghost y 0 (distance 1).
        int targetGhostY = jumpObservation != null && jumpObservation.strong ? 1 : 0;
        int candidateGhostY = candidate.ghostOffsets.isEmpty() ? 0 : candidate.ghostOffsets.get(0).y;
        int currentGhostY = current.ghostOffsets.isEmpty() ? 0 : current.ghostOffsets.get(0).y;

        int candidateDistance = Math.abs(candidateGhostY - targetGhostY);
        int currentDistance = Math.abs(currentGhostY - targetGhostY);
        if (candidateDistance != currentDistance) {
            return candidateDistance < currentDistance;
        }

        if (candidate.realPath.size() != current.realPath.size()) {
            return candidate.realPath.size() > current.realPath.size();
        }

        // A full tie returns false, so the earlier pattern in all() order stays as the fallback.
        return candidate.sourceComponent < current.sourceComponent;
    }
}
