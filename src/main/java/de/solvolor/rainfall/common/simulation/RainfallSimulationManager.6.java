package de.solvolor.rainfall.common.simulation;

import de.solvolor.rainfall.common.config.RainfallConfig;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * All state lives on the simulation thread, except completedAsyncRoutes and pendingAsyncSources,
 * which worker tasks also touch and so use concurrent collections.
 */
public final class RainfallSimulationManager {
    /**
     * The order matters: in asyncPath a tie keeps the first direction, so north wins over south,
     * west and east.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    private final Map<RouteKey, List<BlockPos>> routeCache = new HashMap<>();
    private final Map<RouteKey, Long> routeCacheTimestamps = new HashMap<>();
    /**
     * Worker tasks fill this queue, and it is bounded by maxAsyncBacklog only at offer time.
     */
    private final ConcurrentLinkedQueue<AsyncRouteResult> completedAsyncRoutes = new ConcurrentLinkedQueue<>();
    /**
     * Holds packed source positions with a job queued or running, so one source never has two jobs
     * in flight.
     */
    private final Set<Long> pendingAsyncSources = ConcurrentHashMap.newKeySet();
    private int asyncJobsSubmittedThisStep;
    private ExecutorService asyncExecutor;


    private record FlowTarget(BlockPos pos, float drop, float weight, float capacity,
                              boolean sink, boolean flatFlow, boolean waterfall, boolean waterBody, float dirX,
                              float dirZ, float distance
    ) {
    }

    /**
     * Two targets are kept only when the source is both wide and carries a strong stream, for
     * example surfaceArea 0.9 with streamFlux 1.2.
     */
    private static int pickVisualDrainTargetKeepCount(WaterData data) {
        return data.surfaceArea >= 0.86F && data.streamFlux > 1.10F ? 2 : 1;
    }

    /**
     * Records are immutable, so this returns a copy with only the weight scaled.
     */
    private FlowTarget strongerMergeTarget(FlowTarget target, float multiplier) {
        return new FlowTarget(target.pos, target.drop, target.weight * multiplier, target.capacity,
                target.sink, target.flatFlow, target.waterfall, target.waterBody, target.dirX, target.dirZ,
                target.distance
        );
    }

    /**
     * Looks for the lowest reachable column on the source's axes and adds a target at the end of
     * the route to it, not at the sampled column itself.
     */
    private void appendRegionalLowBowlTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                              BlockPos pos, WaterData data, List<FlowTarget> targets,
                                              double currentHead, int maxDistance, StepCounters counters) {
        BlockPos bestSurface = null;
        double bestHead = Double.MAX_VALUE;
        // The radius never exceeds maxDistance + 3 and is capped at 10 for wide or streaming
        // sources, otherwise 7.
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
                double head = surfaceTop(level, surface) + tw * 0.34F;
                // A candidate must sit at least 0.05 below the current head and 0.02 below the
                // best so far, so near-ties keep the earlier column.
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
        // Head is always surface top plus 0.34 times the water level, the same scale used for the
        // source head.
        float drop = (float) (currentHead - (surfaceTop(level, endpoint) + tw * 0.34F));
        if (drop < 0.03F) {
            return;
        }

        int endDx = endpoint.getX() - pos.getX();
        int endDz = endpoint.getZ() - pos.getZ();
        float endDistance = gridDistance(endDx, endDz);
        float endDirX = endDx / endDistance;
        float endDirZ = endDz / endDistance;
        float storageCapacity = Math.max(0.10F, 1.0F - tw);
        // For example, drop 0.2 with water 0.5 and a depression score of 0 gives (0.32 * 0.5) *
        // 1.15 = 0.184.
        float weight = (drop + 0.12F) * storageCapacity * (1.15F + localDepressionScore(level, endpoint));

        targets.add(new FlowTarget(endpoint, drop, weight, storageCapacity,
                false, drop < 0.09F, isStepDown(level, pos, endpoint), false,
                endDirX, endDirZ, endDistance
        ));
        counters.streamTargetsFound++;
    }

    /**
     * Larger or more active sources get a longer reach. The weakest tier needs both a short step
     * count and a low cost, where the others need either.
     */
    private boolean shouldValidateVisualRoute(WaterData data, float distanceCost, int step, boolean strongTarget) {
        if (strongTarget) {
            return true;
        }

        boolean activeStream = data.streamFlux > 0.65F || data.corridorStrength > 0.24F || data.streamProgress > 0.18F;
        boolean largeSource = data.level >= 0.18F || data.surfaceArea >= 0.48F;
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

    private FlowTarget findNearbyStreamMergeTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                                   BlockPos pos, WaterData sourceData, double currentHead, int maxDistance) {
        // A source weak on all four measures never looks for a merge.
        if (sourceData.level < 0.12F && sourceData.surfaceArea < 0.32F && sourceData.streamFlux < 0.45F && sourceData.corridorStrength < 0.20F) {
            return null;
        }

        int radius = Math.min(16, Math.max(5, maxDistance));
        FlowTarget bestTarget = null;
        double bestScore = 0.0D;
        int routeChecks = 0;
        // Only candidates that pass isRouteStreamMergeEnd count toward this cap.
        int routeCheckLimit = sourceData.streamFlux > 0.65F || sourceData.surfaceArea >= 0.44F ? 20 : 12;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (routeChecks >= routeCheckLimit) {
                    // Once the cap is hit the best so far is returned. The scan starts at the low
                    // x and z corner, so those columns are checked first.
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
                float drop = (float) (currentHead - (surfaceTop(level, endpoint) + targetWaterLevel * 0.34F));
                // An endpoint slightly uphill is allowed only when the source holds at least 0.16
                // water.
                if (drop < -0.09F && sourceData.level < 0.16F) {
                    continue;
                }

                int endDx = endpoint.getX() - pos.getX();
                int endDz = endpoint.getZ() - pos.getZ();
                float endDistance = gridDistance(endDx, endDz);
                float dirX = endDx / endDistance;
                float dirZ = endDz / endDistance;
                double sameDirection = sameDirectionStreamScore(stores, pos, sourceData, endpoint, dirX, dirZ);
                // Aligned streams lose only 0.22 per block of distance instead of 0.34. At
                // distance 5 the divisor is 1.1 aligned and 1.7 otherwise.
                double score = (5.2D
                        + strength * 1.05D
                        + sameDirection * 7.8D
                        + Math.max(0.0F, drop) * 1.50D)
                        / Math.max(1.0F, endDistance * (sameDirection > 0.0D ? 0.22F : 0.34F));

                // bestScore starts at 0, so only a positive score can become a target.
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
     * Runs on the calling thread and does not use the executor. Both ends must be in loaded
     * chunks.
     */
    private void submitAsyncPathJob(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, long targetPacked, WaterData data, RainfallConfig config) {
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
        // An empty cached route is treated as stale, so it is dropped and the route is searched
        // again.
        if (cached != null && cached.isEmpty()) {
            routeCache.remove(key);
            routeCacheTimestamps.remove(key);
        }

        List<BlockPos> route = findVisualFlowRoute(level, stores, source, target);
        if (route != null && route.size() >= 2 && isOrthogonalRoute(route)) {
            data.cachedPath = route;
        }
    }

    private void submitAsyncRouteJob(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, WaterData data, RainfallConfig config) {
        if (asyncExecutor == null || config.asyncWorkerCount <= 0 || config.maxAsyncJobsPerTick <= 0) {
            return;
        }
        if (asyncJobsSubmittedThisStep >= config.maxAsyncJobsPerTick) {
            return;
        }
        // The backlog limits are checked before the pending slot is claimed so a full queue does
        // not reserve a source.
        if (pendingAsyncSources.size() >= config.maxAsyncBacklog || completedAsyncRoutes.size() >= config.maxAsyncBacklog) {
            return;
        }
        if (data.level < config.streamFormationThreshold && data.surfaceArea < 0.32F && data.streamFlux < 0.35F) {
            return;
        }

        long sourceKey = source.asLong();
        // add returns false when a job for this source is already pending.
        if (!pendingAsyncSources.add(sourceKey)) {
            return;
        }

        // The world is sampled here on the calling thread, so the worker reads only the snapshot
        // and never the Level or stores.
        AsyncRouteSnapshot snapshot = captureAsyncRouteSnapshot(level, stores, source, data, config);
        if (snapshot == null || snapshot.nodes.size() < 5) {
            // The claim is released on this early exit, otherwise the source would stay blocked.
            pendingAsyncSources.remove(sourceKey);
            return;
        }

        asyncJobsSubmittedThisStep++;
        asyncExecutor.execute(() -> {
            try {
                AsyncRouteResult result = computeAsyncRoute(snapshot);
                // The backlog is checked again here because other workers may have filled the
                // queue since submission.
                if (result != null && completedAsyncRoutes.size() < snapshot.maxBacklog) {
                    completedAsyncRoutes.offer(result);
                }
            } finally {
                // This runs in finally, so the source becomes eligible again even if the route
                // computation throws.
                pendingAsyncSources.remove(sourceKey);
            }
        });
    }

    private AsyncRouteSnapshot captureAsyncRouteSnapshot(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, WaterData data, RainfallConfig config) {
        // The radius is clamped to 8..34, and at least 64 nodes are kept whatever the config says.
        int radius = Math.max(8, Math.min(34, config.visualStreamSearchRadius));
        int maxNodes = Math.max(64, config.asyncCellsPerJob);
        List<AsyncTerrainNode> nodes = new ArrayList<>(maxNodes);
        Set<Long> sampledColumns = new HashSet<>();
        double sourceTop = surfaceTop(level, source);
        double sourceHead = sourceTop + data.level * 0.34F;

        // The source node goes first, so putIfAbsent in computeAsyncRoute keeps it for its own
        // column.
        nodes.add(asyncNode(level, stores, source, false, sourceTop));
        sampledColumns.add(terrainKey(source.getX(), source.getZ()));

        // Straight lines out from the source first, then rings of growing size.
        for (Direction direction : HORIZONTAL) {
            // The axis lines are filled before the rings so straight runs survive when maxNodes
            // cuts the rings short.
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
                    // Only the ring's perimeter is visited. Inner cells were covered by smaller
                    // rings.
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

        // maxSteps is radius + 18, capped at 48. For example, radius 20 gives 38 steps.
        return new AsyncRouteSnapshot(levelKey(level), source.asLong(), source.getX(), source.getY(), source.getZ(),
                sourceTop, sourceHead, radius, Math.min(48, radius + 18), config.maxAsyncBacklog, nodes);
    }

    private void appendAsyncNode(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                 BlockPos source, BlockPos column, double sourceTop, List<AsyncTerrainNode> nodes) {
        // A water sink is stored at the water block's Y with waterBody set, and its top is that Y.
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
        // Columns more than 0.72 above the source top are never sampled, so no path can climb onto
        // them.
        if (top > sourceTop + 0.72D) {
            return;
        }
        nodes.add(asyncNode(level, stores, surface, false, top));
    }

    private AsyncTerrainNode asyncNode(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                       BlockPos pos, boolean waterBody, double top) {
        float water = virtualWaterLevel(stores, pos);
        return new AsyncTerrainNode(pos.asLong(), pos.getX(), pos.getY(), pos.getZ(), top, water,
                virtualStreamStrength(stores, pos), localDepressionScore(level, pos), waterBody);
    }

    private AsyncRouteResult computeAsyncRoute(AsyncRouteSnapshot snapshot) {
        Map<Long, AsyncTerrainNode> byColumn = new HashMap<>();
        for (AsyncTerrainNode node : snapshot.nodes) {
            byColumn.putIfAbsent(terrainKey(node.x, node.z), node);
        }

        AsyncTerrainNode best = null;
        List<BlockPos> bestPath = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (AsyncTerrainNode node : snapshot.nodes) {
            // Both values are packed longs, so == compares positions by value.
            if (node.pos == snapshot.source) {
                continue;
            }
            int dx = node.x - snapshot.sourceX;
            int dz = node.z - snapshot.sourceZ;
            float distance = gridDistance(dx, dz);
            // Targets closer than 3 blocks are skipped.
            if (distance < 3.0F || distance > snapshot.radius) {
                continue;
            }

            // A water body's head is its block Y, and no water term is added.
            double targetHead = node.waterBody ? node.y : node.top + node.water * 0.34F;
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
            // Near-flat targets stay eligible but take a fixed penalty.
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

        double drop = snapshot.sourceHead - (best.waterBody ? best.y : best.top + best.water * 0.34F);
        return new AsyncRouteResult(snapshot.levelKey, snapshot.source, best.pos, (float) drop, (float) bestScore,
                best.waterBody, best.top < snapshot.sourceTop - 0.60D, bestPath);
    }

    /**
     * This is a greedy walk rather than a full search: each step takes the best unvisited
     * neighbour and never backtracks. It returns null at a dead end or when it runs out of steps.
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
                // A single step may climb at most 0.56.
                if (uphill > 0.56D) {
                    continue;
                }
                int remaining = Math.abs(node.x - target.x) + Math.abs(node.z - target.z);
                double downhill = Math.max(0.0D, currentTop - node.top);
                // The remaining Manhattan distance dominates. For example, with 4 blocks left and
                // a 0.2 climb the score is 4 + 0.9 = 4.9, less any stream and basin bonus.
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
        // x goes into the high 32 bits and z into the low 32 bits, masked so a negative z does not
        // flip the x bits. For example, x=1 and z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ ((long) z & 0xffffffffL);
    }

    private FlowTarget restoreVisualTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, WaterData data, long previousFlowTarget, float previousStreamProgress, float previousCorridor, @Nullable List<BlockPos> previousCachedPath) {
        // Long.MIN_VALUE means there was no previous target. Otherwise a restore needs some
        // progress or corridor left.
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
            // A cached path is reused only when it was built for this source and this target.
            List<BlockPos> route = cachedPathValid ? previousCachedPath : findVisualFlowRoute(level, stores, pos, waterSink);
            if (route == null || route.size() < 2 || !isOrthogonalRoute(route)) {
                return null;
            }
            // With no solid surface the target moves to the route's last block and is treated as a
            // water-body sink.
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
        // A sink's head is its block Y, while a surface adds 0.34 times its water level.
        float drop = (float) (surfaceTop(level, pos) + data.level * 0.34F - (sink ? surface.getY() : surfaceTop(level, surface) + targetWaterLevel * 0.34F));
        float capacity = Math.max(0.06F, 1.0F - targetWaterLevel);
        float weight = Math.max(0.05F, previousCorridor + previousStreamProgress + Math.max(0.0F, drop));
        FlowTarget restored = new FlowTarget(surface, drop, weight, capacity, sink, drop < 0.05F, isStepDown(level, pos, surface), waterBody, dirX, dirZ, distance);
        if (isTrivialAdjacentPuddleDrain(stores, pos, restored)) {
            return null;
        }
        return restored;
    }

    /**
     * These are per-step statistics. Nothing in the simulation reads them back to make decisions.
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
     * mergeAware keeps routes searched with and without stream merging apart under one source and
     * target pair.
     */
    private record RouteKey(long source, long target, boolean mergeAware) {
    }

    /**
     * The packed position and its unpacked x, y, z are both kept so the worker never has to decode
     * them.
     */
    private record AsyncTerrainNode(long pos, int x, int y, int z, double top, float water, float streamStrength, float basinScore, boolean waterBody) {
    }

    private record AsyncRouteSnapshot(String levelKey, long source, int sourceX, int sourceY, int sourceZ, double sourceTop, double sourceHead, int radius, int maxSteps, int maxBacklog, List<AsyncTerrainNode> nodes) {
    }

    /**
     * waterfall is set when the target top lies more than 0.60 below the source top.
     */
    private record AsyncRouteResult(String levelKey, long source, long target, float drop, float score, boolean waterBody, boolean waterfall, List<BlockPos> path) {
    }
}
