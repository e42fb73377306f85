/*
 * Calls BridgeLabPlanner directly. buildGuidedPreviewPlan receives given ghosts and a direction,
 * and buildPlan receives a state, placement features, a PatternWindow snapshot and an optional
 * matcher result. One planner is shared per test instance, so the last plan it built carries from
 * one buildPlan call to the next, which the hold checks rely on.
 */
package cxwb.bridgelab.features.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.BridgingState;
import cxwb.bridgelab.features.detection.PatternWindow;
import cxwb.bridgelab.features.detection.PlacementFeatureExtractor;
import cxwb.bridgelab.features.detection.SpeedBridgePatternMatcher;
import cxwb.bridgelab.features.detection.SpeedBridgePatterns;
import cxwb.bridgelab.features.planning.BridgeLabPlanner.CoachPattern;
import cxwb.bridgelab.features.planning.BridgeLabPlanner.CoachPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.util.BlockPos;

import org.junit.Test;

public class BridgeLabPlannerTest {
    private final BridgeLabPlanner planner = new BridgeLabPlanner();
    private final EntityPlayerSP player = new EntityPlayerSP("p");

    @Test
    public void guidedPreviewPlanIsActiveWithTheGivenGhostsInOrder() {
        List<BlockPos> ghosts = new ArrayList<BlockPos>(Arrays.asList(
                new BlockPos(0, 64, -4), new BlockPos(0, 64, -5), new BlockPos(0, 64, -6)));
        // A copy taken before the call; the caller's list is cleared afterwards, and the plan's
        // ghosts must still equal this copy.
        List<BlockPos> given = new ArrayList<BlockPos>(ghosts);
        SpeedBridgePatterns.Direction backward = SpeedBridgePatterns.Direction.BACKWARD;

        CoachPlan plan = planner.buildGuidedPreviewPlan(ghosts, backward, false, 5L, "locked backward");
        ghosts.clear();

        assertTrue(plan.isActive());
        assertEquals(given, plan.ghostPositions);
        assertEquals(CoachPattern.SPEED_BACKWARD, plan.pattern);
        assertEquals(backward.getStepDx(), plan.stepX);
        assertEquals(backward.getStepDz(), plan.stepZ);
        assertEquals("locked backward", plan.summary);
        // The same lane with the jump flag set picks the jump pattern.
        assertEquals(CoachPattern.SPEED_BACKWARD_JUMP,
                planner.buildGuidedPreviewPlan(given, backward, true, 5L, null).pattern);
    }

    @Test
    public void previewWithoutGhostsOrDirectionIsInactive() {
        List<BlockPos> one = Collections.singletonList(new BlockPos(0, 64, -4));

        CoachPlan noGhosts = planner.buildGuidedPreviewPlan(Collections.<BlockPos>emptyList(),
                SpeedBridgePatterns.Direction.LEFT, false, 5L, "waiting");
        assertFalse(noGhosts.isActive());
        assertEquals("waiting", noGhosts.summary);
        // A null direction gives an inactive plan with pattern NONE, even with a ghost present.
        CoachPlan noDirection = planner.buildGuidedPreviewPlan(one, null, false, 5L, null);
        assertFalse(noDirection.isActive());
        assertEquals(CoachPattern.NONE, noDirection.pattern);
        assertFalse(planner.buildGuidedPreviewPlan(null, SpeedBridgePatterns.Direction.LEFT, false, 5L, null).isActive());
    }

    @Test
    public void placementPlanFollowsTheMatchedPatternOrTheStackGeometry() throws Exception {
        // A matched speed pattern: its ghost offsets, in order, from the last block.
        SpeedBridgePatternMatcher matcher = new SpeedBridgePatternMatcher();
        BlockPos first = new BlockPos(5, 64, 0);
        // A step from x = 5 to x = 4 is what gets matched as the left speed pattern.
        BlockPos last = new BlockPos(4, 64, 0);
        matcher.recordPlacement(features(1000L, first, null));
        PlacementFeatureExtractor.PlacementFeatures step = features(1150L, last, first);
        SpeedBridgePatternMatcher.SpeedBridgeMatch match = matcher.recordPlacement(step);
        CoachPlan exact = planner.buildPlan(BridgingState.SPEED_BRIDGE, step, new PatternWindow.Snapshot(), last,
                player, -1, match);
        List<BlockPos> expected = new ArrayList<BlockPos>();
        // The expected ghosts are the pattern's ghost offsets applied to the last block, in their
        // order.
        for (SpeedBridgePatterns.BlockOffset offset : match.pattern.ghostOffsets) {
            expected.add(offset.applyTo(last));
        }
        assertEquals(expected, exact.ghostPositions);
        assertEquals(CoachPattern.SPEED_LEFT, exact.pattern);

        // Straight up: one ghost above. Then a one-stack step east: the next step east, at the same
        // height and one up; it replaces the stack guide at once.
        BlockPos base = new BlockPos(0, 64, 0);
        BlockPos up = new BlockPos(0, 65, 0);
        // (0, 64, 0) to (0, 65, 0) is a straight rise, so the one ghost goes above at y = 66.
        CoachPlan stack = planner.buildPlan(BridgingState.IDLE, features(2000L, up, base),
                new PatternWindow.Snapshot(), up, player, -1, null);
        assertEquals(CoachPattern.STACK_UP, stack.pattern);
        assertEquals(Collections.singletonList(new BlockPos(0, 66, 0)), stack.ghostPositions);
        BlockPos stair = new BlockPos(1, 66, 0);
        // From (0, 65, 0) to (1, 66, 0) is one east and one up. The ghosts are the next step east
        // at the same height and one higher: (2, 66, 0) and (2, 67, 0).
        CoachPlan oneStack = planner.buildPlan(BridgingState.ONE_STACK, features(2100L, stair, up),
                new PatternWindow.Snapshot(), stair, player, -1, null);
        assertEquals(CoachPattern.ONE_STACK_UP_STRAIGHT, oneStack.pattern);
        assertEquals(Arrays.asList(new BlockPos(2, 66, 0), new BlockPos(2, 67, 0)), oneStack.ghostPositions);

        // A flat placement outside both states detects nothing; the last guide stays up briefly.
        BlockPos flat = new BlockPos(2, 66, 0);
        // The same object comes back, not a copy, while the hold lasts.
        assertSame(oneStack, planner.buildPlan(BridgingState.IDLE, features(2200L, flat, stair),
                new PatternWindow.Snapshot(), flat, player, -1, null));
        // Showing it again does not renew it: 250 ms after the plan was made, the guide is gone.
        Thread.sleep(100L);
        assertSame(oneStack, planner.buildPlan(BridgingState.IDLE, features(2300L, flat, stair),
                new PatternWindow.Snapshot(), flat, player, -1, null));
        // About 300 ms have passed since the one-stack plan was made, past its 250 ms hold.
        Thread.sleep(200L);
        assertFalse(planner.buildPlan(BridgingState.IDLE, features(2500L, flat, stair),
                new PatternWindow.Snapshot(), flat, player, -1, null).isActive());
    }

    private PlacementFeatureExtractor.PlacementFeatures features(long time, BlockPos pos, BlockPos previous) {
        // Only the time, position and previous block vary; every other input is null, zero or
        // false.
        return new PlacementFeatureExtractor().extract(time, player, pos, previous, null, 0L, 0.0F, null, null,
                false, false, false, false, false, false, false, false, false);
    }
}
