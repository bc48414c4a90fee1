package de.solvolor.rainfall.common.simulation;

import de.solvolor.rainfall.common.config.RainfallConfig;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class RainfallSimulationManager {

    /**
     * Unit steps along x and z, as {dx, dz}. They are used when the source is neither an active
     * stream nor at flatFlowLevel.
     */
    private static final int[][] CARDINAL_FLOW_OFFSETS = {
            {0, -1}, {0, 1}, {-1, 0}, {1, 0}
    };

    /**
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
     * Per-step diagnostic tallies. This code touches only the stream source, target and rejection
     * counts.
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
     * dirX and dirZ are the unit direction from source to pos, and distance is the grid distance
     * between them. drop is the source head minus the target head or height; a negative value
     * means uphill.
     */
    private record FlowTarget(BlockPos pos, float drop, float weight, float capacity, boolean sink, boolean flatFlow, boolean waterfall, boolean waterBody, float dirX, float dirZ, float distance) {
    }

    private record FlowVector(float x, float z) {
        private static final FlowVector ZERO = new FlowVector(0.0F, 0.0F);

        /**
         * Comparing squared length avoids a sqrt. The 0.01 thresholds used with it mean a length
         * of 0.1.
         */
        private float lengthSq() {
            return x * x + z * z;
        }
    }

    /**
     * Trivial means the same column, any diagonal target at any distance, or a one-step
     * film-to-film move with a drop of at most 0.14 into a cell already holding at least 0.008.
     * Sinks, water bodies and waterfalls are never trivial.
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

        // Beyond this point only orthogonal neighbours within one block of height remain.
        if (manhattan != 1 || Math.abs(end.getY() - source.getY()) > 1) {
            return false;
        }

        WaterData endData = waterData(stores, end);
        WaterData srcData = waterData(stores, source);

        if (endData == null || srcData == null) {
            return false;
        }

        if ((endData.flags & 8) != 0) {
            return false;
        }

        if (isRouteStreamMergeEnd(stores, source, end)) {
            return false;
        }

        // A cell counts as film if flag 1 is set or its surface area is at least 0.10.
        boolean srcFilm = (srcData.flags & 1) != 0 || srcData.surfaceArea >= 0.10F;
        boolean endFilm = (endData.flags & 1) != 0 || endData.surfaceArea >= 0.10F;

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
        // Comparing packed longs includes y, so only the exact same position is excluded.
        if (stores == null || hop.asLong() == source.asLong()) {
            return false;
        }

        WaterData d = waterData(stores, hop);

        if (d == null) {
            return false;
        }

        if ((d.flags & 8) != 0) {
            return true;
        }

        if ((d.flags & 0x40) != 0) {
            return true;
        }

        if (isRouteStreamMergeEnd(stores, source, hop)) {
            return true;
        }

        // Long.MIN_VALUE marks a cell with no flow target.
        if (d.flowTarget != Long.MIN_VALUE
                && (d.flags & 2) != 0
                && d.streamFlux > 0.36F) {
            return true;
        }

        return d.streamProgress > 0.16F && (d.corridorStrength > 0.13F || d.streamFlux > 0.40F);
    }

    /**
     * Fallback merge target built from surface heights when no regular target exists for the merge cell.
     */
    private FlowTarget buildMergeHopFlowTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                               BlockPos source, WaterData sourceData, BlockPos mergeSurface, FlowTarget primary) {
        // Head is the surface top plus 0.34 of the stored level. For example, a top of 64.0 with
        // level 0.5 gives 64.17.
        double currentHead = surfaceTop(level, source) + sourceData.level * 0.34F;
        float tw = virtualWaterLevel(stores, mergeSurface);
        double targetHead = surfaceTop(level, mergeSurface) + tw * 0.34F;
        float drop = (float) (currentHead - targetHead);
        int edx = mergeSurface.getX() - source.getX();
        int edz = mergeSurface.getZ() - source.getZ();
        float dist = gridDistance(edx, edz);
        float dirX = edx / dist;
        float dirZ = edz / dist;
        // A floor of 0.08 lets a nearly full target still take some water. For example, tw 0.95
        // gives 0.08.
        float capacity = Math.max(0.08F, 1.0F - tw);
        // Weight is 88% of the primary's but never below 0.055, so a weak primary still yields a
        // usable merge.
        float weight = Math.max(primary.weight * 0.88F, 0.055F);

        return new FlowTarget(mergeSurface, drop, weight, capacity, false, drop < 0.05F, isStepDown(level, source, mergeSurface), false, dirX, dirZ, dist);
    }

    /**
     * Returns 0 unless the source and stream flows point within a dot product of 0.45. Otherwise
     * it returns dot * (0.85 + 0.95 * lateral + 0.25 * downstream). Side joins score higher: with
     * dot 1, a perpendicular route gives 1.80 and a straight-ahead route gives 1.10.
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

        // A stream with no direction of its own inherits the source's direction, so the dot
        // product becomes 1.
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
     * Priority is velocity, then the direction to the stored flow target, then micro slope, then
     * the fallback. The result is a unit vector or ZERO.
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

    private FlowVector normalize(float x, float z) {
        float len = (float) Math.sqrt(x * x + z * z);

        // Vectors of length 0.001 or less become ZERO, which every lengthSq() >= 0.01 check
        // rejects.
        return len > 0.001F ? new FlowVector(x / len, z / len) : FlowVector.ZERO;
    }

    /**
     * Sinks and water bodies keep their primary target. Otherwise the first route hop, after the
     * first entry, that yields a non-trivial merge wins. If none does, the primary is kept.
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

            // A regular target for the merge cell is preferred. The height-based fallback is used
            // only when none exists.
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
     * Returns the hop itself if it can be joined. Otherwise it searches a diamond of Manhattan
     * radius 1 to 3 around the hop. Candidates must lie within 1.35 blocks of the hop's surface
     * and be reachable by an orthogonal route.
     */
    private BlockPos findForwardMergeSurface(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                             BlockPos source, WaterData sourceData,
                                             BlockPos routeHop, FlowTarget primary) {
        if (isForwardStreamJoinCell(stores, source, routeHop)) {
            return routeHop;
        }

        BlockPos best = null;
        // The best score starts at 0, so a candidate scoring 0 or less is never chosen.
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
                // Each lateral step beyond the first costs 0.72. For example, at radius 3 with no
                // strength and no alignment the score is 2 - 1.44 = 0.56.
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

                        // A stream already flowing along the primary direction gains up to 2.2.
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
     * Per column, a vanilla water sink is tried first, then a drop below, then a solid surface.
     * Each branch ends with continue, so a column adds at most one target.
     */
    private List<FlowTarget> collectVisualDrainTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                                       BlockPos pos, WaterData data, RainfallConfig config, StepCounters counters) {
        double currentHead = surfaceTop(level, pos) + data.level * 0.34F;
        List<FlowTarget> targets = new ArrayList<>(10);

        boolean activeStream = data.streamFlux > 0.65F || data.corridorStrength > 0.24F || data.streamProgress > 0.18F;
        boolean matureWater = data.level >= 0.10F || data.surfaceArea >= 0.28F || activeStream || data.debugInflow >= 0.036F;

        // Non-mature cells with inflow below 0.025 produce no targets and are not counted as
        // checked sources.
        if (!matureWater && data.debugInflow < 0.025F) {
            return targets;
        }

        counters.streamSourcesChecked++;

        // The radius is clamped to 10..48. Non-active sources are capped further, at 32 if large
        // and 16 otherwise.
        int configuredDistance = Math.max(10, Math.min(48, config.visualStreamSearchRadius));
        boolean largeSource = data.surfaceArea >= 0.44F && data.level >= config.streamFormationThreshold;
        int maxDistance = activeStream
                ? configuredDistance
                : largeSource ? Math.min(32, configuredDistance) : Math.min(16, configuredDistance);
        FlowTarget nearbyStream = findNearbyStreamMergeTarget(level, stores, pos, data, currentHead, maxDistance);

        if (nearbyStream != null && !isUnhelpfulLocalPuddleTarget(stores, pos, nearbyStream)) {
            FlowTarget mergeTarget = strongerMergeTarget(nearbyStream, 4.4F);
            targets.add(mergeTarget);
            counters.streamTargetsFound++;

            // Scanning continues past a nearby stream only when the surface area is at least 0.82
            // and the flux at least 0.95. In every other case that merge is the only target
            // returned.
            if (data.surfaceArea < 0.82F || data.streamFlux < 0.95F) {
                return List.of(mergeTarget);
            }
        }

        int validations = 0;
        // This caps route searches. Small idle sources get 2..5. Others get twice the config
        // value, clamped to 4..8; for example, a config of 3 gives 6.
        int maxValidations = !activeStream && !largeSource
                ? Math.max(2, Math.min(5, config.maxRouteValidationsPerCell))
                : Math.max(4, Math.min(8, config.maxRouteValidationsPerCell * 2));
        int[][] offsets = activeStream || data.level >= config.flatFlowLevel
                ? VISUAL_FLOW_OFFSETS
                : CARDINAL_FLOW_OFFSETS;

        for (int[] offset : offsets) {
            // Step starts at 2, so adjacent columns are never scanned here.
            for (int step = 2; step <= maxDistance; step++) {
                // When the budget is spent, the strongest 1 or 2 targets are returned at once, and
                // regional bowl targets are skipped.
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
                // This grows with range: 0.72 + min(0.95, 0.045 * step + 0.55 * corridor). For
                // example, step 10 with no corridor gives 1.17.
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

                    // The route's last cell stands in for the sink, and its drop uses the block y
                    // rather than surfaceTop.
                    BlockPos shorelineSink = route.get(route.size() - 1);
                    int sinkDx = shorelineSink.getX() - pos.getX();
                    int sinkDz = shorelineSink.getZ() - pos.getZ();
                    float sinkDistance = gridDistance(sinkDx, sinkDz);
                    float sinkDirX = sinkDx / sinkDistance;
                    float sinkDirZ = sinkDz / sinkDistance;
                    float drop = (float) (currentHead - shorelineSink.getY());

                    if (drop <= -0.03F) {
                        continue;
                    }

                    float routeDistancePreference = 0.72F + Math.min(0.95F, (route.size() - 1) * 0.045F + data.corridorStrength * 0.55F);
                    // For example, a drop of 0.5 over 4 hops with no corridor, alignment or curve
                    // gives 0.66 * 0.90 * 1.80 = 1.07.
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

                    // Targets that already hold water or join a stream may accept a drop as small
                    // as -0.02. Other targets need more than 0.012.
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
                    // Stream joins get at least 4.2 times the weight, plus strength and alignment
                    // bonuses.
                    float mergeBoost = joinsStream
                            ? 4.20F + Math.min(2.15F, virtualStreamStrength(stores, endpoint) * 0.42F) + (float) sameDirection * 4.40F
                            : 1.0F;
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
                double targetHead = surfaceTop(level, surface) + targetWaterLevel * 0.34F;
                float physicalDrop = (float) (currentHead - targetHead);
                float effectiveDrop = effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
                // A puddle join needs at least 0.14 stored water more than 3 blocks away.
                boolean joinsPuddle = targetWaterLevel >= 0.14F && distanceCost > 3.0F;
                // Deep water (level at least 0.14) may spread over nearly level ground, but only
                // from step 3 outward.
                boolean flatFlow = physicalDrop > -0.055F
                        && effectiveDrop > -0.01F
                        && data.level >= 0.14F
                        && step >= 3;

                // Without flat flow or a puddle join, the drop must exceed 0.025.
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
                    targetHead = surfaceTop(level, surface) + targetWaterLevel * 0.34F;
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
                // Distances up to about 1.8 carry no penalty, because the divisor is floored at 1.
                // The numerator is floored at 0.015, so a small negative drop still gives a
                // positive weight.
                float weight = Math.max(0.015F, effectiveDrop + 0.055F)
                        / Math.max(1.0F, endDistance * 0.55F) * storageCapacity * convergence * basin * distancePreference * (1.0F + alignment * 0.55F + curve * 0.45F);

                if ((waterData(stores, surface) != null && (waterData(stores, surface).flags & 8) != 0)
                        || localDepressionScore(level, surface) > 0.25F) {
                    weight *= 1.60F;
                }

                // Stream joins get this multiplier on top of their convergence factor.
                if (joinsStream) {
                    weight *= 2.35F + (float) sameDirection * 1.15F;
                }

                targets.add(new FlowTarget(surface, physicalDrop, weight, storageCapacity, false, flatFlow, isStepDown(level, pos, surface), false, endDirX, endDirZ, endDistance));
                counters.streamTargetsFound++;
            }
        }

        appendRegionalLowBowlTargets(level, stores, pos, data, targets, currentHead, maxDistance, counters);

        // Unhelpful targets are removed after selection and are not replaced, so fewer than the
        // keep count may be returned.
        List<FlowTarget> picked = new ArrayList<>(selectStrongTargets(targets, pickVisualDrainTargetKeepCount(data)));

        int before = picked.size();
        picked.removeIf(t -> isUnhelpfulLocalPuddleTarget(stores, pos, t));
        counters.streamTargetsRejected += before - picked.size();
        return picked;
    }

}
