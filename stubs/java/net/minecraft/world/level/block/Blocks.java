// Stand-in for Minecraft 1.21.1's Blocks (not the game's code): the handful of block kinds a test
// world is built from.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = new Block(0.0D, false, Set.of(), Map.of());
    public static final Block STONE = new Block(1.0D, false, Set.of(), Map.of());
    public static final Block GRASS_BLOCK = new Block(1.0D, false, Set.of(), Map.of());
    public static final Block WATER = new Block(0.0D, true, Set.of(), Map.of());
    public static final Block OAK_LEAVES = new Block(1.0D, false, Set.of(BlockTags.LEAVES), Map.of());
    public static final Block STONE_SLAB = new SlabBlock();
    public static final Block STONE_STAIRS = new StairBlock();

    private Blocks() {
    }
}
