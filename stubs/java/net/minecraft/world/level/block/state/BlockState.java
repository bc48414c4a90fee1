// Stand-in for Minecraft 1.21.1's BlockState (not the game's code): a block kind with property
// values; shapes follow from the kind and its slab type or stair half.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final boolean fluid;
    private final Set<TagKey<Block>> tags;
    private final Map<Property<?>, Comparable<?>> values;
    private final double height;
    private final VoxelShape shape;

    public BlockState(Block block, double height, boolean fluid, Set<TagKey<Block>> tags, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.fluid = fluid;
        this.tags = tags;
        this.values = values;
        this.height = height;
        double bottom = 0.0D;
        double top = height;
        if (values.get(net.minecraft.world.level.block.SlabBlock.TYPE) == SlabType.TOP) {
            bottom = 0.5D;
            top = 1.0D;
        } else if (values.get(net.minecraft.world.level.block.SlabBlock.TYPE) == SlabType.DOUBLE) {
            top = 1.0D;
        }
        this.shape = top > bottom ? new VoxelShape(bottom, top) : VoxelShape.EMPTY;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        // Only Blocks.AIR counts as air here, whereas the game's isAir also holds for cave air and
        // void air.
        return block == Blocks.AIR;
    }

    public boolean is(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public FluidState getFluidState() {
        // The fluid can only be water or nothing; the game's states can also hold other fluids
        // such as lava.
        return fluid ? FluidState.WATER : FluidState.EMPTY;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        }
        return (T) values.get(property);
    }

    /**
     * A property the state lacks is added here, where the game throws IllegalArgumentException.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, height, fluid, tags, changed);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // The level and position are ignored; the shape comes only from height and slab type.
        return shape;
    }

    public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) {
        return is(net.minecraft.tags.BlockTags.LEAVES) ? VoxelShape.EMPTY : shape;
    }
}
