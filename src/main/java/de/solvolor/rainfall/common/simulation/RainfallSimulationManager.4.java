package de.solvolor.rainfall.common.simulation;

import de.solvolor.rainfall.common.config.RainfallConfig;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class RainfallSimulationManager {
    private final Random random = new Random();
    private int asyncJobsSubmittedThisStep;
    private ExecutorService asyncExecutor;
    /** Adaptive quality multiplier applied to the per-step cell budgets. */
    private float adaptiveQuality = 1.0f;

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
        // Rejection reason breakdown
        private int rejectReasonNeighbor;
        private int rejectReasonDiagonal;
        private int rejectReasonLoop;
        private int rejectReasonInvalidPath;
        private int rejectReasonTooShort;
    }

    private record FlowTarget(BlockPos pos, float drop, float weight, float capacity, boolean sink, boolean flatFlow, boolean waterfall, boolean waterBody, float dirX, float dirZ, float distance) {
    }

    private void stepVisualWater(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config, long gameTime, StepCounters counters, @Nullable BlockPos viewer) {
        if (level == null || stores == null) return;

        Long2FloatOpenHashMap additions = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflow = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflowDrop = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingFlux = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityX = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityZ = new Long2FloatOpenHashMap();
        int globalBudget = visualCellBudget(level, config, viewer);
        // The per-chunk budget never drops below 8 cells, however low the adaptive quality falls.
        int chunkBudget = Math.max(8, Math.round(config.maxActiveCellsPerChunk * adaptiveQuality));
        int globalUpdated = 0;

        // Periodically refresh the known stream targets.
        if (gameTime % 56L == 0L) {
            ensureStreamTargets(level, stores, config, gameTime, counters);
        }

        // Iterating over a copy of the outer map lets the loop body add or remove chunk stores
        // without disturbing this iteration.
        for (Long2ObjectMap.Entry<ChunkWaterStore> chunkEntry : new Long2ObjectOpenHashMap<>(stores).long2ObjectEntrySet()) {
            ChunkWaterStore store = chunkEntry.getValue();
            int updated = 0;
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                // The chunk budget counts every visited entry, dormant and skipped ones included.
                // The global budget only counts cells that get a full update. Pending additions
                // must be applied before the early return, or runoff gathered so far in this step
                // would be lost.
                if (++updated > chunkBudget || globalUpdated >= globalBudget) {
                    if (globalUpdated >= globalBudget) {
                        applyVisualAdditions(level, stores, config, additions, inflow, inflowDrop, incomingFlux,
                            incomingVelocityX, incomingVelocityZ, gameTime, counters);
                        return;
                    }
                    // Chunk budget used up: continue with the next chunk.
                    break;
                }

                long packedPos = entry.getLongKey();
                BlockPos pos = BlockPos.of(packedPos);
                WaterData data = entry.getValue();

                if (data == null) {
                    store.remove(packedPos);
                    continue;
                }

                // The debug tier and async flag are reset on every visited cell, even one that is
                // only aged.
                byte tier = simulationTier(level, pos, config, viewer);
                data.debugTier = tier;
                data.debugAsync = false;

                if (tier >= 2) {
                    ageDormantVisualCell(level, store, packedPos, data, config, gameTime, counters);
                    continue;
                }
                if (tier == 1 && !shouldRunReducedTier(pos, data, gameTime)) {
                    ageReducedVisualCell(data);
                    continue;
                }

                // Only cells that get a full update count toward the global budget.
                globalUpdated++;

                // Snapshot the old values before the fields are reset below. Target choice, path
                // reuse and stream start all read these snapshots, not the reset fields.
                float previousFlux = data.streamFlux;
                float previousInflow = data.debugInflow;
                float previousSurfaceArea = data.surfaceArea;
                float previousCorridor = data.corridorStrength;
                float previousStreamProgress = data.streamProgress;
                float previousStreamWidth = data.streamWidth;
                long previousFlowTarget = data.flowTarget;
                int previousPathAge = data.pathAge;
                List<BlockPos> previousCachedPath = data.cachedPath;
                byte previousFlags = data.flags;
                boolean previousCachedPathValid = isCachedPathFor(previousCachedPath, pos, previousFlowTarget);

                // Keep route identity stable across local rebuilds.
                data.flags = VisualRouteRetention.retainedFlags(
                    previousFlags,
                    previousFlowTarget,
                    previousCachedPathValid,
                    previousStreamProgress,
                    previousCorridor,
                    previousFlux
                );
	                // Per-step reset. A flowTarget of Long.MIN_VALUE means no target, and a new
	                // one is chosen further down.
	                data.debugFlowTarget = Long.MIN_VALUE;
	                data.debugDrop = 0.0f;
	                data.debugInflow = 0.0f;
                data.debugLastRain *= 0.84f;
                // Carry stream flux and corridor strength over with a persistence factor.
                data.streamFlux = previousFlux * Math.max(0.70f, config.corridorPersistence);
                data.corridorStrength = previousCorridor * Math.max(0.82f, config.corridorPersistence);
                // A finished stream (progress at least 0.997) with a known target snaps to 1.0 and
                // stops decaying.
                if (previousStreamProgress >= 0.997f && previousFlowTarget != Long.MIN_VALUE) {
                    data.streamProgress = 1.0f;
                } else {
                    // Progress decays slower while a flow target is still known.
                    float decay = previousFlowTarget != Long.MIN_VALUE && previousStreamProgress < 0.97f
                        ? 0.0016f
                        : previousFlowTarget != Long.MIN_VALUE ? 0.0024f : 0.0048f;
                    data.streamProgress = Math.max(0.0f, previousStreamProgress - decay);
                }
                data.streamWidth = previousStreamWidth * 0.94f;
	                data.pathAge = Math.max(0, previousPathAge - 1);
	                data.velocityX *= 0.94f;
	                data.velocityZ *= 0.94f;
	                data.flowTarget = Long.MIN_VALUE;
                updateTerrainResponse(level, pos, data, config);
	                counters.simulatedCells++;

                if (shouldEvaporate(level, pos)) {
                    float evaporation = visualEvaporationFor(level, pos, data, config);
                    // Surface area shrinks 1.4 times faster than the level.
                    data.level = Math.max(0.0f, data.level - evaporation);
                    data.surfaceArea = Math.max(0.0f, data.surfaceArea - evaporation * 1.4f);
                    counters.evaporated += evaporation;
                }

                preserveRainExposedVisualCell(level, pos, data, counters);
                // Removed cells skip the rest of the step, so they get no target, rain or spread.
                if (!shouldKeepFreshRainCell(level, data) && VisualWaterLifecycle.canCleanup(data)) {
                    store.remove(packedPos);
                    continue;
                }
                // Target fallback chain: strongest drain, then stabilized against the previous
                // target, then restored, then the previous target kept. Each later step only runs
                // when the earlier ones return null.
                List<FlowTarget> drainOptions = collectVisualDrainTargets(level, stores, pos, data, config, counters);
                FlowTarget target = strongestTarget(drainOptions);
                target = stabilizeTarget(level, stores, pos, data, previousFlowTarget, previousPathAge, target, config);
                if (target == null) {
                    target = restoreVisualTarget(level, stores, pos, data, previousFlowTarget, previousStreamProgress, previousCorridor, previousCachedPath);
                }
                if (target == null) {
                    target = keepPreviousVisualTarget(level, stores, pos, data, previousFlowTarget, previousStreamProgress, previousFlux, previousCorridor);
                }
                target = snapVisualStreamTarget(level, stores, pos, data, target);

                // Run the forward merge whenever a target was found.
                if (target != null) {
                    // Merging can move the target, so it is snapped again. A target that only
                    // leads into a local puddle is dropped and counted as rejected.
                    target = applyForwardStreamMerge(level, stores, pos, data, target, config);
                    target = snapVisualStreamTarget(level, stores, pos, data, target);
                    if (isUnhelpfulLocalPuddleTarget(stores, pos, target)) {
                        target = null;
                        counters.streamTargetsRejected++;
                    }
                }
                if (target != null) {
                    long tk = target.pos.asLong();
                    // A new target invalidates the cached path and leg count.
                    if (tk != previousFlowTarget) {
                        data.cachedPath = null;
                        data.streamPathLegs = 0;
                    }
                    if (data.cachedPath == null && asyncExecutor != null
                        && asyncJobsSubmittedThisStep < config.maxAsyncJobsPerTick) {
                        submitAsyncPathJob(level, stores, pos, target.pos.asLong(), data, config);
                    }
                    if (data.cachedPath != null) {
                        List<BlockPos> vr = data.cachedPath;
                        // A cached path is only used if it has at least two nodes, starts here,
                        // ends at the target and is orthogonal. Legs are then node count minus
                        // one, capped at 255. Otherwise legs come from the straight distance,
                        // capped at 64. For example, distance 5.3 gives 6 legs.
                        if (vr.size() >= 2 && vr.get(0).equals(pos) && vr.get(vr.size() - 1).asLong() == tk
                            && isOrthogonalRoute(vr)) {
                            data.streamPathLegs = (short) Mth.clamp(vr.size() - 1, 1, 255);
                        } else {
                            data.cachedPath = null;
                            data.streamPathLegs = (short) Mth.clamp(Mth.ceil(target.distance), 1, 64);
                        }
                    } else if (tk != previousFlowTarget || data.streamPathLegs <= 0) {
                        data.streamPathLegs = (short) Mth.clamp(Mth.ceil(target.distance), 1, 64);
                    }
                } else if (previousCachedPath != null && isCachedPathFor(previousCachedPath, pos, previousFlowTarget)) {
                    data.cachedPath = previousCachedPath;
                    data.flowTarget = previousFlowTarget;
                    data.debugFlowTarget = previousFlowTarget;
                    data.streamPathLegs = (short) Mth.clamp(previousCachedPath.size() - 1, 1, 255);
                } else {
                    data.cachedPath = null;
                    data.streamPathLegs = 0;
                }

                // A route search also runs when the target is close (under 45% of the search
                // radius) and the puddle is already wide.
                if (target == null || (target.distance < config.visualStreamSearchRadius * 0.45f && data.surfaceArea >= 0.42f)) {
                    submitAsyncRouteJob(level, stores, pos, data, config);
                }
                updateVisualHydrologyShape(level, stores, pos, data, previousSurfaceArea, config, target);

                // Store the chosen target: clear the waterfall/sink bits, mark the flow target,
                // then set waterfall (0x20) and sink (0x40) again from the target.
                if (target != null) {
                    data.flags &= ~0x60;
	                    data.flags |= 0x10;
	                    data.debugFlowTarget = target.pos.asLong();
	                    data.flowTarget = target.pos.asLong();
                    data.debugDrop = target.drop;
                    if (target.waterfall) {
                        data.flags |= 0x20;
                    }
                    if (target.sink) {
                        data.flags |= 0x40;
                    }
                }
                // === Stream source ===
                boolean largePuddle = isBigStreamSource(data, config);
                boolean streamSourceReady = canStartOrContinueStream(data, config, previousFlux, previousInflow, previousCorridor);
                // The inflow share is capped at 0.20, reached at an inflow of about 0.071. For
                // example, area 0.5, level 0.2 and inflow 0.05 give 0.31 + 0.08 + 0.14 = 0.53.
                float puddleMass = data.surfaceArea * 0.62f + data.level * 0.40f + Math.min(0.20f, previousInflow * 2.8f);
                boolean hasWaterForStream = largePuddle || previousFlux >= 0.42f || previousCorridor >= 0.24f;
                boolean hasVisibleStreamPath = target != null && hasCachedOrthogonalPath(data, pos, target.pos);
                boolean targetIsMerge = target != null && isRouteStreamMergeEnd(stores, pos, target.pos);
                // A merging target raises the base to 0.46 and the cap to 0.82, against 0.18 and
                // 0.58 otherwise, with a floor of 0.14. For example, a non-merge target with mass
                // 0.53 and no corridor gives 0.18 + 0.159 = 0.339.
                float streamChance = Mth.clamp(
                    (targetIsMerge ? 0.46f : 0.18f) + puddleMass * (targetIsMerge ? 0.42f : 0.30f) + previousCorridor * 0.18f,
                    0.14f,
                    targetIsMerge ? 0.82f : 0.58f
                );

                // Runoff is moved only when the random roll passes. When it fails under the same
                // conditions, the next branch builds progress deterministically instead.
                if (target != null && hasVisibleStreamPath && hasWaterForStream && streamSourceReady && random.nextFloat() < streamChance) {
                    // Source flux is never below the footprint minimum.
                    float minFlux = minSourceFluxForFootprint(data);
                    float sourceFlux = Math.max(
                        minFlux,
                        previousFlux * 0.82f
                            + previousInflow * 14.0f
                            + data.surfaceArea * 1.5f
                            + puddleMass * 0.85f
                    );
                    float moved = distributeVisualRunoff(stores, data, target, additions, inflow, inflowDrop,
                        incomingFlux, incomingVelocityX, incomingVelocityZ, config, sourceFlux);
                    if (moved > 0.0015f) {
                        counters.flowMoved += moved;
                        counters.streamCells++;
                    }
                } else if (target != null && hasVisibleStreamPath && hasWaterForStream && streamSourceReady) {
                    // Slow forward build-up of the stream progress.
                    float routeStretch = Math.max(0.0f, target.distance - 1.5f);
                    // Without stored legs, the ceiling of the distance is used. The boost adds
                    // 0.04 per leg beyond the first, up to 48 legs (factor 2.88). For example, 11
                    // legs give 1.4.
                    int legsC = Math.max(1, data.streamPathLegs > 0 ? (int) data.streamPathLegs : Mth.ceil(target.distance));
                    float routeBoost = 1.0f + 0.04f * (Mth.clamp(legsC, 1, 48) - 1);
                    // Creep is at least 0.022 before scaling. The extra term is capped at 0.075.
                    float creep = (
                        0.022f + Math.min(0.075f, routeStretch * 0.0045f + data.corridorStrength * 0.08f + previousFlux * 0.01f)
                    ) * streamProgressVelocityScale(data) * routeBoost;
                    data.streamProgress = Math.min(1.0f, data.streamProgress + creep);
                } else if (target != null && data.level >= 0.09f && target.waterfall) {
                    // Flag 4 is set only when no stream runs and the target is a waterfall with
                    // level at least 0.09.
                    data.flags |= 4;
                }

                // === Secondary branches ===
                FlowTarget altTarget = target != null ? secondStrongestTarget(drainOptions, target) : null;
                altTarget = snapVisualStreamTarget(level, stores, pos, data, altTarget);
                if (altTarget != null) {
                    altTarget = applyForwardStreamMerge(level, stores, pos, data, altTarget, config);
                    altTarget = snapVisualStreamTarget(level, stores, pos, data, altTarget);
                    if (isUnhelpfulLocalPuddleTarget(stores, pos, altTarget)) altTarget = null;
                }
                boolean altJoinsStream = altTarget != null && isRouteStreamMergeEnd(stores, pos, altTarget.pos);
                boolean veryLargeBranchSource = data.surfaceArea >= 0.76f && data.level >= 0.16f;
                // Branches need a large puddle plus either a stream merge or a very large source.
                // Their chance is 0.22 plus up to 0.18, so at most 0.40.
                if (altTarget != null && hasCachedOrthogonalPath(data, pos, altTarget.pos)
                    && hasWaterForStream && largePuddle && (altJoinsStream || veryLargeBranchSource)
                    && random.nextFloat() < 0.22f + Math.min(0.18f, data.surfaceArea * 0.18f)) {
                    // Branch flux never drops below 0.18 plus 0.72 times the surface area.
                    float altFlux = Math.max(
                        0.18f + data.surfaceArea * 0.72f,
                        previousFlux * 0.52f + previousInflow * 7.5f + data.surfaceArea * 1.1f + puddleMass * 0.55f
                    );
                    float movedAlt = distributeVisualRunoff(stores, data, altTarget, additions, inflow, inflowDrop,
                        incomingFlux, incomingVelocityX, incomingVelocityZ, config, altFlux);
                    if (movedAlt > 0.0012f) {
                        counters.flowMoved += movedAlt;
                        counters.streamCells++;
                    }
                }

                // === Rain puddle growth ===
                // Only cells with direct sky access receive rain.
                if (counters.raining && counters.rainIntensity01 > 0.04f && hasDirectSkyRainAccess(level, pos)) {
                    float dep = localDepressionScore(level, pos);
                    // Only depressions scoring above 0.13 fill, up to a cap of 0.28 plus half the
                    // score. For example, a score of 0.4 gives a cap of 0.48. The fill scales with
                    // adaptive quality, by a factor of 0.88 at quality 1.
                    if (dep > 0.13f && data.level < 0.58f) {
                        float cap = 0.28f + dep * 0.50f;
                        if (data.level < cap) {
                            float fill = config.flowSpeed * (0.055f + dep * 0.21f) * counters.rainIntensity01 * (0.48f + adaptiveQuality * 0.40f);
                            data.level = Math.min(cap, data.level + fill);
                            data.surfaceArea = Math.min(1.0f, data.surfaceArea + fill * 2.05f);
                            data.flags |= 1;
                            counters.rainAdded += fill;
                        }
                    }
                }

                // === Puddle spread ===
                spreadVisualPuddle(level, stores, pos, data, additions, inflow, incomingFlux, config, gameTime);
                bridgeVisualPuddleGaps(level, stores, pos, data, additions, inflow, incomingFlux, config);

	                // Mode flags must be updated before flag 8 is read for the basin count.
	                updateVisualModeFlags(level, pos, data, target != null);
	                if ((data.flags & 8) != 0) {
	                    counters.basinCells++;
	                }
	                // Only fully updated cells refresh this tick. Dormant aging measures its delay
	                // from it.
	                data.lastUpdateTick = gameTime;
	            }
        }

        applyVisualAdditions(level, stores, config, additions, inflow, inflowDrop, incomingFlux, incomingVelocityX,
            incomingVelocityZ, gameTime, counters);
    }

    // =========================================================================
    // Visual cell budget + tiers
    // =========================================================================

    private int visualCellBudget(Level level, RainfallConfig config, @Nullable BlockPos viewer) {
        // Without a viewer the budget is cut to 65%, and it never drops below 64. For example, a
        // limit of 2000 with a viewer, the larger amount at 0.5 and quality 1 gives 2000 × 0.86 =
        // 1720.
        float playerWeight = viewer != null ? 1.0f : 0.65f;
        float densityWeight = 0.72f + Math.max(config.puddleAmount, config.rivuletAmount) * 0.28f;
        return Math.max(64, Math.round(config.maxActiveCellsPerTick * playerWeight * densityWeight * adaptiveQuality));
    }

    /**
     * Returns the simulation tier for (pos):
     * <ul>
     *   <li>0 = full quality, distance &le; fullQualityRadius</li>
     *   <li>1 = reduced quality, fullQualityRadius &lt; distance &le; reducedQualityRadius</li>
     *   <li>2 = dormant distance &gt; reducedQualityRadius</li>
     * </ul>
     * Without viewer (null), everything is tier 2.
     */
    private byte simulationTier(Level level, BlockPos pos, RainfallConfig config, @Nullable BlockPos viewer) {
        if (viewer == null) return 2;
        int fullSq = config.fullQualityRadius * config.fullQualityRadius;
        int reducedSq = config.reducedQualityRadius * config.reducedQualityRadius;
        double distSq = viewer.distSqr(pos);
        // Comparing squared distances avoids a square root.
        if (distSq <= fullSq) return 0;
        if (distSq <= reducedSq) return 1;
        return 2;
    }

    /**
     * For tier 1 (reduced quality): important cells run in every second 14-tick phase,
     * the others in every fourth.
     */
    private boolean shouldRunReducedTier(BlockPos pos, WaterData data, long gameTime) {
        boolean important = (data.flags & 2) != 0
            || data.streamFlux > 0.65f
            || data.level >= 0.18f
            || data.surfaceArea >= 0.45f;
        int divisor = important ? 2 : 4;
        // The cell's packed position XORed with the 14-tick window index staggers cells across
        // windows. floorMod keeps the phase non-negative when the XOR result is negative.
        int phase = Math.floorMod((int) (pos.asLong() ^ (gameTime / 14L)), divisor);
        return phase == 0;
    }

    private void ageReducedVisualCell(WaterData data) {
        // Reduced quality: only decay stream values, minimal computation
        data.debugLastRain *= 0.82f;
        data.streamProgress *= 0.985f;
        data.streamFlux *= 0.94f;
        data.corridorStrength *= 0.96f;
        data.streamWidth *= 0.96f;
    }

    /**
     * Dormant cells decay faster than reduced-tier ones, for example flux by 0.82 per step instead
     * of 0.94.
     */
    private void ageDormantVisualCell(Level level, ChunkWaterStore store, long packedPos, WaterData data, RainfallConfig config, long gameTime, StepCounters counters) {
        data.debugLastRain *= 0.72f;
        data.streamProgress *= 0.93f;
        data.streamFlux *= 0.82f;
        data.corridorStrength *= 0.88f;
        data.streamWidth *= 0.88f;
        // Dormant cells only evaporate after 1800 ticks without a full update, and then at 45% of
        // the normal rate.
        if (gameTime - data.lastUpdateTick > 1800L) {
            float evaporation = visualEvaporationFor(level, BlockPos.of(packedPos), data, config) * 0.45f;
            data.level = Math.max(0.0f, data.level - evaporation);
            data.surfaceArea = Math.max(0.0f, data.surfaceArea - evaporation);
            counters.evaporated += evaporation;
        }
        // Cleanup is checked even when no evaporation happened.
        if (VisualWaterLifecycle.canCleanup(data)) {
            store.remove(packedPos);
        }
    }

    // =========================================================================
    // Visual rain target finding
    // =========================================================================

    private BlockPos findVisualRainTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos surface, RainfallConfig config) {
        int spacing = visualPuddleSpacing(config);
        // An existing puddle with sky access nearby is preferred, so repeated rain grows it
        // instead of scattering new cells. The radius is at least 3.
        BlockPos nearby = nearestVisualPuddle(stores, surface, Math.max(3, spacing / 2 + 1));
        if (nearby != null && hasDirectSkyRainAccess(level, nearby)) return nearby;
        // Otherwise the target is the centre of the surface's grid cell, jittered by noise.
        // Math.max keeps the jitter scale at least 1 for small spacings.
        int cellX = Math.floorDiv(surface.getX(), spacing);
        int cellZ = Math.floorDiv(surface.getZ(), spacing);
        int offsetX = Math.round(signedNoise(surface, 101) * Math.max(1, spacing / 3));
        int offsetZ = Math.round(signedNoise(surface, 149) * Math.max(1, spacing / 3));
        BlockPos anchor = findRainSurface(level, cellX * spacing + spacing / 2 + offsetX, cellZ * spacing + spacing / 2 + offsetZ);
        if (anchor != null && canReceiveRain(level, anchor)) return anchor;
        // If no anchor qualifies, the original surface is returned.
        return surface;
    }

    private BlockPos findVisualGroundRainTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos surface, RainfallConfig config) {
        int spacing = visualPuddleSpacing(config);
        // The ground variant searches wider (at least 4, up to the full spacing). Its anchor must
        // also be in a rain biome, be an open flow surface and have sky access.
        BlockPos nearby = nearestVisualPuddle(stores, surface, Math.max(4, spacing));
        if (nearby != null && hasDirectSkyRainAccess(level, nearby)) return nearby;
        int cellX = Math.floorDiv(surface.getX(), spacing);
        int cellZ = Math.floorDiv(surface.getZ(), spacing);
        int offsetX = Math.round(signedNoise(surface, 503) * Math.max(1, spacing / 3));
        int offsetZ = Math.round(signedNoise(surface, 541) * Math.max(1, spacing / 3));
        BlockPos anchor = findPlayerVisibleGroundSurface(level, cellX * spacing + spacing / 2 + offsetX, cellZ * spacing + spacing / 2 + offsetZ, surface.getY() + 1);
        if (anchor != null && isRainBiomeAt(level, anchor) && isOpenVisualFlowSurface(level, anchor) && hasDirectSkyRainAccess(level, anchor)) return anchor;
        return surface;
    }

    private BlockPos nearestVisualPuddle(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos center, int radius) {
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        // Scans a (2r+1) by (2r+1) square and keeps the smallest Manhattan distance. On ties the
        // first cell found wins, the lowest x and then the lowest z. Cells below level 0.06 or
        // with flag 2 are ignored.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                BlockPos candidate = findKnownSurfaceNear(stores, center.offset(x, 0, z));
                if (candidate == null) continue;
                WaterData data = waterData(stores, candidate);
                if (data == null || data.level < 0.06f || (data.flags & 2) != 0) continue;
                int distance = Math.abs(x) + Math.abs(z);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }
        return best;
    }

    private BlockPos findKnownSurfaceNear(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos origin) {
        // Checks from one block above down to two below, so the highest known cell in that range
        // is returned.
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos candidate = origin.offset(0, dy, 0);
            if (waterData(stores, candidate) != null) return candidate;
        }
        return null;
    }


}
