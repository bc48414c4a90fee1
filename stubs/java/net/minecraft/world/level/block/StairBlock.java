// Stand-in for Minecraft 1.21.1's StairBlock (not the game's code).
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

public class StairBlock extends Block {
    public static final EnumProperty<Half> HALF = new EnumProperty<>("half");

    /**
     * Lacks the game's FACING, SHAPE and WATERLOGGED.
     */
    public StairBlock() {
        super(1.0D, false, Set.of(), Map.of(HALF, Half.BOTTOM));
    }
}
