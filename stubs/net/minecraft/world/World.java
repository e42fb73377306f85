/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.world.World (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.world.storage.ISaveHandler;

/** A world: block states by position (air where unset), one dimension, a save folder name. */
public abstract class World {
    /** provider. */
    public final WorldProvider field_73011_w;
    /** Host side: getTotalWorldTime's value (the host advances it). */
    public long totalWorldTime;

    private final Map<BlockPos, IBlockState> blocks;
    private final String folderName;
    private final GameRules gameRules;

    protected World(Map<BlockPos, IBlockState> blocks, WorldProvider provider, String folderName,
            GameRules gameRules) {
        this.blocks = blocks;
        this.field_73011_w = provider;
        this.folderName = folderName;
        this.gameRules = gameRules;
    }

    protected World(String folderName, int dimension) {
        this(new HashMap<BlockPos, IBlockState>(), new WorldProvider(dimension), folderName, new GameRules());
    }

    /** Host side: sets the block at a position (an air state removes it). */
    public void setBlock(BlockPos pos, IBlockState state) {
        BlockPos key = new BlockPos(pos);
        if (state == null || state.func_177230_c() == Blocks.air) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
    }

    /** getBlockState: air where nothing is set. */
    public IBlockState func_180495_p(BlockPos pos) {
        IBlockState state = blocks.get(pos);
        return state == null ? Blocks.air.getDefaultState() : state;
    }

    /** isAirBlock. */
    public boolean func_175623_d(BlockPos pos) {
        return func_180495_p(pos).func_177230_c() == Blocks.air;
    }

    /** setBlockToAir. */
    public boolean func_175698_g(BlockPos pos) {
        // Always returns true and updates no neighbours, unlike Minecraft, which returns false
        // when the position is outside the world or the block does not change.
        setBlock(pos, null);
        return true;
    }

    /** getTotalWorldTime. */
    public long func_82737_E() {
        return totalWorldTime;
    }

    /** getSaveHandler: gives the world's folder name. */
    public ISaveHandler func_72860_G() {
        // Makes a new handler on each call that only names the folder. Minecraft returns the
        // world's one save handler, which also reads and writes the save.
        return new ISaveHandler() {
            public String func_75760_g() {
                return folderName;
            }
        };
    }

    /** getGameRules. */
    public GameRules func_82736_K() {
        return gameRules;
    }

    /** Shared with a server world made from this one. */
    protected Map<BlockPos, IBlockState> blockMap() {
        return blocks;
    }

    protected String folderName() {
        return folderName;
    }
}
