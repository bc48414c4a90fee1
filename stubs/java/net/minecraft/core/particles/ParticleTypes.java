// Stand-in for Minecraft 1.21.1's ParticleTypes (not the game's code).
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final SimpleParticleType DRIPPING_WATER = new SimpleParticleType("dripping_water");

    private ParticleTypes() {
    }
}
