/*
 * Rules for how visible water ages. The code sorts a cell into basin, puddle or rivulet, turns
 * that feature's configured lifetime into an evaporation amount per simulation step, and decides
 * when a cell is faint enough to clean up. It also raises stream fields when a stream flows into a
 * cell and says which cells hold on to incoming water. The thresholds for an established route are
 * progress 0.01, corridor 0.045 and flux 0.1, and canCleanup and VisualRouteRetention use the same
 * values.
 */
package de.solvolor.rainfall.common.simulation;

import de.solvolor.rainfall.common.config.RainfallConfig;

public final class VisualWaterLifecycle {
    /** Simulation steps per minute, used to turn lifetimes in minutes into steps. */
    private static final float SIMULATION_STEPS_PER_MINUTE = 85.71429F;
    /** Water level a typical visible feature holds. */
    private static final float TYPICAL_VISIBLE_WATER_LEVEL = 0.12F;

    private VisualWaterLifecycle() {
    }

    public enum Feature {
        RIVULET,
        PUDDLE,
        BASIN
    }

    public static Feature classify(WaterData data) {
        // The basin check comes first, so a cell flagged as both basin and puddle counts as a
        // basin.
        if ((data.flags & WaterData.FLAG_BASIN) != 0 || data.basinEnclosedCells > 0) {
            return Feature.BASIN;
        }
        return (data.flags & WaterData.FLAG_PUDDLE) != 0 || data.surfaceArea >= 0.1F
                ? Feature.PUDDLE
                : Feature.RIVULET;
    }

    public static float evaporationPerStep(Feature feature, RainfallConfig config) {
        float lifetimeMinutes = switch (feature) {
            case RIVULET -> config.rivuletLifetimeMinutes;
            case PUDDLE -> config.puddleLifetimeMinutes;
            case BASIN -> config.basinLifetimeMinutes;
        };
        // A rate of 0.015 scales by 1; a zero or negative rate turns evaporation off.
        float visualScale = config.evaporationRate <= 0.0F
                ? 0.0F
                : config.evaporationRate / 0.015F;
        // With rate 0.015 and a 10-minute lifetime this gives 0.12 / 857.14, about 0.00014 per
        // step. The max with 1 keeps a zero or negative lifetime from dividing by zero or flipping
        // the sign.
        return visualScale * TYPICAL_VISIBLE_WATER_LEVEL
                / Math.max(1.0F, lifetimeMinutes * SIMULATION_STEPS_PER_MINUTE);
    }

    public static boolean hasEstablishedRoute(WaterData data) {
        return data.flowTarget != Long.MIN_VALUE
                && (data.streamProgress > 0.01F || data.corridorStrength > 0.045F
                || data.streamFlux > 0.1F);
    }

    public static boolean canCleanup(WaterData data) {
        // Every condition must hold, so a cell that still shows any spread, progress, corridor or
        // flux is kept even when its level is very low.
        return data.level <= ChunkWaterStore.CLEANUP_LEVEL
                && data.surfaceArea < 0.04F
                && data.streamProgress <= 0.01F
                && data.corridorStrength <= 0.045F
                && data.streamFlux <= 0.1F
                && !hasEstablishedRoute(data);
    }

    public static void strengthenFromIncomingStream(
            WaterData data,
            float incoming,
            float flux,
            float width
    ) {
        // Values are only ever raised. For example, flux 2 lifts the corridor strength to at least
        // 0.36, and incoming 0.5 lifts the progress to at least 0.425, both capped at 1.
        data.flags |= WaterData.FLAG_STREAM;
        data.streamFlux = Math.max(data.streamFlux, flux);
        data.corridorStrength = Math.min(1.0F,
                Math.max(data.corridorStrength, 0.16F + flux * 0.10F));
        data.streamProgress = Math.min(1.0F,
                Math.max(data.streamProgress, 0.05F + incoming * 0.75F));
        data.streamWidth = Math.max(data.streamWidth, width);
    }

    public static boolean retainsIncomingWater(WaterData data) {
        // Basins always hold incoming water; a puddle holds it only when it is at least 0.14 deep
        // and covers at least 0.58 of the area.
        return (data.flags & WaterData.FLAG_BASIN) != 0
                || data.basinEnclosedCells > 0
                || ((data.flags & WaterData.FLAG_PUDDLE) != 0
                && data.level >= 0.14F
                && data.surfaceArea >= 0.58F);
    }
}
