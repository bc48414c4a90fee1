/*
 * Holds every tunable rain-simulation setting as a public mutable field with its default, so the
 * manager can fill it from JSON with Gson and read or write single fields by name through
 * reflection. The clamp method pulls each numeric field into a fixed range and gives a null
 * profile name a value. Callers run it after loading, editing or applying a profile, so later
 * readers see bounded values. The boolean switches are not touched by clamp.
 */
package de.solvolor.rainfall.common.config;

public final class RainfallConfig {
    /**
     * Holds a profile id that RainfallQualityProfiles.Profile.fromId resolves case-insensitively,
     * with null or unknown text resolving to custom; "default" is the id of the DEFAULT profile.
     */
    public String qualityProfile = "default";

    /**
     * These four amounts, renderDistance and maxRenderedCells equal the values the DEFAULT profile
     * writes, so a fresh config is detected as that profile.
     */
    public float puddleAmount = 0.50F;
    public float rivuletAmount = 0.50F;
    public float growthAmount = 0.50F;
    public float particleAmount = 0.50F;
    public int renderDistance = 42;
    public int maxRenderedCells = 900;
    public float rainIntensityMultiplier = 1.0F;
    public float flowSpeed = 0.065F;
    public float evaporationRate = 0.015F;
    public float rivuletLifetimeMinutes = 7.5F;
    public float puddleLifetimeMinutes = 15.0F;
    public float basinLifetimeMinutes = 30.0F;
    public int maxSimulationDistance = 5;
    public boolean enablePuddles = true;
    public boolean enableStreams = true;
    public boolean enableDrips = true;
    public boolean enableDebugView = false;

    public float puddleSpillLevel = 0.16F;
    public int streamFormationContributors = 2;
    public int maxDrainSearchRadius = 6;
    public float maxVisualWaterHeight = 0.20F;
    public float microSlopeStrength = 0.07F;
    public float inertiaStrength = 0.70F;
    public float terrainRoughness = 0.025F;
    public float corridorPersistence = 0.92F;
    public float flatFlowLevel = 0.12F;
    public float streamStartFlux = 0.60F;
    public boolean visualHydrologyMode = true;
    public int visualStreamSearchRadius = 24;
    public int visualPuddleSpacing = 3;
    public float visualPuddleGrowthRate = 0.05F;

    /**
     * Radii paired by clamp: reducedQualityRadius is never allowed below fullQualityRadius.
     */
    public int fullQualityRadius = 48;
    public int reducedQualityRadius = 64;
    public int maxActiveCellsPerTick = 240;
    public int maxActiveCellsPerChunk = 14;
    public int maxRouteSearchesPerTick = 32;
    public int maxRouteValidationsPerCell = 2;
    /**
     * The async worker, job and backlog limits are the only integer settings whose lower bound in
     * clamp is zero.
     */
    public int asyncWorkerCount = 2;
    public int maxAsyncJobsPerTick = 6;
    public int maxAsyncBacklog = 48;
    public int asyncCellsPerJob = 64;
    public float puddleSpreadRate = 0.032F;
    public float basinFormationThreshold = 0.12F;
    public float streamFormationThreshold = 0.07F;
    public int debugUpdateIntervalTicks = 10;
    public boolean debugShowLabels = true;

    /**
     * Each line bounds one field independently, except reducedQualityRadius, which takes
     * fullQualityRadius as its lower bound and so must stay after it. For example, full 120 and
     * reduced 50 become full 96, then reduced max(96, min(160, 50)) = 96. Running clamp twice
     * gives the same result as running it once.
     */
    public void clamp() {
        // A null name becomes "custom", which fromId would also resolve to CUSTOM, so the stored
        // string is never null after clamping.
        qualityProfile = qualityProfile == null ? "custom" : qualityProfile;
        puddleAmount = clamp(puddleAmount, 0.0F, 1.0F);
        rivuletAmount = clamp(rivuletAmount, 0.0F, 1.0F);
        growthAmount = clamp(growthAmount, 0.0F, 1.0F);
        particleAmount = clamp(particleAmount, 0.0F, 1.0F);
        // Integer fields use inline max/min with the same floor-then-ceiling order as the float
        // helper, e.g. renderDistance 100 becomes 64 and 10 becomes 24.
        renderDistance = Math.max(24, Math.min(64, renderDistance));
        maxRenderedCells = Math.max(300, Math.min(1600, maxRenderedCells));
        rainIntensityMultiplier = clamp(rainIntensityMultiplier, 0.0F, 4.0F);
        flowSpeed = clamp(flowSpeed, 0.0F, 0.35F);
        evaporationRate = clamp(evaporationRate, 0.0F, 0.15F);
        rivuletLifetimeMinutes = clamp(rivuletLifetimeMinutes, 5.0F, 10.0F);
        puddleLifetimeMinutes = clamp(puddleLifetimeMinutes, 10.0F, 20.0F);
        basinLifetimeMinutes = clamp(basinLifetimeMinutes, 20.0F, 40.0F);
        maxSimulationDistance = Math.max(2, Math.min(6, maxSimulationDistance));
        puddleSpillLevel = clamp(puddleSpillLevel, 0.08F, 0.45F);
        streamFormationContributors = Math.max(2, Math.min(6, streamFormationContributors));
        maxDrainSearchRadius = Math.max(1, Math.min(6, maxDrainSearchRadius));
        maxVisualWaterHeight = clamp(maxVisualWaterHeight, 0.04F, 0.25F);
        microSlopeStrength = clamp(microSlopeStrength, 0.0F, 0.18F);
        inertiaStrength = clamp(inertiaStrength, 0.0F, 1.0F);
        terrainRoughness = clamp(terrainRoughness, 0.0F, 0.12F);
        corridorPersistence = clamp(corridorPersistence, 0.5F, 0.98F);
        flatFlowLevel = clamp(flatFlowLevel, 0.08F, 0.45F);
        streamStartFlux = clamp(streamStartFlux, 0.25F, 8.0F);
        visualStreamSearchRadius = Math.max(6, Math.min(40, visualStreamSearchRadius));
        visualPuddleSpacing = Math.max(2, Math.min(8, visualPuddleSpacing));
        visualPuddleGrowthRate = clamp(visualPuddleGrowthRate, 0.008F, 0.09F);
        fullQualityRadius = Math.max(16, Math.min(96, fullQualityRadius));
        reducedQualityRadius = Math.max(fullQualityRadius, Math.min(160, reducedQualityRadius));
        maxActiveCellsPerTick = Math.max(120, Math.min(1600, maxActiveCellsPerTick));
        maxActiveCellsPerChunk = Math.max(6, Math.min(80, maxActiveCellsPerChunk));
        maxRouteSearchesPerTick = Math.max(8, Math.min(64, maxRouteSearchesPerTick));
        maxRouteValidationsPerCell = Math.max(1, Math.min(5, maxRouteValidationsPerCell));
        asyncWorkerCount = Math.max(0, Math.min(6, asyncWorkerCount));
        maxAsyncJobsPerTick = Math.max(0, Math.min(24, maxAsyncJobsPerTick));
        maxAsyncBacklog = Math.max(0, Math.min(128, maxAsyncBacklog));
        asyncCellsPerJob = Math.max(4, Math.min(96, asyncCellsPerJob));
        puddleSpreadRate = clamp(puddleSpreadRate, 0.004F, 0.06F);
        basinFormationThreshold = clamp(basinFormationThreshold, 0.06F, 0.45F);
        streamFormationThreshold = clamp(streamFormationThreshold, 0.06F, 0.35F);
        debugUpdateIntervalTicks = Math.max(1, Math.min(60, debugUpdateIntervalTicks));
    }

    /**
     * Caps at max first, then raises to min, so 5.0 in 0..4 gives 4.0 and -1.0 gives 0.0.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
