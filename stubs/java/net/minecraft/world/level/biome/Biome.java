// Stand-in for Minecraft 1.21.1's Biome (not the game's code): temperature, precipitation and
// water colour.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;
    private final int waterColor;

    public Biome(float baseTemperature, boolean hasPrecipitation, int waterColor) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
        this.waterColor = waterColor;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public int getWaterColor() {
        return waterColor;
    }

    /** Cold biomes snow instead of raining, as in the game (below 0.15). */
    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) {
            return Precipitation.NONE;
        }
        return baseTemperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
