package de.solvolor.rainfall.common.simulation;
import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallQualityProfiles;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class RainfallSimulationManager {
    /**
     * Order matters: initiateStreamFlow takes the first direction that qualifies.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST
    };

    /**
     * A concurrent queue, so results can be offered from other threads while the tick thread
     * polls.
     */
    private final ConcurrentLinkedQueue<AsyncRouteResult> completedAsyncRoutes = new ConcurrentLinkedQueue<>();
    private final Random random = new Random();
    private int asyncJobsSubmittedThisStep;
    private ExecutorService asyncExecutor;
    private float adaptiveQuality = 1.0F;

    private record RouteKey(long source, long target, boolean mergeAware) {
    }

    private void applyCompletedAsyncRoutes(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config, long gameTime) {
        String key = levelKey(level);
        int applied = 0;
        int maxApply = Math.max(2, config.maxAsyncJobsPerTick * 2);
        AsyncRouteResult result;

        // At most max(2, maxAsyncJobsPerTick * 2) results are applied per call, for example 6 when
        // the per-tick limit is 3, and 2 when it is 0. Results for another level are removed from
        // the queue without being applied and do not count toward this cap.
        while (applied < maxApply && (result = completedAsyncRoutes.poll()) != null) {
            if (!result.levelKey.equals(key)) {
                continue;
            }
            BlockPos source = BlockPos.of(result.source);
            BlockPos target = BlockPos.of(result.target);
            if (!level.hasChunkAt(source) || !level.hasChunkAt(target)) {
                continue;
            }
            WaterData data = waterData(stores, source);
            if (data == null || data.level < 0.055F) {
                continue;
            }

            // The target was chosen off the tick thread, so it is checked again against the
            // current world before use.
            boolean validTarget = result.waterBody
                    ? findVanillaWaterSinkNear(level, target) != null
                    : findSolidSurfaceNear(level, target) != null;
            if (!validTarget) {
                continue;
            }

            // A different target makes the cached path stale, so it is cleared before the new
            // target is stored.
            if (data.flowTarget != result.target) {
                data.cachedPath = null;
                data.streamPathLegs = 0;
            }

            data.flowTarget = result.target;
            // A path is kept only if it has at least two points and every step is orthogonal. Legs
            // are points minus one, clamped to 1..255 to fit the short; 5 points give 4 legs.
            // Otherwise a path job is queued for the stored target.
            if (result.path != null && result.path.size() >= 2 && isOrthogonalRoute(result.path)) {
                data.cachedPath = result.path;
                data.streamPathLegs = (short) Mth.clamp(result.path.size() - 1, 1, 255);
                cacheRoute(new RouteKey(source.asLong(), result.target, true), result.path);
            } else {
                submitAsyncPathJob(level, stores, source, result.target, data, config);
            }
            data.debugFlowTarget = result.target;
            data.debugDrop = Math.max(data.debugDrop, result.drop);
            data.flags |= 0x10;
            if (result.waterfall) {
                data.flags |= 0x20;
            }
            if (result.waterBody) {
                data.flags |= 0x40;
            }
            // Leaves pathAge within 36..160, and lowers values above 160 to 160.
            data.pathAge = Math.min(160, Math.max(data.pathAge, 36));
            // The floor grows with score and is capped at 1.0; score 4 gives 0.40.
            data.corridorStrength = Math.min(1.0f, Math.max(data.corridorStrength, 0.20f + result.score * 0.05f));
            data.streamProgress = Math.min(1.0f, Math.max(data.streamProgress, 0.14f));
            data.debugAsync = true;
            data.debugTier = 0;
            data.lastUpdateTick = gameTime;
            applied++;
        }
    }

    private void refreshDryRouteJobs(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            @Nullable BlockPos viewer) {
        if (asyncExecutor == null || config.asyncWorkerCount <= 0 || config.maxAsyncJobsPerTick <= 0 || viewer == null) {
            return;
        }

        int submitted = 0;
        int maxSubmit = Math.max(1, config.maxAsyncJobsPerTick / 2);
        long phase = gameTime / 14L;

        for (ChunkWaterStore store : stores.values()) {
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                // Stops on the per-call cap of max(1, maxAsyncJobsPerTick / 2), for example 2 when
                // the limit is 5, or on the step-wide counter.
                if (submitted >= maxSubmit || asyncJobsSubmittedThisStep >= config.maxAsyncJobsPerTick) {
                    return;
                }
                WaterData data = entry.getValue();
                // Cells with any noticeable water, area or flux qualify for a route refresh.
                if (data == null || data.level < 0.05F && data.surfaceArea < 0.12F && data.streamFlux < 0.20F) {
                    continue;
                }

                BlockPos pos = BlockPos.of(entry.getLongKey());
                // Multiplies in long so a large radius cannot overflow int; a radius of 64 gives
                // 4096.
                if (viewer.distSqr(pos) > (long) config.reducedQualityRadius * config.reducedQualityRadius) {
                    continue;
                }
                // Uses the low 32 bits of the packed position XOR the 14-tick phase, so about one
                // cell in six qualifies per phase, and a different subset qualifies when the phase
                // advances.
                if (Math.floorMod((int) (entry.getLongKey() ^ phase), 6) != 0) {
                    continue;
                }

                submitAsyncRouteJob(level, stores, pos, data, config);
                submitted++;
            }
        }
    }

    private void updateAdaptiveQuality(long elapsedNanos) {
        double elapsedMillis = elapsedNanos / 1_000_000.0D;
        // 16.67 ms is one sixtieth of a second. Slow steps shrink quality toward tier floors of
        // 0.30, 0.42 or 0.55; from 1.0, three steps over 16.67 ms give 0.80, 0.64, then 0.512.
        if (elapsedMillis > 16.67D) {
            adaptiveQuality = Math.max(0.30f, adaptiveQuality * 0.80f);
        } else if (elapsedMillis > 13.50D) {
            adaptiveQuality = Math.max(0.42f, adaptiveQuality * 0.86f);
        } else if (elapsedMillis > 8.00D) {
            adaptiveQuality = Math.max(0.55f, adaptiveQuality * 0.94f);
        } else if (elapsedMillis < 4.00D) {
            adaptiveQuality = Math.min(1.18f, adaptiveQuality + 0.025f);
        } else {
            adaptiveQuality = Math.min(1.05f, adaptiveQuality + 0.008f);
        }
    }

    private void seedRainNearPlayer(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            StepCounters counters,
            BlockPos center
    ) {
        seedGuaranteedRainGrid(level, stores, config, gameTime, counters, center);
        // From round(20 * 0.18) = 4 samples at zero intensity up to 20 at intensity 1.
        int samples = Mth.clamp(Math.round(20.0f * (0.18f + 0.82f * counters.rainIntensity01)), 2, 34);
        for (int i = 0; i < samples; i++) {
            // nextInt(97) - 48 yields offsets -48..48 inclusive.
            int x = center.getX() + random.nextInt(97) - 48;
            int z = center.getZ() + random.nextInt(97) - 48;
            counters.rainAdded += seedRainColumn(
                    level,
                    stores,
                    config,
                    gameTime,
                    counters,
                    x,
                    z,
                    0.030f
            );
        }
    }

    private void seedVisualRainNearPlayer(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            StepCounters counters,
            BlockPos center
    ) {
        float beforePlayerRain = counters.rainAdded;
        counters.rainAdded += seedWeatherDrivenGroundRainNearPlayer(level, stores, config, gameTime, counters, center);

        int spacing = visualPuddleSpacing(config);
        float ri = counters.rainIntensity01;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // The centre column is always seeded. Below 0.42 intensity, the other eight are
                // each kept with chance 0.35 + ri * 1.10, about 0.57 at ri 0.2.
                if (ri < 0.42f && (x != 0 || z != 0) && random.nextFloat() > 0.35f + ri * 1.10f) {
                    continue;
                }
                counters.rainAdded += seedVisualRainColumn(
                        level,
                        stores,
                        config,
                        gameTime,
                        counters,
                        center.getX() + x * spacing,
                        center.getZ() + z * spacing,
                        0.0150f
                );
            }
        }

        int configuredSamples = RainfallQualityProfiles.visualRainSamples(config.puddleAmount);
        // Samples scale from 20% to 100% of the configured count with intensity, never fewer than
        // 2.
        int samples = Mth.clamp(Math.round(configuredSamples * (0.20f + 0.80f * ri)), 2, configuredSamples + 8);
        for (int i = 0; i < samples; i++) {
            int x = center.getX() + random.nextInt(97) - 48;
            int z = center.getZ() + random.nextInt(97) - 48;
            counters.rainAdded += seedVisualRainColumn(
                    level,
                    stores,
                    config,
                    gameTime,
                    counters,
                    x,
                    z,
                    0.0255f
            );
        }

        // The fallback runs only when none of the seeding above added measurable rain since the
        // snapshot.
        if (counters.rainAdded <= beforePlayerRain + 0.0001f) {
            counters.rainAdded += seedFallbackRainNearPlayer(level, stores, config, gameTime, counters, center);
        }
    }

    private float seedWeatherDrivenGroundRainNearPlayer(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            StepCounters counters,
            BlockPos center
    ) {
        if (!isServerWeatherRaining(level) || !isRainBiomeAt(level, center)) {
            return 0.0f;
        }

        float added = 0.0f;
        float ri = counters.rainIntensity01;
        int half = ri < 0.38f ? 2 : 3;
        int spacing = 3;
        // phaseX flips every 14 ticks and phaseZ every 28, shifting the 3-block grid by one block
        // so neighbouring columns take turns being sampled.
        int phaseX = Math.floorMod((int) (gameTime / 14L), 2);
        int phaseZ = Math.floorMod((int) (gameTime / 28L), 2);
        float intensityScale = (0.12f + 0.88f * ri) * Math.max(0.20f, config.rainIntensityMultiplier);

        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                // Only trims the corners at half = 3, where (±3, ±3) sums to 6. This leaves 25
                // cells at half 2 and 45 at half 3.
                if (Math.abs(x) + Math.abs(z) > 5) {
                    continue;
                }
                // Below 0.55 intensity, cells are kept with chance 0.22 + ri * 1.15, about 0.45 at
                // ri 0.2. From 0.55 up, none are skipped.
                if (ri < 0.55f && random.nextFloat() > 0.22f + ri * 1.15f) {
                    continue;
                }
                int worldX = center.getX() + x * spacing + phaseX;
                int worldZ = center.getZ() + z * spacing + phaseZ;
                counters.rainSamples++;

                BlockPos surface = findPlayerVisibleGroundSurface(level, worldX, worldZ, center.getY());
                if (surface == null || !isRainBiomeAt(level, surface) || !isOpenVisualFlowSurface(level, surface) || !hasDirectSkyRainAccess(level, surface)) {
                    counters.rainBlockedSamples++;
                    continue;
                }
                counters.rainEligibleSamples++;

                BlockPos target = findVisualGroundRainTarget(level, stores, surface, config);
                if (target == null || !canHoldVirtualWater(level, target) || !isOpenVisualFlowSurface(level, target) || !hasDirectSkyRainAccess(level, target)) {
                    target = surface;
                }

                float rain = 0.026f * intensityScale * biomeRainMultiplier(level, target);
                if (rain <= 0.0f) {
                    continue;
                }
                addVisualRain(stores, target, rain, gameTime, true, ri);
                counters.rainSeededCells++;
                added += rain;
            }
        }
        return added;
    }

    private float seedFallbackRainNearPlayer(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            StepCounters counters,
            BlockPos center
    ) {
        float added = 0.0f;
        int spacing = Math.max(3, Math.min(5, visualPuddleSpacing(config)));
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Keeps 21 of the 25 cells, dropping only the (±2, ±2) corners.
                if (Math.abs(x) + Math.abs(z) > 3) {
                    continue;
                }
                BlockPos surface = findRainSurfaceRelaxed(level, center.getX() + x * spacing, center.getZ() + z * spacing, center.getY());
                counters.rainSamples++;
                if (surface == null || !canReceiveRainRelaxed(level, surface)) {
                    counters.rainBlockedSamples++;
                    continue;
                }
                counters.rainEligibleSamples++;
                BlockPos target = findVisualRainTarget(level, stores, surface, config);
                if (target == null || !canHoldVirtualWater(level, target)) {
                    target = surface;
                }
                // No biome multiplier and no zero check here, so every eligible cell gets some
                // rain. With intensity 0 and multiplier 1, that is 0.0186 * 0.12 = 0.002232.
                float rain = 0.0186f * (0.12f + 0.88f * counters.rainIntensity01)
                        * Math.max(0.25f, config.rainIntensityMultiplier);
                addVisualRain(stores, target, rain, gameTime, true, counters.rainIntensity01);
                counters.rainSeededCells++;
                added += rain;
            }
        }
        return added;
    }

    private float seedVisualRainColumn(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            StepCounters counters,
            int x,
            int z,
            float baseAmount
    ) {
        counters.rainSamples++;
        BlockPos surface = findRainSurface(level, x, z);
        if (surface == null || !canReceiveRain(level, surface)) {
            counters.rainBlockedSamples++;
            return 0.0f;
        }
        counters.rainEligibleSamples++;

        BlockPos target = findVisualRainTarget(level, stores, surface, config);
        if (target == null || !canReceiveRain(level, target)) {
            target = surface;
        }

        // The multiplier is not floored here, so a multiplier of 0 yields no rain and an early
        // return.
        float scale = (0.10f + 0.90f * counters.rainIntensity01) * config.rainIntensityMultiplier;
        float rain = baseAmount * scale * biomeRainMultiplier(level, target);
        if (rain <= 0.0f) {
            return 0.0f;
        }
        addVisualRain(stores, target, rain, gameTime, false, counters.rainIntensity01);
        counters.rainSeededCells++;
        // Stream flow is started only while it is raining and this column received more than 0.01.
        if (counters.raining && rain > 0.01f) {
            initiateStreamFlow(level, stores, config, gameTime, target);
        }
        return rain;
    }

    private void addVisualRain(
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            BlockPos target,
            float rain,
            long gameTime,
            boolean guaranteedVisible,
            float precipitation01
    ) {
        ChunkWaterStore store = storeFor(stores, target);
        store.add(target, rain, gameTime);

        WaterData data = store.get(target);
        // store.add may not leave an entry at this position, so the lookup can return null.
        if (data == null) {
            return;
        }

        if (guaranteedVisible) {
            // shape runs from 0.18 at zero precipitation to a cap of 0.74, so the level floor is
            // at most 0.034 * 0.74 = 0.02516.
            float shape = Mth.clamp(0.18f + 0.58f * precipitation01, 0.10f, 0.74f);
            data.level = Math.max(data.level, 0.034f * shape);
            data.surfaceArea = Math.max(data.surfaceArea, 0.055f * shape);
            data.flags |= 1;
        }

        data.debugLastRain = Math.max(data.debugLastRain, rain);
        // Surface area only grows; level 0.1 gives 0.035 + 0.042 = 0.077.
        float areaFromLevel = Math.min(0.30f, 0.035f + data.level * 0.42f);
        data.surfaceArea = Math.max(data.surfaceArea, Math.max(Math.min(0.14f, data.level * 0.42f), areaFromLevel));
        data.pathAge = Math.max(data.pathAge, 12);
        data.debugTier = 0;
    }

    private void seedGuaranteedRainGrid(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            StepCounters counters,
            BlockPos center
    ) {
        int half = 2;
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                counters.rainAdded += seedRainColumn(
                        level,
                        stores,
                        config,
                        gameTime,
                        counters,
                        center.getX() + x * 3,
                        center.getZ() + z * 3,
                        0.011399999f
                );
            }
        }
    }

    /**
     * Starts a stream-like flow from a filled cell toward an adjacent lower surface.
     */
    private void initiateStreamFlow(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            BlockPos waterPos
    ) {
        if (level == null || stores == null || waterPos == null) return;

        WaterData data = waterData(stores, waterPos);
        // Cells below 0.08 never start a stream.
        if (data == null || data.level < 0.08f) return;

        for (Direction dir : HORIZONTAL) {
            BlockPos offsetPos = waterPos.relative(dir);
            if (!level.hasChunkAt(offsetPos)) continue;

            // Looks from one block above to three below. The first direction, in HORIZONTAL order,
            // with a head more than 0.02 lower wins, and the method returns there.
            for (int dy = 1; dy >= -3; dy--) {
                BlockPos candidate = offsetPos.offset(0, dy, 0);
                if (!level.hasChunkAt(candidate)) continue;
                if (!isOpenVisualFlowSurface(level, candidate)) continue;

                // Head is surface top plus stored water scaled by 0.34, so deeper water can flow
                // onto a higher surface.
                double currentTop = surfaceTop(level, waterPos) + data.level * 0.34f;
                double candidateTop = surfaceTop(level, candidate);
                double candidateHead = candidateTop + virtualWaterLevel(stores, candidate) * 0.34f;

                if (candidateHead < currentTop - 0.02D) {
                    data.flags |= 0x10;
                    data.flags |= 1;
                    data.flowTarget = candidate.asLong();
                    data.debugFlowTarget = candidate.asLong();
                    data.debugDrop = (float) (currentTop - candidateHead);
                    data.pathAge = Math.max(data.pathAge, 24);
                    data.streamFlux = Math.max(data.streamFlux, 0.35f);
                    data.corridorStrength = Math.max(data.corridorStrength, 0.30f);
                    data.surfaceArea = Math.max(data.surfaceArea, 0.20f);
                    return;
                }
            }
        }
    }

    private float seedRainColumn(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            StepCounters counters,
            int x,
            int z,
            float baseAmount
    ) {
        counters.rainSamples++;
        // Unlike the visual variant, rain lands on the found surface itself with no retargeting.
        BlockPos surface = findRainSurface(level, x, z);
        if (surface == null || !canReceiveRain(level, surface)) {
            counters.rainBlockedSamples++;
            return 0.0f;
        }
        counters.rainEligibleSamples++;
        float scale = (0.10f + 0.90f * counters.rainIntensity01) * config.rainIntensityMultiplier;
        float rain = baseAmount * scale * biomeRainMultiplier(level, surface);
        if (rain <= 0.0f) {
            return 0.0f;
        }
        ChunkWaterStore store = storeFor(stores, surface);
        store.add(surface, rain, gameTime);

        WaterData data = store.get(surface);
        if (data != null) {
            data.debugLastRain = Math.max(data.debugLastRain, rain);
        }
        counters.rainSeededCells++;
        return rain;
    }

    /**
     * Per-step statistics. Every rain sample counted here is recorded as either eligible or
     * blocked.
     */
    private static final class StepCounters {
        private float rainAdded;
        private float flowMoved;
        private float evaporated;
        private float rainIntensity01;
        private float rainLevel;
        private int simulatedCells;
        private int streamCells;
        private int basinCells;
        private int rainSamples;
        private int rainEligibleSamples;
        private int rainBlockedSamples;
        private int rainSeededCells;
        private int activePlayers;
        private boolean raining;

        private int streamSourcesChecked;
        private int streamTargetsFound;
        private int streamTargetsRejected;
        private int streamPathsBuilt;
        private int streamPathsRejected;
        private int streamSegmentsRendered;
        private int rejectReasonNeighbor;
        private int rejectReasonDiagonal;
        private int rejectReasonLoop;
        private int rejectReasonInvalidPath;
        private int rejectReasonTooShort;
    }

    /**
     * source and target are packed BlockPos longs; path may be null.
     */
    private record AsyncRouteResult(
            String levelKey,
            long source,
            long target,
            float drop,
            float score,
            boolean waterBody,
            boolean waterfall,
            List<BlockPos> path
    ) {
    }
}
