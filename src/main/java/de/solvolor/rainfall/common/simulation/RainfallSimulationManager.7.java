package de.solvolor.rainfall.common.simulation;
import de.solvolor.rainfall.common.config.RainfallConfig;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class RainfallSimulationManager {
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private final Map<RouteKey, List<BlockPos>> routeCache = new HashMap<>();
    private final Map<RouteKey, Long> routeCacheTimestamps = new HashMap<>();
    private final Map<String, Set<Long>> dirtyChunksByLevel = new HashMap<>();
    private long lastSimulationGameTime = Long.MIN_VALUE;
    private int routeSearchesThisStep;
    private int routeSearchBudgetThisStep = 32;

    private FlowTarget keepPreviousVisualTarget(
            Level level,
            Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            BlockPos pos,
            WaterData data,
            long previousFlowTarget,
            float previousStreamProgress,
            float previousFlux,
            float previousCorridor) {
        // Long.MIN_VALUE means no previous target. The old target is kept only with stream
        // progress of at least 0.035 and either flux of at least 0.18 or corridor of at least
        // 0.08. The && groups the last two before the ||.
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
        // With no solid surface near the old target, a vanilla water sink is used instead. It
        // counts as both water body and sink, so its water level is 0 and the drop is measured to
        // its block Y rather than to its surface top.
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
        // Example: source top 64.0 with level 0.5 gives 64.17. Target top 63.0 with level 0.2
        // gives 63.068, so the drop is about 1.10.
        float drop = (float) ((surfaceTop(level, pos) + data.level * 0.34F)
                - (waterBody ? surface.getY() : (surfaceTop(level, surface) + targetWaterLevel * 0.34F)));
        float capacity = Math.max(0.06F, 1.0F - targetWaterLevel);
        // A negative drop adds nothing to the weight, and the weight never falls below 0.045. A
        // drop under 0.05 marks the target as flat flow.
        float weight = Math.max(0.045F, previousCorridor * 0.80F + previousStreamProgress * 0.55F + Math.max(0.0F, drop));
        return new FlowTarget(surface, drop, weight, capacity, sink, drop < 0.05F, isStepDown(level, pos, surface), waterBody, dirX, dirZ, distance);
    }

    private boolean isCachedPathFor(@Nullable List<BlockPos> path, BlockPos source, long target) {
        return path != null
                && path.size() >= 2
                && path.get(0).equals(source)
                && path.get(path.size() - 1).asLong() == target
                && isOrthogonalRoute(path);
    }

    private boolean isVisualPathClear(Level level, BlockPos source, BlockPos target) {
        return findVisualFlowRoute(level, source, target) != null;
    }

    private List<BlockPos> findVisualFlowRoute(Level level, BlockPos source, BlockPos target) {
        return findVisualFlowRoute(level, null, source, target);
    }

    private List<BlockPos> findVisualFlowRoute(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos target) {
        boolean mergeAware = stores != null;
        // mergeAware is part of the key because routes searched with stores get merge bonuses in
        // their step cost and can differ from routes searched without.
        RouteKey key = new RouteKey(source.asLong(), target.asLong(), mergeAware);
        List<BlockPos> cached = routeCache.get(key);
        if (cached != null) {
            // An empty cached list marks a search that found no route.
            return cached.isEmpty() ? null : cached;
        }
        // Once the per-step budget is spent, this returns null without caching, so the pair is
        // searched again in a later step. Callers cannot tell this apart from "no route".
        if (routeSearchesThisStep >= routeSearchBudgetThisStep) {
            return null;
        }
        routeSearchesThisStep++;
        List<BlockPos> route = computeVisualFlowRoute(level, stores, source, target);
        cacheRoute(key, route == null ? List.of() : route);
        return route;
    }

    private void expireRouteCache(long gameTime) {
        long cutoff = gameTime - 100;
        // Removing a timestamp also removes its route, so the two maps stay in step. Entries older
        // than 100 ticks expire.
        routeCacheTimestamps.entrySet().removeIf(e -> {
            if (e.getValue() < cutoff) {
                routeCache.remove(e.getKey());
                return true;
            }
            return false;
        });
        // A hard cap of 768 routes: past it the whole cache is dropped at once rather than
        // trimmed.
        if (routeCache.size() > 768) {
            routeCache.clear();
            routeCacheTimestamps.clear();
        }
    }

    private void invalidateDirtyRouteCache(String levelKey) {
        // Removing the dirty set means each marked chunk invalidates routes only once. A route is
        // dropped only when its source or target lies in a dirty chunk.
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

    private void cacheRoute(RouteKey key, List<BlockPos> route) {
        // Clearing before the put keeps the cache at no more than 768 entries.
        if (routeCache.size() >= 768) {
            routeCache.clear();
            routeCacheTimestamps.clear();
        }
        routeCache.put(key, route);
        // Routes cached before the first simulation step are stamped 0, so they expire at the
        // first expiry after tick 100.
        routeCacheTimestamps.put(key, lastSimulationGameTime == Long.MIN_VALUE ? 0L : lastSimulationGameTime);
    }

    private List<BlockPos> computeVisualFlowRoute(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos target) {
        if (!level.hasChunkAt(source) || !level.hasChunkAt(target) || !isOpenVisualFlowSurface(level, source)) {
            return null;
        }
        BlockPos targetSurface = normalizeVisualRouteTarget(level, source, target);
        if (targetSurface == null) {
            return null;
        }
        // Source and target in the same column give a one-element route. isCachedPathFor and
        // hasCachedOrthogonalPath require at least two entries, so they never accept it.
        if (source.getX() == targetSurface.getX() && source.getZ() == targetSurface.getZ()) {
            return List.of(source);
        }
        int manhattan = Math.abs(targetSurface.getX() - source.getX()) + Math.abs(targetSurface.getZ() - source.getZ());
        // Example: manhattan 10 gives 46 steps, so the box pad is 46/3 = 15, clamped to 14.
        // Manhattan 20 or more always gives 48 steps.
        int maxSteps = Math.min(48, Math.max(8, manhattan + 36));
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
        // maxSteps is at least 8, so the budget is always between 144 and 180 polls.
        int nodeBudget = Math.min(180, Math.max(128, maxSteps * 18));
        // The budget counts every poll, including stale duplicates skipped by the closed check
        // below.
        while (!open.isEmpty() && expanded++ < nodeBudget) {
            RouteSearchNode node = open.poll();
            BlockPos current = node.pos();
            long currentKey = current.asLong();
            // A node can be queued several times with falling costs. Only its first poll is
            // expanded, and later copies are skipped.
            if (!closed.add(currentKey)) {
                continue;
            }
            // The goal is reached by column alone. visualRouteSurfaceAt returns targetSurface
            // itself for that column.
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
                // The target column always maps to targetSurface and is exempt from the closed
                // check.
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
                // The 0.001 margin stops near-equal costs from requeueing a node.
                if (newCost + 0.001F >= bestCost.get(candidateKey)) {
                    continue;
                }
                bestCost.put(candidateKey, newCost);
                parent.put(candidateKey, current);
                // The heuristic is weighted by 1.12, and the target column gets a 1.5 bonus. This
                // makes the search greedy toward the target, so the route found need not be the
                // cheapest.
                float estimated = newCost + visualRouteHeuristic(candidate, targetSurface) * 1.12F;
                if (targetColumn) {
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
        // Example: a flat step costs 1.0 plus up to 0.06 noise. A one-block climb adds 3.5, plus
        // 1.8 per block above the source. Downhill relief is capped at 0.70, reached at about 1.67
        // blocks of descent.
        double cost = 1.0 + uphill * 3.50 + sourceRise * 1.80 - Math.min(0.70, downhill * 0.42) - mergeBonus + noise;
        if (targetColumn) {
            cost -= 0.65;
        }
        // The 0.18 floor keeps every step positive even when merge and target bonuses exceed the
        // base cost.
        return (float) Math.max(0.18, cost);
    }

    private List<BlockPos> reconstructVisualRoute(Map<Long, BlockPos> parent, BlockPos source, BlockPos end) {
        ArrayList<BlockPos> route = new ArrayList<>();
        int guard = 0;
        // maxSteps is at most 48, so a real route fits well within the 82-node guard. If the chain
        // never reaches the source, this returns null.
        for (BlockPos current = end; current != null && guard++ < 82; current = parent.get(current.asLong())) {
            route.add(current);
            if (current.equals(source)) {
                Collections.reverse(route);
                return route;
            }
        }
        return null;
    }

    private boolean isRouteWaterEnd(Level level, BlockPos source, BlockPos pos) {
        return pos.asLong() != source.asLong()
                && !level.getBlockState(pos).getFluidState().isEmpty()
                && isOpenVisualWaterTarget(level, pos);
    }

    private boolean isRouteStreamMergeEnd(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos pos) {
        if (stores == null || pos.asLong() == source.asLong()) {
            return false;
        }
        WaterData data = waterData(stores, pos);
        if (data == null) {
            return false;
        }
        return data.streamFlux > 0.50F
                || data.corridorStrength > 0.20F
                || data.streamProgress > 0.24F
                || data.flowTarget != Long.MIN_VALUE && (data.flags & 2) != 0 && data.streamFlux > 0.30F;
    }

    private double streamMergeScore(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos pos) {
        if (stores == null || pos.asLong() == source.asLong()) {
            return 0.0;
        }
        WaterData sourceData = waterData(stores, source);
        float dx = pos.getX() - source.getX();
        float dz = pos.getZ() - source.getZ();
        float dist = Math.max(1.0F, gridDistance((int) dx, (int) dz));
        double sameDirection = sameDirectionStreamScore(stores, source, sourceData, pos, dx / dist, dz / dist);
        // Landing on a merge end scores from 4.5, and a merge end beside it scores from 2.0. Only
        // 0.18 of the best score reaches the step cost, so a direct hit lowers that step by at
        // least 0.81.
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

    private float virtualStreamStrength(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        WaterData data = stores == null ? null : waterData(stores, pos);
        if (data == null) {
            return 0.0F;
        }
        // Corridor strength is scaled by 3 and progress by 2 to compare them with flux.
        return Math.max(data.streamFlux, Math.max(data.corridorStrength * 3.0F, data.streamProgress * 2.0F));
    }

    private BlockPos normalizeVisualRouteTarget(Level level, BlockPos source, BlockPos target) {
        // A fluid target is never moved to a nearby surface. It is used as is only if the block
        // above has no collision shape.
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

    private BlockPos visualRouteSurfaceAt(Level level, BlockPos current, BlockPos column, BlockPos targetSurface) {
        if (!level.hasChunkAt(column)) {
            return null;
        }
        if (column.getX() == targetSurface.getX() && column.getZ() == targetSurface.getZ()) {
            return targetSurface;
        }

        // The same height is tried first. Then the scan goes from one block up to three blocks
        // down.
        BlockPos candidate = column.atY(current.getY());
        if (level.hasChunkAt(candidate) && isOpenVisualFlowSurface(level, candidate)) {
            return candidate.immutable();
        }
        for (int dy = 1; dy >= -3; dy--) {
            candidate = column.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate) || !isOpenVisualFlowSurface(level, candidate)) {
                continue;
            }
            // A candidate lower than current is accepted only when the drop search from current
            // lands on exactly that Y.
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

    private BlockPos findOpenWaterSurfaceBelow(Level level, BlockPos source, BlockPos column) {
        // The scan goes from the source's Y down to 56 blocks below it. It stops at the first
        // unloaded position.
        for (int dy = 0; dy <= 56; dy++) {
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

    private boolean canTraverseVisualStep(Level level, BlockPos source, BlockPos current, BlockPos candidate, BlockPos targetSurface) {
        if (candidate.getX() == targetSurface.getX() && candidate.getZ() == targetSurface.getZ()) {
            return true;
        }
        double currentTop = surfaceTop(level, current);
        double candidateTop = surfaceTop(level, candidate);
        double sourceTop = surfaceTop(level, source);
        // One step may rise at most 0.52 above the current top and 0.72 above the source top. The
        // target column is exempt from both limits.
        if (candidateTop > currentTop + 0.52) {
            return false;
        }
        if (candidateTop > sourceTop + 0.72) {
            return false;
        }
        return true;
    }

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
        // An open surface needs the block above to hold no fluid and have an empty collision
        // shape.
        return aboveState.getFluidState().isEmpty() && aboveState.getCollisionShape(level, above).isEmpty();
    }

    private boolean isOpenVisualWaterTarget(Level level, BlockPos waterPos) {
        BlockPos above = waterPos.above();
        return level.hasChunkAt(above) && level.getBlockState(above).getCollisionShape(level, above).isEmpty();
    }

    private void updateVisualHydrologyShape(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, WaterData data, float previousSurfaceArea, RainfallConfig config, FlowTarget drain) {
        mergeEnclosedBasinTerrain(level, pos, data, config, 0.10F);
        boolean blocked = !hasVisualSpreadRoom(level, stores, pos);
        // The divisor is at least 0.28. Example: level 0.3 with spill level 0.2 gives 0.3 / 0.38 ≈
        // 0.79, capped to 0.58.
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
        // The area moves toward the target by the growth rate each update. The clamp to 0.015–0.70
        // is wider than the 0.58 target cap.
        data.surfaceArea = Math.max(0.015F, Math.min(0.70F, previousSurfaceArea + (targetArea - previousSurfaceArea) * growthRate));
        maybeMarkBasinFlag(data, config, 0.12F, true);
    }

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

    private record RouteKey(long source, long target, boolean mergeAware) {
    }

    /**
     * The queue orders nodes by estimated, not by cost. depth is checked against maxSteps.
     */
    private record RouteSearchNode(BlockPos pos, float cost, float estimated, int depth) {
    }
}
