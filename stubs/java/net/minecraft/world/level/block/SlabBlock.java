// Stand-in for Minecraft 1.21.1's SlabBlock (not the game's code).
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = new EnumProperty<>("type");

    /**
     * Lacks the game's WATERLOGGED property.
     */
    public SlabBlock() {
        super(0.5D, false, Set.of(), Map.of(TYPE, SlabType.BOTTOM));
    }
}
