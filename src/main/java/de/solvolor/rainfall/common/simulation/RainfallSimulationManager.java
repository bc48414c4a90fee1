package de.solvolor.rainfall.common.simulation;

import de.solvolor.rainfall.common.client.RainfallClientState;
import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.config.RainfallQualityProfiles;
import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Singleton that owns all simulation state. Worker threads touch only completedAsyncRoutes and
 * pendingAsyncSources, because computeAsyncRoute reads nothing but its snapshot; every other field
 * is read and written by the thread that calls clientTick.
 */
@SuppressWarnings("unused")
public final class RainfallSimulationManager {
    /**
     * The constructor is private, so this is the only instance; the static helpers findStreamPath
     * and computePath reach the caches and stores through it.
     */
    public static final RainfallSimulationManager INSTANCE = new RainfallSimulationManager();
    /**
     * clientTick does work only when the game time is a multiple of 14. Several phase calculations
     * also divide game time by this value to get a running step index, so for example gameTime 140
     * is step 10.
     */
    private static final int SIMULATION_INTERVAL_TICKS = 14;
    /**
     * Base sample count for seedRainNearPlayer, scaled by intensity: at intensity 0.5 it gives
     * round(20 * (0.18 + 0.41)) = 12 random columns, clamped to 2..34.
     */
    private static final int RAIN_SAMPLES_PER_PLAYER = 20;
    private static final int VISUAL_RAIN_SAMPLES_PER_PLAYER = 12;
    private static final int GUARANTEED_RAIN_COLUMNS_PER_AXIS = 5;
    private static final int VISUAL_GROUND_RAIN_COLUMNS_PER_AXIS = 7;
    /**
     * Half-width of the square in which random rain samples land, so samples cover a 97 by 97
     * block area centred on the viewer.
     */
    private static final int RAIN_SAMPLE_RADIUS = 48;
    /**
     * stepWater advances at most this many cells per chunk per step; cells after the 80th in a
     * store's snapshot wait for a later step.
     */
    private static final int MAX_UPDATES_PER_CHUNK_STEP = 80;
    /**
     * Starting value only; clientTick overwrites routeSearchBudgetThisStep on every simulated
     * step.
     */
    private static final int VISUAL_MAX_ROUTE_SEARCHES_PER_STEP = 32;
    private static final int VISUAL_NEAR_STREAM_ROUTE_RADIUS = 8;
    /**
     * Dormant cells lose water only after this many ticks without a full update, which is about
     * 128 simulation steps.
     */
    private static final int VISUAL_STALE_TICKS = 1800;
    /**
     * Base rain per random column in non-visual mode, before intensity and the config multiplier
     * are applied.
     */
    private static final float RAIN_GAIN_PER_STEP = 0.03F;
    /**
     * Minimum level at which updateVisualFlags and updateVisualModeFlags may set FLAG_PUDDLE.
     */
    private static final float PUDDLE_THRESHOLD = 0.045F;
    /**
     * Base rain per ground sample in seedWeatherDrivenGroundRainNearPlayer; the two values below
     * are the minimum level and area a guaranteed-visible cell is raised to, scaled by
     * addVisualRain's shape factor.
     */
    private static final float GUARANTEED_VISUAL_RAIN_GAIN = 0.026F;
    private static final float GUARANTEED_VISUAL_RAIN_MIN_LEVEL = 0.034F;
    private static final float GUARANTEED_VISUAL_RAIN_MIN_AREA = 0.055F;
    /**
     * Level threshold used for stream contributors, the drip flag, reduced-tier importance and
     * large-source checks.
     */
    private static final float MATURE_PUDDLE_LEVEL = 0.18F;
    /**
     * isBigStreamSource needs both this area and a level of at least the larger of this value and
     * config.streamFormationThreshold.
     */
    private static final float STREAM_SOURCE_MIN_AREA = 0.58F;
    private static final float STREAM_SOURCE_MIN_LEVEL = 0.14F;
    /**
     * Minimum incoming flux that makes isIncomingVisualStream treat arriving water as a stream,
     * unless the config start flux makes the bar higher.
     */
    private static final float VISUAL_INCOMING_STREAM_FLUX = 0.42F;
    /**
     * A previous-step inflow at or above this counts as one extra stream contributor and as
     * evidence of maturity.
     */
    private static final float STREAM_INFLOW_THRESHOLD = 0.008F;
    /**
     * A previous flux at or above this adds stream contributors and lets maybeMarkBasinFlag accept
     * flowing water as basin water.
     */
    private static final float STREAM_MIN_FLUX = 0.55F;
    /**
     * A drain target whose head drop reaches this counts as a nearby drain even without flat flow,
     * a waterfall or a sink.
     */
    private static final float NEARBY_DRAIN_DROP = 0.12F;
    /**
     * Maximum number of blocks scanned downward when looking for a drop surface or open water
     * below a column.
     */
    private static final int MAX_DROP_SCAN_DEPTH = 56;
    /**
     * stepWater raises each receiving cell's pathAge to at least this, so a fresh target is not
     * replaced straight away.
     */
    private static final int PATH_LOCK_STEPS = 18;
    /**
     * stabilizeTarget switches away from an existing target only if the candidate's drop beats the
     * old drop by more than this.
     */
    private static final float TARGET_SWITCH_DROP_ADVANTAGE = 0.25F;
    /**
     * A physical drop above this slightly negative value still allows flat flow, so water may move
     * across level ground or a tiny rise.
     */
    private static final float FLAT_FLOW_DROP_FLOOR = -0.035F;
    /**
     * Basin flood fill gives up once this many floor cells are found, so only small hollows count
     * as enclosed basins.
     */
    private static final int MAX_ENCLOSED_BASIN_BLOCKS = 10;
    private static final double BASIN_FLOOR_HEIGHT_TOL = 0.06;
    private static final double BASIN_RIM_MIN_ABOVE_FLOOR = 0.035;
    /**
     * Converts a cell's virtual level (0..1) into block height: head = surfaceTop + level * 0.34,
     * so a cell at surface top 64.0 with level 0.5 has head 64.17.
     */
    private static final float WATER_HEAD_SCALE = 0.34F;
    /**
     * Async snapshots allow min(48, radius + 18) path steps; route searches cap depth at 48 and
     * expand at most 180 nodes.
     */
    private static final int VISUAL_ROUTE_EXTRA_STEPS = 18;
    private static final int VISUAL_ROUTE_MAX_STEPS = 48;
    private static final int VISUAL_ROUTE_NODE_BUDGET = 180;
    /**
     * Targets within this many blocks are treated as local; collectVisualDrainTargets counts a wet
     * target as a puddle join only beyond this distance.
     */
    private static final int VISUAL_ROUTE_LOCAL_PUDDLE_REJECT_RADIUS = 3;
    /**
     * The route cache is cleared whole once it reaches 768 entries, and entries older than 100
     * ticks (about seven steps) are expired.
     */
    private static final int VISUAL_ROUTE_CACHE_LIMIT = 768;
    private static final int VISUAL_ROUTE_CACHE_TTL_TICKS = 100;

    /**
     * Returns 0 for a null level, for dimensions without sky light or with a ceiling, and when the
     * level data is not raining. Otherwise it returns the rain level plus 28 percent of the
     * thunder level while thundering, clamped to 0..1: rain 0.6 with full thunder gives 0.88, and
     * full rain with thunder stays at 1.0.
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

    /**
     * Four cardinal then four diagonal unit offsets; collectDrainTargets multiplies each by step
     * 1..maxDistance, and a diagonal at step 1 costs gridDistance 1.42.
     */
    private static final int[][] FLOW_OFFSETS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
    /**
     * Order matters: initiateStreamFlow takes the first direction that qualifies.
     * The order matters: in asyncPath a tie keeps the first direction, so north wins over south,
     * west and east.
     * Iteration order matters because spreadVisualPuddle rotates through this array by index.
     * This uses the same N, S, W, E order as the first four FLOW_OFFSETS and
     * CARDINAL_FLOW_OFFSETS. North is -Z.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST
    };

    /**
     * Revalidates stored stream targets in stores map order and stops after max(4,
     * maxRouteValidationsPerCell * 6) checks, for example 18 when the setting is 3. Only cells
     * that already have a target are counted. A target that is still loaded and reachable is kept,
     * and pushed further downstream when the stream is well developed; any other target gets a
     * fresh drain search. Each check may use route searches from the step's budget.
     */
    private void ensureStreamTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config,
            long gameTime, StepCounters counters) {
        int checked = 0;
        int maxChecks = Math.max(4, config.maxRouteValidationsPerCell * 6);
        for (Long2ObjectMap.Entry<ChunkWaterStore> chunkEntry : stores.long2ObjectEntrySet()) {
            ChunkWaterStore store = chunkEntry.getValue();
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                if (checked >= maxChecks) {
                    return;
                }
                long packedPos = entry.getLongKey();
                WaterData data = entry.getValue();
                // Long.MIN_VALUE is the sentinel for "no flow target" throughout the simulation.
                if (data == null || data.flowTarget == Long.MIN_VALUE) {
                    continue;
                }
                BlockPos sourcePos = BlockPos.of(packedPos);
                BlockPos targetPos = BlockPos.of(data.flowTarget);
                checked++;
                // If the route search budget is already spent, isValidStreamTarget sees no route
                // and the cell goes through findNewStreamTarget instead of keeping its target.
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

    /**
     * A target is valid only if it is loaded, is an open flow surface, and has a route of at least
     * two points with single-block cardinal steps. The route comes from the cache or costs one
     * search from the step's budget.
     */
    private boolean isValidStreamTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source,
            BlockPos target) {
        if (!level.hasChunkAt(target) || !this.isOpenVisualFlowSurface(level, target)) {
            return false;
        }
        List<BlockPos> route = this.findVisualFlowRoute(level, stores, source, target);
        return route != null && route.size() >= 2 && isOrthogonalRoute(route);
    }

    /**
     * Runs the full visual drain search and stores the heaviest target. When nothing is found the
     * old flowTarget is left as it was. pathAge is raised to at least 12 so the new target is held
     * for a while; streamProgress is left unchanged.
     */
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
        data.pathAge = Math.max(data.pathAge, 12);
    }

    /**
     * Replaces the current target with the heaviest candidate found beyond it in the same heading.
     * pathAge is raised to at least 24 and streamProgress to at least 0.3. When no candidate
     * qualifies the current target stays.
     */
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
        data.streamProgress = Math.max(data.streamProgress, 0.3F);
    }

    /**
     * Looks ahead from the current target along the stream's heading, 2 to min(24,
     * visualStreamSearchRadius) blocks, trying heights from one above to two below at each column.
     * A candidate is kept only if its head is more than 0.01 below the source's and a cardinal
     * route from the source reaches it. Weight is (drop + 0.1) * (1 - water) / distance: drop 0.4,
     * water 0.2, distance 10 gives 0.04.
     */
    private List<FlowTarget> collectExtendedTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            BlockPos source, BlockPos currentTarget, RainfallConfig config) {
        List<FlowTarget> targets = new ArrayList<>();
        double currentHead = this.surfaceTop(level, source) + this.virtualWaterLevel(stores, source) * WATER_HEAD_SCALE;
        int dx = currentTarget.getX() - source.getX();
        int dz = currentTarget.getZ() - source.getZ();
        // Continue searching in the direction the stream is already heading.
        Direction searchDir = dx > 0 ? Direction.EAST
                : dx < 0 ? Direction.WEST : dz > 0 ? Direction.SOUTH : Direction.NORTH;
        int searchRadius = Math.min(24, config.visualStreamSearchRadius);
        for (int step = 2; step <= searchRadius; step++) {
            BlockPos searchPos = currentTarget.relative(searchDir, step);
            if (!level.hasChunkAt(searchPos)) {
                continue;
            }
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos candidate = searchPos.offset(0, dy, 0);
                if (!level.hasChunkAt(candidate) || !this.isOpenVisualFlowSurface(level, candidate)) {
                    continue;
                }
                double candidateHead = this.surfaceTop(level, candidate)
                        + this.virtualWaterLevel(stores, candidate) * WATER_HEAD_SCALE;
                float drop = (float) (currentHead - candidateHead);
                if (drop <= 0.01F) {
                    continue;
                }
                // Distance is measured from the source, not from the current target, so candidates
                // further out get lighter weights.
                float distance = this.gridDistance(source.getX() - candidate.getX(), source.getZ() - candidate.getZ());
                float weight = (drop + 0.1F) * (1.0F - this.virtualWaterLevel(stores, candidate)) / distance;
                List<BlockPos> route = this.findVisualFlowRoute(level, stores, source, candidate);
                if (route != null && route.size() >= 2 && isOrthogonalRoute(route)) {
                    // Capacity is the room left in the candidate (1 - water); the waterfall flag
                    // records a step down of more than 0.07 in surface top.
                    targets.add(new FlowTarget(candidate, drop, weight,
                            1.0F - this.virtualWaterLevel(stores, candidate), false, false,
                            this.isStepDown(level, source, candidate), false, 0.0F, 0.0F, distance));
                }
            }
        }
        return targets;
    }

    /**
     * Per-dimension cell stores, keyed by dimension id; created lazily by stores().
     */
    private final Map<String, Long2ObjectOpenHashMap<ChunkWaterStore>> storesByLevel = new HashMap<>();
    private final Map<String, RainfallClientState.RainfallDebugStats> statsByLevel = new HashMap<>();
    /**
     * Last game time processed per dimension, so a second clientTick call in the same tick does
     * nothing.
     */
    private final Map<String, Long> lastProcessedTickByLevel = new HashMap<>();
    /**
     * routeCache and routeCacheTimestamps are always changed together, and an empty list stands
     * for a search that found no route.
     */
    private final Map<RouteKey, List<BlockPos>> routeCache = new HashMap<>();
    private final Map<RouteKey, Long> routeCacheTimestamps = new HashMap<>();
    /**
     * Chunks marked dirty since the last step, per dimension; invalidateDirtyRouteCache removes
     * and consumes the whole set on the next step.
     */
    private final Map<String, Set<Long>> dirtyChunksByLevel = new HashMap<>();
    /**
     * Last terrain fingerprint seen per sampled chunk; a changed value marks the chunk dirty.
     */
    private final Map<String, Map<Long, Long>> terrainFingerprintsByLevel = new HashMap<>();

    /**
     * A concurrent queue, so results can be offered from other threads while the tick thread
     * polls.
     * Worker tasks fill this queue, and it is bounded by maxAsyncBacklog only at offer time.
     */
    private final ConcurrentLinkedQueue<AsyncRouteResult> completedAsyncRoutes = new ConcurrentLinkedQueue<>();
    /**
     * Packed source positions that have a job queued or running; add() rejects duplicates, and the
     * job's finally block removes the entry.
     */
    private final Set<Long> pendingAsyncSources = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    /**
     * Timestamp used for new cache entries; before the first step it is Long.MIN_VALUE, which
     * cacheRoute stores as 0.
     */
    private long lastSimulationGameTime = Long.MIN_VALUE;
    /**
     * Counts cache misses that ran a real route search this step; findVisualFlowRoute returns null
     * once it reaches routeSearchBudgetThisStep.
     */
    private int routeSearchesThisStep;
    private int routeSearchBudgetThisStep = VISUAL_MAX_ROUTE_SEARCHES_PER_STEP;
    /**
     * Reset each step and compared against config.maxAsyncJobsPerTick before each submission.
     */
    private int asyncJobsSubmittedThisStep;
    private ExecutorService asyncExecutor;
    private int asyncWorkerCount;
    /**
     * Adaptive quality multiplier applied to the per-step cell budgets.
     */
    private float adaptiveQuality = 1.0f;

    private RainfallSimulationManager() {
    }

    /**
     * Drops every per-level map, the route cache and the async queues. The executor,
     * adaptiveQuality and lastSimulationGameTime are kept, and jobs already running may still
     * offer results into the emptied queue.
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

    /**
     * Null arguments are ignored. Only the route cache reacts to dirty chunks; stored water cells
     * in the chunk are left as they are.
     */
    public void markChunkDirty(Level level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) {
            return;
        }

        this.dirtyChunksByLevel.computeIfAbsent(this.levelKey(level), key -> new HashSet<>()).add(chunkPos.toLong());
    }

    /**
     * Marks the chunk that contains the block.
     */
    public void markBlockDirty(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }

        this.markChunkDirty(level, new ChunkPos(pos));
    }

    /**
     * Samples terrain fingerprints around the viewer within 1 to 3 chunks. Only chunks where (dx +
     * dz + phase) mod 3 == 0 are considered, and at most six loaded chunks per step, so the phase
     * moves the sampled pattern from step to step. The scan restarts at dx = -radius each call, so
     * the cap is filled from the lowest dx rows first. A chunk seen for the first time only
     * records its fingerprint; a later change marks it dirty.
     */
    private void sampleViewerChunkFingerprints(Level level, @Nullable BlockPos viewerBlockPos, RainfallConfig config, long gameTime) {
        if (viewerBlockPos == null) {
            return;
        }

        String key = this.levelKey(level);
        Map<Long, Long> fingerprints = this.terrainFingerprintsByLevel.computeIfAbsent(key, ignored -> new HashMap<>());
        int radius = Math.max(1, Math.min(3, config.maxSimulationDistance));
        // floorDiv keeps negative coordinates in the right chunk: block x -1 falls in chunk -1,
        // where plain division would give 0.
        int centerChunkX = Math.floorDiv(viewerBlockPos.getX(), 16);
        int centerChunkZ = Math.floorDiv(viewerBlockPos.getZ(), 16);
        int checked = 0;
        int maxChecks = 6;
        // Step index modulo 2r + 1; with radius 3 the phase runs 0..6.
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
                // previous is unboxed here, so the heights are compared by value rather than by
                // reference.
                if (previous != null && previous != fingerprint) {
                    this.markChunkDirty(level, chunkPos);
                }
            }
        }
    }

    /**
     * Hashes the MOTION_BLOCKING height at nine columns, local offsets 2, 7 and 12 on each axis.
     * Edits that leave those nine heights the same produce the same fingerprint.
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

    /**
     * Entry point, called with the viewer's block position or null. The order matters:
     * fingerprints are sampled before dirty chunks are purged, so a terrain change purges routes
     * in the same step; async results are applied before seeding so their targets are in place;
     * stats are published after the water step; and quality adapts to the time of the whole step,
     * publishing included.
     */
    public void clientTick(Level level, @Nullable BlockPos viewerBlockPos) {
        long gameTime = level.getGameTime();
        if (gameTime % SIMULATION_INTERVAL_TICKS != 0L) {
            return;
        }

        String levelKey = this.levelKey(level);
        Long previousProcessedTick = this.lastProcessedTickByLevel.get(levelKey);
        // previousProcessedTick is unboxed for a value comparison, so the same tick is never
        // simulated twice for one dimension.
        if (previousProcessedTick != null && previousProcessedTick == gameTime) {
            return;
        }
        this.lastProcessedTickByLevel.put(levelKey, gameTime);

        long stepStartNanos = System.nanoTime();
        RainfallConfig config = RainfallConfigManager.get();
        // Clamped before any value is read, so every budget below works from bounded settings.
        config.clamp();
        this.configureAsyncWorkers(config);
        Long2ObjectOpenHashMap<ChunkWaterStore> stores = this.stores(level);
        StepCounters counters = new StepCounters();
        counters.rainIntensity01 = precipitationIntensity01(level);
        counters.rainLevel = counters.rainIntensity01 * config.rainIntensityMultiplier;
        // Rain activity follows the level's weather flag; intensity may still be low, which scales
        // the amounts seeded.
        boolean raining = this.isRainfallActive(level);
        counters.raining = raining;
        // The viewer is the only player considered, so this is 0 or 1.
        counters.activePlayers = viewerBlockPos != null ? 1 : 0;
        this.lastSimulationGameTime = gameTime;

        this.sampleViewerChunkFingerprints(level, viewerBlockPos, config, gameTime);
        this.invalidateDirtyRouteCache(levelKey);
        this.expireRouteCache(gameTime);
        this.routeSearchesThisStep = 0;
        int rivuletRouteBudget = Math.min(config.maxRouteSearchesPerTick, RainfallQualityProfiles.routeSearchBudget(config.rivuletAmount));
        // The rivulet budget is capped by maxRouteSearchesPerTick, then scaled by quality capped
        // at 1, with a floor of 5: a budget of 40 at quality 0.6 allows 24 searches.
        this.routeSearchBudgetThisStep = Math.max(5, Math.round(rivuletRouteBudget * Math.min(1.0F, this.adaptiveQuality)));
        this.asyncJobsSubmittedThisStep = 0;
        // Async results are applied before any seeding, so their targets and paths are already
        // stored when this step's cells run.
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
            // Route refresh jobs run only in visual mode after rain stops, when no new rain
            // creates targets.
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
        // Publishing happens before the quality update, so the elapsed time includes copying the
        // client slice.
        this.pushSimulationToClientState(level, stores, stats, viewerBlockPos);
        this.updateAdaptiveQuality(System.nanoTime() - stepStartNanos);
    }

    /**
     * Looks the store up without creating one, so it returns null for a chunk that has never held
     * water.
     */
    public ChunkWaterStore getStore(Level level, ChunkPos chunkPos) {
        return this.stores(level).get(chunkPos.toLong());
    }

    /**
     * Returns RainfallDebugStats.EMPTY until a step has run for this dimension.
     */
    public RainfallClientState.RainfallDebugStats debugStatsFor(Level level) {
        return this.statsFor(level);
    }

    /**
     * Static helper that calls computeVisualFlowRoute directly, skipping the route cache and the
     * per-step search budget. The caller's stores make the search merge-aware. Returns null for
     * any null argument or an unloaded endpoint.
     */
    public static List<BlockPos> findStreamPath(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            BlockPos source, BlockPos target) {
        if (level == null || stores == null || source == null || target == null) {
            return null;
        }
        if (!level.hasChunkAt(source) || !level.hasChunkAt(target)) {
            return null;
        }
        return INSTANCE.computeVisualFlowRoute(level, stores, source, target);
    }

    /**
     * Uses the dimension's own stores and goes through the cache and budget. It returns null when
     * the dimension has never been simulated, and outside a step it shares whatever search count
     * the last step left.
     */
    public static List<BlockPos> computePath(Level level, BlockPos source, BlockPos target) {
        if (level == null || source == null || target == null) {
            return null;
        }
        String levelKey = INSTANCE.levelKey(level);
        Long2ObjectOpenHashMap<ChunkWaterStore> stores = INSTANCE.storesByLevel.get(levelKey);
        if (stores == null) {
            return null;
        }
        return INSTANCE.findVisualFlowRoute(level, stores, source, target);
    }

    /**
     * Returns early when the worker count is unchanged and either no workers are wanted or a pool
     * exists. Otherwise it stops the old pool with shutdownNow, which interrupts running jobs, and
     * empties both async queues, so already queued results from the old pool are dropped. The new
     * fixed pool uses daemon threads, which do not keep the JVM alive.
     */
    private void configureAsyncWorkers(RainfallConfig config) {
        if (config.asyncWorkerCount == this.asyncWorkerCount && (config.asyncWorkerCount == 0 || this.asyncExecutor != null)) {
            return;
        }
        if (this.asyncExecutor != null) {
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
            thread.setDaemon(true);
            return thread;
        };
        this.asyncExecutor = Executors.newFixedThreadPool(this.asyncWorkerCount, threadFactory);
    }

    /**
     * Same north, south, west, east order as HORIZONTAL. Used for less developed cells in visual
     * drain search and for counting neighbour contributors.
     */
    private static final int[][] CARDINAL_FLOW_OFFSETS = {
            {0, -1}, {0, 1}, {-1, 0}, {1, 0}
    };

    /**
     * Cardinal moves of 1, 2 and 3 blocks, nearest first.
     * Each entry is multiplied by the scan step (2..maxDistance), so {0, -2} at step 5 reaches 10
     * blocks out. Columns past maxDistance are skipped, so the longer entries mostly add extra
     * sample columns on each axis.
     */
    private static final int[][] VISUAL_FLOW_OFFSETS = {
            {0, -1}, {0, 1}, {-1, 0}, {1, 0},
            {0, -2}, {0, 2}, {-2, 0}, {2, 0},
            {0, -3}, {0, 3}, {-3, 0}, {3, 0}
    };

    /**
     * A fresh instance is made each step, so the published stats describe one step, not running
     * totals.
     * Per-step statistics. Every rain sample counted here is recorded as either eligible or
     * blocked.
     * These are per-step statistics. Nothing in the simulation reads them back to make decisions.
     */
    private static final class StepCounters {
        /**
         * Total rain and rain-fill added this step, including the puddle growth in
         * stepVisualWater.
         */
        private float rainAdded;
        private float flowMoved;
        private float evaporated;
        private float rainIntensity01;
        private float rainLevel;
        /**
         * Cells that got a full update this step; reduced and dormant aging are not counted.
         */
        private int simulatedCells;
        private int streamCells;
        private int basinCells;
        /**
         * Incremented once per column tried, before the column is classified as eligible or
         * blocked.
         */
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
     * A candidate place for a cell's runoff. drop is the head difference from the source and may
     * be negative. weight decides the choice and each target's share. capacity caps the amount
     * moved per step. sink means the water leaves the simulation instead of being added to pos.
     * waterfall records a step down of more than 0.07. dirX and dirZ point from the source toward
     * pos, and distance is a gridDistance of at least 1.
     */
    private record FlowTarget(
            BlockPos pos,
            float drop,
            float weight,
            float capacity,
            boolean sink,
            boolean flatFlow,
            boolean waterfall,
            boolean waterBody,
            float dirX,
            float dirZ,
            float distance) {
    }

    /**
     * mergeAware is part of the key, so the same source and target pair can hold two cached
     * routes.
     * mergeAware keeps routes searched with and without stream merging apart under one source and
     * target pair.
     * mergeAware is part of the key, so the same source and target pair is kept apart for each
     * mode.
     */
    private record RouteKey(long source, long target, boolean mergeAware) {
    }

    /**
     * source and target are packed BlockPos longs; path may be null.
     * waterfall is set when the target top lies more than 0.60 below the source top.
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

    /**
     * Applies at most max(2, 2 * maxAsyncJobsPerTick) results per step. Results for another
     * dimension, for unloaded positions, for sources that have dried below 0.055, or whose target
     * is no longer water or solid ground are polled and discarded without counting toward that
     * limit. Accepted results overwrite the target and raise the stream values to floors, for
     * example corridor at least 0.20 + 0.05 * score, which is 0.40 for a score of 4.
     */
    private void applyCompletedAsyncRoutes(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config, long gameTime) {
        String key = levelKey(level);
        int applied = 0;
        int maxApply = Math.max(2, config.maxAsyncJobsPerTick * 2);
        AsyncRouteResult result;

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
            // The snapshot was taken on an earlier step, so the source may have dried since then.
            if (data == null || data.level < 0.055F) {
                continue;
            }

            boolean validTarget = result.waterBody
                    ? findVanillaWaterSinkNear(level, target) != null
                    : findSolidSurfaceNear(level, target) != null;
            if (!validTarget) {
                continue;
            }

            // A changed target makes the stored path refer to the wrong end, so path and leg count
            // are reset before being filled again.
            if (data.flowTarget != result.target) {
                data.cachedPath = null;
                data.streamPathLegs = 0;
            }

            data.flowTarget = result.target;
            // A path is kept only if it has at least two points and every step is orthogonal. Legs
            // are points minus one, clamped to 1..255 to fit the short; 5 points give 4 legs.
            // Otherwise the path to the stored target is looked up again.
            if (result.path != null && result.path.size() >= 2 && isOrthogonalRoute(result.path)) {
                data.cachedPath = result.path;
                data.streamPathLegs = (short) Mth.clamp(result.path.size() - 1, 1, 255);
                cacheRoute(new RouteKey(source.asLong(), result.target, true), result.path);
            } else {
                resolveCachedPath(level, stores, source, result.target, data, config);
            }
            data.debugFlowTarget = result.target;
            data.debugDrop = Math.max(data.debugDrop, result.drop);
            data.flags |= WaterData.FLAG_POTENTIAL_STREAM;
            if (result.waterfall) {
                data.flags |= WaterData.FLAG_WATERFALL;
            }
            if (result.waterBody) {
                data.flags |= WaterData.FLAG_RIVER_FEED;
            }
            // pathAge ends up in 36..160, so the async target is held for a while even when later
            // local searches disagree.
            data.pathAge = Math.min(160, Math.max(data.pathAge, 36));
            data.corridorStrength = Math.min(1.0f, Math.max(data.corridorStrength, 0.20f + result.score * 0.05f));
            data.streamProgress = Math.min(1.0f, Math.max(data.streamProgress, 0.14f));
            data.debugAsync = true;
            data.debugTier = 0;
            data.lastUpdateTick = gameTime;
            applied++;
        }
    }

    /**
     * Submits route jobs for cells that still hold water, area or flux. At most max(1,
     * maxAsyncJobsPerTick / 2) are submitted, and only for cells within reducedQualityRadius. A
     * cell is picked when (packed position xor step index) mod 6 == 0, so the picked set changes
     * from step to step.
     */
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
        long phase = gameTime / SIMULATION_INTERVAL_TICKS;

        for (ChunkWaterStore store : stores.values()) {
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                if (submitted >= maxSubmit || asyncJobsSubmittedThisStep >= config.maxAsyncJobsPerTick) {
                    return;
                }
                WaterData data = entry.getValue();
                // Cells with any noticeable water, area or flux qualify for a route refresh.
                if (data == null || data.level < 0.05F && data.surfaceArea < 0.12F && data.streamFlux < 0.20F) {
                    continue;
                }

                BlockPos pos = BlockPos.of(entry.getLongKey());
                // The radius is widened to long before squaring, so large radii do not overflow
                // int.
                if (viewer.distSqr(pos) > (long) config.reducedQualityRadius * config.reducedQualityRadius) {
                    continue;
                }
                if (Math.floorMod((int) (entry.getLongKey() ^ phase), 6) != 0) {
                    continue;
                }

                submitAsyncRouteJob(level, stores, pos, data, config);
                submitted++;
            }
        }
    }

    /**
     * Shrinks quality after slow steps and grows it after fast ones. Above 16.67 ms it multiplies
     * by 0.80 with a floor of 0.30, so 1.0 falls to 0.80, 0.64, 0.51 and then on toward 0.30. Each
     * band's floor also lifts low values: a 9 ms step at 0.30 gives max(0.55, 0.28) = 0.55. The
     * 4..8 ms band caps at 1.05, so one such step brings 1.18 down to 1.05.
     */
    private void updateAdaptiveQuality(long elapsedNanos) {
        double elapsedMillis = elapsedNanos / 1_000_000.0D;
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

    /**
     * Non-visual seeding: the fixed 5 by 5 grid runs first, then random columns. Full intensity
     * gives 20 random columns and zero intensity gives round(3.6) = 4.
     */
    private void seedRainNearPlayer(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            StepCounters counters,
            BlockPos center
    ) {
        seedGuaranteedRainGrid(level, stores, config, gameTime, counters, center);
        int samples = Mth.clamp(Math.round(RAIN_SAMPLES_PER_PLAYER * (0.18f + 0.82f * counters.rainIntensity01)), 2, 34);
        for (int i = 0; i < samples; i++) {
            // With a radius of 48 this yields offsets -48..48 inclusive.
            int x = center.getX() + random.nextInt(RAIN_SAMPLE_RADIUS * 2 + 1) - RAIN_SAMPLE_RADIUS;
            int z = center.getZ() + random.nextInt(RAIN_SAMPLE_RADIUS * 2 + 1) - RAIN_SAMPLE_RADIUS;
            counters.rainAdded += seedRainColumn(
                    level,
                    stores,
                    config,
                    gameTime,
                    counters,
                    x,
                    z,
                    RAIN_GAIN_PER_STEP
            );
        }
    }

    /**
     * Visual seeding in three stages: a weather-driven ground grid near the viewer, a 3 by 3 grid
     * spaced by puddle spacing, and random columns. The fallback grid runs only when all three
     * added nothing. At intensity 0.2 each off-centre grid column is skipped when nextFloat
     * exceeds 0.57, about 43 percent of the time, and 12 configured samples become round(12 *
     * 0.36) = 4.
     */
    private void seedVisualRainNearPlayer(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallConfig config,
            long gameTime,
            StepCounters counters,
            BlockPos center
    ) {
        // Amount added by earlier seeding this step, so the fallback test below measures only this
        // method's own additions.
        float beforePlayerRain = counters.rainAdded;
        counters.rainAdded += seedWeatherDrivenGroundRainNearPlayer(level, stores, config, gameTime, counters, center);

        int spacing = visualPuddleSpacing(config);
        float ri = counters.rainIntensity01;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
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
        // Upper clamp is the configured count plus 8; the lower clamp of 2 keeps a little rain
        // sampling even at near-zero intensity.
        int samples = Mth.clamp(Math.round(configuredSamples * (0.20f + 0.80f * ri)), 2, configuredSamples + 8);
        for (int i = 0; i < samples; i++) {
            int x = center.getX() + random.nextInt(RAIN_SAMPLE_RADIUS * 2 + 1) - RAIN_SAMPLE_RADIUS;
            int z = center.getZ() + random.nextInt(RAIN_SAMPLE_RADIUS * 2 + 1) - RAIN_SAMPLE_RADIUS;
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

        // The small tolerance treats float rounding as nothing added.
        if (counters.rainAdded <= beforePlayerRain + 0.0001f) {
            counters.rainAdded += seedFallbackRainNearPlayer(level, stores, config, gameTime, counters, center);
        }
    }

    /**
     * Needs level rain and a rain biome at the viewer. Samples a grid spaced 3 blocks with
     * half-width 2 (5 by 5) below intensity 0.38 and 3 (7 by 7, the four corners excluded)
     * otherwise. Below intensity 0.55 each column is kept with probability 0.22 + 1.15 *
     * intensity, 0.565 at 0.3. At full intensity and multiplier 1 each kept column adds 0.026.
     */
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
        // With step index k, phaseX is k mod 2 and phaseZ is (k / 2) mod 2, so the grid offset
        // cycles (0,0), (1,0), (0,1), (1,1) over four steps and fills the gaps between grid
        // columns.
        int phaseX = Math.floorMod((int) (gameTime / SIMULATION_INTERVAL_TICKS), 2);
        int phaseZ = Math.floorMod((int) (gameTime / 28L), 2);
        float intensityScale = (0.12f + 0.88f * ri) * Math.max(0.20f, config.rainIntensityMultiplier);

        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                if (Math.abs(x) + Math.abs(z) > 5) {
                    continue;
                }
                if (ri < 0.55f && random.nextFloat() > 0.22f + ri * 1.15f) {
                    continue;
                }
                int worldX = center.getX() + x * spacing + phaseX;
                int worldZ = center.getZ() + z * spacing + phaseZ;
                counters.rainSamples++;

                // The search runs from two above to twelve below the viewer's height, so ground
                // under overhangs the viewer can see is preferred to the heightmap top.
                BlockPos surface = findPlayerVisibleGroundSurface(level, worldX, worldZ, center.getY());
                if (surface == null || !isRainBiomeAt(level, surface) || !isOpenVisualFlowSurface(level, surface) || !hasDirectSkyRainAccess(level, surface)) {
                    counters.rainBlockedSamples++;
                    continue;
                }
                counters.rainEligibleSamples++;

                BlockPos target = findVisualGroundRainTarget(level, stores, surface, config);
                if (target == null || !canHoldVirtualWater(level, target) || !isOpenVisualFlowSurface(level, target) || !hasDirectSkyRainAccess(level, target)) {
                    // Falls back to the sampled surface when the puddle or grid anchor cannot take
                    // rain.
                    target = surface;
                }

                float rain = GUARANTEED_VISUAL_RAIN_GAIN * intensityScale * biomeRainMultiplier(level, target);
                if (rain <= 0.0f) {
                    continue;
                }
                // The guaranteed-visible flag raises level and area to minimums, so this rain
                // shows up even on a fresh cell.
                addVisualRain(stores, target, rain, gameTime, true, ri);
                counters.rainSeededCells++;
                added += rain;
            }
        }
        return added;
    }

    /**
     * Last-resort seeding on a 5 by 5 grid with the four corners left out, 21 columns, spaced 3 to
     * 5 blocks. It uses relaxed surface and sky checks that skip the exact heightmap test. Each
     * column adds 0.0186 * (0.12 + 0.88 * intensity) * max(0.25, multiplier), about 0.0022 at zero
     * intensity and multiplier 1.
     */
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
                float rain = 0.0186f * (0.12f + 0.88f * counters.rainIntensity01)
                        * Math.max(0.25f, config.rainIntensityMultiplier);
                addVisualRain(stores, target, rain, gameTime, true, counters.rainIntensity01);
                counters.rainSeededCells++;
                added += rain;
            }
        }
        return added;
    }

    /**
     * One visual rain column: the heightmap surface must pass the strict rain check, the rain may
     * move to a nearby puddle or grid anchor, and the amount is baseAmount * (0.10 + 0.90 *
     * intensity) * multiplier. Amounts above 0.01 during rain also try to start a stream from the
     * target: 0.0255 at full intensity does, while 0.015 at intensity 0.5 gives 0.00825 and does
     * not.
     */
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

        float scale = (0.10f + 0.90f * counters.rainIntensity01) * config.rainIntensityMultiplier;
        float rain = baseAmount * scale * biomeRainMultiplier(level, target);
        if (rain <= 0.0f) {
            return 0.0f;
        }
        addVisualRain(stores, target, rain, gameTime, false, counters.rainIntensity01);
        counters.rainSeededCells++;
        if (counters.raining && rain > 0.01f) {
            initiateStreamFlow(level, stores, config, gameTime, target);
        }
        return rain;
    }

    /**
     * Adds rain through the store, then shapes the stored cell. For guaranteed rain the shape
     * factor 0.18 + 0.58 * precipitation, 0.74 at full rain, scales the minimum level 0.034 to
     * about 0.025 and area 0.055 to about 0.041. Every call then keeps area at least 0.035 + 0.42
     * * level, capped at 0.30: level 0.2 gives 0.119.
     */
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
        // store.get may still return null after add, in which case only the add counts.
        if (data == null) {
            return;
        }

        if (guaranteedVisible) {
            float shape = Mth.clamp(0.18f + 0.58f * precipitation01, 0.10f, 0.74f);
            data.level = Math.max(data.level, GUARANTEED_VISUAL_RAIN_MIN_LEVEL * shape);
            data.surfaceArea = Math.max(data.surfaceArea, GUARANTEED_VISUAL_RAIN_MIN_AREA * shape);
            data.flags |= WaterData.FLAG_PUDDLE;
        }

        data.debugLastRain = Math.max(data.debugLastRain, rain);
        float areaFromLevel = Math.min(0.30f, 0.035f + data.level * 0.42f);
        data.surfaceArea = Math.max(data.surfaceArea, Math.max(Math.min(0.14f, data.level * 0.42f), areaFromLevel));
        data.pathAge = Math.max(data.pathAge, 12);
        data.debugTier = 0;
    }

    /**
     * Seeds a fixed 5 by 5 grid spaced 3 blocks, covering offsets -6..6 around the viewer, on
     * every non-visual rain step, at base amount 0.0114 per column.
     */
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
        // Needs a stored cell with level at least 0.08; lighter cells never start a stream here.
        if (level == null || stores == null || waterPos == null) return;

        WaterData data = waterData(stores, waterPos);
        if (data == null || data.level < 0.08f) return;

        // The first direction and height that qualifies wins; nothing later is compared, so this
        // is not a search for the steepest neighbour.
        for (Direction dir : HORIZONTAL) {
            BlockPos offsetPos = waterPos.relative(dir);
            if (!level.hasChunkAt(offsetPos)) continue;

            // Heights run from one above to three below, so a level or raised neighbour surface is
            // tried before lower ones.
            for (int dy = 1; dy >= -3; dy--) {
                BlockPos candidate = offsetPos.offset(0, dy, 0);
                if (!level.hasChunkAt(candidate)) continue;
                if (!isOpenVisualFlowSurface(level, candidate)) continue;

                double currentTop = surfaceTop(level, waterPos) + data.level * WATER_HEAD_SCALE;
                double candidateTop = surfaceTop(level, candidate);
                double candidateHead = candidateTop + virtualWaterLevel(stores, candidate) * WATER_HEAD_SCALE;

                // The neighbour's head must be more than 0.02 below. Source top 64.0 with level
                // 0.2 has head 64.068, so a dry neighbour at 63.5 qualifies. The stream values set
                // below are floors, so a stronger existing stream keeps its values.
                if (candidateHead < currentTop - 0.02D) {
                    data.flags |= WaterData.FLAG_POTENTIAL_STREAM;
                    data.flags |= WaterData.FLAG_PUDDLE;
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

    /**
     * Non-visual rain column: adds baseAmount * (0.10 + 0.90 * intensity) * multiplier straight to
     * the heightmap surface, for example 0.03 * 0.55 = 0.0165 at intensity 0.5. Blocked columns
     * add nothing and are counted as blocked.
     */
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

    /*
     * Steps up to 80 cells per chunk, collecting runoff into the addition maps,
     * then applies the accumulated inflow to the receiving cells.
     */
    private void stepWater(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config, long gameTime, StepCounters counters, @Nullable BlockPos viewer) {
        Long2FloatOpenHashMap additions = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflow = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflowDrop = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingFlux = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityX = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityZ = new Long2FloatOpenHashMap();

        var storesCopy = new Long2ObjectOpenHashMap<>(stores);
        for (Long2ObjectMap.Entry<ChunkWaterStore> chunkEntry : storesCopy.long2ObjectEntrySet()) {
            ChunkWaterStore store = chunkEntry.getValue();
            int updated = 0;

            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                // The counter is incremented before the test, so exactly 80 cells run and the 81st
                // ends the chunk.
                if (++updated > MAX_UPDATES_PER_CHUNK_STEP) {
                    break;
                }

                long packedPos = entry.getLongKey();
                BlockPos pos = BlockPos.of(packedPos);
                WaterData data = entry.getValue();

                if (data == null) {
                    store.remove(packedPos);
                    continue;
                }

                // These previous values feed stabilisation, maturity and stream checks later in
                // the same iteration, after the fields themselves have been reset or decayed.
                float previousInflow = data.debugInflow;
                float previousFlux = data.streamFlux;
                float previousSurfaceArea = data.surfaceArea;
                long previousFlowTarget = data.flowTarget;
                int previousPathAge = data.pathAge;
                float previousStreamProgress = data.streamProgress;
                float previousVelocityX = data.velocityX;
                float previousVelocityZ = data.velocityZ;
                float previousCorridor = data.corridorStrength;
                float previousStreamWidth = data.streamWidth;

                data.flags = 0;
                data.debugFlowTarget = Long.MIN_VALUE;
                data.debugDrop = 0.0F;
                data.debugInflow = 0.0F;
                updateTerrainResponse(level, pos, data, config);
                // Flux keeps at least 60 percent per step, whatever corridorPersistence says;
                // corridor strength decays by the configured factor alone.
                data.streamFlux = previousFlux * Math.max(0.60F, config.corridorPersistence);
                data.corridorStrength = previousCorridor * config.corridorPersistence;
                // The target is rebuilt every step; the previous one reaches stabilizeTarget only
                // as previousFlowTarget.
                data.flowTarget = Long.MIN_VALUE;
                data.pathAge = Math.max(0, previousPathAge - 1);
                data.streamProgress = Math.max(0.0F, previousStreamProgress - 0.012F);
                data.streamWidth = previousStreamWidth * 0.90F;
                data.velocityX = previousVelocityX * 0.90F;
                data.velocityZ = previousVelocityZ * 0.90F;
                data.debugLastRain *= 0.82F;
                counters.simulatedCells++;

                if (shouldEvaporate(level, pos)) {
                    float evaporation = evaporationFor(level, pos, config);
                    data.level = Math.max(0.0F, data.level - evaporation);
                    counters.evaporated += evaporation;
                }

                // Cells that just got rain during active weather are kept even when nearly empty,
                // so fresh rain is not removed before it accumulates.
                if (!shouldKeepFreshRainCell(level, data) && data.level <= ChunkWaterStore.CLEANUP_LEVEL) {
                    store.remove(packedPos);
                    continue;
                }

                List<FlowTarget> targets = collectDrainTargets(level, stores, pos, data, config);
                FlowTarget target = strongestTarget(targets);
                target = stabilizeTarget(level, stores, pos, data, previousFlowTarget, previousPathAge, target, config);
                updateHydrologyShape(level, pos, data, previousSurfaceArea, config, target);

                if (target != null) {
                    // Flags set here: potential stream for a drain target, waterfall when the target
                    // is a waterfall, river feed when it is a sink.
                    data.flags |= WaterData.FLAG_POTENTIAL_STREAM;
                    data.debugFlowTarget = target.pos.asLong();
                    data.flowTarget = target.pos.asLong();
                    data.debugDrop = target.drop;

                    if (target.waterfall) {
                        data.flags |= WaterData.FLAG_WATERFALL;
                    }

                    if (target.sink) {
                        data.flags |= WaterData.FLAG_RIVER_FEED;
                    }
                }

                // Counts evidence of water arriving: this cell and each mature cardinal neighbour,
                // recent inflow, and strong flux.
                int contributors = streamContributors(stores, pos, previousInflow, previousFlux);
                boolean hasNearbyDrain = target != null && (target.drop >= NEARBY_DRAIN_DROP || target.flatFlow || target.waterfall || target.sink);
                // A stream also needs a target plus one sign of enough water: level above spill by
                // 0.045, flat-flow level, recent inflow, enough flux, or a corridor of at least
                // 0.22.
                boolean matureForStream = target != null && (
                    data.level >= data.spillLevel + 0.045F
                        || data.level >= config.flatFlowLevel
                        || previousInflow >= STREAM_INFLOW_THRESHOLD
                        || previousFlux >= config.streamStartFlux
                        || previousCorridor >= 0.22F
                );
                boolean streamReady = hasNearbyDrain && matureForStream && contributors >= config.streamFormationContributors;

                if (!targets.isEmpty() && streamReady && canStartOrContinueStream(data, config, previousFlux, previousInflow, previousCorridor)) {
                    // The floor grows with contributors and footprint: 2 contributors at area 0.5
                    // give 2 * (0.10 + 0.08) = 0.36, and the footprint floor below can raise it
                    // further.
                    float minFlux = Math.max(
                        contributors * (0.10F + 0.16F * streamFootprint01(data.surfaceArea)),
                        minSourceFluxForFootprint(data)
                    );
                    // Inflow is weighted 18 times, so 0.02 of inflow last step alone gives a
                    // source flux of 0.36.
                    float sourceFlux = Math.max(minFlux, previousFlux * 0.70F + previousInflow * 18.0F);
                    float moved = distributeRunoff(stores, data, targets, additions, inflow, inflowDrop, incomingFlux, incomingVelocityX, incomingVelocityZ, config, sourceFlux);

                    if (moved > 0.002F) {
                        counters.flowMoved += moved;
                        counters.streamCells++;
                    }
                } else if (hasNearbyDrain && data.level >= 0.11F) {
                    data.flags |= WaterData.FLAG_DRIP;
                    data.streamProgress = Math.max(0.0F, data.streamProgress - 0.032F);
                }

                updateVisualFlags(level, pos, data, hasNearbyDrain);

                // Flags were cleared at the start of this cell's step, so FLAG_BASIN can only come
                // from the calls made since then.
                if ((data.flags & WaterData.FLAG_BASIN) != 0) {
                    counters.basinCells++;
                }

                data.lastUpdateTick = gameTime;
            }
        }

        // Pass two: each receiving cell is created if absent and its level is capped at 1. The
        // velocity sums hold direction times amount, so dividing by the total gives a
        // flow-weighted mean direction: 0.02 from the east direction (1, 0) and 0.02 from the
        // north direction (0, -1) give (0.5, -0.5), blended 42 percent into the cell.
        for (Long2FloatMap.Entry entry : additions.long2FloatEntrySet()) {
            BlockPos pos = BlockPos.of(entry.getLongKey());
            ChunkWaterStore targetStore = storeFor(stores, pos);
            WaterData target = targetStore.getOrCreate(pos, gameTime);
            float incoming = entry.getFloatValue();
            target.level = Math.min(1.0F, target.level + incoming);
            target.debugInflow = incoming;
            target.debugDrop = Math.max(target.debugDrop, inflowDrop.get(entry.getLongKey()));
            target.streamFlux = Math.max(target.streamFlux, incomingFlux.get(entry.getLongKey()));
            float incomingDirX = incomingVelocityX.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            float incomingDirZ = incomingVelocityZ.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            target.velocityX = blendVectorComponent(target.velocityX, incomingDirX, 0.42F);
            target.velocityZ = blendVectorComponent(target.velocityZ, incomingDirZ, 0.42F);
            // Corridor strength is raised to 16 percent of the incoming flux, capped at 1.
            target.corridorStrength = Math.min(1.0F, Math.max(target.corridorStrength, incomingFlux.get(entry.getLongKey()) * 0.16F));
            target.streamWidth = Math.max(target.streamWidth, streamWidthFor(target));
            target.streamProgress = Math.min(1.0F, Math.max(target.streamProgress, 0.18F + incoming * 2.4F));
            // pathAge ends between 18 and 96, so a cell that just received a stream holds its
            // route for a while.
            target.pathAge = Math.min(96, Math.max(target.pathAge, PATH_LOCK_STEPS));
            target.surfaceArea = Math.min(1.0F, Math.max(target.surfaceArea, 0.16F + incoming * 0.75F));
            target.lastUpdateTick = gameTime;
            updateTerrainResponse(level, pos, target, config);
            // The drain found here only shapes the receiving cell; its target is chosen in the
            // cell's own pass on a later step.
            FlowTarget drain = strongestTarget(collectDrainTargets(level, stores, pos, target, config));
            updateHydrologyShape(level, pos, target, target.surfaceArea, config, drain);
            updateVisualFlags(level, pos, target, false);
        }
    }

    /**
     * Visual-mode step. Cells get a tier from the viewer distance: dormant and off-phase reduced
     * cells only decay, and the rest run the full update under a per-chunk and a global budget. A
     * full update picks a target through a chain of fallbacks, maintains a cached cardinal path,
     * may send runoff or build stream progress, grows rain puddles, spreads and bridges puddles,
     * and defers all transfers to applyVisualAdditions.
     */
    private void stepVisualWater(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, RainfallConfig config, long gameTime, StepCounters counters, @Nullable BlockPos viewer) {
        if (level == null || stores == null) return;

        Long2FloatOpenHashMap additions = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflow = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap inflowDrop = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingFlux = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityX = new Long2FloatOpenHashMap();
        Long2FloatOpenHashMap incomingVelocityZ = new Long2FloatOpenHashMap();
        // At least 64 cells step fully across all chunks; the per-chunk cap is at least 8, for
        // example 24 when maxActiveCellsPerChunk is 48 and quality is 0.5.
        int globalBudget = visualCellBudget(level, config, viewer);
        int chunkBudget = Math.max(8, Math.round(config.maxActiveCellsPerChunk * adaptiveQuality));
        int globalUpdated = 0;

        // Periodically refresh the known stream targets.
        if (gameTime % 56L == 0L) {
            // The step only runs on multiples of 14, so a multiple of 56 is every fourth
            // simulation step.
            ensureStreamTargets(level, stores, config, gameTime, counters);
        }

        for (Long2ObjectMap.Entry<ChunkWaterStore> chunkEntry : new Long2ObjectOpenHashMap<>(stores).long2ObjectEntrySet()) {
            ChunkWaterStore store = chunkEntry.getValue();
            int updated = 0;
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                // The chunk counter also counts dormant and off-phase reduced cells, while the
                // global counter counts only full updates.
                if (++updated > chunkBudget || globalUpdated >= globalBudget) {
                    if (globalUpdated >= globalBudget) {
                        // When the global budget runs out, the additions gathered so far are
                        // applied and the remaining chunks wait for the next step.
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

                // Without a viewer every cell is tier 2, so nothing gets a full update.
                byte tier = simulationTier(level, pos, config, viewer);
                data.debugTier = tier;
                data.debugAsync = false;

                if (tier >= 2) {
                    ageDormantVisualCell(level, store, packedPos, data, config, gameTime, counters);
                    continue;
                }
                if (tier == 1 && !shouldRunReducedTier(pos, data, gameTime)) {
                    // Off-phase reduced cells only decay their stream values; level and
                    // lastUpdateTick stay as they are.
                    ageReducedVisualCell(data);
                    continue;
                }

                globalUpdated++;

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
                // Recorded before any reset, so later fallbacks can tell whether the old path
                // still matches the old target.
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
	                data.debugFlowTarget = Long.MIN_VALUE;
	                data.debugDrop = 0.0f;
	                data.debugInflow = 0.0f;
                data.debugLastRain *= 0.84f;
                // Carry stream flux and corridor strength over with a persistence factor.
                data.streamFlux = previousFlux * Math.max(0.70f, config.corridorPersistence);
                data.corridorStrength = previousCorridor * Math.max(0.82f, config.corridorPersistence);
                // A finished stream keeps full progress for as long as it still has a target.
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
	                // Cleared so that only a target chosen in this step is stored below.
	                data.flowTarget = Long.MIN_VALUE;
                updateTerrainResponse(level, pos, data, config);
	                counters.simulatedCells++;

                if (shouldEvaporate(level, pos)) {
                    float evaporation = visualEvaporationFor(level, pos, data, config);
                    data.level = Math.max(0.0f, data.level - evaporation);
                    // Area shrinks 1.4 times faster than level, so evaporating puddles contract
                    // before they disappear.
                    data.surfaceArea = Math.max(0.0f, data.surfaceArea - evaporation * 1.4f);
                    counters.evaporated += evaporation;
                }

                preserveRainExposedVisualCell(level, pos, data, counters);
                // Cleanup follows VisualWaterLifecycle's test, except for cells that just got rain
                // during active weather.
                if (!shouldKeepFreshRainCell(level, data) && VisualWaterLifecycle.canCleanup(data)) {
                    store.remove(packedPos);
                    continue;
                }
                // Fallback chain: the heaviest fresh target, stabilised against the old one; then
                // a restore of the old target with a route check; then the old target kept without
                // one; then a snap onto the route's real end.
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
                    // The merge may move the target to a stream met earlier on the route; snapping
                    // again keeps the new target on a reachable surface, and targets that only
                    // spill into a neighbouring puddle are dropped.
                    target = applyForwardStreamMerge(level, stores, pos, data, target, config);
                    target = snapVisualStreamTarget(level, stores, pos, data, target);
                    if (isUnhelpfulLocalPuddleTarget(stores, pos, target)) {
                        target = null;
                        counters.streamTargetsRejected++;
                    }
                }
                if (target != null) {
                    long tk = target.pos.asLong();
                    if (tk != previousFlowTarget) {
                        data.cachedPath = null;
                        data.streamPathLegs = 0;
                    }
                    // The path is looked up on the tick thread here only when an async pool exists
                    // and this step still has job budget.
                    if (data.cachedPath == null && asyncExecutor != null
                        && asyncJobsSubmittedThisStep < config.maxAsyncJobsPerTick) {
                        resolveCachedPath(level, stores, pos, target.pos.asLong(), data, config);
                    }
                    if (data.cachedPath != null) {
                        List<BlockPos> vr = data.cachedPath;
                        // The stored path must start at this cell, end at the target and move one
                        // cardinal block per point. Otherwise the leg count falls back to the
                        // rounded-up distance, clamped to 1..64: distance 5.84 gives 6.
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

                // A job is queued when no target was found, or when the target is close (under 45
                // percent of the search radius, 9 blocks for radius 20) and the puddle area is at
                // least 0.42.
                if (target == null || (target.distance < config.visualStreamSearchRadius * 0.45f && data.surfaceArea >= 0.42f)) {
                    submitAsyncRouteJob(level, stores, pos, data, config);
                }
                updateVisualHydrologyShape(level, stores, pos, data, previousSurfaceArea, config, target);

                // Store the chosen target: clear the waterfall/sink bits, mark the flow target,
                // then set waterfall and river feed (sink) again from the target.
                if (target != null) {
                    // Waterfall and sink bits are cleared first, so they always describe the
                    // current target and not one from an earlier step.
                    data.flags &= ~(WaterData.FLAG_WATERFALL | WaterData.FLAG_RIVER_FEED);
	                    data.flags |= WaterData.FLAG_POTENTIAL_STREAM;
	                    data.debugFlowTarget = target.pos.asLong();
	                    data.flowTarget = target.pos.asLong();
                    data.debugDrop = target.drop;
                    if (target.waterfall) {
                        data.flags |= WaterData.FLAG_WATERFALL;
                    }
                    if (target.sink) {
                        data.flags |= WaterData.FLAG_RIVER_FEED;
                    }
                }
                // === Stream source ===
                boolean largePuddle = isBigStreamSource(data, config);
                boolean streamSourceReady = canStartOrContinueStream(data, config, previousFlux, previousInflow, previousCorridor);
                // Example: area 0.6, level 0.2 and inflow 0.03 give mass 0.372 + 0.08 + 0.084 =
                // 0.536. With corridor 0.3 and a non-merging target the stream chance is 0.18 +
                // 0.161 + 0.054 = 0.395, within the clamp 0.14..0.58; merging targets use larger
                // factors and allow up to 0.82.
                float puddleMass = data.surfaceArea * 0.62f + data.level * 0.40f + Math.min(0.20f, previousInflow * 2.8f);
                boolean hasWaterForStream = largePuddle || previousFlux >= 0.42f || previousCorridor >= 0.24f;
                boolean hasVisibleStreamPath = target != null && hasCachedOrthogonalPath(data, pos, target.pos);
                boolean targetIsMerge = target != null && isRouteStreamMergeEnd(stores, pos, target.pos);
                float streamChance = Mth.clamp(
                    (targetIsMerge ? 0.46f : 0.18f) + puddleMass * (targetIsMerge ? 0.42f : 0.30f) + previousCorridor * 0.18f,
                    0.14f,
                    targetIsMerge ? 0.82f : 0.58f
                );

                // Runoff flows only along a cached cardinal path and only on a random draw; a
                // failed draw falls through to the slower progress build-up below.
                if (target != null && hasVisibleStreamPath && hasWaterForStream && streamSourceReady && random.nextFloat() < streamChance) {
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
                    // Example: distance 6 and 6 legs give stretch 4.5 and route boost 1.2. With
                    // corridor 0.3 and flux 0.5 the raw creep is 0.022 + 0.049 = 0.071, and at
                    // area 0.6 (scale 0.838) progress grows by about 0.072.
                    int legsC = Math.max(1, data.streamPathLegs > 0 ? (int) data.streamPathLegs : Mth.ceil(target.distance));
                    float routeBoost = 1.0f + 0.04f * (Mth.clamp(legsC, 1, 48) - 1);
                    float creep = (
                        0.022f + Math.min(0.075f, routeStretch * 0.0045f + data.corridorStrength * 0.08f + previousFlux * 0.01f)
                    ) * streamProgressVelocityScale(data) * routeBoost;
                    data.streamProgress = Math.min(1.0f, data.streamProgress + creep);
                } else if (target != null && data.level >= 0.09f && target.waterfall) {
                    // FLAG_DRIP is set only when no stream runs and the target is a waterfall with
                    // level at least 0.09.
                    data.flags |= WaterData.FLAG_DRIP;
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
                if (altTarget != null && hasCachedOrthogonalPath(data, pos, altTarget.pos)
                    && hasWaterForStream && largePuddle && (altJoinsStream || veryLargeBranchSource)
                    && random.nextFloat() < 0.22f + Math.min(0.18f, data.surfaceArea * 0.18f)) {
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
                    // Depression score above 0.13 caps the filled level at 0.28 + 0.5 * score,
                    // 0.43 for a score of 0.3. Fill at flow speed 1, full rain and quality 1 is
                    // 0.118 * 0.88 = 0.104 per step.
                    float dep = localDepressionScore(level, pos);
                    if (dep > 0.13f && data.level < 0.58f) {
                        float cap = 0.28f + dep * 0.50f;
                        if (data.level < cap) {
                            float fill = config.flowSpeed * (0.055f + dep * 0.21f) * counters.rainIntensity01 * (0.48f + adaptiveQuality * 0.40f);
                            data.level = Math.min(cap, data.level + fill);
                            data.surfaceArea = Math.min(1.0f, data.surfaceArea + fill * 2.05f);
                            data.flags |= WaterData.FLAG_PUDDLE;
                            counters.rainAdded += fill;
                        }
                    }
                }

                // === Puddle spread ===
                spreadVisualPuddle(level, stores, pos, data, additions, inflow, incomingFlux, config, gameTime);
                bridgeVisualPuddleGaps(level, stores, pos, data, additions, inflow, incomingFlux, config);

	                // Mode flags must be updated before FLAG_BASIN is read for the basin count.
	                updateVisualModeFlags(level, pos, data, target != null);
	                if ((data.flags & WaterData.FLAG_BASIN) != 0) {
	                    counters.basinCells++;
	                }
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
        if (distSq <= fullSq) return 0;
        if (distSq <= reducedSq) return 1;
        return 2;
    }

    /**
     * For tier 1 (reduced quality): important cells run in every second 14-tick phase,
     * the others in every fourth.
     */
    private boolean shouldRunReducedTier(BlockPos pos, WaterData data, long gameTime) {
        // Flowing streams, strong flux, mature puddles and wide areas count as important.
        boolean important = (data.flags & WaterData.FLAG_STREAM) != 0
            || data.streamFlux > 0.65f
            || data.level >= MATURE_PUDDLE_LEVEL
            || data.surfaceArea >= 0.45f;
        int divisor = important ? 2 : 4;
        // Both divisors are powers of two, so the modulo keeps only the low bits of (position xor
        // step index). A cell therefore runs exactly once every 2 or 4 steps, on the steps whose
        // low bits match its own.
        int phase = Math.floorMod((int) (pos.asLong() ^ (gameTime / SIMULATION_INTERVAL_TICKS)), divisor);
        return phase == 0;
    }

    /**
     * Decay only; level and lastUpdateTick are untouched, so the dormant stale timer keeps
     * counting from the last full update.
     */
    private void ageReducedVisualCell(WaterData data) {
        // Reduced quality: only decay stream values, minimal computation
        data.debugLastRain *= 0.82f;
        data.streamProgress *= 0.985f;
        data.streamFlux *= 0.94f;
        data.corridorStrength *= 0.96f;
        data.streamWidth *= 0.96f;
    }

    /**
     * Dormant cells decay faster than reduced ones and lose water only after 1800 ticks without a
     * full update, at 45 percent of the visual evaporation rate. A cell the lifecycle rules call
     * finished is removed.
     */
    private void ageDormantVisualCell(Level level, ChunkWaterStore store, long packedPos, WaterData data, RainfallConfig config, long gameTime, StepCounters counters) {
        data.debugLastRain *= 0.72f;
        data.streamProgress *= 0.93f;
        data.streamFlux *= 0.82f;
        data.corridorStrength *= 0.88f;
        data.streamWidth *= 0.88f;
        if (gameTime - data.lastUpdateTick > VISUAL_STALE_TICKS) {
            float evaporation = visualEvaporationFor(level, BlockPos.of(packedPos), data, config) * 0.45f;
            data.level = Math.max(0.0f, data.level - evaporation);
            data.surfaceArea = Math.max(0.0f, data.surfaceArea - evaporation);
            counters.evaporated += evaporation;
        }
        if (VisualWaterLifecycle.canCleanup(data)) {
            store.remove(packedPos);
        }
    }

    // =========================================================================
    // Visual rain target finding
    // =========================================================================

    private BlockPos findVisualRainTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos surface, RainfallConfig config) {
        int spacing = visualPuddleSpacing(config);
        BlockPos nearby = nearestVisualPuddle(stores, surface, Math.max(3, spacing / 2 + 1));
        if (nearby != null && hasDirectSkyRainAccess(level, nearby)) return nearby;
        int cellX = Math.floorDiv(surface.getX(), spacing);
        int cellZ = Math.floorDiv(surface.getZ(), spacing);
        // The noise is taken at the sampled surface, not at the cell, so different samples in one
        // cell may land on different anchors.
        int offsetX = Math.round(signedNoise(surface, 101) * Math.max(1, spacing / 3));
        int offsetZ = Math.round(signedNoise(surface, 149) * Math.max(1, spacing / 3));
        BlockPos anchor = findRainSurface(level, cellX * spacing + spacing / 2 + offsetX, cellZ * spacing + spacing / 2 + offsetZ);
        if (anchor != null && canReceiveRain(level, anchor)) return anchor;
        return surface;
    }

    /**
     * Same scheme as findVisualRainTarget with a wider puddle radius of max(4, spacing), different
     * noise salts, and anchors that must be visible ground with direct sky access in a rain biome.
     */
    private BlockPos findVisualGroundRainTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos surface, RainfallConfig config) {
        int spacing = visualPuddleSpacing(config);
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

    /**
     * Looks only at stored cells, (2r + 1)^2 columns with up to four height probes each; radius 4
     * tests 81 columns.
     */
    private BlockPos nearestVisualPuddle(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos center, int radius) {
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        // Scans a (2r+1) by (2r+1) square and keeps the smallest Manhattan distance. On ties the
        // first cell found wins, the lowest x and then the lowest z. Cells below level 0.06 or
        // with FLAG_STREAM are ignored.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                BlockPos candidate = findKnownSurfaceNear(stores, center.offset(x, 0, z));
                if (candidate == null) continue;
                WaterData data = waterData(stores, candidate);
                if (data == null || data.level < 0.06f || (data.flags & WaterData.FLAG_STREAM) != 0) continue;
                int distance = Math.abs(x) + Math.abs(z);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Checks stored cells from one above to two below and returns the highest; the world itself is
     * not read.
     */
    private BlockPos findKnownSurfaceNear(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos origin) {
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos candidate = origin.offset(0, dy, 0);
            if (waterData(stores, candidate) != null) return candidate;
        }
        return null;
    }

    /**
     * Planar direction; ZERO stands for "no usable direction".
     */
    private record FlowVector(float x, float z) {
        private static final FlowVector ZERO = new FlowVector(0.0F, 0.0F);

        private float lengthSq() {
            return x * x + z * z;
        }
    }

    /**
     * True for drains not worth a stream: a target in the source column, any diagonal offset, or a
     * cardinal neighbour within one block of height where both cells are thin film, the end is
     * neither a basin nor a stream, the drop is at most 0.14, and the end already holds at least
     * 0.008 water. Sinks, water bodies and waterfalls never count, and straight targets two or
     * more blocks away never count.
     */
    private boolean isTrivialAdjacentPuddleDrain(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, FlowTarget t) {
        if (t.sink || t.waterBody || t.waterfall) {
            return false;
        }

        BlockPos end = t.pos;

        int manhattan = Math.abs(end.getX() - source.getX()) + Math.abs(end.getZ() - source.getZ());

        if (manhattan == 0) {
            return true;
        }

        // Diagonal targets count as trivial
        if (Math.abs(end.getX() - source.getX()) > 0 && Math.abs(end.getZ() - source.getZ()) > 0) {
            return true;
        }

        if (manhattan != 1 || Math.abs(end.getY() - source.getY()) > 1) {
            return false;
        }

        WaterData endData = waterData(stores, end);
        WaterData srcData = waterData(stores, source);

        if (endData == null || srcData == null) {
            return false;
        }

        if ((endData.flags & WaterData.FLAG_BASIN) != 0) {
            return false;
        }

        if (isRouteStreamMergeEnd(stores, source, end)) {
            return false;
        }

        // A cell counts as film if FLAG_PUDDLE is set or its surface area is at least 0.10.
        boolean srcFilm = (srcData.flags & WaterData.FLAG_PUDDLE) != 0 || srcData.surfaceArea >= 0.10F;
        boolean endFilm = (endData.flags & WaterData.FLAG_PUDDLE) != 0 || endData.surfaceArea >= 0.10F;

        if (!srcFilm || !endFilm) {
            return false;
        }

        if (t.drop > 0.14F) {
            return false;
        }

        float endStored = virtualWaterLevel(stores, end);

        return endStored >= 0.008F;
    }

    /**
     * Whether the given cell along a route already carries water the source can join.
     */
    private boolean isForwardStreamJoinCell(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos hop) {
        if (stores == null || hop.asLong() == source.asLong()) {
            return false;
        }

        WaterData d = waterData(stores, hop);

        if (d == null) {
            return false;
        }

        if ((d.flags & WaterData.FLAG_BASIN) != 0) {
            return true;
        }

        if ((d.flags & WaterData.FLAG_RIVER_FEED) != 0) {
            return true;
        }

        if (isRouteStreamMergeEnd(stores, source, hop)) {
            return true;
        }

        if (d.flowTarget != Long.MIN_VALUE
                && (d.flags & WaterData.FLAG_STREAM) != 0
                && d.streamFlux > 0.36F) {
            return true;
        }

        // Otherwise a cell joins if it has some stream progress and either a corridor or enough
        // flux.
        return d.streamProgress > 0.16F && (d.corridorStrength > 0.13F || d.streamFlux > 0.40F);
    }

    /**
     * Fallback merge target built from surface heights when no regular target exists for the merge cell.
     */
    private FlowTarget buildMergeHopFlowTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                               BlockPos source, WaterData sourceData, BlockPos mergeSurface, FlowTarget primary) {
        double currentHead = surfaceTop(level, source) + sourceData.level * WATER_HEAD_SCALE;
        float tw = virtualWaterLevel(stores, mergeSurface);
        double targetHead = surfaceTop(level, mergeSurface) + tw * WATER_HEAD_SCALE;
        float drop = (float) (currentHead - targetHead);
        int edx = mergeSurface.getX() - source.getX();
        int edz = mergeSurface.getZ() - source.getZ();
        float dist = gridDistance(edx, edz);
        float dirX = edx / dist;
        float dirZ = edz / dist;
        float capacity = Math.max(0.08F, 1.0F - tw);
        float weight = Math.max(primary.weight * 0.88F, 0.055F);

        return new FlowTarget(mergeSurface, drop, weight, capacity, false, drop < 0.05F, isStepDown(level, source, mergeSurface), false, dirX, dirZ, dist);
    }

    /**
     * Returns 0 unless the source and stream flow directions agree by a dot product of at least
     * 0.45, about 63 degrees. Joining from the side scores higher than head on: with full
     * agreement, a route at right angles gives 1 * (0.85 + 0.95) = 1.8, while a route along the
     * flow gives 0.85 + 0.25 = 1.1.
     */
    private double sameDirectionStreamScore(Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                            BlockPos source,
                                            WaterData sourceData,
                                            BlockPos streamPos,
                                            float routeDirX,
                                            float routeDirZ) {
        WaterData streamData = waterData(stores, streamPos);

        if (sourceData == null || streamData == null || streamPos.asLong() == source.asLong()) {
            return 0.0D;
        }

        FlowVector sourceFlow = flowVectorFor(source, sourceData, sourceData.microSlopeX, sourceData.microSlopeZ);

        if (sourceFlow.lengthSq() < 0.01F) {
            sourceFlow = flowVectorFor(source, sourceData, routeDirX, routeDirZ);
        }

        FlowVector streamFlow = flowVectorFor(streamPos, streamData, sourceFlow.x(), sourceFlow.z());

        if (sourceFlow.lengthSq() < 0.01F || streamFlow.lengthSq() < 0.01F) {
            return 0.0D;
        }

        float sameDirection = sourceFlow.x() * streamFlow.x() + sourceFlow.z() * streamFlow.z();

        if (sameDirection < 0.45F) {
            return 0.0D;
        }

        FlowVector route = normalize(routeDirX, routeDirZ);
        float lateral = route.lengthSq() > 0.0F
                ? Math.abs(sourceFlow.x() * route.z() - sourceFlow.z() * route.x())
                : 0.0F;
        float downstream = route.lengthSq() > 0.0F
                ? Math.max(0.0F, sourceFlow.x() * route.x() + sourceFlow.z() * route.z())
                : 0.0F;

        return sameDirection * (0.85D + lateral * 0.95D + downstream * 0.25D);
    }

    /**
     * Picks the first usable direction from: current velocity, direction toward the stored target,
     * micro slope, then the fallback. Every candidate is normalised, so the 0.01 test only
     * separates real directions from ZERO.
     */
    private FlowVector flowVectorFor(BlockPos pos, WaterData data, float fallbackX, float fallbackZ) {
        if (data == null) {
            return normalize(fallbackX, fallbackZ);
        }

        FlowVector velocity = normalize(data.velocityX, data.velocityZ);

        if (velocity.lengthSq() >= 0.01F) {
            return velocity;
        }

        if (data.flowTarget != Long.MIN_VALUE) {
            BlockPos target = BlockPos.of(data.flowTarget);
            FlowVector targetDir = normalize(target.getX() - pos.getX(), target.getZ() - pos.getZ());

            if (targetDir.lengthSq() >= 0.01F) {
                return targetDir;
            }
        }

        FlowVector micro = normalize(data.microSlopeX, data.microSlopeZ);

        return micro.lengthSq() >= 0.01F ? micro : normalize(fallbackX, fallbackZ);
    }

    /**
     * Returns a unit vector, or ZERO when the length is under 0.001, so callers never divide by a
     * near-zero length.
     */
    private FlowVector normalize(float x, float z) {
        float len = (float) Math.sqrt(x * x + z * z);

        return len > 0.001F ? new FlowVector(x / len, z / len) : FlowVector.ZERO;
    }

    /**
     * Walks the route to the primary target, starting after the source, and returns the first
     * target built at a joinable stream cell on or near a hop. The target thus moves to the
     * earliest stream the water would meet. Sinks and water bodies are kept as they are, and so is
     * any target whose route is missing, for example when the search budget is spent.
     */
    private FlowTarget applyForwardStreamMerge(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                               BlockPos source, WaterData sourceData, FlowTarget primary, RainfallConfig config) {
        if (primary == null || primary.sink || primary.waterBody) {
            return primary;
        }

        List<BlockPos> route = findVisualFlowRoute(level, stores, source, primary.pos);

        if (route == null || route.size() < 2) {
            return primary;
        }

        for (int i = 1; i < route.size(); i++) {
            BlockPos hop = route.get(i);
            BlockPos mergeSurface = findForwardMergeSurface(level, stores, source, sourceData, hop, primary);

            if (mergeSurface == null) {
                continue;
            }

            FlowTarget merged = targetForPosition(level, stores, source, mergeSurface, sourceData, config);

            if (merged == null) {
                merged = buildMergeHopFlowTarget(level, stores, source, sourceData, mergeSurface, primary);
            }

            if (merged == null || isTrivialAdjacentPuddleDrain(stores, source, merged)) {
                continue;
            }

            return merged;
        }

        return primary;
    }

    /**
     * The hop itself wins if it is joinable. Otherwise cells within Manhattan distance 3 of the
     * hop are scored; there are 24 of them, each needing a route search. Example: strength 1,
     * direction score 1.1, lateral distance 2 and an existing stream running along the primary
     * direction give 2 + 0.65 + 5.5 - 0.72 + 2.2 = 9.63.
     */
    private BlockPos findForwardMergeSurface(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                             BlockPos source, WaterData sourceData,
                                             BlockPos routeHop, FlowTarget primary) {
        if (isForwardStreamJoinCell(stores, source, routeHop)) {
            return routeHop;
        }

        BlockPos best = null;
        double bestScore = 0.0D;
        int routeDx = routeHop.getX() - source.getX();
        int routeDz = routeHop.getZ() - source.getZ();
        float routeDist = Math.max(1.0F, gridDistance(routeDx, routeDz));
        float routeDirX = routeDx / routeDist;
        float routeDirZ = routeDz / routeDist;
        double routeTop = surfaceTop(level, routeHop);

        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                int lateralDistance = Math.abs(dx) + Math.abs(dz);

                if (lateralDistance == 0 || lateralDistance > 3) {
                    continue;
                }

                BlockPos candidate = findKnownSurfaceNear(stores, routeHop.offset(dx, 0, dz));

                if (candidate == null || candidate.asLong() == source.asLong()) {
                    continue;
                }

                if (!isForwardStreamJoinCell(stores, source, candidate)) {
                    continue;
                }

                if (Math.abs(surfaceTop(level, candidate) - routeTop) > 1.35D) {
                    continue;
                }

                List<BlockPos> mergeRoute = findVisualFlowRoute(level, stores, source, candidate);

                if (mergeRoute == null || mergeRoute.size() < 2 || !isOrthogonalRoute(mergeRoute)) {
                    continue;
                }

                double sameDirection = sameDirectionStreamScore(stores, source, sourceData, candidate, routeDirX, routeDirZ);
                double strength = virtualStreamStrength(stores, candidate);
                double score = 2.0D + strength * 0.65D + sameDirection * 5.0D - Math.max(0.0D, lateralDistance - 1.0D) * 0.72D;
                WaterData cd = waterData(stores, candidate);

                if (cd != null && cd.flowTarget != Long.MIN_VALUE) {
                    BlockPos downstream = BlockPos.of(cd.flowTarget);
                    FlowVector existingDir = normalize(downstream.getX() - candidate.getX(), downstream.getZ() - candidate.getZ());

                    if (existingDir.lengthSq() >= 0.01F) {
                        float along = existingDir.x() * primary.dirX + existingDir.z() * primary.dirZ;

                        // Skip streams that flow against the primary direction
                        if (along < -0.20F) {
                            continue;
                        }

                        score += Math.max(0.0F, along) * 2.2D;
                    }
                }

                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        return best;
    }

    /**
     * Finds up to two drain targets for a visual cell. Weak cells return nothing. A nearby stream
     * to merge into wins outright unless the source is very large. Otherwise straight rays are
     * scanned step by step for vanilla water, then drop surfaces, then level ground, each needing
     * a cardinal route. A regional low bowl is added, the heaviest targets are kept, and local
     * puddle spills are dropped.
     */
    private List<FlowTarget> collectVisualDrainTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                                       BlockPos pos, WaterData data, RainfallConfig config, StepCounters counters) {
        double currentHead = surfaceTop(level, pos) + data.level * WATER_HEAD_SCALE;
        List<FlowTarget> targets = new ArrayList<>(10);

        // activeStream widens the search, enables the longer offsets and raises the validation
        // limit.
        boolean activeStream = data.streamFlux > 0.65F || data.corridorStrength > 0.24F || data.streamProgress > 0.18F;
        boolean matureWater = data.level >= 0.10F || data.surfaceArea >= 0.28F || activeStream || data.debugInflow >= 0.036F;

        // A weak cell still searches when last step's inflow was at least 0.025, so water arriving
        // in a dry spot can keep moving.
        if (!matureWater && data.debugInflow < 0.025F) {
            return targets;
        }

        counters.streamSourcesChecked++;

        int configuredDistance = Math.max(10, Math.min(48, config.visualStreamSearchRadius));
        boolean largeSource = data.surfaceArea >= 0.44F && data.level >= config.streamFormationThreshold;
        // Active streams search the configured radius (10..48), large sources up to 32 and the
        // rest up to 16 blocks.
        int maxDistance = activeStream
                ? configuredDistance
                : largeSource ? Math.min(32, configuredDistance) : Math.min(16, configuredDistance);
        FlowTarget nearbyStream = findNearbyStreamMergeTarget(level, stores, pos, data, currentHead, maxDistance);

        if (nearbyStream != null && !isUnhelpfulLocalPuddleTarget(stores, pos, nearbyStream)) {
            FlowTarget mergeTarget = strongerMergeTarget(nearbyStream, 4.4F);
            targets.add(mergeTarget);
            counters.streamTargetsFound++;

            if (data.surfaceArea < 0.82F || data.streamFlux < 0.95F) {
                // A merge target is the only option unless the source has area at least 0.82 and
                // flux at least 0.95.
                return List.of(mergeTarget);
            }
        }

        int validations = 0;
        // Each kind of target that needs a route uses one validation; weak sources get 2..5 and
        // others 4..8.
        int maxValidations = !activeStream && !largeSource
                ? Math.max(2, Math.min(5, config.maxRouteValidationsPerCell))
                : Math.max(4, Math.min(8, config.maxRouteValidationsPerCell * 2));
        int[][] offsets = activeStream || data.level >= config.flatFlowLevel
                ? VISUAL_FLOW_OFFSETS
                : CARDINAL_FLOW_OFFSETS;

        for (int[] offset : offsets) {
            for (int step = 2; step <= maxDistance; step++) {
                // Once validations run out the scan stops and keeps the heaviest one or two found
                // so far, two only for very large flux or area.
                if (validations >= maxValidations) {
                    List<FlowTarget> pickedEarly = new ArrayList<>(selectStrongTargets(targets, data.streamFlux >= 5.0F || data.surfaceArea >= 0.72F ? 2 : 1));

                    int before = pickedEarly.size();
                    pickedEarly.removeIf(t -> isUnhelpfulLocalPuddleTarget(stores, pos, t));
                    counters.streamTargetsRejected += before - pickedEarly.size();

                    return pickedEarly;
                }

                BlockPos candidateColumn = pos.offset(offset[0] * step, 0, offset[1] * step);
                int dx = candidateColumn.getX() - pos.getX();
                int dz = candidateColumn.getZ() - pos.getZ();
                float distanceCost = gridDistance(dx, dz);

                // Longer offsets are multiplied by the step, so {0, -3} at step 6 is 18 blocks out
                // and is skipped when that passes maxDistance.
                if (distanceCost > maxDistance) {
                    continue;
                }

                if (Math.abs(dx) > 0 && Math.abs(dz) > 0) {
                    continue;
                }

                float dirX = dx / distanceCost;
                float dirZ = dz / distanceCost;
                float alignment = Math.max(0.0F, data.velocityX * dirX + data.velocityZ * dirZ);
                float curve = Math.max(0.0F, data.microSlopeX * dirX + data.microSlopeZ * dirZ);
                // Farther steps are preferred more: step 10 with corridor 0.2 gives 0.72 +
                // min(0.95, 0.45 + 0.11) = 1.28.
                float distancePreference = 0.72F + Math.min(0.95F, step * 0.045F + data.corridorStrength * 0.55F);
                BlockPos waterSink = findVanillaWaterSinkNear(level, candidateColumn);

                if (waterSink != null) {
                    if (!shouldValidateVisualRoute(data, distanceCost, step, true)) {
                        continue;
                    }

                    validations++;
                    List<BlockPos> route = findVisualFlowRoute(level, stores, pos, waterSink);

                    if (route == null || route.size() <= 1 || !isOrthogonalRoute(route)) {
                        continue;
                    }

                    // The route end is the shoreline block actually reached, which may differ from
                    // the sink the column scan found.
                    BlockPos shorelineSink = route.get(route.size() - 1);
                    int sinkDx = shorelineSink.getX() - pos.getX();
                    int sinkDz = shorelineSink.getZ() - pos.getZ();
                    float sinkDistance = gridDistance(sinkDx, sinkDz);
                    float sinkDirX = sinkDx / sinkDistance;
                    float sinkDirZ = sinkDz / sinkDistance;
                    // Measured to the fluid block's Y rather than a surface top, so a stream into
                    // water at the same height has a drop of about one block.
                    float drop = (float) (currentHead - shorelineSink.getY());

                    if (drop <= -0.03F) {
                        continue;
                    }

                    float routeDistancePreference = 0.72F + Math.min(0.95F, (route.size() - 1) * 0.045F + data.corridorStrength * 0.55F);
                    // Sinks dominate: drop 1.2 over an 8-point route with no alignment gives 1.36
                    // * 1.035 * 1.8, about 2.53.
                    float weight = (0.16F + Math.max(0.0F, drop)) * routeDistancePreference * (1.80F + alignment + curve);
                    targets.add(new FlowTarget(shorelineSink, drop, weight, Math.max(0.12F, data.level), true, drop < 0.05F, isStepDown(level, pos, shorelineSink), true, sinkDirX, sinkDirZ, sinkDistance));
                    counters.streamTargetsFound++;
                    continue;
                }

                BlockPos dropSurface = findDropSurfaceBelow(level, pos, candidateColumn);

                if (dropSurface != null) {
                    if (!shouldValidateVisualRoute(data, distanceCost, step, true)) {
                        continue;
                    }

                    validations++;
                    List<BlockPos> route = findVisualFlowRoute(level, stores, pos, dropSurface);

                    if (route == null || route.size() <= 1 || !isOrthogonalRoute(route)) {
                        continue;
                    }

                    BlockPos endpoint = route.get(route.size() - 1);
                    boolean joinsStream = isRouteStreamMergeEnd(stores, pos, endpoint);
                    float targetWaterLevel = virtualWaterLevel(stores, endpoint);
                    float drop = (float) (currentHead - surfaceTop(level, endpoint));

                    // A near-level drop still counts when the end already holds water or is a
                    // stream.
                    boolean weakCatchment = targetWaterLevel > 0.035F || joinsStream;

                    if (drop <= -0.02F || (drop <= 0.012F && !weakCatchment)) {
                        continue;
                    }

                    int endDx = endpoint.getX() - pos.getX();
                    int endDz = endpoint.getZ() - pos.getZ();
                    float endDistance = gridDistance(endDx, endDz);
                    float endDirX = endDx / endDistance;
                    float endDirZ = endDz / endDistance;
                    float storageCapacity = Math.max(0.08F, 1.0F - targetWaterLevel);
                    double sameDirection = joinsStream ? sameDirectionStreamScore(stores, pos, data, endpoint, endDirX, endDirZ) : 0.0D;
                    float mergeBoost = joinsStream
                            ? 4.20F + Math.min(2.15F, virtualStreamStrength(stores, endpoint) * 0.42F) + (float) sameDirection * 4.40F
                            : 1.0F;
                    // Joining a stream multiplies the weight by at least 4.2, so nearby streams
                    // draw runoff in.
                    float weight = (Math.max(0.035F, drop) + 0.18F) * storageCapacity * distancePreference * (1.35F + alignment + curve) * mergeBoost;
                    targets.add(new FlowTarget(endpoint, drop, weight, storageCapacity, false, false, isStepDown(level, pos, endpoint), false, endDirX, endDirZ, endDistance));
                    counters.streamTargetsFound++;
                    continue;
                }

                BlockPos surface = findSolidSurfaceNear(level, candidateColumn);

                if (surface == null) {
                    continue;
                }

                float targetWaterLevel = virtualWaterLevel(stores, surface);
                double targetHead = surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE;
                float physicalDrop = (float) (currentHead - targetHead);
                float effectiveDrop = effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
                // A wet target beyond the local radius counts as joining a puddle, even on level
                // ground.
                boolean joinsPuddle = targetWaterLevel >= 0.14F && distanceCost > VISUAL_ROUTE_LOCAL_PUDDLE_REJECT_RADIUS;
                boolean flatFlow = physicalDrop > -0.055F
                        && effectiveDrop > -0.01F
                        && data.level >= 0.14F
                        && step >= 3;

                // Ordinary ground needs a drop above 0.025 unless it qualifies as flat flow or a
                // puddle join.
                if (physicalDrop <= 0.025F && !flatFlow && !joinsPuddle) {
                    continue;
                }

                if (!shouldValidateVisualRoute(data, distanceCost, step, joinsPuddle)) {
                    continue;
                }

                validations++;
                List<BlockPos> route = findVisualFlowRoute(level, stores, pos, surface);

                if (route == null || route.size() < 2 || !isOrthogonalRoute(route)) {
                    continue;
                }

                BlockPos endpoint = route.get(route.size() - 1);
                boolean joinsStream = isRouteStreamMergeEnd(stores, pos, endpoint);

                // Retarget onto the stream cell the route ends in
                if (joinsStream) {
                    surface = endpoint;
                    targetWaterLevel = virtualWaterLevel(stores, surface);
                    targetHead = surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE;
                    physicalDrop = (float) (currentHead - targetHead);
                    effectiveDrop = effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
                }

                float storageCapacity = Math.max(0.06F, 1.0F - targetWaterLevel);
                float basin = 1.0F + localDepressionScore(level, surface) * 0.35F;
                int endDx = surface.getX() - pos.getX();
                int endDz = surface.getZ() - pos.getZ();
                float endDistance = gridDistance(endDx, endDz);
                float endDirX = endDx / endDistance;
                float endDirZ = endDz / endDistance;
                double sameDirection = joinsStream ? sameDirectionStreamScore(stores, pos, data, surface, endDirX, endDirZ) : 0.0D;
                float convergence = joinsStream
                        ? 4.60F + Math.min(2.00F, virtualStreamStrength(stores, surface) * 0.40F) + (float) sameDirection * 4.20F
                        : joinsPuddle ? 1.70F + Math.min(0.60F, targetWaterLevel) : 1.0F;
                // Example: effective drop 0.1, end distance 6, capacity 0.9, depression score 0.2
                // and no alignment give 0.155 / 3.3 * 0.9 * 1.07, about 0.045.
                float weight = Math.max(0.015F, effectiveDrop + 0.055F)
                        / Math.max(1.0F, endDistance * 0.55F) * storageCapacity * convergence * basin * distancePreference * (1.0F + alignment * 0.55F + curve * 0.45F);

                // Basin cells and strongly sunken ground get 60 percent more weight.
                if ((waterData(stores, surface) != null && (waterData(stores, surface).flags & WaterData.FLAG_BASIN) != 0)
                        || localDepressionScore(level, surface) > 0.25F) {
                    weight *= 1.60F;
                }

                if (joinsStream) {
                    weight *= 2.35F + (float) sameDirection * 1.15F;
                }

                targets.add(new FlowTarget(surface, physicalDrop, weight, storageCapacity, false, flatFlow, isStepDown(level, pos, surface), false, endDirX, endDirZ, endDistance));
                counters.streamTargetsFound++;
            }
        }

        // The bowl search runs on every path that reaches here, so a clear low point can compete
        // with the ray targets.
        appendRegionalLowBowlTargets(level, stores, pos, data, targets, currentHead, maxDistance, counters);

        List<FlowTarget> picked = new ArrayList<>(selectStrongTargets(targets, pickVisualDrainTargetKeepCount(data)));

        int before = picked.size();
        picked.removeIf(t -> isUnhelpfulLocalPuddleTarget(stores, pos, t));
        counters.streamTargetsRejected += before - picked.size();
        return picked;
    }

    /**
     * Very large, strongly flowing cells keep two targets so a branch can form; all others keep
     * one.
     */
    private static int pickVisualDrainTargetKeepCount(WaterData data) {
        return data.surfaceArea >= 0.86F && data.streamFlux > 1.10F ? 2 : 1;
    }

    /**
     * Copies the target with only its weight multiplied; a 4.4 factor lets a stream merge outweigh
     * ordinary drains.
     */
    private FlowTarget strongerMergeTarget(FlowTarget target, float multiplier) {
        return new FlowTarget(target.pos, target.drop, target.weight * multiplier, target.capacity,
                target.sink, target.flatFlow, target.waterfall, target.waterBody, target.dirX, target.dirZ,
                target.distance
        );
    }

    /**
     * Scans the two axes through the source, 7 blocks out or 10 for large or flowing cells, capped
     * at maxDistance + 3. It keeps the lowest head that is at least 0.05 below the source; each
     * new best must be another 0.02 lower. A reachable end with a drop of at least 0.03 is added
     * with weight (drop + 0.12) * capacity * (1.15 + depression): drop 0.3 into a dry flat end
     * gives 0.48.
     */
    private void appendRegionalLowBowlTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                              BlockPos pos, WaterData data, List<FlowTarget> targets,
                                              double currentHead, int maxDistance, StepCounters counters) {
        BlockPos bestSurface = null;
        double bestHead = Double.MAX_VALUE;
        int radius = Math.min(maxDistance + 3, data.surfaceArea >= 0.44F || data.streamFlux > 0.55F ? 10 : 7);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only columns on the two axes through the source are sampled.
                if (Math.abs(dx) > 0 && Math.abs(dz) > 0) {
                    continue;
                }
                if (gridDistance(dx, dz) > maxDistance + 2.5F) {
                    continue;
                }

                BlockPos surface = findSolidSurfaceNear(level, pos.offset(dx, 0, dz));
                if (surface == null) {
                    continue;
                }

                float tw = virtualWaterLevel(stores, surface);
                double head = surfaceTop(level, surface) + tw * WATER_HEAD_SCALE;
                if (head >= currentHead - 0.05D || head >= bestHead - 0.02D) {
                    continue;
                }

                bestHead = head;
                bestSurface = surface;
            }
        }

        if (bestSurface == null) {
            return;
        }

        List<BlockPos> route = findVisualFlowRoute(level, stores, pos, bestSurface);
        if (route == null || route.size() < 2 || !isOrthogonalRoute(route)) {
            return;
        }

        BlockPos endpoint = route.get(route.size() - 1);
        float tw = virtualWaterLevel(stores, endpoint);
        float drop = (float) (currentHead - (surfaceTop(level, endpoint) + tw * WATER_HEAD_SCALE));
        if (drop < 0.03F) {
            return;
        }

        int endDx = endpoint.getX() - pos.getX();
        int endDz = endpoint.getZ() - pos.getZ();
        float endDistance = gridDistance(endDx, endDz);
        float endDirX = endDx / endDistance;
        float endDirZ = endDz / endDistance;
        float storageCapacity = Math.max(0.10F, 1.0F - tw);
        float weight = (drop + 0.12F) * storageCapacity * (1.15F + localDepressionScore(level, endpoint));

        targets.add(new FlowTarget(endpoint, drop, weight, storageCapacity,
                false, drop < 0.09F, isStepDown(level, pos, endpoint), false,
                endDirX, endDirZ, endDistance
        ));
        counters.streamTargetsFound++;
    }

    /**
     * Strong targets are always validated. Otherwise the allowed reach shrinks with the source:
     * active streams up to step 24 or distance 18, large sources 16 or 12, medium ones 10 or 8,
     * and small ones only when both step is at most 7 and distance at most 6.5.
     */
    private boolean shouldValidateVisualRoute(WaterData data, float distanceCost, int step, boolean strongTarget) {
        if (strongTarget) {
            return true;
        }

        boolean activeStream = data.streamFlux > 0.65F || data.corridorStrength > 0.24F || data.streamProgress > 0.18F;
        boolean largeSource = data.level >= MATURE_PUDDLE_LEVEL || data.surfaceArea >= 0.48F;
        boolean mediumSource = data.level >= 0.12F || data.surfaceArea >= 0.30F || data.debugInflow >= 0.030F;

        if (activeStream) {
            return step <= 24 || distanceCost <= 18.0F;
        }

        if (largeSource) {
            return step <= 16 || distanceCost <= 12.0F;
        }

        if (mediumSource) {
            return step <= 10 || distanceCost <= 8.0F;
        }

        return step <= 7 && distanceCost <= 6.5F;
    }

    /**
     * Skipped when the source is weak on all four measures. It scans a square of radius 5..16 for
     * stored stream cells and checks routes to at most 12 of them, or 20 for strong sources. Score
     * favours agreeing directions and shrinks less with distance when they agree: strength 1,
     * direction 1.5, drop 0.2 at distance 6 scores 18.25 / 1.32 = 13.8, while direction 0 scores
     * 6.55 / 2.04 = 3.2.
     */
    private FlowTarget findNearbyStreamMergeTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                                   BlockPos pos, WaterData sourceData, double currentHead, int maxDistance) {
        if (sourceData.level < 0.12F && sourceData.surfaceArea < 0.32F && sourceData.streamFlux < 0.45F && sourceData.corridorStrength < 0.20F) {
            return null;
        }

        int radius = Math.min(16, Math.max(5, maxDistance));
        FlowTarget bestTarget = null;
        double bestScore = 0.0D;
        int routeChecks = 0;
        int routeCheckLimit = sourceData.streamFlux > 0.65F || sourceData.surfaceArea >= 0.44F ? 20 : 12;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (routeChecks >= routeCheckLimit) {
                    return bestTarget;
                }

                if (dx == 0 && dz == 0) {
                    continue;
                }

                float distance = gridDistance(dx, dz);
                if (distance > radius) {
                    continue;
                }

                BlockPos candidate = findKnownSurfaceNear(stores, pos.offset(dx, 0, dz));
                if (candidate == null || !isRouteStreamMergeEnd(stores, pos, candidate)) {
                    continue;
                }
                routeChecks++;
                List<BlockPos> route = findVisualFlowRoute(level, stores, pos, candidate);
                if (route == null || route.size() < 2) {
                    continue;
                }

                BlockPos endpoint = route.get(route.size() - 1);
                float strength = Math.max(0.35F, virtualStreamStrength(stores, endpoint));
                float targetWaterLevel = virtualWaterLevel(stores, endpoint);
                float drop = (float) (currentHead - (surfaceTop(level, endpoint) + targetWaterLevel * WATER_HEAD_SCALE));
                if (drop < -0.09F && sourceData.level < 0.16F) {
                    continue;
                }

                int endDx = endpoint.getX() - pos.getX();
                int endDz = endpoint.getZ() - pos.getZ();
                float endDistance = gridDistance(endDx, endDz);
                float dirX = endDx / endDistance;
                float dirZ = endDz / endDistance;
                double sameDirection = sameDirectionStreamScore(stores, pos, sourceData, endpoint, dirX, dirZ);
                double score = (5.2D
                        + strength * 1.05D
                        + sameDirection * 7.8D
                        + Math.max(0.0F, drop) * 1.50D)
                        / Math.max(1.0F, endDistance * (sameDirection > 0.0D ? 0.22F : 0.34F));

                if (score <= bestScore) {
                    continue;
                }

                float capacity = Math.max(0.08F, 1.0F - targetWaterLevel);
                bestScore = score;
                bestTarget = new FlowTarget(endpoint, drop, (float) score, capacity,
                        false, drop < 0.04F, isStepDown(level, pos, endpoint), false,
                        dirX, dirZ, endDistance
                );
            }
        }

        return bestTarget;
    }

    /**
     * Fills data.cachedPath from the merge-aware cache or a new search. A cached failure is
     * evicted first, so the search really runs again. When nothing valid is found the previous
     * cachedPath is left unchanged.
     */
    private void resolveCachedPath(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, long targetPacked, WaterData data, RainfallConfig config) {
        BlockPos target = BlockPos.of(targetPacked);
        if (!level.hasChunkAt(source) || !level.hasChunkAt(target)) {
            return;
        }
        RouteKey key = new RouteKey(source.asLong(), target.asLong(), true);
        List<BlockPos> cached = routeCache.get(key);
        if (cached != null && cached.size() >= 2 && isOrthogonalRoute(cached)) {
            data.cachedPath = cached;
            return;
        }
        if (cached != null && cached.isEmpty()) {
            routeCache.remove(key);
            routeCacheTimestamps.remove(key);
        }

        List<BlockPos> route = findVisualFlowRoute(level, stores, source, target);
        if (route != null && route.size() >= 2 && isOrthogonalRoute(route)) {
            data.cachedPath = route;
        }
    }

    /**
     * Queues a worker route job for a cell with enough water. It stops at the per-step limit, a
     * full backlog, or a job already pending for the same source. The snapshot is read from the
     * world on this thread; the worker sees only the snapshot. Jobs are counted only once a usable
     * snapshot of at least five nodes exists.
     */
    private void submitAsyncRouteJob(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, WaterData data, RainfallConfig config) {
        if (asyncExecutor == null || config.asyncWorkerCount <= 0 || config.maxAsyncJobsPerTick <= 0) {
            return;
        }
        if (asyncJobsSubmittedThisStep >= config.maxAsyncJobsPerTick) {
            return;
        }
        if (pendingAsyncSources.size() >= config.maxAsyncBacklog || completedAsyncRoutes.size() >= config.maxAsyncBacklog) {
            return;
        }
        if (data.level < config.streamFormationThreshold && data.surfaceArea < 0.32F && data.streamFlux < 0.35F) {
            return;
        }

        long sourceKey = source.asLong();
        if (!pendingAsyncSources.add(sourceKey)) {
            return;
        }

        AsyncRouteSnapshot snapshot = captureAsyncRouteSnapshot(level, stores, source, data, config);
        if (snapshot == null || snapshot.nodes.size() < 5) {
            pendingAsyncSources.remove(sourceKey);
            return;
        }

        asyncJobsSubmittedThisStep++;
        asyncExecutor.execute(() -> {
            try {
                AsyncRouteResult result = computeAsyncRoute(snapshot);
                // The backlog limit captured in the snapshot stops workers from growing the result
                // queue past it.
                if (result != null && completedAsyncRoutes.size() < snapshot.maxBacklog) {
                    completedAsyncRoutes.offer(result);
                }
            } finally {
                pendingAsyncSources.remove(sourceKey);
            }
        });
    }

    /**
     * Samples terrain around the source: the source column, then the four straight rays, then
     * square rings of growing size, up to max(64, asyncCellsPerJob) nodes within a radius of
     * 8..34. A column is sampled once even if it yields no node. Radius 20 allows min(48, 38) = 38
     * path steps.
     */
    private AsyncRouteSnapshot captureAsyncRouteSnapshot(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, WaterData data, RainfallConfig config) {
        int radius = Math.max(8, Math.min(34, config.visualStreamSearchRadius));
        int maxNodes = Math.max(64, config.asyncCellsPerJob);
        List<AsyncTerrainNode> nodes = new ArrayList<>(maxNodes);
        Set<Long> sampledColumns = new HashSet<>();
        double sourceTop = surfaceTop(level, source);
        double sourceHead = sourceTop + data.level * WATER_HEAD_SCALE;

        nodes.add(asyncNode(level, stores, source, false, sourceTop));
        sampledColumns.add(terrainKey(source.getX(), source.getZ()));

        // Straight lines out from the source first, then rings of growing size.
        for (Direction direction : HORIZONTAL) {
            for (int step = 1; step <= radius && nodes.size() < maxNodes; step++) {
                BlockPos column = source.relative(direction, step);
                if (sampledColumns.add(terrainKey(column.getX(), column.getZ()))) {
                    appendAsyncNode(level, stores, source, column, sourceTop, nodes);
                }
            }
        }

        outer:
        for (int ring = 1; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    if (nodes.size() >= maxNodes) {
                        break outer;
                    }
                    float distance = gridDistance(dx, dz);
                    if (distance > radius) {
                        continue;
                    }
                    BlockPos column = source.offset(dx, 0, dz);
                    if (sampledColumns.add(terrainKey(column.getX(), column.getZ()))) {
                        appendAsyncNode(level, stores, source, column, sourceTop, nodes);
                    }
                }
            }
        }

        return new AsyncRouteSnapshot(levelKey(level), source.asLong(), source.getX(), source.getY(), source.getZ(),
                sourceTop, sourceHead, radius, Math.min(VISUAL_ROUTE_MAX_STEPS, radius + VISUAL_ROUTE_EXTRA_STEPS), config.maxAsyncBacklog, nodes);
    }

    /**
     * Water near the column is stored as a water-body node at the fluid's Y. Otherwise the surface
     * must be open and no more than 0.72 above the source top, the same limit
     * canTraverseVisualStep uses, so the worker cannot plan a climb the route search would refuse.
     */
    private void appendAsyncNode(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                 BlockPos source, BlockPos column, double sourceTop, List<AsyncTerrainNode> nodes) {
        BlockPos waterSink = findVanillaWaterSinkNear(level, column);
        if (waterSink != null) {
            nodes.add(asyncNode(level, stores, waterSink, true, waterSink.getY()));
            return;
        }

        BlockPos surface = findSolidSurfaceNear(level, column);
        if (surface == null || !isOpenVisualFlowSurface(level, surface)) {
            return;
        }

        double top = surfaceTop(level, surface);
        if (top > sourceTop + 0.72D) {
            return;
        }
        nodes.add(asyncNode(level, stores, surface, false, top));
    }

    /**
     * Water level, stream strength and depression score are fixed at capture time; the worker sees
     * the state from that moment.
     */
    private AsyncTerrainNode asyncNode(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                       BlockPos pos, boolean waterBody, double top) {
        float water = virtualWaterLevel(stores, pos);
        return new AsyncTerrainNode(pos.asLong(), pos.getX(), pos.getY(), pos.getZ(), top, water,
                virtualStreamStrength(stores, pos), localDepressionScore(level, pos), waterBody);
    }

    /**
     * Runs on a worker thread and reads only the snapshot. Destinations must be 3 blocks to the
     * radius away and useful (water body, stream, basin, wet, or a drop above 0.09), and mostly
     * not uphill. Example score: drop 0.3, basin 0.2, water 0.1, distance 10 and a 12-point path
     * give 0.465 + 0.25 + 0.11 + 0.75 + 0.3 = 1.875. The highest score wins.
     */
    private AsyncRouteResult computeAsyncRoute(AsyncRouteSnapshot snapshot) {
        Map<Long, AsyncTerrainNode> byColumn = new HashMap<>();
        for (AsyncTerrainNode node : snapshot.nodes) {
            // putIfAbsent keeps the first node per column, so the source node added first is never
            // replaced.
            byColumn.putIfAbsent(terrainKey(node.x, node.z), node);
        }

        AsyncTerrainNode best = null;
        List<BlockPos> bestPath = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (AsyncTerrainNode node : snapshot.nodes) {
            if (node.pos == snapshot.source) {
                continue;
            }
            int dx = node.x - snapshot.sourceX;
            int dz = node.z - snapshot.sourceZ;
            float distance = gridDistance(dx, dz);
            if (distance < 3.0F || distance > snapshot.radius) {
                continue;
            }

            double targetHead = node.waterBody ? node.y : node.top + node.water * WATER_HEAD_SCALE;
            double drop = snapshot.sourceHead - targetHead;
            boolean usefulDestination = node.waterBody || node.streamStrength > 0.40F || node.basinScore > 0.18F || node.water >= 0.13F || drop > 0.09D;
            if (!usefulDestination || (drop < -0.08D && node.streamStrength < 0.50F)) {
                continue;
            }

            List<BlockPos> path = asyncPath(snapshot, byColumn, node);
            if (path == null || path.size() < 2) {
                continue;
            }

            double score = Math.max(0.0D, drop) * 1.55D
                    + (node.waterBody ? 3.0D : 0.0D)
                    + node.streamStrength * 1.65D
                    + node.basinScore * 1.25D
                    + node.water * 1.10D
                    + Math.min(1.8D, distance * 0.075D)
                    + Math.min(1.2D, path.size() * 0.025D);
            if (drop < 0.03D) {
                score -= 0.35D;
            }
            if (score > bestScore) {
                bestScore = score;
                best = node;
                bestPath = path;
            }
        }

        if (best == null || bestPath == null) {
            return null;
        }

        double drop = snapshot.sourceHead - (best.waterBody ? best.y : best.top + best.water * WATER_HEAD_SCALE);
        return new AsyncRouteResult(snapshot.levelKey, snapshot.source, best.pos, (float) drop, (float) bestScore,
                best.waterBody, best.top < snapshot.sourceTop - 0.60D, bestPath);
    }

    /**
     * Greedy walk with no backtracking: each step takes the unvisited cardinal neighbour in the
     * snapshot with the lowest score, remaining Manhattan distance plus 4.5 per block of rise,
     * minus small downhill, stream and basin bonuses. Rises over 0.56 are refused. A dead end, or
     * not reaching the target within maxSteps, gives null.
     */
    private List<BlockPos> asyncPath(AsyncRouteSnapshot snapshot, Map<Long, AsyncTerrainNode> byColumn, AsyncTerrainNode target) {
        int currentX = snapshot.sourceX;
        int currentZ = snapshot.sourceZ;
        double currentTop = snapshot.sourceTop;
        Set<Long> visited = new HashSet<>();
        List<BlockPos> path = new ArrayList<>();
        visited.add(terrainKey(currentX, currentZ));
        path.add(BlockPos.of(snapshot.source));

        for (int step = 0; step < snapshot.maxSteps; step++) {
            if (currentX == target.x && currentZ == target.z) {
                return path;
            }

            AsyncTerrainNode best = null;
            double bestScore = Double.POSITIVE_INFINITY;
            for (Direction direction : HORIZONTAL) {
                int nextX = currentX + direction.getStepX();
                int nextZ = currentZ + direction.getStepZ();
                long key = terrainKey(nextX, nextZ);
                if (visited.contains(key)) {
                    continue;
                }
                AsyncTerrainNode node = byColumn.get(key);
                if (node == null) {
                    continue;
                }
                double uphill = Math.max(0.0D, node.top - currentTop);
                if (uphill > 0.56D) {
                    continue;
                }
                int remaining = Math.abs(node.x - target.x) + Math.abs(node.z - target.z);
                double downhill = Math.max(0.0D, currentTop - node.top);
                double score = remaining + uphill * 4.5D - Math.min(0.65D, downhill * 0.35D) - node.streamStrength * 0.45D - node.basinScore * 0.20D;
                if (score < bestScore) {
                    bestScore = score;
                    best = node;
                }
            }

            if (best == null) {
                return null;
            }

            currentX = best.x;
            currentZ = best.z;
            currentTop = best.top;
            visited.add(terrainKey(currentX, currentZ));
            path.add(BlockPos.of(best.pos));
        }

        return currentX == target.x && currentZ == target.z ? path : null;
    }

    // Packs a column's x and z coordinates into one key.
    private long terrainKey(int x, int z) {
        // x fills the high 32 bits and z's low 32 bits are masked in, so every (x, z) pair gets a
        // distinct key: x 1, z -1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ ((long) z & 0xffffffffL);
    }

    /**
     * Restores the previous target when the old stream still shows progress above 0.012 or
     * corridor above 0.045. Land targets need a matching cached path or a new route. If no land is
     * left, water near the old target becomes a sink at the route's shoreline. Weight comes from
     * the old stream values plus any positive drop; a trivial adjacent spill is refused.
     */
    private FlowTarget restoreVisualTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, WaterData data, long previousFlowTarget, float previousStreamProgress, float previousCorridor, @Nullable List<BlockPos> previousCachedPath) {
        // && binds tighter than ||, so this returns null for no target, or when both progress and
        // corridor are faded.
        if (previousFlowTarget == Long.MIN_VALUE || previousStreamProgress <= 0.012F && previousCorridor <= 0.045F) {
            return null;
        }

        BlockPos targetPos = BlockPos.of(previousFlowTarget);
        if (!level.hasChunkAt(targetPos)) {
            return null;
        }

        boolean cachedPathValid = isCachedPathFor(previousCachedPath, pos, previousFlowTarget);
        BlockPos surface = findSolidSurfaceNear(level, targetPos);
        boolean sink = false;
        boolean waterBody = false;
        if (surface == null) {
            BlockPos waterSink = findVanillaWaterSinkNear(level, targetPos);
            if (waterSink == null) {
                return null;
            }
            List<BlockPos> route = cachedPathValid ? previousCachedPath : findVisualFlowRoute(level, stores, pos, waterSink);
            if (route == null || route.size() < 2 || !isOrthogonalRoute(route)) {
                return null;
            }
            surface = route.get(route.size() - 1);
            sink = true;
            waterBody = true;
        } else if (!cachedPathValid && findVisualFlowRoute(level, stores, pos, targetPos) == null) {
            return null;
        }

        int dx = surface.getX() - pos.getX();
        int dz = surface.getZ() - pos.getZ();
        float distance = gridDistance(dx, dz);
        float dirX = dx / distance;
        float dirZ = dz / distance;
        float targetWaterLevel = virtualWaterLevel(stores, surface);
        float drop = (float) (surfaceTop(level, pos) + data.level * WATER_HEAD_SCALE - (sink ? surface.getY() : surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE));
        float capacity = Math.max(0.06F, 1.0F - targetWaterLevel);
        float weight = Math.max(0.05F, previousCorridor + previousStreamProgress + Math.max(0.0F, drop));
        FlowTarget restored = new FlowTarget(surface, drop, weight, capacity, sink, drop < 0.05F, isStepDown(level, pos, surface), waterBody, dirX, dirZ, distance);
        if (isTrivialAdjacentPuddleDrain(stores, pos, restored)) {
            return null;
        }
        return restored;
    }

    /**
     * Immutable copy of one sampled column. top is the surface top, or the fluid's Y for water
     * bodies; water, streamStrength and basinScore are copied from capture time.
     */
    private record AsyncTerrainNode(long pos, int x, int y, int z, double top, float water, float streamStrength,
                                    float basinScore, boolean waterBody) {
    }

    /**
     * Everything a worker needs: source position and heights, search radius, step limit, and the
     * backlog limit captured at submission.
     */
    private record AsyncRouteSnapshot(String levelKey, long source, int sourceX, int sourceY, int sourceZ,
                                      double sourceTop, double sourceHead, int radius, int maxSteps, int maxBacklog,
                                      List<AsyncTerrainNode> nodes) {
    }

    /**
     * Last fallback: keeps the old target without any route check, as long as the stream still has
     * progress of at least 0.035 and either flux of 0.18 or corridor of 0.08. Water near an old
     * land target turns it into a sink measured at the fluid's Y.
     */
    private FlowTarget keepPreviousVisualTarget(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            BlockPos pos,
            WaterData data,
            long previousFlowTarget,
            float previousStreamProgress,
            float previousFlux,
            float previousCorridor) {
        if (previousFlowTarget == Long.MIN_VALUE
                || previousStreamProgress < 0.035F
                || previousFlux < 0.18F && previousCorridor < 0.08F) {
            return null;
        }
        BlockPos targetPos = BlockPos.of(previousFlowTarget);
        if (!level.hasChunkAt(targetPos)) {
            return null;
        }
        BlockPos surface = findSolidSurfaceNear(level, targetPos);
        boolean waterBody = false;
        boolean sink = false;
        if (surface == null) {
            surface = findVanillaWaterSinkNear(level, targetPos);
            waterBody = surface != null;
            sink = waterBody;
        }
        if (surface == null || !isOpenVisualFlowSurface(level, surface)) {
            return null;
        }
        int dx = surface.getX() - pos.getX();
        int dz = surface.getZ() - pos.getZ();
        float distance = gridDistance(dx, dz);
        float dirX = dx / distance;
        float dirZ = dz / distance;
        float targetWaterLevel = waterBody ? 0.0F : virtualWaterLevel(stores, surface);
        float drop = (float) ((surfaceTop(level, pos) + data.level * WATER_HEAD_SCALE)
                - (waterBody ? surface.getY() : (surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE)));
        float capacity = Math.max(0.06F, 1.0F - targetWaterLevel);
        float weight = Math.max(0.045F, previousCorridor * 0.80F + previousStreamProgress * 0.55F + Math.max(0.0F, drop));
        return new FlowTarget(surface, drop, weight, capacity, sink, drop < 0.05F, isStepDown(level, pos, surface), waterBody, dirX, dirZ, distance);
    }

    /**
     * True only for a path of at least two points that starts at source, ends at target and moves
     * one cardinal block per point.
     */
    private boolean isCachedPathFor(@Nullable List<BlockPos> path, BlockPos source, long target) {
        return path != null
                && path.size() >= 2
                && path.get(0).equals(source)
                && path.get(path.size() - 1).asLong() == target
                && isOrthogonalRoute(path);
    }

    /**
     * Uses the non-merge-aware cache key, since no stores are passed.
     */
    private boolean isVisualPathClear(Level level, BlockPos source, BlockPos target) {
        return findVisualFlowRoute(level, source, target) != null;
    }

    private List<BlockPos> findVisualFlowRoute(Level level, BlockPos source, BlockPos target) {
        return findVisualFlowRoute(level, null, source, target);
    }

    /**
     * Cache hits, including cached failures, cost no budget. A miss runs one search and caches its
     * result, with failure stored as an empty list. Once the step's budget is spent it returns
     * null without caching, which callers treat the same as "no route".
     */
    private List<BlockPos> findVisualFlowRoute(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos target) {
        boolean mergeAware = stores != null;
        RouteKey key = new RouteKey(source.asLong(), target.asLong(), mergeAware);
        List<BlockPos> cached = routeCache.get(key);
        if (cached != null) {
            // An empty cached list marks a search that found no route.
            return cached.isEmpty() ? null : cached;
        }
        if (routeSearchesThisStep >= routeSearchBudgetThisStep) {
            return null;
        }
        routeSearchesThisStep++;
        List<BlockPos> route = computeVisualFlowRoute(level, stores, source, target);
        cacheRoute(key, route == null ? List.of() : route);
        return route;
    }

    /**
     * Drops entries stamped more than 100 ticks before the given time; if more than 768 remain the
     * cache is emptied completely.
     */
    private void expireRouteCache(long gameTime) {
        long cutoff = gameTime - VISUAL_ROUTE_CACHE_TTL_TICKS;
        routeCacheTimestamps.entrySet().removeIf(e -> {
            if (e.getValue() < cutoff) {
                routeCache.remove(e.getKey());
                return true;
            }
            return false;
        });
        if (routeCache.size() > VISUAL_ROUTE_CACHE_LIMIT) {
            routeCache.clear();
            routeCacheTimestamps.clear();
        }
    }

    /**
     * Consumes the dimension's dirty set and drops routes whose source or target lies in a dirty
     * chunk. Routes that only pass through a dirty chunk are kept. Matching uses chunk coordinates
     * alone, since cache keys carry no dimension.
     */
    private void invalidateDirtyRouteCache(String levelKey) {
        Set<Long> dirtyChunks = dirtyChunksByLevel.remove(levelKey);
        if (dirtyChunks == null || dirtyChunks.isEmpty()) {
            return;
        }
        routeCache.keySet().removeIf(key -> dirtyChunks.contains(chunkKey(key.source())) || dirtyChunks.contains(chunkKey(key.target())));
        routeCacheTimestamps.keySet().removeIf(key -> dirtyChunks.contains(chunkKey(key.source())) || dirtyChunks.contains(chunkKey(key.target())));
    }

    private long chunkKey(long packedBlockPos) {
        return new ChunkPos(BlockPos.of(packedBlockPos)).toLong();
    }

    /**
     * The cache is emptied once it reaches the limit, rather than evicting single entries, so an
     * insert can wipe many routes at once.
     */
    private void cacheRoute(RouteKey key, List<BlockPos> route) {
        if (routeCache.size() >= VISUAL_ROUTE_CACHE_LIMIT) {
            routeCache.clear();
            routeCacheTimestamps.clear();
        }
        routeCache.put(key, route);
        routeCacheTimestamps.put(key, lastSimulationGameTime == Long.MIN_VALUE ? 0L : lastSimulationGameTime);
    }

    /**
     * Grid search from source to the target's surface, one cardinal block per step, inside a box
     * padded 5..14 blocks around both ends. Depth is capped at min(48, max(8, manhattan + 36)) and
     * expansions at min(180, max(128, depth * 18)), which is 180 once depth is at least 10. The
     * heuristic is weighted by 1.12, so the search runs faster but the route it finds is not
     * guaranteed to be the cheapest.
     */
    private List<BlockPos> computeVisualFlowRoute(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos target) {
        if (!level.hasChunkAt(source) || !level.hasChunkAt(target) || !isOpenVisualFlowSurface(level, source)) {
            return null;
        }
        BlockPos targetSurface = normalizeVisualRouteTarget(level, source, target);
        if (targetSurface == null) {
            return null;
        }
        if (source.getX() == targetSurface.getX() && source.getZ() == targetSurface.getZ()) {
            // A target in the source's own column gives a one-point route, which callers that need
            // two points reject.
            return List.of(source);
        }
        int manhattan = Math.abs(targetSurface.getX() - source.getX()) + Math.abs(targetSurface.getZ() - source.getZ());
        int maxSteps = Math.min(VISUAL_ROUTE_MAX_STEPS, Math.max(8, manhattan + 36));
        int searchPad = Math.max(5, Math.min(14, maxSteps / 3));
        int minX = Math.min(source.getX(), targetSurface.getX()) - searchPad;
        int maxX = Math.max(source.getX(), targetSurface.getX()) + searchPad;
        int minZ = Math.min(source.getZ(), targetSurface.getZ()) - searchPad;
        int maxZ = Math.max(source.getZ(), targetSurface.getZ()) + searchPad;
        PriorityQueue<RouteSearchNode> open = new PriorityQueue<>(Comparator.comparingDouble(RouteSearchNode::estimated));
        Long2FloatOpenHashMap bestCost = new Long2FloatOpenHashMap();
        bestCost.defaultReturnValue(Float.POSITIVE_INFINITY);
        Map<Long, BlockPos> parent = new HashMap<>();
        Set<Long> closed = new HashSet<>();
        bestCost.put(source.asLong(), 0.0F);
        open.add(new RouteSearchNode(source, 0.0F, visualRouteHeuristic(source, targetSurface), 0));
        int expanded = 0;
        int nodeBudget = Math.min(VISUAL_ROUTE_NODE_BUDGET, Math.max(128, maxSteps * 18));
        // The counter also counts polls of nodes that are already closed, so duplicate queue
        // entries use up the budget too.
        while (!open.isEmpty() && expanded++ < nodeBudget) {
            RouteSearchNode node = open.poll();
            BlockPos current = node.pos();
            long currentKey = current.asLong();
            if (!closed.add(currentKey)) {
                continue;
            }
            if (current.getX() == targetSurface.getX() && current.getZ() == targetSurface.getZ()) {
                return reconstructVisualRoute(parent, source, current);
            }
            if (node.depth() >= maxSteps) {
                continue;
            }
            // Rotate the neighbour order per search and depth so ties do not always favour the same direction.
            int dirOffset = Math.floorMod((int) (source.asLong() ^ targetSurface.asLong() ^ (node.depth() * 31L)), HORIZONTAL.length);
            for (int i = 0; i < HORIZONTAL.length; i++) {
                Direction direction = HORIZONTAL[(i + dirOffset) % HORIZONTAL.length];
                BlockPos column = current.relative(direction);
                if (column.getX() < minX || column.getX() > maxX || column.getZ() < minZ || column.getZ() > maxZ) {
                    continue;
                }
                BlockPos candidate = visualRouteSurfaceAt(level, current, column, targetSurface);
                if (candidate == null) {
                    continue;
                }
                boolean targetColumn = candidate.getX() == targetSurface.getX() && candidate.getZ() == targetSurface.getZ();
                long candidateKey = candidate.asLong();
                if (!targetColumn && closed.contains(candidateKey)) {
                    continue;
                }
                if (!canTraverseVisualStep(level, source, current, candidate, targetSurface)) {
                    continue;
                }
                float stepCost = visualRouteStepCost(level, stores, source, current, candidate, targetSurface);
                if (!Float.isFinite(stepCost)) {
                    continue;
                }
                float newCost = node.cost() + stepCost;
                if (newCost + 0.001F >= bestCost.get(candidateKey)) {
                    continue;
                }
                bestCost.put(candidateKey, newCost);
                parent.put(candidateKey, current);
                float estimated = newCost + visualRouteHeuristic(candidate, targetSurface) * 1.12F;
                if (targetColumn) {
                    // Reaching the target column is favoured in the queue order, so the search
                    // ends as soon as the target is near.
                    estimated -= 1.5F;
                }
                open.add(new RouteSearchNode(candidate.immutable(), newCost, estimated, node.depth() + 1));
            }
        }
        return null;
    }

    private float visualRouteHeuristic(BlockPos pos, BlockPos target) {
        return Math.abs(target.getX() - pos.getX()) + Math.abs(target.getZ() - pos.getZ());
    }

    /**
     * Base cost 1 plus up to 0.06 of noise. Rises cost 3.5 per block plus 1.8 per block above the
     * source; drops save up to 0.70. Stream cells nearby earn a merge bonus, and entering the
     * target column saves 0.65. The floor is 0.18. A one-block step down costs about 0.58; a
     * half-block rise at least 2.75.
     */
    private float visualRouteStepCost(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            BlockPos source,
            BlockPos current,
            BlockPos candidate,
            BlockPos targetSurface) {
        double currentTop = surfaceTop(level, current);
        double candidateTop = surfaceTop(level, candidate);
        double sourceTop = surfaceTop(level, source);
        double uphill = Math.max(0.0, candidateTop - currentTop);
        double downhill = Math.max(0.0, currentTop - candidateTop);
        double sourceRise = Math.max(0.0, candidateTop - sourceTop);
        boolean targetColumn = candidate.getX() == targetSurface.getX() && candidate.getZ() == targetSurface.getZ();
        double mergeBonus = streamMergeScore(stores, source, candidate) * 0.18;
        double noise = Math.abs(signedNoise(candidate, 331)) * 0.06;
        double cost = 1.0 + uphill * 3.50 + sourceRise * 1.80 - Math.min(0.70, downhill * 0.42) - mergeBonus + noise;
        if (targetColumn) {
            cost -= 0.65;
        }
        return (float) Math.max(0.18, cost);
    }

    /**
     * Follows parent links back from the end for at most 82 points and reverses them; it returns
     * null if the source is not reached.
     */
    private List<BlockPos> reconstructVisualRoute(Map<Long, BlockPos> parent, BlockPos source, BlockPos end) {
        ArrayList<BlockPos> route = new ArrayList<>();
        int guard = 0;
        for (BlockPos current = end; current != null && guard++ < 82; current = parent.get(current.asLong())) {
            route.add(current);
            if (current.equals(source)) {
                Collections.reverse(route);
                return route;
            }
        }
        return null;
    }

    /**
     * True for a fluid block other than the source that has open space above.
     */
    private boolean isRouteWaterEnd(Level level, BlockPos source, BlockPos pos) {
        return pos.asLong() != source.asLong()
                && !level.getBlockState(pos).getFluidState().isEmpty()
                && isOpenVisualWaterTarget(level, pos);
    }

    /**
     * A cell counts as a stream to merge into if any of flux, corridor or progress is high, or if
     * it is flowing toward a target with moderate flux.
     */
    private boolean isRouteStreamMergeEnd(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos pos) {
        if (stores == null || pos.asLong() == source.asLong()) {
            return false;
        }
        WaterData data = waterData(stores, pos);
        if (data == null) {
            return false;
        }
        // && binds tighter than ||, so the last clause needs a target, FLAG_STREAM and flux above
        // 0.30 together.
        return data.streamFlux > 0.50F
                || data.corridorStrength > 0.20F
                || data.streamProgress > 0.24F
                || data.flowTarget != Long.MIN_VALUE && (data.flags & WaterData.FLAG_STREAM) != 0 && data.streamFlux > 0.30F;
    }

    /**
     * Scores a stream at the candidate itself (base 4.5) or at one of its cardinal neighbours
     * (base 2.0), each raised by strength and agreement of direction, and returns the best. Cells
     * with no stream nearby score 0.
     */
    private double streamMergeScore(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos pos) {
        if (stores == null || pos.asLong() == source.asLong()) {
            return 0.0;
        }
        WaterData sourceData = waterData(stores, source);
        float dx = pos.getX() - source.getX();
        float dz = pos.getZ() - source.getZ();
        float dist = Math.max(1.0F, gridDistance((int) dx, (int) dz));
        double sameDirection = sameDirectionStreamScore(stores, source, sourceData, pos, dx / dist, dz / dist);
        double best = isRouteStreamMergeEnd(stores, source, pos)
                ? 4.50 + virtualStreamStrength(stores, pos) * 0.45 + sameDirection * 3.20
                : 0.0;
        for (Direction direction : HORIZONTAL) {
            BlockPos neighbor = pos.relative(direction);
            if (isRouteStreamMergeEnd(stores, source, neighbor)) {
                dx = neighbor.getX() - source.getX();
                dz = neighbor.getZ() - source.getZ();
                dist = Math.max(1.0F, gridDistance((int) dx, (int) dz));
                sameDirection = sameDirectionStreamScore(stores, source, sourceData, neighbor, dx / dist, dz / dist);
                best = Math.max(best, 2.00 + virtualStreamStrength(stores, neighbor) * 0.28 + sameDirection * 2.10);
            }
        }
        return best;
    }

    /**
     * The strongest of flux, three times corridor and twice progress: flux 0.4, corridor 0.3 and
     * progress 0.5 give 1.0.
     */
    private float virtualStreamStrength(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        WaterData data = stores == null ? null : waterData(stores, pos);
        if (data == null) {
            return 0.0F;
        }
        return Math.max(data.streamFlux, Math.max(data.corridorStrength * 3.0F, data.streamProgress * 2.0F));
    }

    /**
     * A fluid target counts only with open space above. Otherwise the nearest solid surface within
     * 32 below is used, or failing that the lowest drop surface under the column.
     */
    private BlockPos normalizeVisualRouteTarget(Level level, BlockPos source, BlockPos target) {
        if (!level.getBlockState(target).getFluidState().isEmpty()) {
            return isOpenVisualWaterTarget(level, target) ? target : null;
        }
        BlockPos surface = findSolidSurfaceNear(level, target);
        if (surface != null && isOpenVisualFlowSurface(level, surface)) {
            return surface;
        }
        BlockPos drop = findDropSurfaceBelow(level, source, target);
        return drop != null && isOpenVisualFlowSurface(level, drop) ? drop : null;
    }

    /**
     * The target column always yields the target surface itself, so routes end exactly there.
     * Otherwise it tries the current height, then from one above to three below; a lower surface
     * is accepted only when the drop scan lands on the same height. Then it tries open water
     * below, then any drop surface.
     */
    private BlockPos visualRouteSurfaceAt(Level level, BlockPos current, BlockPos column, BlockPos targetSurface) {
        if (!level.hasChunkAt(column)) {
            return null;
        }
        if (column.getX() == targetSurface.getX() && column.getZ() == targetSurface.getZ()) {
            return targetSurface;
        }

        BlockPos candidate = column.atY(current.getY());
        if (level.hasChunkAt(candidate) && isOpenVisualFlowSurface(level, candidate)) {
            return candidate.immutable();
        }
        for (int dy = 1; dy >= -3; dy--) {
            candidate = column.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate) || !isOpenVisualFlowSurface(level, candidate)) {
                continue;
            }
            if (dy >= 0 || candidate.getY() >= current.getY()) {
                return candidate.immutable();
            }
            BlockPos dropCheck = findDropSurfaceBelow(level, current, column);
            if (dropCheck != null && dropCheck.getY() == candidate.getY()) {
                return candidate.immutable();
            }
        }
        BlockPos waterBelow = findOpenWaterSurfaceBelow(level, current, column);
        if (waterBelow != null) {
            return waterBelow;
        }
        BlockPos drop = findDropSurfaceBelow(level, current, column);
        return drop != null && isOpenVisualFlowSurface(level, drop) ? drop : null;
    }

    /**
     * Scans down from the source's height for up to 56 blocks and returns the first fluid with
     * open space above; an unloaded block ends the scan.
     */
    private BlockPos findOpenWaterSurfaceBelow(Level level, BlockPos source, BlockPos column) {
        for (int dy = 0; dy <= MAX_DROP_SCAN_DEPTH; dy++) {
            BlockPos candidate = new BlockPos(column.getX(), source.getY() - dy, column.getZ());
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (!level.getBlockState(candidate).getFluidState().isEmpty() && isOpenVisualWaterTarget(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * The target column is always allowed. Other steps may rise at most 0.52 above the current
     * block and 0.72 above the source.
     */
    private boolean canTraverseVisualStep(Level level, BlockPos source, BlockPos current, BlockPos candidate, BlockPos targetSurface) {
        if (candidate.getX() == targetSurface.getX() && candidate.getZ() == targetSurface.getZ()) {
            return true;
        }
        double currentTop = surfaceTop(level, current);
        double candidateTop = surfaceTop(level, candidate);
        double sourceTop = surfaceTop(level, source);
        if (candidateTop > currentTop + 0.52) {
            return false;
        }
        if (candidateTop > sourceTop + 0.72) {
            return false;
        }
        return true;
    }

    /**
     * A fluid block needs open space above. A solid block must be able to hold water and have
     * neither fluid nor collision directly above.
     */
    private boolean isOpenVisualFlowSurface(Level level, BlockPos surface) {
        if (!level.hasChunkAt(surface)) {
            return false;
        }
        BlockState state = level.getBlockState(surface);
        if (!state.getFluidState().isEmpty()) {
            return isOpenVisualWaterTarget(level, surface);
        }
        if (!canHoldVirtualWater(level, surface)) {
            return false;
        }
        BlockPos above = surface.above();
        if (!level.hasChunkAt(above)) {
            return false;
        }
        BlockState aboveState = level.getBlockState(above);
        return aboveState.getFluidState().isEmpty() && aboveState.getCollisionShape(level, above).isEmpty();
    }

    private boolean isOpenVisualWaterTarget(Level level, BlockPos waterPos) {
        BlockPos above = waterPos.above();
        return level.hasChunkAt(above) && level.getBlockState(above).getCollisionShape(level, above).isEmpty();
    }

    /**
     * Target area is the level over the spill height plus 0.18, capped at 0.58: level 0.3 with
     * spill 0.2 aims for 0.58. Blocked puddles aim at most for 0.38 and grow at 28 percent of the
     * base rate instead of 55; active streams grow at a further 35 percent. Base growth 0.2 moves
     * area 0.3 to about 0.331.
     */
    private void updateVisualHydrologyShape(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, WaterData data, float previousSurfaceArea, RainfallConfig config, FlowTarget drain) {
        mergeEnclosedBasinTerrain(level, pos, data, config, 0.10F);
        boolean blocked = !hasVisualSpreadRoom(level, stores, pos);
        float targetArea = Math.min(0.58F, data.level / Math.max(0.28F, data.spillLevel + 0.18F));
        if (drain != null && data.level < config.flatFlowLevel && data.corridorStrength < 0.20F) {
            targetArea *= 0.82F;
        }
        if (blocked) {
            targetArea = Math.min(targetArea, 0.38F);
        }
        float baseGrowth = visualPuddleGrowthRate(config);
        float growthRate = blocked ? baseGrowth * 0.28F : baseGrowth * 0.55F;
        if (data.streamProgress > 0.07F || data.corridorStrength > 0.17F) {
            growthRate *= 0.35F;
        }
        data.surfaceArea = Math.max(0.015F, Math.min(0.70F, previousSurfaceArea + (targetArea - previousSurfaceArea) * growthRate));
        maybeMarkBasinFlag(data, config, 0.12F, true);
    }

    /**
     * Same test as isCachedPathFor, applied to the cell's stored path and to a target given as a
     * position.
     */
    private boolean hasCachedOrthogonalPath(WaterData data, BlockPos source, BlockPos target) {
        if (data == null || source == null || target == null || data.cachedPath == null) {
            return false;
        }
        List<BlockPos> path = data.cachedPath;
        return path.size() >= 2
                && path.get(0).equals(source)
                && path.get(path.size() - 1).asLong() == target.asLong()
                && isOrthogonalRoute(path);
    }

    /**
     * Search queue entry; estimated orders the queue and depth counts steps from the source.
     */
    private record RouteSearchNode(BlockPos pos, float cost, float estimated, int depth) {
    }

    /**
     * Moves runoff toward one target. The cell keeps a film of 0.12..0.24 and can send at most 26
     * percent of the rest, also limited by flow speed and the target's capacity. With level 0.4,
     * spill 0.25 and corridor 0.3 the film is 0.1695 and the send is at most about 0.060. Sink
     * water leaves the simulation; other water goes into the addition maps.
     */
    private float distributeVisualRunoff(Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                         WaterData data,
                                         FlowTarget target,
                                         Long2FloatOpenHashMap additions,
                                         Long2FloatOpenHashMap inflow,
                                         Long2FloatOpenHashMap inflowDrop,
                                         Long2FloatOpenHashMap incomingFlux,
                                         Long2FloatOpenHashMap incomingVelocityX,
                                         Long2FloatOpenHashMap incomingVelocityZ,
                                         RainfallConfig config,
                                         float sourceFlux) {
        float retained = Math.max(0.12F, Math.min(0.24F, data.spillLevel * 0.72F - data.corridorStrength * 0.035F));
        float available = Math.max(0F, data.level - retained);
        float streamBudget = Math.min(available * 0.26F, config.flowSpeed * (0.24F + Math.min(0.80F, target.weight * 0.62F + data.corridorStrength * 0.34F)));
        if (streamBudget <= 0.0008F) {
            return 0F;
        }
        float flow = Math.min(streamBudget, Math.max(0.018F, target.capacity));
        data.level = Math.max(0F, data.level - flow);
        data.flags |= WaterData.FLAG_STREAM;
        if (target.waterfall) {
            data.flags |= WaterData.FLAG_WATERFALL;
        }
        if (target.sink) {
            data.flags |= WaterData.FLAG_RIVER_FEED;
        }
        data.streamFlux = Math.max(data.streamFlux, sourceFlux);
        data.velocityX = blendVectorComponent(data.velocityX, target.dirX, 0.28F);
        data.velocityZ = blendVectorComponent(data.velocityZ, target.dirZ, 0.28F);
        data.corridorStrength = Math.min(1F, Math.max(data.corridorStrength, 0.24F + sourceFlux * 0.06F * (0.38F + 0.62F * streamFootprint01(data.surfaceArea))));
        data.streamWidth = Math.max(data.streamWidth, streamWidthForConnection(stores, data, target.pos));
        float routeStretch = Math.max(0F, target.distance - 2F);
        float pathBoost = Math.min(0.095F, routeStretch * 0.0045F);
        // Leg count comes from the stored path when there is one, else the rounded-up distance;
        // each leg after the first adds 4 percent to progress growth, up to 48 legs.
        int legs = Math.max(1, data.streamPathLegs > 0 ? (int) data.streamPathLegs : Mth.ceil(target.distance));
        float routeBoost = 1F + 0.04F * (Mth.clamp(legs, 1, 48) - 1);
        float progDelta = (0.026F + pathBoost + Math.min(0.06F, flow * 0.48F)) * streamProgressVelocityScale(data) * routeBoost;
        data.streamProgress = Math.min(1F, data.streamProgress + progDelta);
        data.pathAge = Math.min(160, data.pathAge + 12);
        if (!target.sink) {
            long packedTarget = target.pos.asLong();
            additions.addTo(packedTarget, flow);
            inflow.addTo(packedTarget, flow);
            inflowDrop.put(packedTarget, Math.max(inflowDrop.get(packedTarget), target.drop));
            incomingFlux.addTo(packedTarget, Math.max(0.08F + streamFootprint01(data.surfaceArea) * 0.28F, sourceFlux * 0.85F));
            incomingVelocityX.addTo(packedTarget, target.dirX * flow);
            incomingVelocityZ.addTo(packedTarget, target.dirZ * flow);
        }
        return flow;
    }

    /**
     * Shares a puddle's water with one or two level neighbours. Candidates lie within two blocks
     * of height, hold at most 0.45 water and differ by at most 0.16 in surface top; wetter
     * neighbours score higher. The starting direction rotates with position and step. The source
     * loses only 34 percent of what it spreads, so spreading adds water overall. With level 0.3
     * and spread rate 0.05 the budget is min(0.0212, 0.01125) = 0.01125.
     */
    private void spreadVisualPuddle(Level level,
                                    Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                    BlockPos pos,
                                    WaterData data,
                                    Long2FloatOpenHashMap additions,
                                    Long2FloatOpenHashMap inflow,
                                    Long2FloatOpenHashMap incomingFlux,
                                    RainfallConfig config,
                                    long gameTime) {
        boolean strongStreamCorridor = (data.flags & WaterData.FLAG_STREAM) != 0 && (data.streamFlux > 0.48F || data.streamProgress > 0.30F);
        if (strongStreamCorridor || data.level < 0.09F) {
            return;
        }
        int directionIndex = Math.floorMod((int) (pos.asLong() + gameTime / SIMULATION_INTERVAL_TICKS), HORIZONTAL.length);
        List<BlockPos> surfaces = new ArrayList<>(4);
        List<Float> scores = new ArrayList<>(4);
        for (int i = 0; i < HORIZONTAL.length; i++) {
            Direction direction = HORIZONTAL[(directionIndex + i) % HORIZONTAL.length];
            BlockPos neighborColumn = pos.relative(direction);
            BlockPos surface = findSolidSurfaceNear(level, neighborColumn);
            if (surface == null || !isOpenVisualFlowSurface(level, surface) || Math.abs(surface.getY() - pos.getY()) > 2) {
                continue;
            }
            float neighborWater = virtualWaterLevel(stores, surface);
            if (neighborWater > 0.45F) {
                continue;
            }
            float topDiff = (float) Math.abs(surfaceTop(level, surface) - surfaceTop(level, pos));
            if (topDiff > 0.16F) {
                continue;
            }
            float mergeBoost = neighborWater > 0.04F ? 0.60F + neighborWater * 0.65F : 0F;
            float score = mergeBoost + data.level * 0.32F - topDiff * 2.1F + signedNoise(surface, 283) * 0.08F;
            surfaces.add(surface);
            scores.add(score);
        }
        if (surfaces.isEmpty()) {
            return;
        }
        Integer[] order = new Integer[surfaces.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Float.compare(scores.get(b), scores.get(a)));
        int maxNeighbors = data.level >= 0.20F && surfaces.size() >= 2 ? 2 : 1;
        float spreadRate = RainfallQualityProfiles.spreadRate(config.growthAmount);
        float baseBudget = Math.min(spreadRate * (0.34F + data.level * 0.28F), data.level * (0.030F + data.level * 0.025F));
        if (baseBudget <= 0.001F) {
            return;
        }
        float weightSum = 0F;
        for (int i = 0; i < maxNeighbors; i++) {
            weightSum += Math.max(0.04F, scores.get(order[i]));
        }
        float totalSpread = 0F;
        for (int i = 0; i < maxNeighbors; i++) {
            int ix = order[i];
            // Each chosen neighbour's share is its score over the scores of the chosen set, with
            // scores floored at 0.04 so that a negative score still gets a small share.
            float w = Math.max(0.04F, scores.get(ix)) / weightSum;
            float spread = baseBudget * w;
            if (spread <= 0.0008F) {
                continue;
            }
            BlockPos dest = surfaces.get(ix);
            additions.addTo(dest.asLong(), spread);
            inflow.addTo(dest.asLong(), spread);
            float spreadFluxFloor = 0.015F + Math.min(0.18F, data.level * 0.28F);
            incomingFlux.addTo(dest.asLong(), Math.max(spreadFluxFloor, data.streamFlux * 0.22F * w));
            totalSpread += spread;
        }
        if (totalSpread <= 0.001F) {
            return;
        }
        data.level = Math.max(0F, data.level - totalSpread * 0.34F);
    }

    private void bridgeVisualPuddleGaps(Level level,
                                        Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                        BlockPos pos,
                                        WaterData data,
                                        Long2FloatOpenHashMap additions,
                                        Long2FloatOpenHashMap inflow,
                                        Long2FloatOpenHashMap incomingFlux,
                                        RainfallConfig config) {
        // Visual pools should read as one connected body, but this must not balance
        // levels across distant puddles. We only fill a tiny interruption between cells.
        if (data.level < 0.11F && data.surfaceArea < 0.34F) {
            return;
        }
        if ((data.flags & WaterData.FLAG_STREAM) != 0 && data.streamFlux > 0.60F) {
            return;
        }

        // With a gap of 2 only the block two away is probed, so this bridges a single dry block
        // between puddles.
        int maxGap = 2;
        double sourceTop = surfaceTop(level, pos);

        for (Direction direction : HORIZONTAL) {
            BlockPos wetEnd = null;
            WaterData wetEndData = null;
            int wetDistance = 0;

            for (int step = 2; step <= maxGap; step++) {
                BlockPos probe = findKnownSurfaceNear(stores, pos.relative(direction, step));
                if (probe == null) {
                    continue;
                }
                WaterData probeData = waterData(stores, probe);
                if (probeData == null || probeData.level < 0.075F || probeData.surfaceArea < 0.20F) {
                    continue;
                }
                if ((probeData.flags & WaterData.FLAG_STREAM) != 0 && probeData.streamFlux > 0.65F) {
                    continue;
                }
                if (Math.abs(surfaceTop(level, probe) - sourceTop) > 0.14D) {
                    continue;
                }
                wetEnd = probe;
                wetEndData = probeData;
                wetDistance = step;
                break;
            }

            if (wetEnd == null || wetEndData == null) {
                continue;
            }

            float sharedWater = Math.min(data.level, wetEndData.level);
            float sharedArea = Math.max(data.surfaceArea, wetEndData.surfaceArea);
            // Example: shared water 0.1 and area 0.4 give 0.0107; the single gap block sits at the
            // middle, taper 1, so it receives 76 percent, about 0.0081.
            float bridgeAmount = Mth.clamp(0.004F + sharedWater * 0.055F + sharedArea * 0.003F, 0.006F, 0.014F);

            for (int step = 1; step < wetDistance; step++) {
                BlockPos column = pos.relative(direction, step);
                BlockPos surface = findSolidSurfaceNear(level, column);
                if (surface == null || !isOpenVisualFlowSurface(level, surface)) {
                    break;
                }
                if (Math.abs(surfaceTop(level, surface) - sourceTop) > 0.14D) {
                    break;
                }

                WaterData existing = waterData(stores, surface);
                // Gap cells already holding 75 percent of the shared level with some area are left
                // alone.
                if (existing != null && existing.level >= sharedWater * 0.75F && existing.surfaceArea >= 0.12F) {
                    continue;
                }

                float taper = 1F - Math.abs(step - wetDistance * 0.5F) / Math.max(1F, wetDistance);
                float amount = bridgeAmount * Mth.clamp(0.54F + taper * 0.22F, 0.54F, 0.76F);
                additions.addTo(surface.asLong(), amount);
                inflow.addTo(surface.asLong(), amount);
                incomingFlux.addTo(surface.asLong(), 0.012F + amount * 1.60F);
            }
        }
    }

    /**
     * Applies the step's gathered transfers: each receiving cell is created if absent, its level
     * capped at 1, its velocity blended 36 percent toward the mean incoming direction, and area
     * raised by up to 0.18. Strong flows strengthen it as a stream. Drains are searched only for
     * cells that do not hold incoming water and show stream, flat-flow or large-area signs.
     */
    private void applyVisualAdditions(Level level,
                                      Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                      RainfallConfig config,
                                      Long2FloatOpenHashMap additions,
                                      Long2FloatOpenHashMap inflow,
                                      Long2FloatOpenHashMap inflowDrop,
                                      Long2FloatOpenHashMap incomingFlux,
                                      Long2FloatOpenHashMap incomingVelocityX,
                                      Long2FloatOpenHashMap incomingVelocityZ,
                                      long gameTime,
                                      StepCounters counters) {
        for (var entry : additions.long2FloatEntrySet()) {
            BlockPos pos = BlockPos.of(entry.getLongKey());
            ChunkWaterStore targetStore = storeFor(stores, pos);
            WaterData target = targetStore.getOrCreate(pos, gameTime);
            float incoming = entry.getFloatValue();
            target.level = Math.min(1F, target.level + incoming);
            target.debugInflow = incoming;
            target.debugDrop = Math.max(target.debugDrop, inflowDrop.get(entry.getLongKey()));
            float flux = incomingFlux.get(entry.getLongKey());
            boolean incomingStream = isIncomingVisualStream(flux, incoming, target, config);
            float incomingDirX = incomingVelocityX.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            float incomingDirZ = incomingVelocityZ.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            target.velocityX = blendVectorComponent(target.velocityX, incomingDirX, 0.36F);
            target.velocityZ = blendVectorComponent(target.velocityZ, incomingDirZ, 0.36F);
            if (incomingStream) {
                VisualWaterLifecycle.strengthenFromIncomingStream(target, incoming, flux, streamWidthFor(target));
            }
            float spreadBoost = Math.min(0.18F, incoming * 0.58F + flux * 0.008F);
            target.surfaceArea = Math.min(0.62F, Math.max(target.surfaceArea, 0.045F + spreadBoost));
            if (incoming >= 0.02F) {
                target.flags |= WaterData.FLAG_PUDDLE;
            }
            target.pathAge = Math.min(160, Math.max(target.pathAge, 24));
            updateTerrainResponse(level, pos, target, config);
            // Cells that keep incoming water get no drain, and small, quiet cells skip the search
            // to save route budget.
            FlowTarget drain = VisualWaterLifecycle.retainsIncomingWater(target)
                    ? null
                    : (incomingStream || target.streamFlux > 0.70F || target.level >= config.flatFlowLevel || target.surfaceArea >= 0.58F
                    ? strongestTarget(collectVisualDrainTargets(level, stores, pos, target, config, counters))
                    : null);
            updateVisualHydrologyShape(level, stores, pos, target, target.surfaceArea, config, drain);
            // hasDrain is passed as false here, so FLAG_DRIP is never set on this path.
            updateVisualModeFlags(level, pos, target, false);
            if ((target.flags & WaterData.FLAG_BASIN) != 0) {
                counters.basinCells++;
            }
            target.lastUpdateTick = gameTime;
        }
    }

    /**
     * FLAG_PUDDLE needs level at least 0.045 and area at least 0.10; FLAG_DRIP needs a drain,
     * level at least 0.10 and a neighbour more than 0.25 lower.
     */
    private void updateVisualModeFlags(Level level, BlockPos pos, WaterData data, boolean hasDrain) {
        if (data.level >= PUDDLE_THRESHOLD && data.surfaceArea >= 0.10F) {
            data.flags |= WaterData.FLAG_PUDDLE;
        }
        if (hasDrain && data.level >= 0.10F && hasLowerEdge(level, pos)) {
            data.flags |= WaterData.FLAG_DRIP;
        }
    }

    /**
     * During rain above 0.03 intensity, wet cells under a free rain column get a film of 0.034 +
     * 0.026 * intensity and area of at least 0.11 + 0.07 * intensity. At full rain that is 0.06
     * and 0.18, so surfaces that are already wet do not dry out while it rains.
     */
    private void preserveRainExposedVisualCell(Level level, BlockPos pos, WaterData data, StepCounters counters) {
        if (!counters.raining || counters.rainIntensity01 <= 0.03F || !canReceiveRain(level, pos)) {
            return;
        }

        boolean alreadyWet = data.level > 0.020F || data.surfaceArea > 0.040F || data.streamProgress > 0.010F;
        if (!alreadyWet) {
            // Dry columns are not filled; only thin existing films and channels are refreshed.
            return;
        }

        float rainFilm = Mth.clamp(0.034F + counters.rainIntensity01 * 0.026F, 0.034F, 0.060F);
        data.level = Math.max(data.level, rainFilm);
        data.surfaceArea = Math.max(data.surfaceArea, 0.110F + counters.rainIntensity01 * 0.070F);
        data.debugLastRain = Math.max(data.debugLastRain, 0.006F);
    }

    /**
     * True if some cardinal neighbour is an open surface holding at most 0.24 water within 0.16 of
     * this cell's surface top.
     */
    private boolean hasVisualSpreadRoom(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        for (Direction direction : HORIZONTAL) {
            BlockPos surface = findSolidSurfaceNear(level, pos.relative(direction));
            if (surface == null || !isOpenVisualFlowSurface(level, surface)) {
                continue;
            }
            if (virtualWaterLevel(stores, surface) > 0.24F) {
                continue;
            }
            if (Math.abs(surfaceTop(level, surface) - surfaceTop(level, pos)) <= 0.16D) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a drain the area aims small, at most 0.22; without one it aims for level over spill
     * plus 0.08, never shrinking more than 1.5 percent of the previous area. Area moves 5.5
     * percent toward the aim each step: from 0.4 with level 0.3 and spill 0.2, the aim is 1.0 and
     * area becomes 0.433.
     */
    private void updateHydrologyShape(Level level, BlockPos pos, WaterData data, float previousSurfaceArea, RainfallConfig config, FlowTarget drain) {
        mergeEnclosedBasinTerrain(level, pos, data, config, 0.08F);

        boolean hasDrain = drain != null && (drain.drop >= NEARBY_DRAIN_DROP || drain.flatFlow || drain.waterfall || drain.sink);
        float targetArea;
        if (hasDrain) {
            targetArea = Math.min(0.22F, Math.max(0.05F, data.level * 0.45F));
        } else {
            targetArea = Math.min(1.0F, Math.max(previousSurfaceArea * 0.985F, data.level / Math.max(0.18F, data.spillLevel + 0.08F)));
        }

        data.surfaceArea = Math.max(0.03F, Math.min(1.0F, previousSurfaceArea + (targetArea - previousSurfaceArea) * 0.055F));
        maybeMarkBasinFlag(data, config, 0.08F, false);
    }

    /**
     * A puddle flag needs no drain, level at least 0.045 and area at least 0.18; drip needs a
     * mature level and a lower edge.
     */
    private void updateVisualFlags(Level level, BlockPos pos, WaterData data, boolean hasNearbyDrain) {
        if (!hasNearbyDrain && data.level >= PUDDLE_THRESHOLD && data.surfaceArea >= 0.18F) {
            data.flags |= WaterData.FLAG_PUDDLE;
        }
        if (data.level >= MATURE_PUDDLE_LEVEL && hasLowerEdge(level, pos)) {
            data.flags |= WaterData.FLAG_DRIP;
        }
    }

    /**
     * The configured rate times a temperature factor (1.35 above 0.8 base temperature, 0.55 below
     * 0.15) times the day-night factor.
     */
    private float evaporationFor(Level level, BlockPos pos, RainfallConfig config) {
        float temperature = level.getBiome(pos).value().getBaseTemperature();
        float temperatureMultiplier = temperature > 0.8F ? 1.35F : temperature < 0.15F ? 0.55F : 1.0F;
        return config.evaporationRate * temperatureMultiplier * dayNightEvaporationMultiplier(level);
    }

    /**
     * Same temperature and day-night factors, applied to the rate VisualWaterLifecycle assigns to
     * the cell's class.
     */
    private float visualEvaporationFor(Level level, BlockPos pos, WaterData data, RainfallConfig config) {
        float temperature = level.getBiome(pos).value().getBaseTemperature();
        float temperatureMultiplier = temperature > 0.8F ? 1.35F : temperature < 0.15F ? 0.55F : 1.0F;
        return VisualWaterLifecycle.evaporationPerStep(VisualWaterLifecycle.classify(data), config)
                * temperatureMultiplier
                * dayNightEvaporationMultiplier(level);
    }

    /**
     * Day time modulo 24000: 13000..22999 gives 0.5, 1000..11999 gives 1.55 and the rest 0.88.
     * Dimensions without sky light or with a ceiling use 1.
     */
    private static float dayNightEvaporationMultiplier(Level level) {
        if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling()) {
            return 1F;
        }
        long t = level.getDayTime() % 24000L;
        if (t >= 13000L && t < 23000L) {
            return 0.50F;
        }
        if (t >= 1000L && t < 12000L) {
            return 1.55F;
        }
        return 0.88F;
    }

    /**
     * 5 minus four times puddleAmount, rounded and clamped to 2..5: amount 0 gives 5, 0.5 gives 3,
     * and 0.75 or more gives 2.
     */
    private int visualPuddleSpacing(RainfallConfig config) {
        return Mth.clamp(5 - Math.round(config.puddleAmount * 4F), 2, 5);
    }

    private float visualPuddleGrowthRate(RainfallConfig config) {
        return RainfallQualityProfiles.growthRate(config.growthAmount);
    }

    private boolean isRainfallActive(Level level) {
        return isServerWeatherRaining(level);
    }

    /**
     * With no rain everything evaporates; during rain only cells cut off from rain both directly
     * and nearby do.
     */
    private boolean shouldEvaporate(Level level, BlockPos pos) {
        if (!isRainfallActive(level)) {
            return true;
        }
        // Weather-exposed terrain keeps its water even when it is not under a free rain column.
        return !canReceiveRain(level, pos) && !isWeatherExposedVisualSurface(level, pos);
    }

    /**
     * Fresh rain decays by 0.82 or 0.84 per full update, so this protects a cell for only a few
     * steps after rain stops landing on it.
     */
    private boolean shouldKeepFreshRainCell(Level level, WaterData data) {
        return isRainfallActive(level) && data.debugLastRain > 0.001F;
    }

    private boolean canReceiveRain(Level level, BlockPos surface) {
        return isRainSurface(level, surface, true);
    }

    private boolean canReceiveRainRelaxed(Level level, BlockPos surface) {
        return isRainSurface(level, surface, false);
    }

    private boolean isServerWeatherRaining(Level level) {
        return level.dimensionType().hasSkyLight()
                && !level.dimensionType().hasCeiling()
                && level.getLevelData().isRaining();
    }

    /**
     * Needs level rain, a surface that can hold water, and a free, sky-visible block above it in a
     * biome whose precipitation there is rain, so snow and dry biomes are excluded. The strict
     * form also needs the MOTION_BLOCKING heightmap to be no higher than that block.
     */
    private boolean isRainSurface(Level level, BlockPos surface, boolean requireExactSkyColumn) {
        if (!isServerWeatherRaining(level) || !level.hasChunkAt(surface)) {
            return false;
        }
        if (!canHoldVirtualWater(level, surface)) {
            return false;
        }
        BlockPos rainPos = surface.above();
        if (!level.hasChunkAt(rainPos)) {
            return false;
        }
        BlockState aboveState = level.getBlockState(rainPos);
        if (!aboveState.getFluidState().isEmpty() || !aboveState.getCollisionShape(level, rainPos).isEmpty()) {
            return false;
        }
        if (!level.canSeeSky(rainPos)) {
            return false;
        }
        if (requireExactSkyColumn && level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, rainPos).getY() > rainPos.getY()) {
            return false;
        }
        return level.getBiome(rainPos).value().getPrecipitationAt(rainPos) == Biome.Precipitation.RAIN;
    }

    /**
     * Covered surfaces in a rain biome count as exposed when some rain surface nearby is at most
     * 14 blocks above or 3 below.
     */
    private boolean isWeatherExposedVisualSurface(Level level, BlockPos surface) {
        if (!isServerWeatherRaining(level) || !level.hasChunkAt(surface) || !canHoldVirtualWater(level, surface) || !hasOpenColumnAbove(level, surface)) {
            return false;
        }
        if (!isRainBiomeAt(level, surface)) {
            return false;
        }
        BlockPos above = surface.above();
        if (level.canSeeSky(above)) {
            return true;
        }

        // A covered surface still counts as exposed when rain reaches the ground close by.
        return hasNearbyRainColumn(level, surface, 4, 14);
    }

    /**
     * Searches a diamond of Manhattan radius plus one, clipped to the square, for a rain-receiving
     * surface at most maxOverhead above and three below.
     */
    private boolean hasNearbyRainColumn(Level level, BlockPos surface, int radius, int maxOverhead) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.abs(dx) + Math.abs(dz) > radius + 1) {
                    continue;
                }
                BlockPos exposed = findRainSurface(level, surface.getX() + dx, surface.getZ() + dz);
                if (exposed == null || exposed.getY() - surface.getY() > maxOverhead || surface.getY() - exposed.getY() > 3) {
                    continue;
                }
                if (!canReceiveRain(level, exposed)) {
                    continue;
                }
                // Rain surfaces more than three blocks above only count when they are leaves.
                if (exposed.getY() - surface.getY() > 3 && !level.getBlockState(exposed).is(BlockTags.LEAVES)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from two above to twelve below the reference height for a surface with free sky above;
     * if none, uses the relaxed search.
     */
    private BlockPos findPlayerVisibleGroundSurface(Level level, int x, int z, int centerY) {
        int startY = Math.min(level.getMaxBuildHeight() - 1, centerY + 2);
        int endY = Math.max(level.getMinBuildHeight(), centerY - 12);

        for(int y = startY; y >= endY; --y) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (this.canHoldVirtualWater(level, candidate) && this.hasOpenColumnAbove(level, candidate) && this.hasDirectSkyRainAccess(level, candidate)) {
                return candidate.immutable();
            }
        }

        return this.findRainSurfaceRelaxed(level, x, z, centerY);
    }

    private boolean isRainBiomeAt(Level level, BlockPos pos) {
        return level.getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    /**
     * Returns 1 for every surface, so rain amounts pass through unchanged.
     */
    private float biomeRainMultiplier(Level level, BlockPos surface) {
        return 1.0F;
    }

    /**
     * True if some cardinal neighbour's surface top is more than 0.25 below.
     */
    private boolean hasLowerEdge(Level level, BlockPos pos) {
        double current = this.surfaceTop(level, pos);
        for (Direction direction : HORIZONTAL) {
            BlockPos neighbor = pos.relative(direction);
            BlockPos target = this.findSolidSurfaceNear(level, neighbor);
            if (target != null && current - this.surfaceTop(level, target) > 0.25D) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shares one flow budget among targets by weight. The cell keeps a film of 0.10..0.28 and
     * sends at most 30 percent of the rest. Example: level 0.4, spill 0.2, corridor 0 and flow
     * speed 0.1 with weights 0.3 and 0.2 give a budget of min(0.0525, 0.037) = 0.037, split 0.0222
     * and 0.0148, each limited by capacity. Shares of 0.0015 or less are skipped.
     */
    private float distributeRunoff(Long2ObjectOpenHashMap<ChunkWaterStore> stores, WaterData data, List<FlowTarget> targets, Long2FloatOpenHashMap additions, Long2FloatOpenHashMap inflow, Long2FloatOpenHashMap inflowDrop, Long2FloatOpenHashMap incomingFlux, Long2FloatOpenHashMap incomingVelocityX, Long2FloatOpenHashMap incomingVelocityZ, RainfallConfig config, float sourceFlux) {
        float totalWeight = 0.0F;

        for(FlowTarget target : targets) {
            totalWeight += target.weight;
        }

        if (totalWeight <= 0.0F) {
            return 0.0F;
        }

        float retainedSurfaceFilm = Math.max(0.10F, Math.min(0.28F, data.spillLevel + 0.025F - data.corridorStrength * 0.035F));
        float available = Math.max(0.0F, data.level - retainedSurfaceFilm);
        float flowBudget = Math.min(available * 0.30F, config.flowSpeed * Math.min(1.45F, 0.16F + totalWeight * 0.42F + data.corridorStrength * 0.30F));
        float moved = 0.0F;

        for(FlowTarget target : targets) {
            float share = flowBudget * (target.weight / totalWeight);
            float flow = Math.min(share, Math.max(0.0F, target.capacity));
            if (!(flow <= 0.0015F) && !(data.level <= 0.0F)) {
                flow = Math.min(flow, data.level);
                data.level -= flow;
                data.flags |= WaterData.FLAG_STREAM;
                data.streamFlux = Math.max(data.streamFlux, sourceFlux);
                if (target.waterfall) {
                    data.flags |= WaterData.FLAG_WATERFALL;
                }

                if (target.sink) {
                    data.flags |= WaterData.FLAG_RIVER_FEED;
                }

                data.velocityX = this.blendVectorComponent(data.velocityX, target.dirX, 0.18F + Math.min(0.20F, flow * 1.20F));
                data.velocityZ = this.blendVectorComponent(data.velocityZ, target.dirZ, 0.18F + Math.min(0.20F, flow * 1.20F));
                data.corridorStrength = Math.min(1.0F, Math.max(data.corridorStrength, 0.22F + sourceFlux * 0.08F * (0.38F + 0.62F * streamFootprint01(data.surfaceArea))));
                data.streamWidth = Math.max(data.streamWidth, this.streamWidthForConnection(stores, data, target.pos));
                float routeStretch = Math.max(0.0F, target.distance - 3.0F);
                float pathBoost = Math.min(0.14F, routeStretch * 0.006F);
                float progDelta = (0.090F + pathBoost + Math.min(0.14F, flow * 0.92F)) * this.streamProgressVelocityScale(data);
                data.streamProgress = Math.min(1.0F, data.streamProgress + progDelta);
                data.pathAge = Math.min(96, data.pathAge + 3);
                // Sinks swallow the water; everything else is handed to the target cell.
                if (!target.sink) {
                    long packedTarget = target.pos.asLong();
                    additions.addTo(packedTarget, flow);
                    inflow.addTo(packedTarget, flow);
                    inflowDrop.put(packedTarget, Math.max(inflowDrop.get(packedTarget), target.drop));
                    incomingFlux.addTo(packedTarget, Math.max(0.09F + streamFootprint01(data.surfaceArea) * 0.14F, sourceFlux * (flow / Math.max(0.001F, flowBudget))));
                    incomingVelocityX.addTo(packedTarget, target.dirX * flow);
                    incomingVelocityZ.addTo(packedTarget, target.dirZ * flow);
                }
                moved += flow;
            }
        }

        return moved;
    }

    /**
     * Example: this cell and two cardinal neighbours mature give 3, recent inflow makes 4, and
     * flux 1.4 adds round(0.7) = 1 for 5. Flux 5 adds round(2.5) = 3, the maximum.
     */
    private int streamContributors(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, float previousInflow, float previousFlux) {
        int contributors = virtualWaterLevel(stores, pos) >= MATURE_PUDDLE_LEVEL ? 1 : 0;
        for (int[] offset : CARDINAL_FLOW_OFFSETS) {
            BlockPos neighbor = pos.offset(offset[0], 0, offset[1]);
            if (virtualWaterLevel(stores, neighbor) >= MATURE_PUDDLE_LEVEL) {
                ++contributors;
            }
        }

        if (previousInflow >= STREAM_INFLOW_THRESHOLD) {
            ++contributors;
        }

        if (previousFlux >= STREAM_MIN_FLUX) {
            contributors += Math.min(3, Math.max(1, Math.round(previousFlux / 2.0F)));
        }

        return contributors;
    }

    // Keeps the previous target unless the new candidate is clearly better in both drop and weight.
    private FlowTarget stabilizeTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, WaterData data, long previousTarget, int previousPathAge, FlowTarget candidate, RainfallConfig config) {
        // An old target is kept only while its pathAge lasts, and is re-evaluated at the current
        // water head. If it no longer drains, the candidate wins. A different candidate must beat
        // its drop by more than 0.25 and its weight by a factor of 1.52 for small puddles, 1.35
        // otherwise, plus 0.025: old drop 0.1 and weight 0.2 require more than 0.35 and 0.295.
        if (previousTarget != Long.MIN_VALUE && previousPathAge > 0) {
            BlockPos previousPos = BlockPos.of(previousTarget);
            FlowTarget oldTarget = this.targetForPosition(level, stores, pos, previousPos, data, config);
            if (oldTarget == null) {
                return candidate;
            } else if (candidate == null) {
                return oldTarget;
            } else if (candidate.pos.asLong() == previousTarget) {
                return candidate;
            } else {
                boolean muchBetterDrop = candidate.drop > oldTarget.drop + TARGET_SWITCH_DROP_ADVANTAGE;
                float weightRatio = data.surfaceArea < 0.28F ? 1.52F : 1.35F;
                boolean muchBetterWeight = candidate.weight > oldTarget.weight * weightRatio + 0.025F;
                return muchBetterDrop && muchBetterWeight ? candidate : oldTarget;
            }
        } else {
            return candidate;
        }
    }

    /**
     * Rebuilds a target for a given position. Distance here is Manhattan, at least 1, not
     * gridDistance. The target qualifies with a drop above 0.04 or as flat flow. Weight is
     * max(0.012, effective drop) / distance * capacity.
     */
    private FlowTarget targetForPosition(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos target, WaterData data, RainfallConfig config) {
        double currentHead = this.surfaceTop(level, source) + data.level * WATER_HEAD_SCALE;
        BlockPos surface = this.findSolidSurfaceNear(level, target);
        if (surface == null) {
            surface = this.findDropSurfaceBelow(level, source, target);
        }

        if (surface == null) {
            return null;
        } else {
            float targetWaterLevel = this.virtualWaterLevel(stores, surface);
            double targetHead = this.surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE;
            int dx = surface.getX() - source.getX();
            int dz = surface.getZ() - source.getZ();
            float distanceCost = Math.max(1.0F, Math.abs(dx) + Math.abs(dz));
            float dirX = dx / distanceCost;
            float dirZ = dz / distanceCost;
            float physicalDrop = (float)(currentHead - targetHead);
            float effectiveDrop = this.effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
            boolean flatFlow = physicalDrop > FLAT_FLOW_DROP_FLOOR && effectiveDrop > 0.008F && data.level >= config.flatFlowLevel;
            if (!(physicalDrop <= 0.04D) || flatFlow) {
                float capacity = Math.max(0.06F, 1.0F - targetWaterLevel);
                float weight = Math.max(0.012F, effectiveDrop) / distanceCost * capacity;
                return new FlowTarget(surface, physicalDrop, weight, capacity, false, flatFlow, isStepDown(level, source, surface), false, dirX, dirZ, distanceCost);
            } else {
                return null;
            }
        }
    }

    private record EnclosedBasinScan(int cells, float pooledCapacity, float spillLevel) {
    }

    private record BasinMetrics(float capacity, float spillLevel) {
    }

    /**
     * Uses the enclosed-basin scan when it finds cells, else the single-cell estimate. Spill is
     * clamped between the given minimum and config.puddleSpillLevel; if the config value is below
     * the minimum, the minimum wins.
     */
    private void mergeEnclosedBasinTerrain(Level level, BlockPos pos, WaterData data, RainfallConfig config, float spillClampMin) {
        BasinMetrics single = basinMetrics(level, pos, config.maxVisualWaterHeight);
        EnclosedBasinScan enc = scanEnclosedBasin(level, pos, config.maxVisualWaterHeight);
        if (enc.cells() > 0) {
            data.basinEnclosedCells = (byte)enc.cells();
            data.basinCapacity = enc.pooledCapacity();
            data.spillLevel = Math.max(spillClampMin, Math.min(config.puddleSpillLevel, enc.spillLevel()));
        } else {
            data.basinEnclosedCells = 0;
            data.basinCapacity = single.capacity();
            data.spillLevel = Math.max(spillClampMin, Math.min(config.puddleSpillLevel, single.spillLevel()));
        }
    }

    /**
     * Marks a basin only for enclosed cells with enough capacity that hold water, or, when
     * allowed, have strong inflow or flux.
     */
    private static void maybeMarkBasinFlag(WaterData data, RainfallConfig config, float minWater, boolean allowFlux) {
        if (data.basinEnclosedCells <= 0) {
            return;
        }
        boolean waterOk = data.level >= minWater
                || (allowFlux && (data.debugInflow >= 0.045F || data.streamFlux >= STREAM_MIN_FLUX));
        if (waterOk && data.basinCapacity >= config.basinFormationThreshold) {
            data.flags |= WaterData.FLAG_BASIN;
        }
    }

    // Flood-fills the flat floor around start (at most 10 cells) and checks that it is ringed by higher terrain.
    private EnclosedBasinScan scanEnclosedBasin(Level level, BlockPos start, float maxVisualWaterHeight) {
        // Three passes: a flood fill over floor cells within 0.06 of the start's height, then a
        // check that every outside neighbour is more than 0.06 above the floor, then the lowest
        // rim height. An unloaded neighbour, a missing surface, an 11th floor cell or any low rim
        // gives zero cells. Rim 0.5 above the floor with maximum height 1.0 gives capacity 0.5 and
        // spill 0.41.
        if (!level.hasChunkAt(start) || !this.canHoldVirtualWater(level, start)) {
            return new EnclosedBasinScan(0, 0.0F, 0.0F);
        }
        double floorH = this.surfaceTop(level, start);
        HashSet<Long> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        visited.add(start.asLong());
        queue.add(start.immutable());
        while (!queue.isEmpty()) {
            BlockPos p = queue.removeFirst();
            for (Direction d : HORIZONTAL) {
                BlockPos col = p.relative(d);
                if (!level.hasChunkAt(col)) {
                    return new EnclosedBasinScan(0, 0.0F, 0.0F);
                }
                BlockPos n = this.findSolidSurfaceNear(level, col);
                if (n == null) {
                    continue;
                }
                double nh = this.surfaceTop(level, n);
                if (Math.abs(nh - floorH) > BASIN_FLOOR_HEIGHT_TOL) {
                    continue;
                }
                long nk = n.asLong();
                if (visited.contains(nk)) {
                    continue;
                }
                // Checked before adding, so the fill holds at most 10 cells and the next distinct
                // floor cell fails the scan.
                if (visited.size() >= MAX_ENCLOSED_BASIN_BLOCKS) {
                    return new EnclosedBasinScan(0, 0.0F, 0.0F);
                }
                visited.add(nk);
                queue.add(n);
            }
        }
        for (long pk : visited) {
            BlockPos p = BlockPos.of(pk);
            for (Direction d : HORIZONTAL) {
                BlockPos col = p.relative(d);
                if (!level.hasChunkAt(col)) {
                    return new EnclosedBasinScan(0, 0.0F, 0.0F);
                }
                BlockPos n = this.findSolidSurfaceNear(level, col);
                if (n == null) {
                    return new EnclosedBasinScan(0, 0.0F, 0.0F);
                }
                if (visited.contains(n.asLong())) {
                    continue;
                }
                double nh = this.surfaceTop(level, n);
                if (nh < floorH - 0.04D) {
                    return new EnclosedBasinScan(0, 0.0F, 0.0F);
                }
                if (nh <= floorH + BASIN_FLOOR_HEIGHT_TOL) {
                    return new EnclosedBasinScan(0, 0.0F, 0.0F);
                }
            }
        }
        double rimLowest = Double.POSITIVE_INFINITY;
        for (long pk : visited) {
            BlockPos p = BlockPos.of(pk);
            for (Direction d : HORIZONTAL) {
                BlockPos col = p.relative(d);
                if (!level.hasChunkAt(col)) {
                    return new EnclosedBasinScan(0, 0.0F, 0.0F);
                }
                BlockPos n = this.findSolidSurfaceNear(level, col);
                if (n != null && !visited.contains(n.asLong())) {
                    double nh = this.surfaceTop(level, n);
                    if (nh > floorH + BASIN_RIM_MIN_ABOVE_FLOOR) {
                        rimLowest = Math.min(rimLowest, nh);
                    }
                }
            }
        }
        if (rimLowest == Double.POSITIVE_INFINITY || !Double.isFinite(rimLowest)) {
            return new EnclosedBasinScan(0, 0.0F, 0.0F);
        }
        float capacity = (float)Math.max(0.0D, Math.min(1.0D, (rimLowest - floorH) / Math.max(0.05D, maxVisualWaterHeight)));
        float spill = Math.max(0.08F, Math.min(0.92F, capacity * 0.82F));
        return new EnclosedBasinScan(visited.size(), capacity, spill);
    }

    /**
     * Counts cardinal neighbours more than 0.03 above. Each lower or level neighbour limits spill
     * to current + 0.45 * maximum height. With two raised neighbours at +0.5 and +0.4, maximum
     * height 1.0 and the rest level, spill height is +0.4, giving capacity 0.4 and spill 0.328.
     * Fewer than two raised neighbours give capacity 0 and the configured spill level.
     */
    private BasinMetrics basinMetrics(Level level, BlockPos pos, float maxVisualWaterHeight) {
        double current = this.surfaceTop(level, pos);
        double lowestSpill = Double.POSITIVE_INFINITY;
        int raisedNeighbors = 0;
        for (Direction direction : HORIZONTAL) {
            BlockPos neighbor = pos.relative(direction);
            BlockPos surface = this.findSolidSurfaceNear(level, neighbor);
            if (surface != null) {
                double neighborTop = this.surfaceTop(level, surface);
                if (neighborTop > current + 0.03D) {
                    ++raisedNeighbors;
                    lowestSpill = Math.min(lowestSpill, neighborTop);
                } else {
                    lowestSpill = Math.min(lowestSpill, current + maxVisualWaterHeight * 0.45D);
                }
            }
        }

        if (raisedNeighbors >= 2 && lowestSpill != Double.POSITIVE_INFINITY) {
            float capacity = (float)Math.max(0.0D, Math.min(1.0D, (lowestSpill - current) / Math.max(0.05F, maxVisualWaterHeight)));
            float spill = Math.max(0.08F, Math.min(0.92F, capacity * 0.82F));
            return new BasinMetrics(capacity, spill);
        } else {
            return new BasinMetrics(0.0F, Math.max(0.1F, RainfallConfigManager.get().puddleSpillLevel));
        }
    }

    /**
     * Returns null for an empty list; on equal weights the first entry wins.
     */
    private FlowTarget strongestTarget(List<FlowTarget> targets) {
        FlowTarget best = null;

        for(FlowTarget target : targets) {
            if (best == null || target.weight > best.weight) {
                best = target;
            }
        }

        return best;
    }

    /**
     * Heaviest entry whose position differs from the excluded one's; null when none is left.
     */
    private FlowTarget secondStrongestTarget(List<FlowTarget> targets, FlowTarget exclude) {
        FlowTarget best = null;

        for(FlowTarget t : targets) {
            if ((exclude == null || !t.pos.equals(exclude.pos)) && (best == null || t.weight > best.weight)) {
                best = t;
            }
        }

        return best;
    }

    /**
     * Moves a non-sink target onto its route's real end. A target that is not itself a surface is
     * first dropped to the nearest one. If the route ends elsewhere, drop, direction and distance
     * are recomputed for that end and weight is cut to 92 percent. A missing route leaves the
     * target as it was.
     */
    private FlowTarget snapVisualStreamTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, WaterData data, FlowTarget target) {
        if (target != null && !target.sink) {
            BlockPos p = target.pos;
            if (!this.canHoldVirtualWater(level, p)) {
                BlockPos fixed = this.findSolidSurfaceNear(level, p);
                if (fixed == null) {
                    return target;
                }

                p = fixed;
            }

            List<BlockPos> route = this.findVisualFlowRoute(level, stores, source, p);
            if (route != null && route.size() >= 2) {
                BlockPos end = route.get(route.size() - 1);
                if (end.equals(target.pos)) {
                    return target;
                }

                float tw = this.virtualWaterLevel(stores, end);
                double head = this.surfaceTop(level, end) + tw * WATER_HEAD_SCALE;
                float drop = (float)(this.surfaceTop(level, source) + data.level * WATER_HEAD_SCALE - head);
                int dx = end.getX() - source.getX();
                int dz = end.getZ() - source.getZ();
                float dist = this.gridDistance(dx, dz);
                float dirX = dx / dist;
                float dirZ = dz / dist;
                float cap = Math.max(0.08F, 1.0F - tw);
                return new FlowTarget(end, drop, target.weight * 0.92F, cap, target.sink, target.flatFlow, isStepDown(level, source, end), target.waterBody, dirX, dirZ, dist);
            } else {
                return target;
            }
        } else {
            return target;
        }
    }

    /**
     * Non-visual drain search over eight directions and up to 6 steps, 48 columns at most. Each
     * column is tried as vanilla water (a sink), then a drop surface, then level ground. Weights
     * grow with reach, corridor and alignment with velocity. The two heaviest targets are kept.
     * Example sink: drop 1.5 at distance 2, step 2, full alignment with inertia 1 gives 1.5 / 2 *
     * 1.055 * 1.45 * 1.85, about 2.1.
     */
    private List<FlowTarget> collectDrainTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, WaterData data, RainfallConfig config) {
        double currentHead = this.surfaceTop(level, pos) + data.level * WATER_HEAD_SCALE;
        List<FlowTarget> targets = new ArrayList<>(12);
        int maxDistance = Math.max(1, Math.min(6, Math.min(config.maxDrainSearchRadius, config.maxSimulationDistance)));
        for (int[] offset : FLOW_OFFSETS) {
            for(int step = 1; step <= maxDistance; ++step) {
                BlockPos candidateColumn = pos.offset(offset[0] * step, 0, offset[1] * step);
                int dx = candidateColumn.getX() - pos.getX();
                int dz = candidateColumn.getZ() - pos.getZ();
                float distanceCost = this.gridDistance(dx, dz);
                float dirX = dx / distanceCost;
                float dirZ = dz / distanceCost;
                float reachBoost = 1.0F + Math.min(0.55F, data.corridorStrength * 0.34F + Math.max(0, step - 1) * 0.055F);
                float alignmentBoost = 1.0F + Math.max(0.0F, data.velocityX * dirX + data.velocityZ * dirZ) * config.inertiaStrength * 0.45F;
                BlockPos waterSink = this.findVanillaWaterSinkNear(level, candidateColumn);
                if (waterSink != null) {
                    double sinkDrop = currentHead - waterSink.getY();
                    if (sinkDrop > 0.015D) {
                        float drop = (float)sinkDrop;
                        float weight = drop / distanceCost * reachBoost * alignmentBoost * 1.85F;
                        // A sink's capacity is the cell's whole level, so only the flow budget
                        // limits how much leaves into water.
                        targets.add(new FlowTarget(waterSink, drop, weight, data.level, true, false, isStepDown(level, pos, waterSink), true, dirX, dirZ, distanceCost));
                    }
                } else {
                    BlockPos dropSurface = this.findDropSurfaceBelow(level, pos, candidateColumn);
                    if (dropSurface != null) {
                        double sinkDrop = currentHead - this.surfaceTop(level, dropSurface);
                        if (sinkDrop > 0.025D) {
                            float drop = (float)sinkDrop;
                            float storageCapacity = Math.max(0.08F, 1.0F - this.virtualWaterLevel(stores, dropSurface));
                            float effective = this.effectiveDrop(data, config, dirX, dirZ, drop, distanceCost, 0.0F);
                            float weight = Math.max(drop, effective) / distanceCost * storageCapacity * reachBoost * alignmentBoost * 2.10F;
                            targets.add(new FlowTarget(dropSurface, drop, weight, storageCapacity, false, false, true, false, dirX, dirZ, distanceCost));
                        }
                    } else {
                        BlockPos surface = this.findSolidSurfaceNear(level, candidateColumn);
                        if (surface != null) {
                            float targetWaterLevel = this.virtualWaterLevel(stores, surface);
                            double targetHead = this.surfaceTop(level, surface) + targetWaterLevel * WATER_HEAD_SCALE;
                            float physicalDrop = (float)(currentHead - targetHead);
                            float effectiveDrop = this.effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
                            boolean flatFlow = physicalDrop > FLAT_FLOW_DROP_FLOOR && effectiveDrop > 0.008F && data.level >= config.flatFlowLevel;
                            if (!(physicalDrop <= 0.025F) || flatFlow) {
                                float storageCapacity = Math.max(0.04F, 1.0F - targetWaterLevel);
                                float convergenceBoost = targetWaterLevel > 0.12F ? 1.25F + Math.min(0.35F, targetWaterLevel) : 1.0F;
                                float basinBoost = this.localDepressionScore(level, surface) * 0.28F + 1.0F;
                                float dropWeight = Math.max(0.012F, effectiveDrop) / distanceCost;
                                float weight = dropWeight * storageCapacity * convergenceBoost * basinBoost * reachBoost * alignmentBoost;
                                targets.add(new FlowTarget(surface, physicalDrop, weight, storageCapacity, false, flatFlow, isStepDown(level, pos, surface), false, dirX, dirZ, distanceCost));
                            }
                        }
                    }
                }
            }
        }

        return this.selectStrongTargets(targets, 2);
    }

    /**
     * Slope is a central difference that points downhill: east lower than west gives positive x.
     * Nearly flat ground (slope under 0.045) takes 82 percent of its direction from per-block
     * noise, steeper ground 22 percent. The stored micro slope moves 18 percent toward that mix
     * per call. Roughness mixes noise, local height variance and the config value, clamped to
     * 0.18..1.6.
     */
    private void updateTerrainResponse(Level level, BlockPos pos, WaterData data, RainfallConfig config) {
        double current = surfaceTop(level, pos);
        double east = nearbySurfaceTopOr(level, pos.east(), current);
        double west = nearbySurfaceTopOr(level, pos.west(), current);
        double south = nearbySurfaceTopOr(level, pos.south(), current);
        double north = nearbySurfaceTopOr(level, pos.north(), current);
        float slopeX = (float) ((west - east) * 0.5);
        float slopeZ = (float) ((north - south) * 0.5);
        float slopeLength = (float) Math.sqrt(slopeX * slopeX + slopeZ * slopeZ);
        if (slopeLength > 0.001F) {
            slopeX /= slopeLength;
            slopeZ /= slopeLength;
        }
        float noiseX = signedNoise(pos, 11);
        float noiseZ = signedNoise(pos, 29);
        float noiseLength = (float) Math.sqrt(noiseX * noiseX + noiseZ * noiseZ);
        if (noiseLength > 0.001F) {
            noiseX /= noiseLength;
            noiseZ /= noiseLength;
        }
        // On nearly flat ground the per-block noise dominates the flow direction.
        float microWeight = slopeLength < 0.045F ? 0.82F : 0.22F;
        float targetX = slopeX * (1.0F - microWeight) + noiseX * microWeight;
        float targetZ = slopeZ * (1.0F - microWeight) + noiseZ * microWeight;
        float targetLength = (float) Math.sqrt(targetX * targetX + targetZ * targetZ);
        if (targetLength > 0.001F) {
            targetX /= targetLength;
            targetZ /= targetLength;
        }
        data.microSlopeX = blendVectorComponent(data.microSlopeX, targetX, 0.18F);
        data.microSlopeZ = blendVectorComponent(data.microSlopeZ, targetZ, 0.18F);
        float heightVariance = (float) (Math.abs(east - current) + Math.abs(west - current) + Math.abs(south - current)
                + Math.abs(north - current)) * 0.25F;
        float textureNoise = 0.5F + Math.abs(signedNoise(pos, 47)) * 0.5F;
        data.roughness = Math.max(0.18F,
                Math.min(1.6F, textureNoise + heightVariance * 0.65F + config.terrainRoughness * 2.0F));
    }

    /**
     * Missing neighbours count as level with the cell, so edges of loaded terrain add no slope.
     */
    private double nearbySurfaceTopOr(Level level, BlockPos pos, double fallback) {
        BlockPos surface = findSolidSurfaceNear(level, pos);
        return surface == null ? fallback : surfaceTop(level, surface);
    }

    /**
     * Physical drop adjusted by micro-slope and velocity alignment, a small corridor and
     * wet-target bonus, and a roughness penalty that grows with distance. Example: drop 0.1, micro
     * 0.05, inertia 0.022, corridor and water 0.024, and penalty 1.0 * 0.1 * 0.605 give 0.1355.
     */
    private float effectiveDrop(WaterData data, RainfallConfig config, float dirX, float dirZ, float physicalDrop,
            float distanceCost, float targetWaterLevel) {
        float micro = (data.microSlopeX * dirX + data.microSlopeZ * dirZ) * config.microSlopeStrength;
        float inertia = (data.velocityX * dirX + data.velocityZ * dirZ) * config.inertiaStrength
                * (0.04F + Math.min(0.03F, data.streamFlux * 0.004F));
        float corridor = data.corridorStrength * 0.04F + Math.min(0.03F, targetWaterLevel * 0.06F);
        float roughnessPenalty = data.roughness * config.terrainRoughness * (0.38F + distanceCost * 0.045F);
        return physicalDrop + micro + inertia + corridor - roughnessPenalty;
    }

    /**
     * Sums how far the 24 surrounding columns in a 5 by 5 square rise above this one, weighted 1 /
     * (1 + 0.2 * Manhattan distance), for a total weight of about 16.27. Every neighbour 0.1
     * higher gives 0.42; 0.5 higher passes the cap of 1.
     */
    private float localDepressionScore(Level level, BlockPos pos) {
        double current = surfaceTop(level, pos);
        float score = 0.0F;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos neighbor = findSolidSurfaceNear(level, pos.offset(dx, 0, dz));
                if (neighbor == null) {
                    continue;
                }
                double diff = surfaceTop(level, neighbor) - current;
                float w = 1.0F / (1.0F + 0.2F * (Math.abs(dx) + Math.abs(dz)));
                if (diff > 0.018) {
                    score += Math.min(1.15F, (float) diff) * w;
                }
            }
        }
        return Math.min(1.0F, score * 0.26F);
    }

    /**
     * Returns the input list itself when it is already small enough, which is why callers copy the
     * result before removing entries. Otherwise it picks the heaviest repeatedly; equal weights
     * keep the earlier entry.
     */
    private List<FlowTarget> selectStrongTargets(List<FlowTarget> targets, int limit) {
        if (targets.size() <= limit) {
            return targets;
        }
        List<FlowTarget> selected = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            FlowTarget best = null;
            for (FlowTarget target : targets) {
                if (!selected.contains(target) && (best == null || target.weight > best.weight)) {
                    best = target;
                }
            }
            if (best != null) {
                selected.add(best);
            }
        }
        return selected;
    }

    /**
     * Longer axis plus 0.42 of the shorter, at least 1: (3, 4) gives 5.26 and (0, 0) gives 1.
     */
    private float gridDistance(int dx, int dz) {
        int absX = Math.abs(dx);
        int absZ = Math.abs(dz);
        return Math.max(1.0F, Math.max(absX, absZ) + Math.min(absX, absZ) * 0.42F);
    }

    // Deterministic per-position hash noise in [-1, 1].
    private float signedNoise(BlockPos pos, int salt) {
        // Different salts give independent values for the same block; the low 16 bits map 0 to -1
        // and 65535 to 1.
        int hash = pos.getX() * 73428767 ^ pos.getY() * 912271 ^ pos.getZ() * 42317861 ^ salt * 374761393;
        hash ^= hash >>> 13;
        hash *= 1274126177;
        hash ^= hash >>> 16;
        return (hash & 0xffff) / 32767.5F - 1.0F;
    }

    /**
     * Moves current toward target by alpha, clamped to 0..1, and keeps the result within -1..1.
     */
    private float blendVectorComponent(float current, float target, float alpha) {
        return Math.max(-1.0F, Math.min(1.0F, current + (target - current) * Math.max(0.0F, Math.min(1.0F, alpha))));
    }

    /**
     * Area clamped to 0.03..1, so scaling by footprint never reaches zero.
     */
    private static float streamFootprint01(float surfaceArea) {
        return Math.max(0.03F, Math.min(1.0F, surfaceArea));
    }

    /**
     * Square-root scaling: area 0.25 gives 0.64, full area 1.0, and the smallest footprint about
     * 0.405.
     */
    private float streamProgressVelocityScale(WaterData data) {
        float f = streamFootprint01(data.surfaceArea);
        return 0.28F + 0.72F * (float) Math.pow(f, 0.5);
    }

    /**
     * Example: area 0.5 and level 0.3 give 0.05 + 0.13 + 0.12 = 0.30.
     */
    private float minSourceFluxForFootprint(WaterData data) {
        float f = streamFootprint01(data.surfaceArea);
        return 0.05F + f * 0.26F + Math.min(0.22F, data.level * 0.4F);
    }

    private boolean isBigStreamSource(WaterData data, RainfallConfig config) {
        return data != null && data.surfaceArea >= STREAM_SOURCE_MIN_AREA
                && data.level >= Math.max(config.streamFormationThreshold, STREAM_SOURCE_MIN_LEVEL);
    }

    /**
     * Any one suffices: a big source, inherited flux of at least max(0.46, 0.75 * start flux), 0.6
     * for a start flux of 0.8, inflow with flux 0.4, or a corridor of 0.24 with flux 0.3.
     */
    private boolean canStartOrContinueStream(WaterData data, RainfallConfig config, float previousFlux,
            float previousInflow, float previousCorridor) {
        float inheritedStreamFlux = Math.max(0.46F, config.streamStartFlux * 0.75F);
        return isBigStreamSource(data, config) || previousFlux >= inheritedStreamFlux
                || previousInflow >= STREAM_INFLOW_THRESHOLD && previousFlux >= 0.4F || previousCorridor >= 0.24F && previousFlux >= 0.3F;
    }

    private boolean isIncomingVisualStream(float flux, float incoming, WaterData target, RainfallConfig config) {
        if (flux >= Math.max(VISUAL_INCOMING_STREAM_FLUX, config.streamStartFlux * 0.45F)) {
            return true;
        }
        // FLAG_STREAM on the target lets a weaker flow of at least 0.26 count, but only with some
        // incoming water.
        return (target.flags & WaterData.FLAG_STREAM) != 0 && flux >= 0.26F && incoming >= 0.006F;
    }

    /**
     * Width is the source's own plus 22 percent of the width already at and feeding the target,
     * capped at 0.24.
     */
    private float streamWidthForConnection(Long2ObjectOpenHashMap<ChunkWaterStore> stores, WaterData source,
            BlockPos target) {
        return Math.min(0.24F, streamWidthFor(source) + connectedStreamWidth(stores, target) * 0.22F);
    }

    /**
     * Adds the target's own stream width and that of each cardinal neighbour whose flow target is
     * this target, capped at 0.24.
     */
    private float connectedStreamWidth(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos target) {
        if (stores == null || target == null) {
            return 0.0F;
        }
        float width = streamLikeWidth(waterData(stores, target));
        for (Direction direction : HORIZONTAL) {
            WaterData neighbor = waterData(stores, target.relative(direction));
            if (neighbor != null && neighbor.flowTarget == target.asLong()) {
                width += streamLikeWidth(neighbor);
            }
        }
        return Math.min(0.24F, width);
    }

    private float streamLikeWidth(@Nullable WaterData data) {
        // && binds tighter than ||: a cell counts as stream-like if any of its flux, progress or
        // FLAG_STREAM shows it.
        if (data == null || data.streamFlux <= 0.1F && data.streamProgress <= 0.02F && (data.flags & WaterData.FLAG_STREAM) == 0) {
            return 0.0F;
        }
        return data.streamWidth > 0.0F ? data.streamWidth : streamWidthFor(data);
    }

    /**
     * Grows with footprint, level, inflow, flux and corridor, capped at 0.055 + 0.18 * footprint.
     * Area 0.5, level 0.2, inflow 0.02, flux 1 and corridor 0.3 give about 0.033 under a cap of
     * 0.145.
     */
    private float streamWidthFor(WaterData data) {
        float f = streamFootprint01(data.surfaceArea);
        float foot = 0.2F + 0.8F * (float) Math.pow(f, 0.64F);
        float flux = Math.min(0.1F, data.streamFlux * 0.008F) * foot;
        float corridor = Math.min(0.045F, data.corridorStrength * 0.052F) * foot;
        float base = 0.0028F + f * 0.022F + data.level * 0.012F * foot;
        float inflow = Math.min(0.08F, data.debugInflow) * 0.036F * foot;
        float cap = 0.055F + f * 0.18F;
        return Math.min(cap, base + inflow + flux + corridor);
    }

    /**
     * Scans the column from max(heightmap top, source height + 5) down to 56 below the source and
     * keeps the lowest surface that can hold water, has open space above and lies at least 0.05
     * below the source top. Each new pick must be another 0.02 lower. Sky access is not required,
     * so a cave floor can be picked. If none qualifies the simpler scan is tried.
     */
    private BlockPos findDropSurfaceBelow(Level level, BlockPos source, BlockPos column) {
        int cx = column.getX();
        int cz = column.getZ();
        if (!level.hasChunkAt(new BlockPos(cx, source.getY(), cz))) {
            return null;
        }
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz) - 1;

        int top = Math.min(level.getMaxBuildHeight() - 2, Math.max(surfaceY + 1, source.getY() + 5));
        int min = Math.max(level.getMinBuildHeight() + 1, source.getY() - MAX_DROP_SCAN_DEPTH);
        double sourceTop = surfaceTop(level, source);

        BlockPos best = null;
        double bestTop = 1_000_000_000.0D;
        for (int y = top; y >= min; y--) {
            BlockPos candidate = new BlockPos(cx, y, cz);
            if (!level.hasChunkAt(candidate)) {
                break;
            }

            if (!canHoldVirtualWater(level, candidate) || !hasOpenColumnAbove(level, candidate)) {
                continue;
            }
            double candidateTop = surfaceTop(level, candidate);
            if (candidateTop > sourceTop - 0.05D) {
                continue;
            }
            if (best == null || candidateTop < bestTop - 0.02D) {
                best = candidate.immutable();
                bestTop = candidateTop;
            }
        }
        if (best != null) {
            return best;
        }
        return findDropSurfaceBelowLegacy(level, source, column);
    }

    /**
     * Needs the column at the source's height to be air or free of collision, then returns the
     * first block below, within 56, that can hold water.
     */
    private BlockPos findDropSurfaceBelowLegacy(Level level, BlockPos source, BlockPos column) {
        BlockPos edge = new BlockPos(column.getX(), source.getY(), column.getZ());
        if (!level.hasChunkAt(edge)) {
            return null;
        }
        BlockState edgeState = level.getBlockState(edge);
        if (!edgeState.isAir() && !edgeState.getCollisionShape(level, edge).isEmpty()) {
            return null;
        }
        for (int i = 1; i <= MAX_DROP_SCAN_DEPTH; i++) {
            BlockPos candidate = edge.below(i);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (canHoldVirtualWater(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    private float virtualWaterLevel(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        WaterData data = waterData(stores, pos);
        return data == null ? 0.0F : data.level;
    }

    /**
     * Looks up the chunk's store without creating it, so cells in unvisited chunks read as absent.
     */
    private WaterData waterData(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        ChunkWaterStore store = stores.get(new ChunkPos(pos).toLong());
        return store == null ? null : store.get(pos);
    }

    /**
     * Returns the first block from one above to three below with any non-empty fluid state; an
     * unloaded block ends the search.
     */
    private BlockPos findVanillaWaterSinkNear(Level level, BlockPos origin) {
        for (int dy = 1; dy >= -3; dy--) {
            BlockPos candidate = origin.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (!level.getBlockState(candidate).getFluidState().isEmpty()) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * Returns the first block from one above to 32 below that can hold water; an unloaded block
     * ends the search.
     */
    private BlockPos findSolidSurfaceNear(Level level, BlockPos origin) {
        for (int dy = 1; dy >= -32; dy--) {
            BlockPos candidate = origin.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (canHoldVirtualWater(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * The block under the MOTION_BLOCKING top is used directly. If it cannot hold water, such as
     * leaves, the scan goes down up to 32 blocks, so rain under a canopy lands on the ground
     * below.
     */
    private BlockPos findRainSurface(Level level, int x, int z) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockPos surface = new BlockPos(x, top - 1, z);
        if (canHoldVirtualWater(level, surface)) {
            return surface;
        }
        for (int dy = 1; dy <= 32; dy++) {
            BlockPos candidate = surface.below(dy);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (canHoldVirtualWater(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * If the heightmap search fails, scans from sea level + 32 down to the build floor.
     */
    private BlockPos findRainSurfaceRelaxed(Level level, int x, int z) {
        BlockPos surface = findRainSurface(level, x, z);
        if (surface != null) {
            return surface;
        }
        int startY = Math.min(level.getMaxBuildHeight() - 1, level.getSeaLevel() + 32);
        for (int y = startY; y >= level.getMinBuildHeight(); y--) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (canHoldVirtualWater(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * Scans eight above to twelve below the reference height for a surface with open, sky-visible
     * space above, then falls back to the wider search.
     */
    private BlockPos findRainSurfaceRelaxed(Level level, int x, int z, int centerY) {
        int startY = Math.min(level.getMaxBuildHeight() - 1, centerY + 8);
        int endY = Math.max(level.getMinBuildHeight(), centerY - 12);
        for (int y = startY; y >= endY; y--) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (canHoldVirtualWater(level, candidate) && hasOpenColumnAbove(level, candidate) && hasDirectSkyRainAccess(level, candidate)) {
                return candidate.immutable();
            }
        }
        return findRainSurfaceRelaxed(level, x, z);
    }

    /**
     * Checks only the single block above: it must hold no fluid and have no collision.
     */
    private boolean hasOpenColumnAbove(Level level, BlockPos pos) {
        BlockPos above = pos.above();
        if (!level.hasChunkAt(above)) {
            return false;
        }
        BlockState state = level.getBlockState(above);
        return state.getFluidState().isEmpty() && state.getCollisionShape(level, above).isEmpty();
    }

    /**
     * Sky visibility is tested one block above the surface.
     */
    private boolean hasDirectSkyRainAccess(Level level, BlockPos surface) {
        if (!level.hasChunkAt(surface)) {
            return false;
        }
        BlockPos rainPos = surface.above();
        if (!level.hasChunkAt(rainPos)) {
            return false;
        }
        return level.canSeeSky(rainPos);
    }

    /**
     * Air and leaves never hold water; other blocks need no fluid and a collision shape.
     */
    private boolean canHoldVirtualWater(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.is(BlockTags.LEAVES)) {
            return false;
        }
        return state.getFluidState().isEmpty() && !state.getCollisionShape(level, pos).isEmpty();
    }

    private double surfaceTop(Level level, BlockPos pos) {
        return SurfaceTop.surfaceTop(level, pos);
    }

    /**
     * Surface tops must differ by more than 0.07; if either chunk is unloaded, block heights are
     * compared instead.
     */
    private boolean isStepDown(Level level, BlockPos source, BlockPos target) {
        if (!level.hasChunkAt(source) || !level.hasChunkAt(target)) {
            return target.getY() < source.getY();
        }
        return surfaceTop(level, target) < surfaceTop(level, source) - 0.07D;
    }

    /**
     * Creates an empty store for the chunk on first use, so every write path has a store to write
     * to.
     */
    private ChunkWaterStore storeFor(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        return stores.computeIfAbsent(new ChunkPos(pos).toLong(), ignored -> new ChunkWaterStore());
    }

    private Long2ObjectOpenHashMap<ChunkWaterStore> stores(Level level) {
        String key = levelKey(level);
        return storesByLevel.computeIfAbsent(key, ignored -> new Long2ObjectOpenHashMap<>());
    }

    private RainfallClientState.RainfallDebugStats statsFor(Level level) {
        return statsByLevel.getOrDefault(levelKey(level), RainfallClientState.RainfallDebugStats.EMPTY);
    }

    /**
     * Publishes metadata and a copy of each cell within chunkR * 16 + 8 blocks of the viewer, 72
     * blocks for chunkR 4. The budget label reads low below quality 0.58 and reduced below 0.88.
     * With no viewer an empty slice is passed.
     */
    private void pushSimulationToClientState(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallClientState.RainfallDebugStats stats, @Nullable BlockPos viewer) {
        RainfallConfig cfg = RainfallConfigManager.get();
        int chunkR = Math.max(2, Math.min(6, cfg.maxSimulationDistance));
        String budget = adaptiveQuality < 0.58F ? "low" : adaptiveQuality < 0.88F ? "reduced" : "normal";
        RainfallClientState state = RainfallClientState.INSTANCE;
        state.setSimulationMeta(chunkR, budget, stats.rainLevel(), stats.raining());
        Long2ObjectOpenHashMap<WaterData> slice = new Long2ObjectOpenHashMap<>();
        if (viewer != null) {
            int blockRadius = chunkR * 16 + 8;
            long maxDistSq = (long) blockRadius * blockRadius;
            for (ChunkWaterStore store : stores.values()) {
                for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                    WaterData data = entry.getValue();
                    if (data == null) {
                        continue;
                    }
                    BlockPos pos = BlockPos.of(entry.getLongKey());
                    if (viewer.distSqr(pos) > maxDistSq) {
                        continue;
                    }
                    slice.put(entry.getLongKey(), data.copy());
                }
            }
        }
        state.replaceFromSimulationSnapshot(stats, slice, level.getGameTime());
    }

    /**
     * Dimension id string, such as minecraft:overworld, used as the key for every per-level map.
     */
    private String levelKey(Level level) {
        return level.dimension().location().toString();
    }

    private int waterCellCount(Long2ObjectOpenHashMap<ChunkWaterStore> stores) {
        int count = 0;
        for (ChunkWaterStore store : stores.values()) {
            count += store.size();
        }
        return count;
    }

    /**
     * Null targets and trivial adjacent spills are unhelpful. Sinks, water bodies, waterfalls and
     * stream merges are kept. Remaining targets within 1.1 blocks with a drop under 0.08 are
     * dropped, and every other target is kept.
     */
    private boolean isUnhelpfulLocalPuddleTarget(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, FlowTarget t) {
        if (t == null) return true;
        if (isTrivialAdjacentPuddleDrain(stores, source, t)) return true;
        if (t.sink || t.waterBody || t.waterfall) return false;
        if (isRouteStreamMergeEnd(stores, source, t.pos)) return false;
        if (t.distance <= 1.1F && t.drop < 0.08F) {
            return true;
        }
        if (t.drop > 0.10F) return false;
        if (t.distance > VISUAL_ROUTE_LOCAL_PUDDLE_REJECT_RADIUS) return false;
        return false;
    }

    /**
     * Each consecutive pair may differ by at most one block on one horizontal axis; height changes
     * are ignored. A repeated point counts as a zero-length step.
     */
    private static boolean isOrthogonalRoute(List<BlockPos> route) {
        if (route == null || route.size() < 2) return false;
        for (int i = 1; i < route.size(); i++) {
            BlockPos prev = route.get(i - 1);
            BlockPos curr = route.get(i);
            int dx = Math.abs(curr.getX() - prev.getX());
            int dz = Math.abs(curr.getZ() - prev.getZ());
            if (dx > 0 && dz > 0) return false;
            if (dx + dz > 1) return false;
        }
        return true;
    }

    /**
     * Routes shorter than three points are never reported as looping.
     */
    private static boolean isLoopingRoute(List<BlockPos> route, BlockPos source) {
        if (route == null || route.size() < 3) return false;
        Set<Long> seen = new HashSet<>();
        seen.add(source.asLong());
        for (int i = 0; i < route.size() - 1; i++) {
            BlockPos pos = route.get(i);
            long key = pos.asLong();
            if (seen.contains(key)) return true;
            seen.add(key);
        }
        return route.get(route.size() - 1).equals(source);
    }
}
