/*
 * Builds the game world the tests run against and drives single placements through the detection
 * engine. start must run first. It fills a 7 by 7 stone floor spanning -3 to 3 on x and z at
 * FLOOR_Y, puts the player one block above the floor holding a stone ItemBlock, and starts the
 * integrated server. place then reuses that world and player through the returned Minecraft.
 */
package cxwb.bridgelab;

import java.io.File;

import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;

/**
 * Plays the host for the tests: a stand-in game in a fresh folder with a small stone floor at
 * y = 64 and a singleplayer player named "Tester" standing on it, holding stone.
 */
public final class TestGame {
    /**
     * The top layer of the floor. The player starts at FLOOR_Y + 1, the first free layer above it.
     */
    public static final int FLOOR_Y = 64;

    /**
     * Only static helpers; no instances are made.
     */
    private TestGame() {
    }

    public static Minecraft start(File gameDirectory) {
        Minecraft mc = new Minecraft(gameDirectory);
        // A new WorldClient replaces any earlier world, so every call starts from just the floor.
        mc.field_71441_e = new WorldClient("world", 0);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                mc.field_71441_e.setBlock(new BlockPos(x, FLOOR_Y, z), Blocks.stone.getDefaultState());
            }
        }
        EntityPlayerSP player = new EntityPlayerSP("Tester");
        player.setPosition(0.5D, FLOOR_Y + 1, 0.5D);
        player.heldItem = new ItemStack(new ItemBlock(Blocks.stone));
        mc.field_71439_g = player;
        mc.startIntegratedServer();
        return mc;
    }

    /**
     * One client tick as BridgeLabEventHandler drives the engine: the player looks at the given
     * side of {@code support} and a stone block appears next to it. Returns the engine's event
     * (null when it saw no placement).
     */
    public static BridgeLabDetectionEngine.PlacementEvent place(Minecraft mc, BridgeLabDetectionEngine engine,
            BlockPos support, EnumFacing side) {
        // Example: support (3, 64, 0) with EAST gives placed = (4, 64, 0), and the hit vector is
        // that block's centre, (4.5, 64.5, 0.5).
        BlockPos placed = support.func_177972_a(side);
        mc.field_71476_x = new MovingObjectPosition(new Vec3(placed.func_177958_n() + 0.5D,
                placed.func_177956_o() + 0.5D, placed.func_177952_p() + 0.5D), side, support);
        // The block must be set between onClientTickStart and onClientTickEnd. If it were set
        // before the start call, it would already be in the world when the tick begins.
        engine.onClientTickStart();
        mc.field_71441_e.setBlock(placed, Blocks.stone.getDefaultState());
        engine.onClientTickEnd();
        return engine.getPlacementEvent();
    }
}
