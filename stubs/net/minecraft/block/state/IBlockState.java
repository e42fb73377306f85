/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.block.state.IBlockState (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.block.state;

import net.minecraft.block.Block;

public interface IBlockState {
    /** getBlock. */
    Block func_177230_c();
}
