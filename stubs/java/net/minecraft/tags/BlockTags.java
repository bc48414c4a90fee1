// Stand-in for Minecraft 1.21.1's BlockTags (not the game's code).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>(ResourceLocation.withDefaultNamespace("leaves"));

    private BlockTags() {
    }
}
