// Stand-in for Minecraft 1.21.1's Vec3 (not the game's code).
package net.minecraft.world.phys;

/**
 * Unlike the game's Vec3, equality here is by identity.
 */
public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox;
        double dy = y - oy;
        double dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }
}
