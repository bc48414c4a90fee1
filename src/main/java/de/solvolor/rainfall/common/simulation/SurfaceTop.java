/*
 * Returns the absolute Y of the top surface of the block at a position. Fluids, a missing level
 * and blocks with no collision count as full height. Bottom slabs and bottom stairs count as half
 * height. Any other block uses the top of its collision shape, which its occlusion shape may
 * raise.
 */
package de.solvolor.rainfall.common.simulation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SurfaceTop {
    private SurfaceTop() {
    }

    public static double surfaceTop(Level level, BlockPos pos) {
        if (level == null) {
            // With no level to read, the block is treated as full height.
            return pos.getY() + 1.0D;
        }
        BlockState state = level.getBlockState(pos);
        // This check runs first, so a slab or stair holding fluid also counts as full height.
        if (!state.getFluidState().isEmpty()) {
            return pos.getY() + 1.0D;
        }
        if (state.getBlock() instanceof SlabBlock && state.hasProperty(SlabBlock.TYPE)) {
            SlabType type = state.getValue(SlabBlock.TYPE);
            // A bottom slab at y=64 gives 64.5, while top and double slabs give 65.0.
            return type == SlabType.BOTTOM ? pos.getY() + 0.5D : pos.getY() + 1.0D;
        }
        if (state.getBlock() instanceof StairBlock && state.hasProperty(StairBlock.HALF)) {
            Half half = state.getValue(StairBlock.HALF);
            return half == Half.BOTTOM ? pos.getY() + 0.5D : pos.getY() + 1.0D;
        }
        VoxelShape collision = state.getCollisionShape(level, pos);
        // Blocks with no collision, such as air, give the full-block top y+1.
        if (collision.isEmpty()) {
            return pos.getY() + 1.0D;
        }
        double relCollision = collision.max(Direction.Axis.Y);
        double relTop = relCollision;
        VoxelShape occlusion = state.getOcclusionShape(level, pos);
        if (!occlusion.isEmpty()) {
            double relOcc = occlusion.max(Direction.Axis.Y);
            // The occlusion top is capped at 1.0 and never lowers the collision top. Collision 0.5
            // with occlusion 1.0 gives 1.0, and collision 1.5 with occlusion 1.0 stays 1.5.
            relTop = Math.max(relCollision, Math.min(1.0D, relOcc));
        } else if (relCollision >= 0.9D && relCollision < 0.999D) {
            // Nearly full collision without an occlusion shape counts as a full block top
            relTop = 1.0D;
        }
        return pos.getY() + relTop;
    }
}
