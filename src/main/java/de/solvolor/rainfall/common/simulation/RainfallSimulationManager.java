package de.solvolor.rainfall.common.simulation;

import de.solvolor.rainfall.common.client.RainfallClientState;
import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.config.RainfallQualityProfiles;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public final class RainfallSimulationManager {
    /**
     * Single shared instance; the constructor is private, so all levels share one manager and its
     * per-level maps.
     */
    public static final RainfallSimulationManager INSTANCE = new RainfallSimulationManager();
    private static final int SIMULATION_INTERVAL_TICKS = 14;
    private static final int RAIN_SAMPLES_PER_PLAYER = 20;
    private static final int VISUAL_RAIN_SAMPLES_PER_PLAYER = 12;
    private static final int GUARANTEED_RAIN_COLUMNS_PER_AXIS = 5;
    private static final int VISUAL_GROUND_RAIN_COLUMNS_PER_AXIS = 7;
    private static final int RAIN_SAMPLE_RADIUS = 48;
    private static final int MAX_UPDATES_PER_CHUNK_STEP = 80;
    private static final int VISUAL_MAX_ROUTE_SEARCHES_PER_STEP = 32;
    private static final int VISUAL_NEAR_STREAM_ROUTE_RADIUS = 8;
    private static final int VISUAL_STALE_TICKS = 1800;
    private static final float RAIN_GAIN_PER_STEP = 0.03F;
    private static final float PUDDLE_THRESHOLD = 0.045F;
    private static final float GUARANTEED_VISUAL_RAIN_GAIN = 0.026F;
    private static final float GUARANTEED_VISUAL_RAIN_MIN_LEVEL = 0.034F;
    private static final float GUARANTEED_VISUAL_RAIN_MIN_AREA = 0.055F;
    private static final float MATURE_PUDDLE_LEVEL = 0.18F;
    private static final float STREAM_SOURCE_MIN_AREA = 0.58F;
    private static final float STREAM_SOURCE_MIN_LEVEL = 0.14F;
    private static final float VISUAL_INCOMING_STREAM_FLUX = 0.42F;
    private static final float STREAM_INFLOW_THRESHOLD = 0.008F;
    private static final float STREAM_MIN_FLUX = 0.55F;
    private static final float NEARBY_DRAIN_DROP = 0.12F;
    private static final int MAX_DROP_SCAN_DEPTH = 56;
    private static final int PATH_LOCK_STEPS = 18;
    private static final float TARGET_SWITCH_DROP_ADVANTAGE = 0.25F;
    private static final float FLAT_FLOW_DROP_FLOOR = -0.035F;
    private static final int MAX_ENCLOSED_BASIN_BLOCKS = 10;
    private static final double BASIN_FLOOR_HEIGHT_TOL = 0.06;
    private static final double BASIN_RIM_MIN_ABOVE_FLOOR = 0.035;
    private static final float WATER_HEAD_SCALE = 0.34F;
    private static final int VISUAL_ROUTE_EXTRA_STEPS = 18;
    private static final int VISUAL_ROUTE_MAX_STEPS = 48;
    private static final int VISUAL_ROUTE_NODE_BUDGET = 180;
    private static final int VISUAL_ROUTE_LOCAL_PUDDLE_REJECT_RADIUS = 3;
    private static final int VISUAL_ROUTE_CACHE_LIMIT = 768;
    private static final int VISUAL_ROUTE_CACHE_TTL_TICKS = 100;


    /**
     * Returns 0 for a null level, for dimensions without sky light or with a ceiling, and whenever
     * the level is not raining. Thunder adds at most 0.28 on top of rain, e.g. rain 0.5 with
     * thunder 0.5 gives 0.5 + 0.14 = 0.64, while rain 0.9 with full thunder gives 1.18, clamped to
     * 1.0.
     */
    public static float precipitationIntensity01(Level level) {
        if (level == null) {
            return 0.0F;
        }

        if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling() || !level.getLevelData().isRaining()) {
            return 0.0F;
        }

        float rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        float thunder = level.isThundering() ? Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F) * 0.28F : 0.0F;
        return Mth.clamp(rain + thunder, 0.0F, 1.0F);
    }

    private static final int[][] FLOW_OFFSETS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private void ensureStreamTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
            long gameTime, StepCounters counters) {
        int checked = 0;
        // At least 4 checks even if the config value is 0; e.g. 3 validations per cell allow 18.
        // The budget is shared across all chunks, so once it is spent, cells later in map
        // iteration order wait for a later step.
        int maxChecks = Math.max(4, config.maxRouteValidationsPerCell * 6);
        for (Long2ObjectMap.Entry<ChunkWaterStore> chunkEntry : stores.long2ObjectEntrySet()) {
            ChunkWaterStore store = chunkEntry.getValue();
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                if (checked >= maxChecks) {
                    return;
                }
                long packedPos = entry.getLongKey();
                WaterData data = entry.getValue();
                // Long.MIN_VALUE marks a cell with no flow target; such cells do not count against
                // the check budget.
                if (data == null || data.flowTarget == Long.MIN_VALUE) {
                    continue;
                }
                BlockPos sourcePos = BlockPos.of(packedPos);
                BlockPos targetPos = BlockPos.of(data.flowTarget);
                checked++;
                // A still-valid target is kept. It is only pushed further downstream when the
                // stream is well developed; an invalid or unloaded target triggers a fresh search
                // instead.
                if (level.hasChunkAt(targetPos) && this.isValidStreamTarget(level, stores, sourcePos, targetPos)) {
                    // Well-developed streams with a valid target try to reach further downstream.
                    if (data.streamProgress > 0.8F) {
                        this.extendStreamPath(level, stores, sourcePos, data, config, counters);
                    }
                    continue;
                }
                this.findNewStreamTarget(level, stores, sourcePos, data, config, counters);
            }
        }
    }

    private boolean isValidStreamTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source,
            BlockPos target) {
        if (!level.hasChunkAt(target) || !this.isOpenVisualFlowSurface(level, target)) {
            return false;
        }
        List<BlockPos> route = this.findVisualFlowRoute(level, stores, source, target);
        // A usable route needs at least two nodes and only orthogonal moves, so a diagonal-only
        // link is rejected.
        return route != null && route.size() >= 2 && isOrthogonalRoute(route);
    }

    private void findNewStreamTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source,
            WaterData data, RainfallConfig config, StepCounters counters) {
        List<FlowTarget> targets = this.collectVisualDrainTargets(level, stores, source, data, config, counters);
        if (targets.isEmpty()) {
            return;
        }
        FlowTarget bestTarget = this.strongestTarget(targets);
        if (bestTarget == null) {
            return;
        }
        data.flowTarget = bestTarget.pos().asLong();
        data.debugFlowTarget = bestTarget.pos().asLong();
        data.debugDrop = bestTarget.drop();
        // Never lowers pathAge; it only raises it to at least 12. A target picked by extension
        // raises it to at least 24.
        data.pathAge = Math.max(data.pathAge, 12);
    }

    private void extendStreamPath(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source,
            WaterData data, RainfallConfig config, StepCounters counters) {
        BlockPos currentTarget = BlockPos.of(data.flowTarget);
        List<FlowTarget> extendedTargets = this.collectExtendedTargets(level, stores, source, currentTarget, config);
        if (extendedTargets.isEmpty()) {
            return;
        }
        FlowTarget bestExtended = this.strongestTarget(extendedTargets);
        if (bestExtended == null) {
            return;
        }
        data.flowTarget = bestExtended.pos().asLong();
        data.debugFlowTarget = bestExtended.pos().asLong();
        data.debugDrop = bestExtended.drop();
        data.pathAge = Math.max(data.pathAge, 24);
        // Extension also keeps stream progress at 0.3 or more.
        data.streamProgress = Math.max(data.streamProgress, 0.3F);
    }

    private List<FlowTarget> collectExtendedTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            BlockPos source, BlockPos currentTarget, RainfallConfig config) {
        List<FlowTarget> targets = new ArrayList<>();
        // Hydraulic head is the surface top plus scaled water, e.g. surface 64.0 with level 0.5
        // gives 64.0 + 0.17 = 64.17.
        double currentHead = this.surfaceTop(level, source) + this.virtualWaterLevel(stores, source) * WATER_HEAD_SCALE;
        int dx = currentTarget.getX() - source.getX();
        int dz = currentTarget.getZ() - source.getZ();
        // Continue searching in the direction the stream is already heading.
        Direction searchDir = dx > 0 ? Direction.EAST
                : dx < 0 ? Direction.WEST : dz > 0 ? Direction.SOUTH : Direction.NORTH;
        // The radius is capped at 24. Steps start at 2, so candidates lie at least two blocks past
        // the current target.
        int searchRadius = Math.min(24, config.visualStreamSearchRadius);
        for (int step = 2; step <= searchRadius; step++) {
            BlockPos searchPos = currentTarget.relative(searchDir, step);
            if (!level.hasChunkAt(searchPos)) {
                continue;
            }
            // Checks four heights per column, from one above down to two below, highest first; one
            // column can add several targets.
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos candidate = searchPos.offset(0, dy, 0);
                if (!level.hasChunkAt(candidate) || !this.isOpenVisualFlowSurface(level, candidate)) {
                    continue;
                }
                double candidateHead = this.surfaceTop(level, candidate)
                        + this.virtualWaterLevel(stores, candidate) * WATER_HEAD_SCALE;
                float drop = (float) (currentHead - candidateHead);
                // Only candidates whose head is more than 0.01 below the source's head count.
                if (drop <= 0.01F) {
                    continue;
                }
                // Distance is measured from the source, not from the current target.
                float distance = this.gridDistance(source.getX() - candidate.getX(), source.getZ() - candidate.getZ());
                // Favours big drops into dry cells near the source, e.g. drop 0.3, water 0.2,
                // distance 4 gives 0.4 × 0.8 / 4 = 0.08.
                float weight = (drop + 0.1F) * (1.0F - this.virtualWaterLevel(stores, candidate)) / distance;
                List<BlockPos> route = this.findVisualFlowRoute(level, stores, source, candidate);
                if (route != null && route.size() >= 2 && isOrthogonalRoute(route)) {
                    targets.add(new FlowTarget(candidate, drop, weight,
                            1.0F - this.virtualWaterLevel(stores, candidate), false, false,
                            this.isStepDown(level, source, candidate), false, 0.0F, 0.0F, distance));
                }
            }
        }
        return targets;
    }

    private final Map<String, Long2ObjectOpenHashMap<ChunkWaterStore>> storesByLevel = new HashMap<>();
    private final Map<String, RainfallClientState.RainfallDebugStats> statsByLevel = new HashMap<>();
    private final Map<String, Long> lastProcessedTickByLevel = new HashMap<>();
    private final Map<RouteKey, List<BlockPos>> routeCache = new HashMap<>();
    private final Map<RouteKey, Long> routeCacheTimestamps = new HashMap<>();
    private final Map<String, Set<Long>> dirtyChunksByLevel = new HashMap<>();
    private final Map<String, Map<Long, Long>> terrainFingerprintsByLevel = new HashMap<>();
    private final ConcurrentLinkedQueue<AsyncRouteResult> completedAsyncRoutes = new ConcurrentLinkedQueue<>();
    private final Set<Long> pendingAsyncSources = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    private long lastSimulationGameTime = Long.MIN_VALUE;
    private int routeSearchesThisStep;
    private int routeSearchBudgetThisStep = 32;
    private int asyncJobsSubmittedThisStep;
    private ExecutorService asyncExecutor;
    private int asyncWorkerCount;
    private float adaptiveQuality = 1.0F;

    private RainfallSimulationManager() {
    }

    /**
     * Drops all per-level data and async queues, but leaves the executor, worker count and
     * adaptive quality as they are.
     */
    public void clear() {
        this.storesByLevel.clear();
        this.statsByLevel.clear();
        this.lastProcessedTickByLevel.clear();
        this.routeCache.clear();
        this.routeCacheTimestamps.clear();
        this.dirtyChunksByLevel.clear();
        this.terrainFingerprintsByLevel.clear();
        this.completedAsyncRoutes.clear();
        this.pendingAsyncSources.clear();
    }

    public void markChunkDirty(Level level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) {
            return;
        }

        // Stored as a set of packed chunk positions per level, so marking the same chunk twice has
        // no extra effect.
        this.dirtyChunksByLevel.computeIfAbsent(this.levelKey(level), key -> new HashSet<>()).add(chunkPos.toLong());
    }

    public void markBlockDirty(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }

        this.markChunkDirty(level, new ChunkPos(pos));
    }

    private void sampleViewerChunkFingerprints(Level level, @Nullable BlockPos viewerBlockPos, RainfallConfig config, long gameTime) {
        if (viewerBlockPos == null) {
            return;
        }

        String key = this.levelKey(level);
        Map<Long, Long> fingerprints = this.terrainFingerprintsByLevel.computeIfAbsent(key, ignored -> new HashMap<>());
        // Checks a 1 to 3 chunk radius around the viewer, with at most 6 fingerprints per step.
        int radius = Math.max(1, Math.min(3, config.maxSimulationDistance));
        int centerChunkX = Math.floorDiv(viewerBlockPos.getX(), 16);
        int centerChunkZ = Math.floorDiv(viewerBlockPos.getZ(), 16);
        int checked = 0;
        int maxChecks = 6;
        // Phase advances once per simulation step. Together with the mod-3 filter it rotates which
        // diagonal bands of chunks are sampled, so each step sees a different subset.
        int phase = Math.floorMod((int) (gameTime / SIMULATION_INTERVAL_TICKS), Math.max(1, radius * 2 + 1));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (checked >= maxChecks) {
                    return;
                }
                if (Math.floorMod(dx + dz + phase, 3) != 0) {
                    continue;
                }
                ChunkPos chunkPos = new ChunkPos(centerChunkX + dx, centerChunkZ + dz);
                if (!level.hasChunk(chunkPos.x, chunkPos.z)) {
                    continue;
                }
                checked++;
                long packed = chunkPos.toLong();
                long fingerprint = this.terrainFingerprint(level, chunkPos);
                Long previous = fingerprints.put(packed, fingerprint);
                // The first sample of a chunk only records a baseline. Only a later change marks
                // it dirty. Unboxing makes this a value comparison.
                if (previous != null && previous != fingerprint) {
                    this.markChunkDirty(level, chunkPos);
                }
            }
        }
    }

    /**
     * Hashes motion-blocking heights at local offsets 2, 7 and 12 on both axes, nine columns in a
     * fixed order. Terrain changes that leave those nine heights unchanged go undetected.
     */
    private long terrainFingerprint(Level level, ChunkPos chunkPos) {
        long hash = 1469598103934665603L;
        for (int lx = 2; lx < 16; lx += 5) {
            for (int lz = 2; lz < 16; lz += 5) {
                int x = chunkPos.getMinBlockX() + lx;
                int z = chunkPos.getMinBlockZ() + lz;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                hash ^= y + 0x9E3779B97F4A7C15L + (hash << 6) + (hash >>> 2);
            }
        }
        return hash;
    }

    public void clientTick(Level level, @Nullable BlockPos viewerBlockPos) {
        long gameTime = level.getGameTime();
        // The simulation only runs on multiples of the interval, e.g. ticks 0, 14, 28.
        if (gameTime % SIMULATION_INTERVAL_TICKS != 0L) {
            return;
        }

        String levelKey = this.levelKey(level);
        Long previousProcessedTick = this.lastProcessedTickByLevel.get(levelKey);
        // Guards against a second call for the same level in the same tick doing the step twice.
        if (previousProcessedTick != null && previousProcessedTick == gameTime) {
            return;
        }
        this.lastProcessedTickByLevel.put(levelKey, gameTime);

        long stepStartNanos = System.nanoTime();
        RainfallConfig config = RainfallConfigManager.get();
        // The config is clamped every step before any value is read from it.
        config.clamp();
        this.configureAsyncWorkers(config);
        Long2ObjectOpenHashMap<ChunkWaterStore> stores = this.stores(level);
        StepCounters counters = new StepCounters();
        counters.rainIntensity01 = precipitationIntensity01(level);
        counters.rainLevel = counters.rainIntensity01 * config.rainIntensityMultiplier;
        boolean raining = this.isRainfallActive(level);
        counters.raining = raining;
        counters.activePlayers = viewerBlockPos != null ? 1 : 0;
        // This field is shared, so with several levels it holds the last step of any level.
        this.lastSimulationGameTime = gameTime;

        this.sampleViewerChunkFingerprints(level, viewerBlockPos, config, gameTime);
        // Invalidation and expiry run before the search budget is reset, so this step's searches
        // never see stale routes.
        this.invalidateDirtyRouteCache(levelKey);
        this.expireRouteCache(gameTime);
        this.routeSearchesThisStep = 0;
        int rivuletRouteBudget = Math.min(config.maxRouteSearchesPerTick, RainfallQualityProfiles.routeSearchBudget(config.rivuletAmount));
        // The budget is at least 5, and adaptive quality can only lower it. E.g. 40 at quality 0.5
        // gives 20, while at quality 0.1 it gives 4, raised to 5.
        this.routeSearchBudgetThisStep = Math.max(5, Math.round(rivuletRouteBudget * Math.min(1.0F, this.adaptiveQuality)));
        this.asyncJobsSubmittedThisStep = 0;
        // Async results from earlier steps are applied before rain is seeded, so this step's
        // hydrology already uses them.
        this.applyCompletedAsyncRoutes(level, stores, config, gameTime);

        // Seed rain first, then run hydrology in the same tick.
        if (raining && viewerBlockPos != null) {
            if (config.visualHydrologyMode) {
                this.seedVisualRainNearPlayer(level, stores, config, gameTime, counters, viewerBlockPos);
            } else {
                this.seedRainNearPlayer(level, stores, config, gameTime, counters, viewerBlockPos);
            }
        }
        if (config.visualHydrologyMode) {
            this.stepVisualWater(level, stores, config, gameTime, counters, viewerBlockPos);
            // Dry-weather route refresh only happens in visual mode.
            if (!raining) {
                this.refreshDryRouteJobs(level, stores, config, gameTime, viewerBlockPos);
            }
        } else {
            this.stepWater(level, stores, config, gameTime, counters, viewerBlockPos);
        }

        RainfallClientState.RainfallDebugStats stats = new RainfallClientState.RainfallDebugStats(
                counters.rainAdded,
                counters.flowMoved,
                counters.evaporated,
                counters.simulatedCells,
                this.waterCellCount(stores),
                counters.streamCells,
                counters.basinCells,
                this.lastSimulationGameTime,
                counters.rainLevel,
                counters.rainEligibleSamples,
                counters.rainBlockedSamples,
                counters.rainSamples,
                counters.rainSeededCells,
                counters.activePlayers,
                counters.raining,
                counters.streamSourcesChecked,
                counters.streamTargetsFound,
                counters.streamTargetsRejected,
                counters.streamPathsBuilt,
                counters.streamPathsRejected,
                counters.streamSegmentsRendered,
                counters.rejectReasonNeighbor,
                counters.rejectReasonDiagonal,
                counters.rejectReasonLoop,
                counters.rejectReasonInvalidPath,
                counters.rejectReasonTooShort);
        this.statsByLevel.put(levelKey, stats);
        this.pushSimulationToClientState(level, stores, stats, viewerBlockPos);
        // The measured time includes pushing to client state and feeds the next step's route
        // budget.
        this.updateAdaptiveQuality(System.nanoTime() - stepStartNanos);
    }

    public ChunkWaterStore getStore(Level level, ChunkPos chunkPos) {
        return this.stores(level).get(chunkPos.toLong());
    }

    public RainfallClientState.RainfallDebugStats debugStatsFor(Level level) {
        return this.statsFor(level);
    }

    public static List<BlockPos> findStreamPath(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            BlockPos source, BlockPos target) {
        // Returns null for any null argument or an unloaded chunk at either end.
        if (level == null || stores == null || source == null || target == null) {
            return null;
        }
        if (!level.hasChunkAt(source) || !level.hasChunkAt(target)) {
            return null;
        }
        return INSTANCE.computeVisualFlowRoute(level, stores, source, target);
    }

    public static List<BlockPos> computePath(Level level, BlockPos source, BlockPos target) {
        if (level == null || source == null || target == null) {
            return null;
        }
        String levelKey = INSTANCE.levelKey(level);
        Long2ObjectOpenHashMap<ChunkWaterStore> stores = INSTANCE.storesByLevel.get(levelKey);
        // Returns null when no step has created stores for this level yet; this lookup never
        // creates them.
        if (stores == null) {
            return null;
        }
        return INSTANCE.findVisualFlowRoute(level, stores, source, target);
    }

    private void configureAsyncWorkers(RainfallConfig config) {
        // Nothing is rebuilt while the worker count is unchanged and either no workers are wanted
        // or the pool exists.
        if (config.asyncWorkerCount == this.asyncWorkerCount && (config.asyncWorkerCount == 0 || this.asyncExecutor != null)) {
            return;
        }
        if (this.asyncExecutor != null) {
            // Running jobs are interrupted, and the queued results and pending sources are dropped
            // with the old pool.
            this.asyncExecutor.shutdownNow();
            this.asyncExecutor = null;
        }
        this.asyncWorkerCount = config.asyncWorkerCount;
        this.completedAsyncRoutes.clear();
        this.pendingAsyncSources.clear();
        if (this.asyncWorkerCount <= 0) {
            return;
        }
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "Rainfall Async Hydrology");
            // Daemon threads, so the pool never keeps the JVM alive on exit.
            thread.setDaemon(true);
            return thread;
        };
        this.asyncExecutor = Executors.newFixedThreadPool(this.asyncWorkerCount, threadFactory);
    }
    private static final int[][] CARDINAL_FLOW_OFFSETS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    /**
     * Cardinal moves of 1, 2 and 3 blocks, nearest first.
     */
    private static final int[][] VISUAL_FLOW_OFFSETS = {
            {0, -1}, {0, 1}, {-1, 0}, {1, 0},
            {0, -2}, {0, 2}, {-2, 0}, {2, 0},
            {0, -3}, {0, 3}, {-3, 0}, {3, 0}
    };

    /**
     * A fresh instance is made each step, so the published stats describe one step, not running
     * totals.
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

    private record FlowTarget(BlockPos pos, float drop, float weight, float capacity, boolean sink, boolean flatFlow,
                              boolean waterfall, boolean waterBody, float dirX, float dirZ, float distance) {
    }

    /**
     * mergeAware is part of the key, so the same source and target pair can hold two cached
     * routes.
     */
    private record RouteKey(long source, long target, boolean mergeAware) {
    }

    private record AsyncRouteResult(String levelKey, long source, long target, float drop, float score,
                                    boolean waterBody, boolean waterfall, List<BlockPos> path) {
    }
}
