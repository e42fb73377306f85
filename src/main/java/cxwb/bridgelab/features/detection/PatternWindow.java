/*
 * Keeps the most recent placement feature records in a bounded first-in-first-out window and
 * reduces them on demand into an immutable Snapshot of averages, per-record ratios, timing
 * statistics and rhythm scores. Callers feed records through add, which evicts the oldest once
 * capacity is exceeded, and call snapshot whenever features are needed; clear empties the window.
 * snapshot makes one pass over the records to collect sums, counts and timestamps, then turns
 * placement and jump timestamps into intervals and hands them to the static helpers for mean,
 * median, spread and rhythm scores.
 */
package cxwb.bridgelab.features.detection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Rolling placement window used to expose pattern trend features to detectors.
 */
public final class PatternWindow {

    /**
     * Maximum number of retained records, never below 6 because the constructor floors it.
     */
    private final int capacity;
    /**
     * Oldest record at the head, newest at the tail; snapshot relies on this order for its
     * timestamp differences and its crouch pairs.
     */
    private final Deque<PlacementFeatureExtractor.PlacementFeatures> placements;

    public PatternWindow(int capacity) {
        // A request for 3 still keeps 6 records, and zero or negative capacities also become 6.
        this.capacity = Math.max(6, capacity);
        this.placements = new ArrayDeque<PlacementFeatureExtractor.PlacementFeatures>();
    }

    public void add(PlacementFeatureExtractor.PlacementFeatures features) {
        // Null records are dropped here so they never reach snapshot, which dereferences every
        // element.
        if (features == null) {
            return;
        }

        this.placements.addLast(features);
        // Because each add appends one record, this trims at most one: the seventh add to a 6-slot
        // window drops the first record.
        while (this.placements.size() > this.capacity) {
            this.placements.removeFirst();
        }
    }

    public void clear() {
        this.placements.clear();
    }

    public Snapshot snapshot() {
        // An empty window yields the all-zero Snapshot, which also avoids dividing by a sample
        // count of zero below.
        if (this.placements.isEmpty()) {
            return new Snapshot();
        }

        // Copies the deque into an indexable list so the pairwise crouch helper can use
        // get(index).
        List<PlacementFeatureExtractor.PlacementFeatures> samples = new ArrayList<PlacementFeatureExtractor.PlacementFeatures>(this.placements);
        List<Long> placementTimes = new ArrayList<Long>();
        List<Long> jumpTimes = new ArrayList<Long>();

        double horizontalTrend = 0.0;
        double verticalTrend = 0.0;
        double positiveVerticalTrend = 0.0;
        double speedTrend = 0.0;
        double pitchTrend = 0.0;

        int upwardCount = 0;
        int lowCount = 0;
        int sameColumnCount = 0;
        int outwardCount = 0;
        int staircaseCount = 0;
        int crouchCount = 0;
        int jumpCount = 0;
        int useCount = 0;
        int forwardCount = 0;
        int backwardCount = 0;
        int strafeCount = 0;
        int diagonalCount = 0;
        int underAheadCount = 0;
        int forwardUnderAheadCount = 0;
        int forwardRunCount = 0;
        int bridgeContextCount = 0;
        int movementCount = 0;
        int jumpEventCount = 0;
        int jumpUpwardCount = 0;

        // Sums feed the per-record averages and counts feed the ratios, each later divided by the
        // sample count, so a ratio of 0.5 means half the records had that flag.
        for (PlacementFeatureExtractor.PlacementFeatures feature : samples) {
            placementTimes.add(Long.valueOf(feature.timestamp));
            horizontalTrend += feature.horizontalDistance;
            verticalTrend += feature.verticalDelta;
            speedTrend += feature.playerHorizontalSpeed;
            pitchTrend += feature.pitch;

            // Only rising placements add to positiveVerticalTrend, while verticalTrend keeps the
            // signed sum: a rise of 1 and a drop of 1 give signed 0 but upward 1.
            if (feature.verticalDelta > 0.0) {
                upwardCount++;
                positiveVerticalTrend += feature.verticalDelta;
            }
            if (feature.lowVerticalPlacement) {
                lowCount++;
            }
            if (feature.sameColumnPlacement) {
                sameColumnCount++;
            }
            if (feature.outwardExtensionPlacement) {
                outwardCount++;
            }
            if (feature.staircasePlacement) {
                staircaseCount++;
            }
            if (feature.crouchActive) {
                crouchCount++;
            }
            if (feature.isJumping || feature.jumpKeyDown) {
                jumpCount++;
            }
            if (feature.useItemActive) {
                useCount++;
            }
            // Counts either the forward key or an analog value above 0.25, so a record with the
            // key up but moveForward 0.3 still counts.
            if (feature.forwardKeyDown || feature.moveForward > 0.25F) {
                forwardCount++;
            }
            if (feature.isMovingBackward) {
                backwardCount++;
            }
            if (feature.isStrafing) {
                strafeCount++;
            }
            if (feature.isDiagonal) {
                diagonalCount++;
            }
            // Under and ahead placements share a single count.
            if (feature.blockPlacementDirection == PlacementFeatureExtractor.BlockPlacementDirection.UNDER
                    || feature.blockPlacementDirection == PlacementFeatureExtractor.BlockPlacementDirection.AHEAD) {
                underAheadCount++;
            }
            if (feature.forwardUnderAheadPlacement) {
                forwardUnderAheadCount++;
            }
            if (feature.forwardRunPlacement) {
                forwardRunCount++;
            }
            if (isBridgeContext(feature)) {
                bridgeContextCount++;
            }
            if (feature.movementEvent) {
                movementCount++;
            }
            if (feature.jumpEvent) {
                jumpEventCount++;
                // A jump timestamp of 0 or less falls back to the placement time, so every jump
                // event contributes one time to the jump interval list.
                jumpTimes.add(Long.valueOf(feature.jumpTimestamp > 0L ? feature.jumpTimestamp : feature.timestamp));
                if (feature.verticalDelta > 0.0) {
                    jumpUpwardCount++;
                }
            }
        }

        // Intervals come from consecutive timestamps in window order; 6 records give at most 5
        // placement intervals.
        List<Long> intervals = computeIntervals(placementTimes);
        List<Long> jumpIntervals = computeIntervals(jumpTimes);
        double meanInterval = computeAverage(intervals);
        double intervalStdDev = computeStdDev(intervals);
        double meanJumpInterval = computeAverage(jumpIntervals);
        double jumpIntervalStdDev = computeStdDev(jumpIntervals);
        // With no jump events the raw movement count is used instead of dividing by zero, so 4
        // movements with 0 jumps give 4, the same as 4 movements with 1 jump.
        double movesPerJump = jumpEventCount <= 0
            ? movementCount
            : (double) movementCount / jumpEventCount;
        // Upward share of total travel, floored at 0.25: upward 2 and horizontal 6 give 2/8 =
        // 0.25.
        double verticalGainRatio = positiveVerticalTrend <= 0.0 && horizontalTrend <= 0.0
            ? 0.0
            : positiveVerticalTrend / Math.max(0.25, positiveVerticalTrend + horizontalTrend);
        // Horizontal sum over upward sum with the divisor floored at 0.35: horizontal 6 and no
        // upward gain give 6 / 0.35 ≈ 17.1 instead of a division by zero.
        double horizontalDominance = horizontalTrend / Math.max(0.35, positiveVerticalTrend);

        // Arguments are positional and mostly doubles, so their order must match the Snapshot
        // constructor exactly; a swapped pair still compiles. intervalStdDev fills both the
        // intervalStdDev and placementIntervalStdDev slots.
        return new Snapshot(
            samples.size(),
            horizontalTrend / samples.size(),
            verticalTrend / samples.size(),
            speedTrend / samples.size(),
            meanInterval,
            computeMedian(intervals),
            intervalStdDev,
            ratio(upwardCount, samples.size()),
            ratio(lowCount, samples.size()),
            ratio(sameColumnCount, samples.size()),
            ratio(outwardCount, samples.size()),
            ratio(staircaseCount, samples.size()),
            ratio(crouchCount, samples.size()),
            ratio(jumpCount, samples.size()),
            ratio(useCount, samples.size()),
            ratio(forwardCount, samples.size()),
            ratio(backwardCount, samples.size()),
            ratio(strafeCount, samples.size()),
            ratio(diagonalCount, samples.size()),
            ratio(underAheadCount, samples.size()),
            ratio(forwardUnderAheadCount, samples.size()),
            ratio(forwardRunCount, samples.size()),
            ratio(bridgeContextCount, samples.size()),
            computeCrouchRhythmConsistency(samples),
            computeUseRhythmConsistency(intervals),
            pitchTrend / samples.size(),
            movementCount,
            jumpEventCount,
            meanJumpInterval,
            intervalStdDev,
            jumpIntervalStdDev,
            movesPerJump,
            verticalGainRatio,
            horizontalDominance,
            ratio(jumpUpwardCount, jumpEventCount),
            computeRhythmConsistency(meanInterval, intervalStdDev, intervals.size()),
            computeRhythmConsistency(meanJumpInterval, jumpIntervalStdDev, jumpIntervals.size())
        );
    }

    /**
     * A record counts as bridge context when any one of these five flags is set.
     */
    private static boolean isBridgeContext(PlacementFeatureExtractor.PlacementFeatures feature) {
        return feature.outwardExtensionPlacement
            || feature.crouchActive
            || feature.isMovingBackward
            || feature.isStrafing
            || feature.isDiagonal;
    }

    /**
     * Blends crouch alternation (65%) with the weighted average of each record's own
     * crouchRhythmConsistency (35%), weighting the pair ending at index i by i + 1 so newer pairs
     * count more. Example: crouch on, off, on gives pairs of weight 2 and 3, both with a change,
     * so alternation is 5 / 5 = 1.0 and the result is 0.65 plus 0.35 times the weighted
     * consistency.
     */
    private static double computeCrouchRhythmConsistency(List<PlacementFeatureExtractor.PlacementFeatures> samples) {
        if (samples.size() < 2) {
            return 0.0;
        }

        double weightedCrouchPairs = 0.0;
        double weightedCrouchChanges = 0.0;
        double weightedConsistency = 0.0;
        double weightSum = 0.0;
        for (int index = 1; index < samples.size(); index++) {
            PlacementFeatureExtractor.PlacementFeatures previous = samples.get(index - 1);
            PlacementFeatureExtractor.PlacementFeatures current = samples.get(index);
            double weight = index + 1;
            weightSum += weight;

            // Pairs where neither record crouches stay out of the alternation denominator.
            if (previous.crouchActive || current.crouchActive) {
                weightedCrouchPairs += weight;
            }
            if (previous.crouchActive != current.crouchActive) {
                weightedCrouchChanges += weight;
            }
            weightedConsistency += current.crouchRhythmConsistency * weight;
        }

        if (weightSum <= 0.0) {
            return 0.0;
        }

        // With no crouch in any pair, alternation is 0 and only the averaged per-record
        // consistency remains.
        double alternation = weightedCrouchPairs <= 0.0 ? 0.0 : weightedCrouchChanges / weightedCrouchPairs;
        double latestConsistency = weightedConsistency / weightSum;
        return clamp01(alternation * 0.65 + latestConsistency * 0.35);
    }

    /**
     * Scores steadiness as 1 minus standard deviation over mean, clamped to [0, 1]. No intervals
     * give 0 and a single interval gives 0.35; intervals 100 and 140 have mean 120 and deviation
     * 20, giving about 0.83.
     */
    private static double computeUseRhythmConsistency(List<Long> intervals) {
        if (intervals.size() < 2) {
            return intervals.isEmpty() ? 0.0 : 0.35;
        }

        double mean = computeAverage(intervals);
        if (mean <= 0.0) {
            return 0.0;
        }
        return clamp01(1.0 - computeStdDev(intervals) / mean);
    }

    /**
     * Returns differences between neighbouring timestamps, dropping zero and negative ones while
     * still moving previous forward, so 100, 100, 250 yields only [150]. Null or fewer than two
     * timestamps yields an empty list.
     */
    private static List<Long> computeIntervals(List<Long> timestamps) {
        List<Long> intervals = new ArrayList<Long>();
        if (timestamps == null || timestamps.size() < 2) {
            return intervals;
        }

        long previous = timestamps.get(0).longValue();
        for (int index = 1; index < timestamps.size(); index++) {
            long current = timestamps.get(index).longValue();
            long interval = current - previous;
            if (interval > 0L) {
                intervals.add(Long.valueOf(interval));
            }
            previous = current;
        }
        return intervals;
    }

    /**
     * Like the use score, but the divisor is the larger of 36 and 70% of the mean. Mean 100 with
     * deviation 20 gives 1 - 20 / 70 ≈ 0.71; a mean of 40 divides by 36 rather than 28. One
     * interval scores 0.35 and none scores 0.
     */
    private static double computeRhythmConsistency(double meanInterval, double intervalStdDev, int intervalCount) {
        if (intervalCount < 1 || meanInterval <= 0.0) {
            return 0.0;
        }
        if (intervalCount < 2) {
            return 0.35;
        }
        return clamp01(1.0 - intervalStdDev / Math.max(36.0, meanInterval * 0.70));
    }

    /**
     * A total of zero or less gives 0, which covers jumpAlignmentRatio when there are no jump
     * events.
     */
    private static double ratio(int value, int total) {
        return total <= 0 ? 0.0 : (double) value / total;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Summed as a long, then divided once as a double.
     */
    private static double computeAverage(List<Long> values) {
        if (values.isEmpty()) {
            return 0.0;
        }

        long sum = 0L;
        for (Long value : values) {
            sum += value.longValue();
        }
        return (double) sum / values.size();
    }

    /**
     * Sorts the caller's list in place; snapshot passes its intervals list, which
     * computeUseRhythmConsistency reads afterwards, and that is harmless because mean and
     * deviation ignore order. Even sizes average the two middle values: [50, 70, 90, 110] gives
     * 80.
     */
    private static double computeMedian(List<Long> values) {
        if (values.isEmpty()) {
            return 0.0;
        }

        Collections.sort(values);
        int center = values.size() / 2;
        if ((values.size() & 1) == 1) {
            return values.get(center).doubleValue();
        }
        return (values.get(center - 1).doubleValue() + values.get(center).doubleValue()) * 0.5;
    }

    /**
     * Population standard deviation, dividing by n rather than n - 1; fewer than two values give
     * 0. Example: [100, 140] gives sqrt((400 + 400) / 2) = 20.
     */
    private static double computeStdDev(List<Long> values) {
        if (values.size() < 2) {
            return 0.0;
        }

        double average = computeAverage(values);
        double variance = 0.0;
        for (Long value : values) {
            double delta = value.longValue() - average;
            variance += delta * delta;
        }
        return Math.sqrt(variance / values.size());
    }

    /**
     * Immutable result of snapshot; count ratios are fractions of sampleCount, means are
     * per-record averages, and interval values share the units of the record timestamps.
     */
    public static final class Snapshot {

        public final int sampleCount;
        public final double horizontalTrend;
        public final double verticalTrend;
        public final double playerSpeedTrend;
        public final double meanInterval;
        public final double medianInterval;
        public final double intervalStdDev;
        public final double upwardRatio;
        public final double lowVerticalRatio;
        public final double sameColumnRatio;
        public final double outwardExtensionRatio;
        public final double staircaseRatio;
        public final double crouchRatio;
        public final double jumpRatio;
        public final double useRatio;
        public final double forwardRatio;
        public final double backwardRatio;
        /**
         * Filled from the count of strafing records.
         */
        public final double sidewaysRatio;
        public final double diagonalRatio;
        public final double underAheadRatio;
        public final double forwardUnderAheadRatio;
        public final double forwardRunRatio;
        public final double bridgeContextRatio;
        public final double crouchRhythmConsistency;
        public final double useRhythmConsistency;
        public final double meanPitch;

        public final int movementCount;
        /**
         * Counts jump events, whereas jumpRatio counts records with a jump state or jump key.
         */
        public final int jumpCount;
        public final double meanJumpInterval;
        public final double placementIntervalStdDev;
        public final double jumpIntervalStdDev;
        public final double movesPerJump;
        public final double verticalGainRatio;
        public final double horizontalDominance;
        /**
         * Share of jump events whose placement rose vertically.
         */
        public final double jumpAlignmentRatio;
        public final double placementRhythmConsistency;
        public final double jumpRhythmConsistency;

        /**
         * All-zero snapshot for an empty window: one int, 25 doubles, two ints, then 9 doubles, in
         * the order of the full constructor.
         */
        public Snapshot() {
            this(0,
                0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0,
                0, 0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        public Snapshot(
            int sampleCount,
            double horizontalTrend,
            double verticalTrend,
            double playerSpeedTrend,
            double meanInterval,
            double medianInterval,
            double intervalStdDev,
            double upwardRatio,
            double lowVerticalRatio,
            double sameColumnRatio,
            double outwardExtensionRatio,
            double staircaseRatio,
            double crouchRatio,
            double jumpRatio,
            double useRatio,
            double forwardRatio,
            double backwardRatio,
            double sidewaysRatio,
            double diagonalRatio,
            double underAheadRatio,
            double forwardUnderAheadRatio,
            double forwardRunRatio,
            double bridgeContextRatio,
            double crouchRhythmConsistency,
            double useRhythmConsistency,
            double meanPitch,
            int movementCount,
            int jumpCount,
            double meanJumpInterval,
            double placementIntervalStdDev,
            double jumpIntervalStdDev,
            double movesPerJump,
            double verticalGainRatio,
            double horizontalDominance,
            double jumpAlignmentRatio,
            double placementRhythmConsistency,
            double jumpRhythmConsistency
        ) {
            this.sampleCount = sampleCount;
            this.horizontalTrend = horizontalTrend;
            this.verticalTrend = verticalTrend;
            this.playerSpeedTrend = playerSpeedTrend;
            this.meanInterval = meanInterval;
            this.medianInterval = medianInterval;
            this.intervalStdDev = intervalStdDev;
            this.upwardRatio = upwardRatio;
            this.lowVerticalRatio = lowVerticalRatio;
            this.sameColumnRatio = sameColumnRatio;
            this.outwardExtensionRatio = outwardExtensionRatio;
            this.staircaseRatio = staircaseRatio;
            this.crouchRatio = crouchRatio;
            this.jumpRatio = jumpRatio;
            this.useRatio = useRatio;
            this.forwardRatio = forwardRatio;
            this.backwardRatio = backwardRatio;
            this.sidewaysRatio = sidewaysRatio;
            this.diagonalRatio = diagonalRatio;
            this.underAheadRatio = underAheadRatio;
            this.forwardUnderAheadRatio = forwardUnderAheadRatio;
            this.forwardRunRatio = forwardRunRatio;
            this.bridgeContextRatio = bridgeContextRatio;
            this.crouchRhythmConsistency = crouchRhythmConsistency;
            this.useRhythmConsistency = useRhythmConsistency;
            this.meanPitch = meanPitch;
            this.movementCount = movementCount;
            this.jumpCount = jumpCount;
            this.meanJumpInterval = meanJumpInterval;
            this.placementIntervalStdDev = placementIntervalStdDev;
            this.jumpIntervalStdDev = jumpIntervalStdDev;
            this.movesPerJump = movesPerJump;
            this.verticalGainRatio = verticalGainRatio;
            this.horizontalDominance = horizontalDominance;
            this.jumpAlignmentRatio = jumpAlignmentRatio;
            this.placementRhythmConsistency = placementRhythmConsistency;
            this.jumpRhythmConsistency = jumpRhythmConsistency;
        }
    }
}
