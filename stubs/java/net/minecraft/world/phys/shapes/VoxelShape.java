// Stand-in for Minecraft 1.21.1's VoxelShape (not the game's code): one full-width box from
// bottom to top, or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(0.0D, 0.0D);
    private final double bottom;
    private final double top;

    public VoxelShape(double bottom, double top) {
        this.bottom = bottom;
        this.top = top;
    }

    public boolean isEmpty() {
        return top <= bottom;
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : axis == Direction.Axis.Y ? top : 1.0D;
    }
}
