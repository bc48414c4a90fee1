/*
 * Mutable record for one water cell: its level, the tick of its last update, bit flags, routing
 * and stream-shape values, and debug values. The flags are separate bits in one byte, combined
 * with | and tested with &. Both flowTarget and debugFlowTarget use Long.MIN_VALUE to mean no
 * target. copy duplicates every scalar field but shares the cachedPath list with the original.
 */
package de.solvolor.rainfall.common.simulation;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class WaterData {
    /**
     * Each flag is its own power of two, so flags can be combined in the single flags byte without
     * clashing.
     */
    public static final byte FLAG_PUDDLE = 0x01;
    public static final byte FLAG_STREAM = 0x02;
    public static final byte FLAG_DRIP = 0x04;
    public static final byte FLAG_BASIN = 0x08;
    public static final byte FLAG_POTENTIAL_STREAM = 0x10;
    public static final byte FLAG_WATERFALL = 0x20;
    public static final byte FLAG_RIVER_FEED = 0x40;

    public float level;
    public long lastUpdateTick;
    public byte flags;
    /**
     * Long.MIN_VALUE means no target; loadPersistent restores this default when the key is
     * missing.
     */
    public long debugFlowTarget = Long.MIN_VALUE;
    public float debugDrop;
    public float debugInflow;
    public float debugLastRain;
    public float streamFlux;
    public float surfaceArea;
    public float basinCapacity;
    public byte basinEnclosedCells;
    public float spillLevel;
    /**
     * VisualWaterLifecycle.hasEstablishedRoute treats Long.MIN_VALUE here as having no route.
     */
    public long flowTarget = Long.MIN_VALUE;
    public short streamPathLegs;
    public float streamProgress;
    public int pathAge;
    public float velocityX;
    public float velocityZ;
    public float microSlopeX;
    public float microSlopeZ;
    public float roughness;
    public float corridorStrength;
    public float streamWidth;
    public byte debugTier;
    public boolean debugAsync;

    /** Route cached for this cell; not saved to NBT. */
    public volatile List<BlockPos> cachedPath;

    /**
     * All other fields keep their defaults, with both target fields at Long.MIN_VALUE.
     */
    public WaterData(float level, long lastUpdateTick) {
        this.level = level;
        this.lastUpdateTick = lastUpdateTick;
    }

    public WaterData copy() {
        WaterData copy = new WaterData(this.level, this.lastUpdateTick);
        copy.flags = this.flags;
        copy.debugFlowTarget = this.debugFlowTarget;
        copy.debugDrop = this.debugDrop;
        copy.debugInflow = this.debugInflow;
        copy.debugLastRain = this.debugLastRain;
        copy.streamFlux = this.streamFlux;
        copy.surfaceArea = this.surfaceArea;
        copy.basinCapacity = this.basinCapacity;
        copy.basinEnclosedCells = this.basinEnclosedCells;
        copy.spillLevel = this.spillLevel;
        copy.flowTarget = this.flowTarget;
        copy.streamPathLegs = this.streamPathLegs;
        copy.streamProgress = this.streamProgress;
        copy.pathAge = this.pathAge;
        copy.velocityX = this.velocityX;
        copy.velocityZ = this.velocityZ;
        copy.microSlopeX = this.microSlopeX;
        copy.microSlopeZ = this.microSlopeZ;
        copy.roughness = this.roughness;
        copy.corridorStrength = this.corridorStrength;
        copy.streamWidth = this.streamWidth;
        copy.debugTier = this.debugTier;
        copy.debugAsync = this.debugAsync;
        // Only the reference is copied, so the copy and the original share one path list.
        copy.cachedPath = this.cachedPath;
        return copy;
    }
}
