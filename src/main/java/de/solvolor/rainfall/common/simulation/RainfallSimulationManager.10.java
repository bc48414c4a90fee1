package de.solvolor.rainfall.common.simulation;

import de.solvolor.rainfall.common.client.RainfallClientState;
import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public final class RainfallSimulationManager {
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    private final Map<String, Long2ObjectOpenHashMap<ChunkWaterStore>> storesByLevel = new HashMap<>();
    private final Map<String, RainfallClientState.RainfallDebugStats> statsByLevel = new HashMap<>();
    private float adaptiveQuality = 1.0F;

    private void updateTerrainResponse(Level level, BlockPos pos, WaterData data, RainfallConfig config) {
        double current = surfaceTop(level, pos);
        // A neighbour with no surface falls back to the current height, so it adds nothing to the
        // slope or the height variance.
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
        // Each call moves the stored direction 18% toward the target, and each component is
        // clamped on its own, so the stored vector is not kept at unit length.
        data.microSlopeX = blendVectorComponent(data.microSlopeX, targetX, 0.18F);
        data.microSlopeZ = blendVectorComponent(data.microSlopeZ, targetZ, 0.18F);
        float heightVariance = (float) (Math.abs(east - current) + Math.abs(west - current) + Math.abs(south - current)
                + Math.abs(north - current)) * 0.25F;
        float textureNoise = 0.5F + Math.abs(signedNoise(pos, 47)) * 0.5F;
        // textureNoise lies in 0.5 to 1.0, and the sum is clamped to 0.18 to 1.6 whatever
        // terrainRoughness is configured to.
        data.roughness = Math.max(0.18F,
                Math.min(1.6F, textureNoise + heightVariance * 0.65F + config.terrainRoughness * 2.0F));
    }

    private double nearbySurfaceTopOr(Level level, BlockPos pos, double fallback) {
        BlockPos surfac = findSolidSurfaceNear(level, pos);
        return surfac == null ? fallback : surfaceTop(level, surfac);
    }

    private float effectiveDrop(WaterData data, RainfallConfig config, float dirX, float dirZ, float physicalDrop,
            float distanceCost, float targetWaterLevel) {
        float micro = (data.microSlopeX * dirX + data.microSlopeZ * dirZ) * config.microSlopeStrength;
        float inertia = (data.velocityX * dirX + data.velocityZ * dirZ) * config.inertiaStrength
                * (0.04F + Math.min(0.03F, data.streamFlux * 0.004F));
        // The water-level part is capped at 0.03, which a target level of 0.5 already reaches.
        float corridor = data.corridorStrength * 0.04F + Math.min(0.03F, targetWaterLevel * 0.06F);
        float roughnessPenalty = data.roughness * config.terrainRoughness * (0.38F + distanceCost * 0.045F);
        return physicalDrop + micro + inertia + corridor - roughnessPenalty;
    }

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
                // Closer neighbours weigh more: an adjacent block gives 1/1.2, about 0.83, and the
                // (2,2) corner gives 1/1.8, about 0.56.
                float w = 1.0F / (1.0F + 0.2F * (Math.abs(dx) + Math.abs(dz)));
                // Only neighbours higher than this cell count, each capped at 1.15 blocks, so the
                // score rises the more the cell is enclosed.
                if (diff > 0.018) {
                    score += Math.min(1.15F, (float) diff) * w;
                }
            }
        }
        return Math.min(1.0F, score * 0.26F);
    }

    /**
     * When the list is within the limit, it is returned as is rather than copied. Otherwise
     * selection repeats limit times, keeping the first of equal weights. Equal records count once,
     * so fewer than limit may come back.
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

    private float gridDistance(int dx, int dz) {
        int absX = Math.abs(dx);
        int absZ = Math.abs(dz);
        // This is a cheap octile distance, so diagonal (1,1) costs 1.42 and (3,1) costs 3.42, with
        // (0,0) clamped to 1.
        return Math.max(1.0F, Math.max(absX, absZ) + Math.min(absX, absZ) * 0.42F);
    }

    // Deterministic per-position hash noise in [-1, 1].
    private float signedNoise(BlockPos pos, int salt) {
        // Int multiplication wraps silently, which is intended for hashing, so the same position
        // and salt always give the same value.
        int hash = pos.getX() * 73428767 ^ pos.getY() * 912271 ^ pos.getZ() * 42317861 ^ salt * 374761393;
        hash ^= hash >>> 13;
        hash *= 1274126177;
        hash ^= hash >>> 16;
        // The low 16 bits give 0 to 65535, so dividing by 32767.5 and subtracting 1 maps 0 to -1
        // and 65535 to exactly 1.
        return (hash & 0xffff) / 32767.5F - 1.0F;
    }

    private float blendVectorComponent(float current, float target, float alpha) {
        return Math.max(-1.0F, Math.min(1.0F, current + (target - current) * Math.max(0.0F, Math.min(1.0F, alpha))));
    }

    private static float streamFootprint01(float surfaceArea) {
        return Math.max(0.03F, Math.min(1.0F, surfaceArea));
    }

    private float streamProgressVelocityScale(WaterData data) {
        float f = streamFootprint01(data.surfaceArea);
        // This goes from about 0.405 at the minimum footprint 0.03 to 1.0 at full footprint.
        return 0.28F + 0.72F * (float) Math.pow(f, 0.5);
    }

    private float minSourceFluxForFootprint(WaterData data) {
        float f = streamFootprint01(data.surfaceArea);
        // At full footprint with level 0.55 or more this reaches 0.05 + 0.26 + 0.22 = 0.53.
        return 0.05F + f * 0.26F + Math.min(0.22F, data.level * 0.4F);
    }

    private boolean isBigStreamSource(WaterData data, RainfallConfig config) {
        return data != null && data.surfaceArea >= 0.58F
                && data.level >= Math.max(config.streamFormationThreshold, 0.14F);
    }

    private boolean canStartOrContinueStream(WaterData data, RainfallConfig config, float previousFlux,
            float previousInflow, float previousCorridor) {
        // The inherited threshold never drops below 0.46, however low streamStartFlux is set.
        float inheritedStreamFlux = Math.max(0.46F, config.streamStartFlux * 0.75F);
        // && binds tighter than ||, so each inflow and corridor condition is paired only with its
        // own flux floor.
        return isBigStreamSource(data, config) || previousFlux >= inheritedStreamFlux
                || previousInflow >= 0.008F && previousFlux >= 0.4F || previousCorridor >= 0.24F && previousFlux >= 0.3F;
    }

    private boolean isIncomingVisualStream(float flux, float incoming, WaterData target, RainfallConfig config) {
        if (flux >= Math.max(0.42F, config.streamStartFlux * 0.45F)) {
            return true;
        }
        // Flag bit 2 on the target lets a weaker flow of at least 0.26 count, but only with some
        // incoming water.
        return (target.flags & 2) != 0 && flux >= 0.26F && incoming >= 0.006F;
    }

    private float streamWidthForConnection(Long2ObjectOpenHashMap<ChunkWaterStore> stores, WaterData source,
            BlockPos target) {
        return Math.min(0.24F, streamWidthFor(source) + connectedStreamWidth(stores, target) * 0.22F);
    }

    private float connectedStreamWidth(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos target) {
        if (stores == null || target == null) {
            return 0.0F;
        }
        float width = streamLikeWidth(waterData(stores, target));
        for (Direction direction : HORIZONTAL) {
            WaterData neighbor = waterData(stores, target.relative(direction));
            // Only neighbours whose flowTarget is this exact packed position add their width.
            if (neighbor != null && neighbor.flowTarget == target.asLong()) {
                width += streamLikeWidth(neighbor);
            }
        }
        return Math.min(0.24F, width);
    }

    private float streamLikeWidth(@Nullable WaterData data) {
        // && binds tighter than ||: a cell counts as stream-like if any of its flux, progress or
        // flag bit 2 shows it.
        if (data == null || data.streamFlux <= 0.1F && data.streamProgress <= 0.02F && (data.flags & 2) == 0) {
            return 0.0F;
        }
        return data.streamWidth > 0.0F ? data.streamWidth : streamWidthFor(data);
    }

    private float streamWidthFor(WaterData data) {
        float f = streamFootprint01(data.surfaceArea);
        float foot = 0.2F + 0.8F * (float) Math.pow(f, 0.64F);
        float flux = Math.min(0.1F, data.streamFlux * 0.008F) * foot;
        float corridor = Math.min(0.045F, data.corridorStrength * 0.052F) * foot;
        float base = 0.0028F + f * 0.022F + data.level * 0.012F * foot;
        float inflow = Math.min(0.08F, data.debugInflow) * 0.036F * foot;
        // The cap grows with footprint, from about 0.060 at f = 0.03 to 0.235 at f = 1.
        float cap = 0.055F + f * 0.18F;
        return Math.min(cap, base + inflow + flux + corridor);
    }

    private BlockPos findDropSurfaceBelow(Level level, BlockPos source, BlockPos column) {
        int cx = column.getX();
        int cz = column.getZ();
        if (!level.hasChunkAt(new BlockPos(cx, source.getY(), cz))) {
            return null;
        }
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz) - 1;

        // The scan starts at least 5 above the source and just above the column's heightmap top,
        // so overhangs are included, but never above two below the build limit.
        int top = Math.min(level.getMaxBuildHeight() - 2, Math.max(surfaceY + 1, source.getY() + 5));
        int min = Math.max(level.getMinBuildHeight() + 1, source.getY() - 56);
        double sourceTop = surfaceTop(level, source);

        BlockPos best = null;
        double bestTop = 1_000_000_000.0D;
        for (int y = top; y >= min; y--) {
            BlockPos candidate = new BlockPos(cx, y, cz);
            if (!level.hasChunkAt(candidate)) {
                // The scan stops at the first unloaded position, since everything below it is also
                // out of reach.
                break;
            }

            if (!canHoldVirtualWater(level, candidate) || !hasOpenColumnAbove(level, candidate)) {
                continue;
            }
            double candidateTop = surfaceTop(level, candidate);
            // A candidate must lie at least 0.05 below the source top. A later, deeper one
            // replaces the best only when it is 0.02 lower still.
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
        // The column scan found nothing, so this falls back to a straight drop that needs the edge
        // block at source height to be passable.
        return findDropSurfaceBelowLegacy(level, source, column);
    }

    private BlockPos findDropSurfaceBelowLegacy(Level level, BlockPos source, BlockPos column) {
        BlockPos edge = new BlockPos(column.getX(), source.getY(), column.getZ());
        if (!level.hasChunkAt(edge)) {
            return null;
        }
        BlockState edgeState = level.getBlockState(edge);
        if (!edgeState.isAir() && !edgeState.getCollisionShape(level, edge).isEmpty()) {
            return null;
        }
        // This returns the first holding block within 56 below, with no open-column or height
        // check.
        for (int i = 1; i <= 56; i++) {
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

    private WaterData waterData(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        ChunkWaterStore store = stores.get(new ChunkPos(pos).toLong());
        return store == null ? null : store.get(pos);
    }

    private BlockPos findVanillaWaterSinkNear(Level level, BlockPos origin) {
        // Any fluid counts as a sink, searched from one above the origin down to three below.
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

    private BlockPos findSolidSurfaceNear(Level level, BlockPos origin) {
        // This checks 34 positions, from one above the origin down to 32 below.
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

    private BlockPos findRainSurface(Level level, int x, int z) {
        // MOTION_BLOCKING counts leaves while canHoldVirtualWater rejects them, so the scan goes
        // down up to 32 blocks to get below a canopy.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockPos surfac = new BlockPos(x, top - 1, z);
        if (canHoldVirtualWater(level, surfac)) {
            return surfac;
        }
        for (int dy = 1; dy <= 32; dy++) {
            BlockPos candidate = surfac.below(dy);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (canHoldVirtualWater(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    private BlockPos findRainSurfaceRelaxed(Level level, int x, int z) {
        BlockPos surfac = findRainSurface(level, x, z);
        if (surfac != null) {
            return surfac;
        }
        // This last resort scans from 32 above sea level to the build floor and does not check
        // whether chunks are loaded.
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
     * The first pass wants a surface within 8 above to 12 below centerY that is open and sees the
     * sky. The fallback drops both requirements.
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

    private boolean hasOpenColumnAbove(Level level, BlockPos pos) {
        BlockPos above = pos.above();
        if (!level.hasChunkAt(above)) {
            return false;
        }
        BlockState state = level.getBlockState(above);
        return state.getFluidState().isEmpty() && state.getCollisionShape(level, above).isEmpty();
    }

    private boolean hasDirectSkyRainAccess(Level level, BlockPos surfac) {
        if (!level.hasChunkAt(surfac)) {
            return false;
        }
        BlockPos rainPos = surfac.above();
        if (!level.hasChunkAt(rainPos)) {
            return false;
        }
        return level.canSeeSky(rainPos);
    }

    private boolean canHoldVirtualWater(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.is(BlockTags.LEAVES)) {
            return false;
        }
        // Fluid-filled positions, waterlogged blocks included, and shapes with no collision are
        // not surfaces.
        return state.getFluidState().isEmpty() && !state.getCollisionShape(level, pos).isEmpty();
    }

    private double surfaceTop(Level level, BlockPos pos) {
        return SurfaceTop.surfaceTop(level, pos);
    }

    private boolean isStepDown(Level level, BlockPos source, BlockPos target) {
        if (!level.hasChunkAt(source) || !level.hasChunkAt(target)) {
            // With a chunk unloaded, whole block Y is compared instead of surface height.
            return target.getY() < source.getY();
        }
        return surfaceTop(level, target) < surfaceTop(level, source) - 0.07D;
    }

    private ChunkWaterStore storeFor(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos) {
        return stores.computeIfAbsent(new ChunkPos(pos).toLong(), ignored -> new ChunkWaterStore());
    }

    private Long2ObjectOpenHashMap<ChunkWaterStore> stores(Level level) {
        String key = levelKey(level);
        // Stores are kept per dimension id and created on first access.
        return storesByLevel.computeIfAbsent(key, ignored -> new Long2ObjectOpenHashMap<>());
    }

    private RainfallClientState.RainfallDebugStats statsFor(Level level) {
        // A missing entry returns EMPTY without storing it.
        return statsByLevel.getOrDefault(levelKey(level), RainfallClientState.RainfallDebugStats.EMPTY);
    }

    private void pushSimulationToClientState(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
            RainfallClientState.RainfallDebugStats stats, @Nullable BlockPos viewer) {
        RainfallConfig cfg = RainfallConfigManager.get();
        // The radius is clamped to 2..6 chunks, so a radius of 6 gives 104 blocks and a squared
        // limit of 10816.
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
        // This runs even with no viewer, so the client state is replaced by an empty slice.
        state.replaceFromSimulationSnapshot(stats, slice, level.getGameTime());
    }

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

    private record FlowVector(float x, float z) {
        private static final FlowVector ZERO = new FlowVector(0.0F, 0.0F);

        private float lengthSq() {
            return this.x * this.x + this.z * this.z;
        }
    }

    private boolean isUnhelpfulLocalPuddleTarget(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, FlowTarget t) {
        if (t == null) return true;
        if (isTrivialAdjacentPuddleDrain(stores, source, t)) return true;
        if (t.sink || t.waterBody || t.waterfall) return false;
        if (isRouteStreamMergeEnd(stores, source, t.pos)) return false;
        if (t.distance <= 1.1F && t.drop < 0.08F) {
            return true;
        }
        // Two lines further down, every remaining case returns false. Adjacent low-drop targets
        // are caught first, before the sink, water-body and waterfall exemptions.
        if (t.drop > 0.10F) return false;
        if (t.distance > 3.0F) return false;
        return false;
    }

    private static boolean isOrthogonalRoute(List<BlockPos> route) {
        if (route == null || route.size() < 2) return false;
        for (int i = 1; i < route.size(); i++) {
            BlockPos prev = route.get(i - 1);
            BlockPos curr = route.get(i);
            int dx = Math.abs(curr.getX() - prev.getX());
            int dz = Math.abs(curr.getZ() - prev.getZ());
            if (dx > 0 && dz > 0) return false;
            // Steps must be exactly one block along X or Z. Y changes are not checked, and a
            // repeated position passes.
            if (dx + dz > 1) return false;
        }
        return true;
    }

    private static boolean isLoopingRoute(List<BlockPos> route, BlockPos source) {
        if (route == null || route.size() < 3) return false;
        Set<Long> seen = new HashSet<>();
        seen.add(source.asLong());
        // The last entry is only compared with the source, so a route may end on a cell it passed
        // through earlier.
        for (int i = 0; i < route.size() - 1; i++) {
            BlockPos pos = route.get(i);
            long key = pos.asLong();
            if (seen.contains(key)) return true;
            seen.add(key);
        }
        return route.get(route.size() - 1).equals(source);
    }

    /**
     * mergeAware is part of the key, so the same source and target pair is kept apart for each
     * mode.
     */
    private record RouteKey(long source, long target, boolean mergeAware) {
    }

    private record AsyncTerrainNode(long pos, int x, int y, int z, double top, float water, float streamStrength,
                                    float basinScore, boolean waterBody) {
    }

    private record AsyncRouteSnapshot(String levelKey, long source, int sourceX, int sourceY, int sourceZ,
                                      double sourceTop, double sourceHead, int radius, int maxSteps, int maxBacklog,
                                      List<AsyncTerrainNode> nodes) {
    }

    private record AsyncRouteResult(String levelKey, long source, long target, float drop, float score,
                                    boolean waterBody, boolean waterfall, List<BlockPos> path) {
    }
}
