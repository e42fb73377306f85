/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemBlock (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.item;

import net.minecraft.block.Block;

/** The item form of a block. */
public class ItemBlock extends Item {
    /**
     * There is no getBlock here, unlike Minecraft's ItemBlock, which returns this block.
     */
    private final Block block;

    public ItemBlock(Block block) {
        this.block = block;
    }
}
