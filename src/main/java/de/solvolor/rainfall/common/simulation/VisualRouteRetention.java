/*
 * Keeps only a cell's route flags (potential stream, stream, waterfall, river feed), and only
 * while it still has a target, a valid cached path and an established route; otherwise every flag
 * is cleared.
 */
package de.solvolor.rainfall.common.simulation;

public final class VisualRouteRetention {
    private static final byte ROUTE_FLAGS = WaterData.FLAG_POTENTIAL_STREAM
            | WaterData.FLAG_STREAM
            | WaterData.FLAG_WATERFALL
            | WaterData.FLAG_RIVER_FEED;

    private VisualRouteRetention() {
    }

    public static byte retainedFlags(
            byte previousFlags,
            long previousTarget,
            boolean cachedPathValid,
            float streamProgress,
            float corridorStrength,
            float streamFlux
    ) {
        // These are the same thresholds used by VisualWaterLifecycle.hasEstablishedRoute.
        boolean established = streamProgress > 0.01F || corridorStrength > 0.045F
                || streamFlux > 0.1F;
        if (previousTarget == Long.MIN_VALUE || !cachedPathValid || !established) {
            return 0;
        }
        // Non-route bits such as puddle, drip and basin are always dropped.
        return (byte) (previousFlags & ROUTE_FLAGS);
    }
}
