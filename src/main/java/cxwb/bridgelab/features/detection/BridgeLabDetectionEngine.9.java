package cxwb.bridgelab.features.detection;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.planning.BridgeLabPlanner;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;

public class BridgeLabDetectionEngine {
    private final Minecraft mc = Minecraft.func_71410_x();

    private final BridgeLabConfig config;
    private final List<BlockPos> guidedRemainingTargets;

    private long lastPlacementTime;
    private long lastInterval;
    private BridgingState currentState;
    private PlacementFeatureExtractor.PlacementFeatures lastFeatures;
    private PatternWindow.Snapshot lastPatternSnapshot;
    private DebugSnapshot lastDebugSnapshot;
    private PlacementMode lastPlacementMode;
    private String lastHint;

    private BridgeLabPlanner.CoachPlan lastCoachPlan;

    private SpeedBridgePatternMatcher.SpeedBridgeMatch lastSpeedBridgeMatch;
    private double smoothedSpeedBridgeScore;
    private double smoothedOneStackScore;
    private double smoothedConfidence;
    private SpeedBridgePatterns.Direction guidedLockedDirection;

    public enum BridgingState {
        IDLE, SPEED_BRIDGE, STACK_UP, ONE_STACK
    }

    public enum PlacementMode {
        IDLE, SPEED_BRIDGE, STACK_UP, ONE_STACK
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
     * Rebuilds the debug snapshot from the last features and pattern window, plus the live state
     * of each movement and use key read during this call.
     */
    private void refreshDebugSnapshot(long now) {
        PlacementFeatureExtractor.PlacementFeatures features = lastFeatures;
        // A missing pattern window is replaced by an empty Snapshot so the field reads below never
        // dereference null.
        PatternWindow.Snapshot snapshot = lastPatternSnapshot == null ? new PatternWindow.Snapshot()
                : lastPatternSnapshot;
        boolean crouchActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74311_E);
        boolean jumpActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74314_A);
        boolean useItemActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74313_G);
        boolean forwardActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74351_w);
        boolean backActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74368_y);
        boolean leftActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74370_x);
        boolean rightActive = isKeyDown(mc.field_71474_y == null ? null : mc.field_71474_y.field_74366_z);

        // Before any placement features exist, every metric is zero and the mode is IDLE, but key
        // states and any pending hint are still shown.
        if (features == null) {
            lastDebugSnapshot = new DebugSnapshot(
                    PlacementMode.IDLE,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0L,
                    crouchActive,
                    jumpActive,
                    useItemActive,
                    forwardActive,
                    backActive,
                    leftActive,
                    rightActive,
                    lastHint == null || lastHint.isEmpty() ? "Waiting for confirmed placements." : lastHint);
            return;
        }

        // An explicit placement mode takes precedence over the mode derived from the bridging
        // state.
        PlacementMode debugMode = lastPlacementMode != null ? lastPlacementMode : toMode(currentState);
        double confidence = smoothedConfidence;

        // A non-empty lastHint always replaces the computed rhythm reason. The smoothed scores
        // serve as both the stable and the idle-entry inputs here.
        lastDebugSnapshot = new DebugSnapshot(
                debugMode,
                confidence,
                snapshot.horizontalTrend,
                snapshot.verticalTrend,
                snapshot.crouchRatio,
                snapshot.crouchRhythmConsistency,
                snapshot.useRhythmConsistency,
                snapshot.jumpRatio,
                snapshot.outwardExtensionRatio,
                snapshot.staircaseRatio,
                snapshot.sameColumnRatio,
                lastInterval,
                crouchActive,
                jumpActive,
                useItemActive,
                forwardActive,
                backActive,
                leftActive,
                rightActive,
                lastHint == null || lastHint.isEmpty()
                        ? buildRhythmReason(debugMode, snapshot,
                                new ModeScores(smoothedSpeedBridgeScore, smoothedOneStackScore),
                                computeRhythmIdleEntryScores(snapshot,
                                        new ModeScores(smoothedSpeedBridgeScore, smoothedOneStackScore),
                                        new ModeScores(smoothedSpeedBridgeScore, smoothedOneStackScore)),
                                features, isRhythmForwardRunPlacement(snapshot, features, now), lastSpeedBridgeMatch)
                        : lastHint);
    }

    /**
     * Checks run in a fixed order: exact speed-bridge match, forward-run exclusion, too little
     * data, committed modes, then the idle breakdowns. Moving a check changes which message wins
     * when several apply.
     */
    private String buildRhythmReason(PlacementMode mode,
            PatternWindow.Snapshot snapshot,
            ModeScores stableScores,
            ModeScores idleEntryScores,
            PlacementFeatureExtractor.PlacementFeatures features,
            boolean forwardRunPlacement,
            SpeedBridgePatternMatcher.SpeedBridgeMatch speedBridgeMatch) {
        String context = buildContextSuffix(features);
        if (speedBridgeMatch != null) {
            return "Speed Bridge exact: " + speedBridgeMatch.describe() + context + ".";
        }
        if (forwardRunPlacement) {
            return "Idle: true forward-running placement under or ahead of the player is intentionally kept out of bridge modes"
                    + context
                    + ".";
        }
        // The placement target shown in this message is always 3, whatever threshold the
        // eligibility check applies.
        if (!isRhythmIdleEntryEligible(snapshot)) {
            return String.format(Locale.US,
                    "Idle: collecting rhythm data (%d/%d placements, %d movement events)%s.",
                    snapshot.sampleCount,
                    3,
                    snapshot.movementCount,
                    context);
        }
        if (mode == PlacementMode.ONE_STACK) {
            return String.format(Locale.US,
                    "One Stack: %.2f moves/jump, jump std %.0f ms, placement std %.0f ms, vertical gain %.0f%%%s.",
                    snapshot.movesPerJump,
                    snapshot.jumpIntervalStdDev,
                    snapshot.placementIntervalStdDev,
                    snapshot.verticalGainRatio * 100.0D,
                    context);
        }
        if (mode == PlacementMode.SPEED_BRIDGE) {
            return String.format(Locale.US,
                    "Speed Bridge: %.2f moves/jump, horizontal dominance %.2fx, placement std %.0f ms, vertical gain %.0f%%%s.",
                    snapshot.movesPerJump,
                    snapshot.horizontalDominance,
                    snapshot.placementIntervalStdDev,
                    snapshot.verticalGainRatio * 100.0D,
                    context);
        }

        // The early window lowers the commit gate from 0.52 to 0.44. An entry score of 0.48 passes
        // early but fails once the window has matured.
        boolean earlyWindow = isRhythmEarlyEntryWindow(snapshot);
        double requiredScore = earlyWindow ? 0.44D : 0.52D;
        // Ties go to one-stack because the comparison is >=.
        if (idleEntryScores.oneStackScore >= idleEntryScores.speedBridgeScore) {
            // In the early window a one-stack lead still needs at least two jumps before the
            // score-based messages apply.
            if (snapshot.jumpCount < 2 && earlyWindow) {
                return String.format(Locale.US,
                        "Idle: one-stack startup is forming, but it still needs one more clear jump/stair step to leave idle%s.",
                        context);
            }
            if (idleEntryScores.oneStackScore >= requiredScore) {
                return String.format(Locale.US,
                        "Idle: one-stack startup is already above the %.0f%% floor, but the competing speed score is still too close to commit%s.",
                        requiredScore * 100.0D,
                        context);
            }
            return String.format(Locale.US,
                    "Idle: one-stack startup is visible, but entry score %.0f%% is still below the %d%% commit gate%s.",
                    idleEntryScores.oneStackScore * 100.0D,
                    (int) Math.round(requiredScore * 100.0D),
                    context);
        }
        if (earlyWindow) {
            if (idleEntryScores.speedBridgeScore >= requiredScore) {
                return String.format(Locale.US,
                        "Idle: speed-bridge startup is above the %.0f%% floor, but the staircase score is still too close to separate cleanly%s.",
                        requiredScore * 100.0D,
                        context);
            }
            return String.format(Locale.US,
                    "Idle: speed-bridge startup is visible, but entry score %.0f%% is still below the %d%% commit gate%s.",
                    idleEntryScores.speedBridgeScore * 100.0D,
                    (int) Math.round(requiredScore * 100.0D),
                    context);
        }
        // Outside the early window the stable scores decide which idle hint is shown, not the
        // entry scores.
        if (stableScores.oneStackScore >= stableScores.speedBridgeScore) {
            return String.format(Locale.US,
                    "Idle: one-stack rhythm is close, but jump std %.0f ms and vertical gain %.0f%% are not stable enough yet%s.",
                    snapshot.jumpIntervalStdDev,
                    snapshot.verticalGainRatio * 100.0D,
                    context);
        }
        return String.format(Locale.US,
                "Idle: movement is active, but %.2f moves/jump and placement std %.0f ms do not form a stable speed-bridge window yet%s.",
                snapshot.movesPerJump,
                snapshot.placementIntervalStdDev,
                context);
    }

    /**
     * Reports the first guided stage still outstanding: start anchor, then direction lock, then
     * the remaining targets.
     */
    private String buildGuidedPlacementReason() {
        String drillName = config.getGuidedTrainingDisplayName();
        BlockPos startAnchor = getGuidedStartAnchor(System.currentTimeMillis());
        if (startAnchor == null) {
            return isGuidedMultiplayerLiveStartEnabled()
                    ? "Guided " + drillName + ": waiting for the first clean bridge placement."
                    : "Guided " + drillName + ": waiting for a marked practice start.";
        }
        if (guidedLockedDirection == null) {
            return isGuidedLiveStartActive(startAnchor)
                    ? "Guided " + drillName + ": waiting for live lane direction lock."
                    : "Guided " + drillName + ": waiting for direction lock.";
        }
        // An empty target list with a locked direction means the next targets are still being
        // produced, not that the drill has ended.
        if (guidedRemainingTargets.isEmpty()) {
            return "Guided " + drillName + ": locked "
                    + guidedLockedDirection.getDisplayName().toLowerCase(Locale.US)
                    + ", extending the next drill targets.";
        }
        return "Guided " + drillName + ": locked "
                + guidedLockedDirection.getDisplayName().toLowerCase(Locale.US)
                + ", next " + guidedRemainingTargets.size() + " target(s) visible.";
    }

    /**
     * A previous score of zero or below counts as no history and takes the new value unchanged.
     * Otherwise the new value gets weight 0.42 and the old one the rest, e.g. prev 0.5, next 1.0
     * gives 0.71.
     */
    private double smoothScore(double previousScore, double nextScore) {
        return previousScore <= 0.0D ? nextScore : previousScore * 0.5800000000000001D + nextScore * 0.42D;
    }

    /**
     * Raw evidence dominates at 0.72. Raw 0.6 with smoothed 0.4 gives 0.544, and the result is
     * always clamped to 0..1.
     */
    private double blendScore(double rawScore, double smoothedScore) {
        return clamp01(rawScore * 0.72D + smoothedScore * 0.28D);
    }

    /**
     * Text-only variant: mode, forward-run exclusion and sample count are checked before the score
     * comparison, and equal scores fall through to the mixed-window message.
     */
    private String buildReason(PlacementMode mode,
            PatternWindow.Snapshot snapshot,
            PlacementFeatureExtractor.PlacementFeatures features,
            double speedBridgeScore,
            double oneStackScore,
            boolean forwardRunPlacement) {
        String context = buildContextSuffix(features);
        double rhythmStability = getRhythmStability(snapshot);
        if (mode == PlacementMode.ONE_STACK) {
            return "One Stack: repeated upward staircase gain is staying competitive with horizontal movement and the recent rhythm is stable enough to commit"
                    + context
                    + ".";
        }
        if (mode == PlacementMode.SPEED_BRIDGE) {
            return "Speed Bridge: horizontal extension is still dominating the recent window, so one upward placement is not enough to break the bridge pattern"
                    + context
                    + ".";
        }
        if (forwardRunPlacement) {
            return "Idle: forward placing under or ahead of the player is intentionally kept out of Speed Bridge"
                    + context
                    + ".";
        }
        if (snapshot.sampleCount < 4) {
            return "Idle: waiting for 2-3 confirmed placements so the pattern can stabilize"
                    + context
                    + ".";
        }
        // Stability below 0.42 selects the "inconsistent rhythm" wording. Otherwise the evidence
        // is described as mixed.
        if (oneStackScore > speedBridgeScore) {
            return rhythmStability < 0.42D
                    ? "Idle: upward gain is present, but the staircase rhythm is still too inconsistent to commit"
                            + context
                            + "."
                    : "Idle: upward gain is present, but the staircase evidence is still too mixed to commit"
                            + context
                            + ".";
        }
        if (speedBridgeScore > oneStackScore) {
            return "Idle: horizontal extension is present, but the bridge pattern is not stable enough yet"
                    + context
                    + ".";
        }
        return "Idle: the recent placement window is too mixed to commit" + context + ".";
    }

    /**
     * Returns the first matching context in priority order, with a leading space so callers can
     * append it directly. It is empty when features are null or no flag is set.
     */
    private String buildContextSuffix(PlacementFeatureExtractor.PlacementFeatures features) {
        if (features == null) {
            return "";
        }
        if (features.isDiagonal && features.staircasePlacement) {
            return " in a diagonal staircase context";
        }
        if (features.isDiagonal) {
            return " in a diagonal context";
        }
        if (features.isMovingBackward) {
            return " while moving backward";
        }
        if (features.isStrafing) {
            return " while strafing";
        }
        if (features.forwardKeyDown) {
            return " while moving forward";
        }
        return "";
    }

    /**
     * GUIDED shows the plan only once a start anchor exists. Other enabled modes show it only
     * while the state is not IDLE.
     */
    private boolean shouldRenderCoachPlan() {
        if (!hasPlayerAndWorld() || lastCoachPlan == null || !lastCoachPlan.isActive()) {
            return false;
        }

        BridgeLabConfig.CoachingMode coachingMode = config.getCoachingMode();
        if (coachingMode == BridgeLabConfig.CoachingMode.OFF) {
            return false;
        }
        if (coachingMode == BridgeLabConfig.CoachingMode.GUIDED) {
            return getGuidedStartAnchor(System.currentTimeMillis()) != null;
        }
        return currentState != BridgingState.IDLE;
    }

    /**
     * Decides whether the next ghost is drawn in the "ready" colour.
     */
    private boolean isCoachReady(long now) {
        BridgeLabConfig.CoachingMode coachingMode = config.getCoachingMode();
        if (coachingMode == BridgeLabConfig.CoachingMode.OFF
                || lastCoachPlan == null
                || !lastCoachPlan.isActive()) {
            return false;
        }
        // Before the first placement in GUIDED, readiness depends on position and setup rather
        // than on timing: a locked direction, an anchor, a placeable block in hand and a player
        // near the start.
        if (coachingMode == BridgeLabConfig.CoachingMode.GUIDED && lastPlacementTime <= 0L) {
            BlockPos startAnchor = getGuidedStartAnchor(now);
            return guidedLockedDirection != null
                    && startAnchor != null
                    && isHoldingPlaceableBlock()
                    && isPlayerNearGuidedStart(startAnchor);
        }
        if (lastPlacementTime <= 0L) {
            return false;
        }
        // Auto-detect withholds the ready cue until a mode is committed and smoothed confidence
        // reaches 0.42.
        if (coachingMode == BridgeLabConfig.CoachingMode.AUTO_DETECT
                && (currentState == BridgingState.IDLE || smoothedConfidence < 0.42D)) {
            return false;
        }

        // Elapsed time is clamped at zero so a placement time later than now cannot yield a
        // negative value.
        long elapsed = Math.max(0L, now - lastPlacementTime);
        // The cue turns ready ahead of the target interval by the tolerance, with a 55 ms floor.
        // Target 300 ms with tolerance 0.2 gives 240 ms.
        long leadWindow = Math.max(55L,
                Math.round(config.getTargetIntervalMs() * (1.0D - config.getTolerancePercent())));
        return elapsed >= leadWindow;
    }

    private void renderCoachPlan(long now) {
        if (lastCoachPlan == null || !lastCoachPlan.isActive() || mc.field_71439_g == null) {
            return;
        }

        // Ghosts are read from ghostPositions by index, so getGhostCount() must not exceed that
        // list's size.
        for (int i = 0; i < lastCoachPlan.getGhostCount(); i++) {
            BlockPos ghostPos = lastCoachPlan.ghostPositions.get(i);
            double centerDistanceSq = mc.field_71439_g.func_70092_e(
                    ghostPos.func_177958_n() + 0.5D,
                    ghostPos.func_177956_o() + 0.5D,
                    ghostPos.func_177952_p() + 0.5D);
            // The +0.5 offsets measure from the block centre, and ghosts past the 64.0 threshold
            // are skipped.
            if (centerDistanceSq > 64.0D) {
                continue;
            }

            // When func_175623_d is true for the position, a full unit cube is drawn. Otherwise
            // the block's own box is used, and a null box skips the ghost.
            AxisAlignedBB boundingBox = mc.field_71441_e.func_175623_d(ghostPos)
                    ? new AxisAlignedBB(
                            ghostPos.func_177958_n(),
                            ghostPos.func_177956_o(),
                            ghostPos.func_177952_p(),
                            ghostPos.func_177958_n() + 1.0D,
                            ghostPos.func_177956_o() + 1.0D,
                            ghostPos.func_177952_p() + 1.0D)
                    : getBoundingBox(ghostPos);
            if (boundingBox == null) {
                continue;
            }

            boolean blocked = !mc.field_71441_e.func_175623_d(ghostPos);
            // A blocked ghost is never drawn as ready, even if the coach is ready.
            boolean ready = !blocked && isCoachReady(now);
            // Only later ghosts in GUIDED mode use the dimmer blue palette. The first ghost, and
            // every ghost in other modes, use the bright palette.
            boolean futureGuidedGhost = config.getCoachingMode() == BridgeLabConfig.CoachingMode.GUIDED
                    && i > 0;
            int color;
            int fillAlpha;
            int lineAlpha;
            if (i == 0 || !futureGuidedGhost) {
                color = blocked ? 0xD85C5C : ready ? 0x71E58A : 0xE0A24B;
                fillAlpha = blocked ? 46 : ready ? 60 : 34;
                lineAlpha = blocked ? 170 : ready ? 210 : 180;
            } else {
                color = blocked ? 0xD85C5C : ready ? 0x67C8FF : 0x7AA1C2;
                fillAlpha = blocked ? 22 : ready ? 20 : 14;
                lineAlpha = blocked ? 85 : ready ? 130 : 105;
            }

            // The slight expansion keeps the overlay just outside the block faces instead of
            // coinciding with them.
            AxisAlignedBB expanded = boundingBox.func_72314_b(0.002D, 0.002D, 0.002D);
            drawFilledBox(expanded, color, fillAlpha);
            // Splits the packed 0xRRGGBB colour into 0-255 channels for the outline.
            RenderGlobal.func_181563_a(
                    expanded,
                    (color >> 16) & 255,
                    (color >> 8) & 255,
                    color & 255,
                    lineAlpha);
        }
    }

    /**
     * Emits 24 vertices, four per face, in one batch. Opposite faces list their corners in reverse
     * order of each other, keeping a consistent winding as seen from outside.
     */
    private void drawFilledBox(AxisAlignedBB box, int color, int alpha) {
        Tessellator tessellator = Tessellator.func_178181_a();
        WorldRenderer worldRenderer = tessellator.func_178180_c();
        // Channels and alpha are converted from 0-255 to 0-1 floats for the vertex colour.
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        float alphaValue = alpha / 255.0F;

        worldRenderer.func_181668_a(7, DefaultVertexFormats.field_181706_f);

        // North.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // South.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // West.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // East.
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // Top.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72337_e, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        // Bottom.
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72340_a, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72334_f).func_181666_a(red, green, blue, alphaValue).func_181675_d();
        worldRenderer.func_181662_b(box.field_72336_d, box.field_72338_b, box.field_72339_c).func_181666_a(red, green, blue, alphaValue).func_181675_d();

        tessellator.func_78381_a();
    }
}
