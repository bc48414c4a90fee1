// Stand-in for Minecraft 1.21.1's Heightmap (not the game's code).
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        /**
         * The game tests blocksMotion here, not whether the collision shape is empty.
         */
        MOTION_BLOCKING(state -> !state.getCollisionShape(null, null).isEmpty() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
