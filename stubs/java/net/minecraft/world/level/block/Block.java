// Stand-in for Minecraft 1.21.1's Block (not the game's code): a block kind with its shape height,
// whether it holds water, and its tags.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    final double height;
    final boolean fluid;
    final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    public Block(double height, boolean fluid, Set<TagKey<Block>> tags) {
        this.height = height;
        this.fluid = fluid;
        this.tags = tags;
        this.defaultState = createDefaultState();
    }

    BlockState createDefaultState() {
        return new BlockState(this, height, fluid, tags, java.util.Map.of());
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
