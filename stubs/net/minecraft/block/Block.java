/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.block.Block (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.block;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class Block {
    /** blockRegistry: name and numeric id of every block made. */
    public static final RegistryNamespaced<ResourceLocation, Block> field_149771_c =
            new RegistryNamespaced<ResourceLocation, Block>();

    private final IBlockState[] statesByMeta = new IBlockState[16];

    /** Host side: makes a block and registers it, e.g. new Block(1, "minecraft:stone"). */
    public Block(int id, String name) {
        for (int meta = 0; meta < statesByMeta.length; meta++) {
            statesByMeta[meta] = new State(this, meta);
        }
        field_149771_c.func_177775_a(id, new ResourceLocation(name), this);
    }

    /** getIdFromBlock. */
    public static int func_149682_b(Block block) {
        return field_149771_c.func_148757_b(block);
    }

    /** Host side: the state with metadata 0. */
    public IBlockState getDefaultState() {
        return statesByMeta[0];
    }

    /** Host side: the state with this metadata (0..15), e.g. a wool colour. */
    public IBlockState getStateFromMeta(int meta) {
        return statesByMeta[meta & 15];
    }

    /** getMetaFromState. */
    public int func_176201_c(IBlockState state) {
        return state instanceof State ? ((State) state).meta : 0;
    }

    /** getSelectedBoundingBox: the unit cube at the position; air (id 0) has none. */
    public AxisAlignedBB func_180646_a(World world, BlockPos pos) {
        if (func_149682_b(this) == 0) {
            return null;
        }
        // Every block except id 0 gets a full unit cube here, whereas the game's Block offsets its
        // own bounds, so a slab or fence gets a box of its own shape instead.
        return new AxisAlignedBB(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                pos.func_177958_n() + 1, pos.func_177956_o() + 1, pos.func_177952_p() + 1);
    }

    @Override
    public String toString() {
        return "Block{" + field_149771_c.func_177774_c(this) + "}";
    }

    /** A block with one metadata value. */
    private static final class State implements IBlockState {
        private final Block block;
        private final int meta;

        State(Block block, int meta) {
            this.block = block;
            this.meta = meta;
        }

        public Block func_177230_c() {
            return block;
        }
    }
}
