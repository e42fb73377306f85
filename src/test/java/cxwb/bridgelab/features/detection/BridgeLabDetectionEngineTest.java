/*
 * Drives BridgeLabDetectionEngine inside a TestGame world the way the host does. Each tick calls
 * onClientTickStart, then may write a block into the world, then calls onClientTickEnd, whose
 * boolean says whether a placement was seen. The look, placeAgainst and tick helpers stand in for
 * the crosshair and the host's block placement. bridgeBackward builds a free bridging run, and
 * markStartAtFloorEdge with clickStartNorthFace sets up a guided drill. setUp builds a fresh game,
 * config and engine for every test, so placement times, coach plans and the return cooldown carry
 * over only within one test.
 */
package cxwb.bridgelab.features.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cxwb.bridgelab.TestGame;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.BridgingState;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.PlacementEvent;
import cxwb.bridgelab.features.planning.BridgeLabPlanner.CoachPlan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the engine as BridgeLabEventHandler does: tick start, the host acts, tick end. The engine
 * times placements with the wall clock, so placements are spaced with short sleeps.
 */
public class BridgeLabDetectionEngineTest {
    /**
     * Key codes handed to KeyBinding.func_74510_a to hold or release the bindings that the engine
     * reads.
     */
    private static final int ATTACK_KEY = -100;
    private static final int BACK_KEY = 31;
    private static final int JUMP_KEY = 57;
    /**
     * Kept short because the run tests assert that placementsPerSecond equals the number of
     * placements so far. Eight placements take about 8 × 20 ms plus tick work, well inside a
     * second.
     */
    private static final long SPACING_MS = 20L;

    /**
     * A new root folder for each test, passed to TestGame.start, so files written through the
     * config never carry into the next test.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private Minecraft mc;
    private EntityPlayerSP player;
    private BridgeLabConfig config;
    private BridgeLabDetectionEngine engine;

    @Before
    public void setUp() {
        mc = TestGame.start(tempFolder.getRoot());
        player = mc.field_71439_g;
        // The tests change this config after the engine is built (mode, interval, tolerance), so
        // the engine is expected to read it at use rather than at construction.
        config = new BridgeLabConfig(new File(mc.gameDirectory, "config"));
        engine = new BridgeLabDetectionEngine(config);
    }

    @Test
    public void steadyStraightRunGivesAnEventPerPlacementAndEndsInSpeedBridge() throws Exception {
        int count = 8;
        List<PlacementEvent> events = bridgeBackward(count);

        for (int i = 0; i < count; i++) {
            PlacementEvent event = events.get(i);
            // Placement i goes against the north face of (0, 64, -3 - i), so it fills (0, 64, -4 -
            // i): -4, -5 … -11 for eight blocks.
            assertEquals(new BlockPos(0, 64, -4 - i), event.pos);
            assertEquals(new BlockPos(0, 64, -3 - i), event.targetPos);
            assertEquals(EnumFacing.NORTH.func_176745_a(), event.faceHit);
            assertEquals(i + 1, event.placementsPerSecond);
            // The first event of a run has interval 0 because there is no earlier placement. Every
            // later event holds the gap between its timestamp and the one before.
            assertEquals(i == 0 ? 0L : event.timestamp - events.get(i - 1).timestamp, event.interval);
        }
        PlacementEvent last = events.get(count - 1);
        assertEquals(BridgingState.SPEED_BRIDGE, engine.getState());
        assertEquals(BridgeLabDetectionEngine.PlacementClassification.SPEED_BRIDGE, last.classification);
        assertEquals(count, engine.getPlacementsPerSecond());
        // The average runs over gaps, not blocks: eight placements leave seven intervals, so the
        // span is divided by count - 1.
        assertEquals((last.timestamp - events.get(0).timestamp) / (double) (count - 1), engine.getAverageInterval(), 1e-9);

        BridgeLabDetectionEngine.DebugSnapshot debug = engine.getLastDebugSnapshot();
        assertEquals(BridgeLabDetectionEngine.PlacementMode.SPEED_BRIDGE, debug.state);
        assertEquals(last.interval, debug.intervalMs);
        // Every block went in behind the player, one block from the last, none higher.
        assertEquals(1.0D, debug.outwardRatio, 1e-9);
        // The first block has no predecessor, so only 7 of the 8 placements count as one-block
        // steps, giving 7/8.
        assertEquals((count - 1) / (double) count, debug.horizontalTrend, 1e-9);
        assertEquals(0.0D, debug.verticalTrend, 1e-9);
        // True because bridgeBackward holds BACK_KEY for the whole run.
        assertTrue(debug.backActive);
    }

    @Test
    public void placingUnderThePlayerWhileJumpingEndsInOneStack() throws Exception {
        int count = 8;
        // Held for the whole climb, so every placement is made while jumping; the jumpRatio of 1.0
        // below depends on it.
        KeyBinding.func_74510_a(JUMP_KEY, true);
        for (int i = 0; i < count; i++) {
            // At the placement the player is 2.2 above the top block with field_70122_E false. The
            // landing move then sets it true and stands the player on the new block at 66 + i.
            player.field_70122_E = false;
            player.moveTo(0.5D, 66.2D + i, 0.5D);
            BlockPos top = new BlockPos(0, 64 + i, 0);
            assertTrue(placeAgainst(top, EnumFacing.UP));
            assertEquals(top.func_177972_a(EnumFacing.UP), engine.getPlacementEvent().pos);
            player.field_70122_E = true;
            player.moveTo(0.5D, 66.0D + i, 0.5D);
            // The landing tick writes no block, so it must not count as a placement.
            assertFalse(tick(null));
            Thread.sleep(SPACING_MS);
        }

        assertEquals(BridgingState.ONE_STACK, engine.getState());
        BridgeLabDetectionEngine.DebugSnapshot debug = engine.getLastDebugSnapshot();
        assertEquals(BridgeLabDetectionEngine.PlacementMode.ONE_STACK, debug.state);
        // Every block sits in column x = 0, z = 0.
        assertEquals(1.0D, debug.sameColumnRatio, 1e-9);
        assertEquals(1.0D, debug.jumpRatio, 1e-9);
        // Each block but the first is one above the one before it.
        assertEquals((count - 1) / (double) count, debug.verticalTrend, 1e-9);
        // Same 7/8 as the vertical trend: every block but the first is a one-up step from the
        // previous one.
        assertEquals((count - 1) / (double) count, debug.staircaseRatio, 1e-9);
        assertEquals(count, engine.getPlacementsPerSecond());
    }

    @Test
    public void noBlockInHandNoBlockTargetedOrAnOccupiedCellGivesNoPlacement() {
        BlockPos floor = new BlockPos(0, 64, 0);
        BlockPos above = floor.func_177972_a(EnumFacing.UP);

        player.heldItem = null;
        assertFalse(placeAgainst(floor, EnumFacing.UP));
        // placeAgainst writes stone into the cell even when the engine rejects the attempt. The
        // cell is cleared so the next case fails only for its own reason and not because the cell
        // is occupied.
        clear(above);
        player.heldItem = new ItemStack(new Item());
        assertFalse(placeAgainst(floor, EnumFacing.UP));
        clear(above);
        player.heldItem = new ItemStack(new ItemBlock(Blocks.stone));
        // A block is in hand now, but the hit type is MISS, so the crosshair targets no block even
        // though the tick still writes one.
        mc.field_71476_x = new MovingObjectPosition(MovingObjectPosition.MovingObjectType.MISS,
                new Vec3(0.5D, 65.0D, 0.5D), EnumFacing.UP, floor);
        assertFalse(tick(above));
        clear(above);
        // The cell in front of the looked-at face already holds a block; the host swaps it.
        mc.field_71441_e.setBlock(above, Blocks.wool.getDefaultState());
        assertFalse(placeAgainst(floor, EnumFacing.UP));
        // None of the four rejected attempts left an event or set a placement time.
        assertNull(engine.getPlacementEvent());
        assertEquals(0L, engine.getLastPlacementTime());

        clear(above);
        // The same look and hand now succeed, so the earlier rejections came from the conditions
        // under test and not from the setup.
        assertTrue(placeAgainst(floor, EnumFacing.UP));
        assertEquals(above, engine.getPlacementEvent().pos);
    }

    @Test
    public void outsideGuidedAnExactSpeedPatternGivesSpeedBridgeFromTheSecondPlacement() throws Exception {
        // Leaves guided mode so that the pattern matcher, not a locked lane, sets the state.
        config.setCoachingMode(BridgeLabConfig.CoachingMode.AUTO_DETECT);
        List<PlacementEvent> events = bridgeBackward(2);

        // A single block gives the matcher nothing to align, so the first event is still IDLE; the
        // second completes a straight backward pattern.
        assertEquals(BridgeLabDetectionEngine.PlacementMode.IDLE, events.get(0).mode);
        assertEquals(BridgeLabDetectionEngine.PlacementMode.SPEED_BRIDGE, events.get(1).mode);
        assertEquals(BridgingState.SPEED_BRIDGE, engine.getState());
        assertTrue(events.get(1).hint.contains("direction=backward"));
        // The Auto Detect guide continues the lane from the last block.
        CoachPlan plan = engine.getCoachPlan();
        assertTrue(plan.isActive());
        // Three ghost cells, 1 to 3 blocks north of the last placed block.
        assertEquals(lane(events.get(1).pos, 1, 3), plan.ghostPositions);
    }

    @Test
    public void guidedDrillLocksTheLaneAdvancesTargetsAndTimesTheNextPlacement() throws Exception {
        // With 100 ms and 0.4, the lead below is round(100 × 0.6) = 60 ms after the last
        // placement.
        config.setTargetIntervalMs(100L);
        config.setTolerancePercent(0.4D);
        BlockPos start = markStartAtFloorEdge();

        // Before the direction click there is no lane, so the plan stays inactive and its summary
        // asks for the click.
        assertFalse(tick(null));
        assertFalse(engine.getCoachPlan().isActive());
        assertTrue(engine.getCoachPlan().summary.contains("left click to set direction"));

        // Left click on the start block's north face: the lane runs north (-z) from the start.
        clickStartNorthFace(start);
        assertEquals(lane(start, 1, 3), engine.getCoachPlan().ghostPositions);
        assertEquals(-1, engine.getCoachPlan().stepZ);

        assertTrue(placeAgainst(start, EnumFacing.NORTH));
        // The first placement fills the cell one north of the start, so the lane shifts to cells 2
        // to 4.
        assertEquals(lane(start, 2, 3), engine.getCoachPlan().ghostPositions);
        long lead = Math.round(config.getTargetIntervalMs() * (1.0D - config.getTolerancePercent()));
        assertFalse(engine.isCoachReady());
        // Busy-waits on the engine's own placement time, so the check does not depend on how long
        // the test took to reach this point.
        while (System.currentTimeMillis() - engine.getLastPlacementTime() < lead) {
            Thread.sleep(5L);
        }
        assertTrue(engine.isCoachReady());

        // A block beside the lane is counted as a placement but is not the next target.
        player.moveTo(0.5D, 65.0D, -3.5D);
        // Fills (1, 64, -4), east of the lane cell just placed.
        assertTrue(placeAgainst(start.func_177972_a(EnumFacing.NORTH), EnumFacing.EAST));
        assertEquals(lane(start, 2, 3), engine.getCoachPlan().ghostPositions);
        // The side placement restarts the placement clock, so the coach goes back to not ready.
        assertFalse(engine.isCoachReady());

        // Placements are told apart by their millisecond, as game ticks (50 ms) always are.
        Thread.sleep(SPACING_MS);
        assertTrue(placeAgainst(start.func_177972_a(EnumFacing.NORTH), EnumFacing.NORTH));
        // The block at (0, 64, -5) was the next target, so the lane moves on to cells 3 to 5.
        assertEquals(lane(start, 3, 3), engine.getCoachPlan().ghostPositions);
    }

    @Test
    public void guidedFallBelowTheStartRequestsOneReturnAndNoneWithinTheCooldown() {
        BlockPos start = markStartAtFloorEdge();
        clickStartNorthFace(start);
        assertTrue(placeAgainst(start, EnumFacing.NORTH));

        // The marked feet height is 65, so the start block is at 64 and a return needs y <= 63.
        player.field_70122_E = false;
        // At 63.2 the player is not yet at or below 63, so no return is requested.
        player.moveTo(0.5D, 63.2D, -4.5D);
        tick(null);
        assertFalse(engine.consumeGuidedAutoReturnRequest());
        player.moveTo(0.5D, 63.0D, -4.5D);
        tick(null);
        assertTrue(engine.consumeGuidedAutoReturnRequest());
        // The request is handed out once; consuming it clears it.
        assertFalse(engine.consumeGuidedAutoReturnRequest());

        // The host returned the player; still below the start within the cooldown: no new request.
        engine.onGuidedAutoReturnedToStart();
        player.moveTo(0.5D, 62.0D, -4.5D);
        tick(null);
        assertFalse(engine.consumeGuidedAutoReturnRequest());
    }

    @Test
    public void applyGuidedPresetReturnsTheStatusAndChangesTheConfig() {
        config.setCoachingMode(BridgeLabConfig.CoachingMode.AUTO_DETECT);
        BridgeLabConfig.GuidedPreset jump = BridgeLabConfig.GuidedPreset.STRAIGHT_JUMP_1;
        // The return value is the status text, built from the preset's display name.
        assertEquals("Guided preset: " + jump.getDisplayName(), engine.applyGuidedPreset(jump));
        assertEquals(BridgeLabConfig.CoachingMode.GUIDED, config.getCoachingMode());
        assertEquals(BridgeLabConfig.GuidedSpeedMutation.JUMP, config.getGuidedSpeedMutation());
        assertEquals(1, config.getGuidedBlocksBeforeJump());
        // A null preset gives an empty status.
        assertEquals("", engine.applyGuidedPreset(null));

        // A lane locked north (BACKWARD) is kept, turned to the diagonal by face A: BACKWARD plus its
        // left turn in the patterns' frame (RIGHT, +x).
        BlockPos start = markStartAtFloorEdge();
        clickStartNorthFace(start);
        BridgeLabConfig.GuidedPreset diagonal = BridgeLabConfig.GuidedPreset.DIAGONAL_NORMAL;
        SpeedBridgePatterns.Direction kept = SpeedBridgePatterns.Direction.DIAGONAL_BACK_RIGHT;
        assertEquals("Guided preset: " + diagonal.getDisplayName() + " (" + kept.getDisplayName() + ")",
                engine.applyGuidedPreset(diagonal));
        assertEquals(BridgeLabConfig.GuidedSpeedVariantGroup.DIAGONAL, config.getGuidedSpeedVariantGroup());
        assertEquals(BridgeLabConfig.GuidedSpeedMutation.NORMAL, config.getGuidedSpeedMutation());
        // One tick runs before the plan is read, and the plan's step must match the kept
        // diagonal's step.
        tick(null);
        CoachPlan plan = engine.getCoachPlan();
        assertTrue(plan.isActive());
        assertEquals(kept.getStepDx(), plan.stepX);
        assertEquals(kept.getStepDz(), plan.stepZ);
    }

    @Test
    public void resetReturnsTheEngineToIdle() throws Exception {
        config.setCoachingMode(BridgeLabConfig.CoachingMode.AUTO_DETECT);
        // Three backward placements in auto-detect mode are enough to reach SPEED_BRIDGE.
        bridgeBackward(3);
        assertEquals(BridgingState.SPEED_BRIDGE, engine.getState());

        engine.reset();

        assertEquals(BridgingState.IDLE, engine.getState());
        assertEquals(0, engine.getPlacementsPerSecond());
        assertEquals(0L, engine.getLastPlacementTime());
        assertFalse(engine.getCoachPlan().isActive());
        assertEquals(BridgeLabDetectionEngine.PlacementMode.IDLE, engine.getLastDebugSnapshot().state);
        // The next placement starts a new run: no interval to the blocks placed before the reset.
        assertTrue(placeAgainst(new BlockPos(0, 64, -6), EnumFacing.NORTH));
        assertEquals(0L, engine.getPlacementEvent().interval);
        assertEquals(1, engine.getPlacementEvent().placementsPerSecond);
    }

    /**
     * Backs along -z off the floor's north edge, facing +z, placing each block against the north
     * face of the block underfoot; four movement ticks per block.
     */
    private List<PlacementEvent> bridgeBackward(int count) throws InterruptedException {
        // Starts 0.2 inside the floor's edge block at z = -3, the block the first placement goes
        // against.
        player.setPosition(0.5D, 65.0D, -2.7D);
        player.field_70125_A = 78.0F;
        player.field_71158_b.field_78900_b = -1.0F;
        KeyBinding.func_74510_a(BACK_KEY, true);
        List<PlacementEvent> events = new ArrayList<PlacementEvent>();
        for (int i = 0; i < count; i++) {
            // The first target is the floor edge; each later target is the block placed in the
            // previous iteration.
            assertTrue(placeAgainst(new BlockPos(0, 64, -3 - i), EnumFacing.NORTH));
            events.add(engine.getPlacementEvent());
            // Four moves of 0.25 add up to one block, so iteration i ends at z = -3.7 - i. That is
            // inside the block just placed at -4 - i, which the next iteration builds against.
            for (int step = 1; step <= 4; step++) {
                player.moveTo(0.5D, 65.0D, -2.7D - i - step * 0.25D);
                assertFalse(tick(null));
                // Only the placing tick produces an event; every movement tick afterwards must
                // leave none.
                assertNull(engine.getPlacementEvent());
            }
            Thread.sleep(SPACING_MS);
        }
        return events;
    }

    /** Marks the start (as Mark Start does) standing on the floor's north edge block, (0, 64, -3). */
    private BlockPos markStartAtFloorEdge() {
        player.setPosition(0.5D, 65.0D, -2.5D);
        config.setMarkedStartPoint(0.5D, 65.0D, -2.5D, 0.0F, 78.0F);
        engine.onMarkedStartPointChanged();
        // The block under the marked feet at (0.5, 65, -2.5).
        return new BlockPos(0, 64, -3);
    }

    /** A left click (attack key held for one tick) on the north face of the start block. */
    private void clickStartNorthFace(BlockPos start) {
        look(start, EnumFacing.NORTH);
        KeyBinding.func_74510_a(ATTACK_KEY, true);
        // The click tick is not a placement; it only sets the lane direction.
        assertFalse(tick(null));
        // Released so later ticks do not see the click again.
        KeyBinding.func_74510_a(ATTACK_KEY, false);
    }

    /** Cells from..from+count-1 blocks north (-z) of a block. */
    private static List<BlockPos> lane(BlockPos start, int from, int count) {
        List<BlockPos> cells = new ArrayList<BlockPos>();
        for (int i = from; i < from + count; i++) {
            // Keeps the start's first two coordinates and lowers the third by i.
            cells.add(new BlockPos(start.func_177958_n(), start.func_177956_o(), start.func_177952_p() - i));
        }
        return cells;
    }

    /** The crosshair on the centre of one face of a block. */
    private void look(BlockPos block, EnumFacing side) {
        BlockPos next = block.func_177972_a(side);
        // Half the sum of a block and its neighbour, plus 0.5, is the centre of their shared face.
        // For (0, 64, -3) and NORTH the neighbour is (0, 64, -4), giving (0.5, 64.5, -3.0).
        mc.field_71476_x = new MovingObjectPosition(new Vec3(
                (block.func_177958_n() + next.func_177958_n()) / 2.0D + 0.5D,
                (block.func_177956_o() + next.func_177956_o()) / 2.0D + 0.5D,
                (block.func_177952_p() + next.func_177952_p()) / 2.0D + 0.5D), side, block);
    }

    private boolean placeAgainst(BlockPos block, EnumFacing side) {
        look(block, side);
        // The neighbour in front of the looked-at face is the cell the host fills, and it is the
        // position the tests expect in the event.
        return tick(block.func_177972_a(side));
    }

    /** One client tick; the host puts a stone block at {@code placed} (if any) mid-tick. */
    private boolean tick(BlockPos placed) {
        // The block is written between start and end, so the engine sees the cell empty at tick
        // start and filled at tick end. A cell already filled before the tick, as with the wool
        // case, is not counted.
        engine.onClientTickStart();
        if (placed != null) {
            mc.field_71441_e.setBlock(placed, Blocks.stone.getDefaultState());
        }
        return engine.onClientTickEnd();
    }

    private void clear(BlockPos pos) {
        mc.field_71441_e.setBlock(pos, Blocks.air.getDefaultState());
    }
}
