// Stand-in for Minecraft 1.21.1's Block (not the game's code): a block kind with its shape height,
// whether it holds water, its tags and its default property values.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final BlockState defaultState;

    public Block(double height, boolean fluid, Set<TagKey<Block>> tags, Map<Property<?>, Comparable<?>> defaultValues) {
        this.defaultState = new BlockState(this, height, fluid, tags, defaultValues);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
