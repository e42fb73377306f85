/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.init.Blocks (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.init;

import net.minecraft.block.Block;

/** Host side: the blocks a test or example needs. */
public class Blocks {
    public static final Block air = new Block(0, "minecraft:air");
    public static final Block stone = new Block(1, "minecraft:stone");
    public static final Block wool = new Block(35, "minecraft:wool");
}
