/*
 * Runs BridgeLabPracticeHelper against a test game and checks the command strings it sends and the
 * blocks it clears. The helper is built over a real config and detection engine. markStartPoint
 * stores the player's pose in the config, and the reset actions turn that pose back into tp and
 * spawnpoint commands. Without a start point, or without an integrated server, every action fails.
 */
package cxwb.bridgelab.features.coaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cxwb.bridgelab.TestGame;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.coaching.BridgeLabPracticeHelper.Result;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BridgeLabPracticeHelperTest {
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private Minecraft mc;
    private EntityPlayerSP player;
    private BridgeLabConfig config;
    private BridgeLabDetectionEngine engine;
    private BridgeLabPracticeHelper helper;
    private List<String> commands;

    @Before
    public void setUp() {
        // The config lives under the game's own directory. commands holds each command string the
        // game's server receives, so the tests compare exact text.
        mc = TestGame.start(tempFolder.getRoot());
        player = mc.field_71439_g;
        config = new BridgeLabConfig(new File(mc.gameDirectory, "config"));
        engine = new BridgeLabDetectionEngine(config);
        helper = new BridgeLabPracticeHelper(config, engine);
        commands = mc.func_71401_C().func_71187_D().commands;
    }

    private Result markOffCentre() {
        // The pose is off block centres, with fractional yaw and pitch, so both the flooring and
        // the number formatting show up in the commands.
        player.setPosition(1.75D, 65.0D, -2.25D);
        player.field_70177_z = -45.5f;
        player.field_70125_A = 12.25f;
        return helper.markStartPoint();
    }

    @Test
    public void markStartPointStoresThePlayerPoseAndSetsTheSpawn() {
        assertTrue(markOffCentre().success);

        assertTrue(config.hasMarkedStartPoint());
        assertEquals(1.75D, config.getMarkedStartX(), 0.0D);
        assertEquals(65.0D, config.getMarkedStartY(), 0.0D);
        assertEquals(-2.25D, config.getMarkedStartZ(), 0.0D);
        assertEquals(-45.5f, config.getMarkedStartYaw(), 0.0f);
        assertEquals(12.25f, config.getMarkedStartPitch(), 0.0f);
        // Floored, not rounded: 1.75 gives 1 and -2.25 gives -3.
        assertEquals(Collections.singletonList("spawnpoint Tester 1 65 -3"), commands);
    }

    @Test
    public void resetToMarkedStartTeleportsToTheMarkedPose() {
        markOffCentre();
        player.setPosition(3.0D, 70.0D, 3.0D);
        commands.clear();

        assertTrue(helper.resetToMarkedStart().success);

        // tp carries the stored pose with two decimals, so -45.5 becomes -45.50. The spawnpoint
        // after it repeats the floored block position.
        assertEquals(Arrays.asList("tp Tester 1.75 65.00 -2.25 -45.50 12.25", "spawnpoint Tester 1 65 -3"), commands);
    }

    /** A block placed near the start in guided mode is tracked, then removed by the drill reset. */
    @Test
    public void resetGuidedDrillClearsTheTrackedDrillBlocks() {
        // The drill test relies on guided being the default coaching mode.
        assertEquals(BridgeLabConfig.CoachingMode.GUIDED, config.getCoachingMode());
        // The start is marked at the player's initial pose, which the commands below show as 0.5,
        // 65, 0.5 facing 0, 0.
        helper.markStartPoint();
        BlockPos support = new BlockPos(3, TestGame.FLOOR_Y, 0);
        // The block placed east of the support at (3, FLOOR_Y, 0) is the single tracked drill
        // block.
        BlockPos placed = TestGame.place(mc, engine, support, EnumFacing.EAST).pos;
        assertEquals(Collections.singletonList(placed), engine.getTrackedGuidedPracticeBlocksSnapshot());
        commands.clear();

        Result result = helper.resetGuidedDrill();

        assertTrue(result.message, result.success);
        assertTrue(engine.getTrackedGuidedPracticeBlocksSnapshot().isEmpty());
        // Only the tracked block is removed, and the support it was placed against stays.
        assertTrue(mc.field_71441_e.func_175623_d(placed));
        assertFalse(mc.field_71441_e.func_175623_d(support));
        assertTrue(result.message, result.message.contains("cleared 1 tracked"));
        assertEquals(Arrays.asList("tp Tester 0.50 65.00 0.50 0.00 0.00", "spawnpoint Tester 0 65 0"), commands);
    }

    @Test
    public void setupWorldAndGiveBlocksSendsTheSetupThenTheHotbarCommands() {
        assertTrue(helper.setupWorldAndGiveBlocks().success);

        List<String> expected = new ArrayList<String>(Arrays.asList(
                "time set day",
                "weather clear 999999",
                "difficulty peaceful",
                "gamerule doDaylightCycle false",
                "gamerule doMobSpawning false",
                "gamerule keepInventory true",
                "spawnpoint Tester 0 65 0"));
        // All nine hotbar slots get a full stack of 64 wool, sent after the setup commands and the
        // spawnpoint.
        for (int slot = 0; slot < 9; slot++) {
            expected.add("replaceitem entity Tester slot.hotbar." + slot + " minecraft:wool 64 0");
        }
        assertEquals(expected, commands);
    }

    /** Commands run with feedback off and the world's earlier setting is put back. */
    @Test
    public void markStartPointClearsTheStartAreaAndRestoresCommandFeedback() {
        // (2, 66, -3) lies in the area cleared around the default start and (4, 65, 0) outside it,
        // so exactly one block is reported cleared.
        BlockPos inArea = new BlockPos(2, 66, -3);
        BlockPos outside = new BlockPos(4, 65, 0);
        mc.field_71441_e.setBlock(inArea, Blocks.wool.getDefaultState());
        mc.field_71441_e.setBlock(outside, Blocks.wool.getDefaultState());
        mc.field_71441_e.func_82736_K().func_82764_b("sendCommandFeedback", "false");

        Result result = helper.markStartPoint();

        assertTrue(result.message, result.message.contains("cleared 1 nearby"));
        assertTrue(mc.field_71441_e.func_175623_d(inArea));
        assertFalse(mc.field_71441_e.func_175623_d(outside));
        // The floor one below the start level is left alone.
        assertFalse(mc.field_71441_e.func_175623_d(new BlockPos(0, TestGame.FLOOR_Y, 0)));
        assertEquals("false", mc.field_71441_e.func_82736_K().func_82767_a("sendCommandFeedback"));
    }

    @Test
    public void actionsFailAndSendNothingWithoutAStartPointOrOutsideSingleplayer() {
        // With nothing marked, both resets fail before sending any command.
        assertFalse(helper.resetToMarkedStart().success);
        assertFalse(helper.resetGuidedDrill().success);
        assertTrue(commands.isEmpty());

        // The same world, joined without an integrated server.
        helper.markStartPoint();
        Minecraft multiplayer = new Minecraft(tempFolder.getRoot());
        multiplayer.field_71441_e = new WorldClient("world", 0);
        multiplayer.field_71439_g = new EntityPlayerSP("Tester");
        multiplayer.field_71439_g.setPosition(5.5D, 70.0D, 5.5D);
        BridgeLabPracticeHelper remote = new BridgeLabPracticeHelper(config, engine);

        assertFalse(remote.markStartPoint().success);
        assertFalse(remote.resetToMarkedStart().success);
        assertFalse(remote.resetGuidedDrill().success);
        assertFalse(remote.setupWorldAndGiveBlocks().success);
        // The mark made through the first game set X to 0.5, and the remote helper's failed mark
        // must leave it unchanged.
        assertEquals(0.5D, config.getMarkedStartX(), 0.0D);
    }
}
