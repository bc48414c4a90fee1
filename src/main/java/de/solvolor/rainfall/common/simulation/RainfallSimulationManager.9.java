package de.solvolor.rainfall.common.simulation;
import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class RainfallSimulationManager {
    private static final int[][] FLOW_OFFSETS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
    /**
     * This uses the same N, S, W, E order as the first four FLOW_OFFSETS and
     * CARDINAL_FLOW_OFFSETS. North is -Z.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private static final int[][] CARDINAL_FLOW_OFFSETS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

    private record FlowTarget(BlockPos pos, float drop, float weight, float capacity, boolean sink, boolean flatFlow,
            boolean waterfall, boolean waterBody, float dirX, float dirZ, float distance) {
    }

    private BlockPos findPlayerVisibleGroundSurface(Level level, int x, int z, int centerY) {
        int startY = Math.min(level.getMaxBuildHeight() - 1, centerY + 2);
        int endY = Math.max(level.getMinBuildHeight(), centerY - 12);

        // The scan runs from two above to twelve below centerY, clamped to build limits. It goes
        // top-down, so the highest qualifying cell wins.
        for(int y = startY; y >= endY; --y) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (this.canHoldVirtualWater(level, candidate) && this.hasOpenColumnAbove(level, candidate) && this.hasDirectSkyRainAccess(level, candidate)) {
                return candidate.immutable();
            }
        }

        // When no cell in the window passes all three tests, a looser search is used.
        return this.findRainSurfaceRelaxed(level, x, z, centerY);
    }

    private boolean isRainBiomeAt(Level level, BlockPos pos) {
        // Only RAIN counts. Snow and no-precipitation biomes return false.
        return ((Biome)level.getBiome(pos).value()).getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    private float biomeRainMultiplier(Level level, BlockPos surface) {
        return 1.0F;
    }

    private boolean hasLowerEdge(Level level, BlockPos pos) {
        double current = this.surfaceTop(level, pos);
        Direction[] directions = HORIZONTAL;
        int directionCount = directions.length;

        for(int i = 0; i < directionCount; ++i) {
            Direction direction = directions[i];
            BlockPos neighbor = pos.relative(direction);
            BlockPos target = this.findSolidSurfaceNear(level, neighbor);
            // A drop of more than 0.25 to any cardinal neighbour's surface counts as a lower edge.
            if (target != null && current - this.surfaceTop(level, target) > 0.25D) {
                return true;
            }
        }

        return false;
    }

    private float distributeRunoff(Long2ObjectOpenHashMap<ChunkWaterStore> stores, WaterData data, List<FlowTarget> targets, Long2FloatOpenHashMap additions, Long2FloatOpenHashMap inflow, Long2FloatOpenHashMap inflowDrop, Long2FloatOpenHashMap incomingFlux, Long2FloatOpenHashMap incomingVelocityX, Long2FloatOpenHashMap incomingVelocityZ, RainfallConfig config, float sourceFlux) {
        float totalWeight = 0.0F;

        for(FlowTarget target : targets) {
            totalWeight += target.weight;
        }

        // With no positive weight nothing moves and data is left untouched.
        if (totalWeight <= 0.0F) {
            return 0.0F;
        }

        // The film left behind is clamped to 0.10..0.28 and shrinks as the corridor strengthens.
        // Example: spillLevel 0.20 and corridorStrength 0.5 give 0.2075. With level 0.60 the
        // available water is 0.3925, so at most 0.118 can leave this tick.
        float retainedSurfaceFilm = Math.max(0.10F, Math.min(0.28F, data.spillLevel + 0.025F - data.corridorStrength * 0.035F));
        float available = Math.max(0.0F, data.level - retainedSurfaceFilm);
        float flowBudget = Math.min(available * 0.30F, config.flowSpeed * Math.min(1.45F, 0.16F + totalWeight * 0.42F + data.corridorStrength * 0.30F));
        float moved = 0.0F;

        for(FlowTarget target : targets) {
            // Shares sum to flowBudget, so moved never exceeds it. Each share is also capped by
            // the target's capacity, and flows of 0.0015 or less are dropped.
            float share = flowBudget * (target.weight / totalWeight);
            float flow = Math.min(share, Math.max(0.0F, target.capacity));
            if (!(flow <= 0.0015F) && !(data.level <= 0.0F)) {
                flow = Math.min(flow, data.level);
                data.level -= flow;
                data.flags |= 2;
                data.streamFlux = Math.max(data.streamFlux, sourceFlux);
                if (target.waterfall) {
                    data.flags |= 32;
                }

                if (target.sink) {
                    data.flags |= 64;
                }

                // Velocity turns toward each target in turn. Larger flows pull harder, with a
                // blend factor between 0.18 and 0.38.
                data.velocityX = this.blendVectorComponent(data.velocityX, target.dirX, 0.18F + Math.min(0.20F, flow * 1.20F));
                data.velocityZ = this.blendVectorComponent(data.velocityZ, target.dirZ, 0.18F + Math.min(0.20F, flow * 1.20F));
                data.corridorStrength = Math.min(1.0F, Math.max(data.corridorStrength, 0.22F + sourceFlux * 0.08F * (0.38F + 0.62F * RainfallSimulationManager.streamFootprint01(data.surfaceArea))));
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
                    // inflowDrop keeps the largest drop from any source, while the other maps add
                    // up across sources.
                    inflowDrop.put(packedTarget, Math.max(inflowDrop.get(packedTarget), target.drop));
                    // Each receiving cell gets at least a flux floor that grows with the source
                    // footprint, so thin flows still count as streams.
                    incomingFlux.addTo(packedTarget, Math.max(0.09F + RainfallSimulationManager.streamFootprint01(data.surfaceArea) * 0.14F, sourceFlux * (flow / Math.max(0.001F, flowBudget))));
                    incomingVelocityX.addTo(packedTarget, target.dirX * flow);
                    incomingVelocityZ.addTo(packedTarget, target.dirZ * flow);
                }
                moved += flow;
            }
        }

        return moved;
    }

    private int streamContributors(Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, float previousInflow, float previousFlux) {
        // This counts the cell and up to four cardinal neighbours at level 0.18 or more. Recent
        // inflow adds one and strong flux adds one to three, so the result is 0..9. Example: flux
        // 0.6 adds 1 and flux 5.0 adds 3.
        int contributors = virtualWaterLevel(stores, pos) >= 0.18F ? 1 : 0;
        int[][] offsets = CARDINAL_FLOW_OFFSETS;
        int offsetCount = offsets.length;

        for(int i = 0; i < offsetCount; ++i) {
            int[] offset = offsets[i];
            BlockPos neighbor = pos.offset(offset[0], 0, offset[1]);
            if (virtualWaterLevel(stores, neighbor) >= 0.18F) {
                ++contributors;
            }
        }

        if (previousInflow >= 0.008F) {
            ++contributors;
        }

        if (previousFlux >= 0.55F) {
            contributors += Math.min(3, Math.max(1, Math.round(previousFlux / 2.0F)));
        }

        return contributors;
    }

    // Keeps the previous target unless the new candidate is clearly better in both drop and weight.
    private FlowTarget stabilizeTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, WaterData data, long previousTarget, int previousPathAge, FlowTarget candidate, RainfallConfig config) {
        // Long.MIN_VALUE marks that there is no previous target. A path age of zero also turns the
        // hysteresis off.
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
                boolean muchBetterDrop = candidate.drop > oldTarget.drop + 0.25F;
                // Small surfaces need a larger weight margin. Example: an old weight of 0.20 needs
                // a candidate above 0.295, or above 0.329 when surfaceArea is below 0.28. The
                // candidate also needs 0.25 more drop.
                float weightRatio = data.surfaceArea < 0.28F ? 1.52F : 1.35F;
                boolean muchBetterWeight = candidate.weight > oldTarget.weight * weightRatio + 0.025F;
                return muchBetterDrop && muchBetterWeight ? candidate : oldTarget;
            }
        } else {
            return candidate;
        }
    }

    private FlowTarget targetForPosition(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, BlockPos target, WaterData data, RainfallConfig config) {
        // Head is the terrain top plus 0.34 per unit of stored water. A level of 0.5 on a top of
        // 64.0 gives 64.17.
        double currentHead = this.surfaceTop(level, source) + data.level * 0.34F;
        BlockPos surface = this.findSolidSurfaceNear(level, target);
        if (surface == null) {
            surface = this.findDropSurfaceBelow(level, source, target);
        }

        if (surface == null) {
            return null;
        } else {
            float targetWaterLevel = this.virtualWaterLevel(stores, surface);
            double targetHead = this.surfaceTop(level, surface) + targetWaterLevel * 0.34F;
            int dx = surface.getX() - source.getX();
            int dz = surface.getZ() - source.getZ();
            // This is Manhattan distance with a minimum of 1. It keeps |dirX| + |dirZ| at 1 or
            // less and avoids dividing by zero for a target in the same column.
            float distanceCost = Math.max(1.0F, (float)(Math.abs(dx) + Math.abs(dz)));
            float dirX = (float)dx / distanceCost;
            float dirZ = (float)dz / distanceCost;
            float physicalDrop = (float)(currentHead - targetHead);
            float effectiveDrop = this.effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
            boolean flatFlow = physicalDrop > -0.035F && effectiveDrop > 0.008F && data.level >= config.flatFlowLevel;
            // This needs more than 0.04 of drop, stricter than the 0.025 used when collecting new
            // targets, unless the flat-flow rule applies.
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

    private void mergeEnclosedBasinTerrain(Level level, BlockPos pos, WaterData data, RainfallConfig config, float spillClampMin) {
        BasinMetrics single = basinMetrics(level, pos, config.maxVisualWaterHeight);
        EnclosedBasinScan enc = scanEnclosedBasin(level, pos, config.maxVisualWaterHeight);
        // The multi-cell scan wins whenever it found cells. Otherwise the single-cell metrics
        // apply. Either way spill is kept between spillClampMin and puddleSpillLevel.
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

    private static void maybeMarkBasinFlag(WaterData data, RainfallConfig config, float minWater, boolean allowFlux) {
        if (data.basinEnclosedCells <= 0) {
            return;
        }
        // With allowFlux, strong inflow or stream flux can set the basin bit even when the cell
        // holds little water.
        boolean waterOk = data.level >= minWater
                || (allowFlux && (data.debugInflow >= 0.045F || data.streamFlux >= 0.55F));
        if (waterOk && data.basinCapacity >= config.basinFormationThreshold) {
            data.flags |= 8;
        }
    }

    // Flood-fills the flat floor around start (at most 10 cells) and checks that it is ringed by higher terrain.
    private EnclosedBasinScan scanEnclosedBasin(Level level, BlockPos start, float maxVisualWaterHeight) {
        if (!level.hasChunkAt(start) || !this.canHoldVirtualWater(level, start)) {
            return new EnclosedBasinScan(0, 0.0F, 0.0F);
        }
        double floorH = this.surfaceTop(level, start);
        HashSet<Long> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        visited.add(start.asLong());
        queue.add(start.immutable());
        // Pass one floods over cardinal neighbours whose surface top lies within 0.06 of the start
        // floor. Any unloaded column ends the scan with an empty result, so the scan never reads
        // into unloaded chunks.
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
                if (Math.abs(nh - floorH) > 0.06D) {
                    continue;
                }
                long nk = n.asLong();
                if (visited.contains(nk)) {
                    continue;
                }
                // The size check runs before adding, so visited never exceeds 10 cells and the
                // byte cast of the count cannot overflow. A floor that would need an eleventh cell
                // is treated as open, not as a basin.
                if (visited.size() >= 10) {
                    return new EnclosedBasinScan(0, 0.0F, 0.0F);
                }
                visited.add(nk);
                queue.add(n);
            }
        }
        // Pass two requires every non-member neighbour to sit more than 0.06 above the floor. A
        // neighbour with no surface, or one more than 0.04 below the floor, lets water leak out,
        // so the basin is rejected.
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
                if (nh <= floorH + 0.06D) {
                    return new EnclosedBasinScan(0, 0.0F, 0.0F);
                }
            }
        }
        // Pass three finds the lowest rim top, which sets how deep the basin can fill. Pass two
        // already demands every rim top above floor + 0.06, so any rim reached here passes the
        // 0.035 test.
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
                    if (nh > floorH + 0.035D) {
                        rimLowest = Math.min(rimLowest, nh);
                    }
                }
            }
        }
        if (rimLowest == Double.POSITIVE_INFINITY || !Double.isFinite(rimLowest)) {
            return new EnclosedBasinScan(0, 0.0F, 0.0F);
        }
        // Depth is divided by the visual water height, floored at 0.05. Example: floor 64.0,
        // lowest rim 64.5 and maxVisualWaterHeight 0.9 give capacity 0.556 and spill 0.456. Spill
        // stays within 0.08 to 0.92.
        float capacity = (float)Math.max(0.0D, Math.min(1.0D, (rimLowest - floorH) / Math.max(0.05D, (double)maxVisualWaterHeight)));
        float spill = Math.max(0.08F, Math.min(0.92F, capacity * 0.82F));
        return new EnclosedBasinScan(visited.size(), capacity, spill);
    }

    private BasinMetrics basinMetrics(Level level, BlockPos pos, float maxVisualWaterHeight) {
        double current = this.surfaceTop(level, pos);
        double lowestSpill = Double.POSITIVE_INFINITY;
        int raisedNeighbors = 0;
        Direction[] directions = HORIZONTAL;
        int directionCount = directions.length;

        for(int i = 0; i < directionCount; ++i) {
            Direction direction = directions[i];
            BlockPos neighbor = pos.relative(direction);
            BlockPos surface = this.findSolidSurfaceNear(level, neighbor);
            if (surface != null) {
                double neighborTop = this.surfaceTop(level, surface);
                if (neighborTop > current + 0.03D) {
                    ++raisedNeighbors;
                    lowestSpill = Math.min(lowestSpill, neighborTop);
                } else {
                    lowestSpill = Math.min(lowestSpill, current + (double)maxVisualWaterHeight * 0.45D);
                }
            }
        }

        // At least two neighbours must be more than 0.03 higher. Level or lower neighbours cap the
        // spill at current + 0.45 of the visual height. Example: top 64.0, neighbours 64.5, 64.5,
        // 64.0 and 63.0, and maxVisualWaterHeight 0.8 give spill height 64.36, capacity 0.45 and
        // spill level 0.369.
        if (raisedNeighbors >= 2 && lowestSpill != Double.POSITIVE_INFINITY) {
            float capacity = (float)Math.max(0.0D, Math.min(1.0D, (lowestSpill - current) / Math.max(0.05F, maxVisualWaterHeight)));
            float spill = Math.max(0.08F, Math.min(0.92F, capacity * 0.82F));
            return new BasinMetrics(capacity, spill);
        } else {
            // Without a basin the spill level comes from the global config rather than a passed
            // config, and is at least 0.1.
            return new BasinMetrics(0.0F, Math.max(0.1F, RainfallConfigManager.get().puddleSpillLevel));
        }
    }

    private FlowTarget strongestTarget(List<FlowTarget> targets) {
        FlowTarget best = null;

        for(FlowTarget target : targets) {
            // The strict comparison keeps the first of equal weights. An empty list gives null.
            if (best == null || target.weight > best.weight) {
                best = target;
            }
        }

        return best;
    }

    private FlowTarget secondStrongestTarget(List<FlowTarget> targets, FlowTarget exclude) {
        FlowTarget best = null;

        for(FlowTarget t : targets) {
            // Positions are compared, not identity, so every entry at the excluded position is
            // skipped. Returns null if none is left.
            if ((exclude == null || !t.pos.equals(exclude.pos)) && (best == null || t.weight > best.weight)) {
                best = t;
            }
        }

        return best;
    }

    private FlowTarget snapVisualStreamTarget(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos source, WaterData data, FlowTarget target) {
        // Sinks and null targets pass through without snapping.
        if (target != null && !target.sink) {
            BlockPos p = target.pos;
            // A target that cannot hold water moves to a nearby surface first. If there is none,
            // the target stays as given.
            if (!this.canHoldVirtualWater(level, p)) {
                BlockPos fixed = this.findSolidSurfaceNear(level, p);
                if (fixed == null) {
                    return target;
                }

                p = fixed;
            }

            List<BlockPos> route = this.findVisualFlowRoute(level, stores, source, p);
            // A route ending at the original target keeps it unchanged. Otherwise the target is
            // rebuilt at the route end with 0.92 of the weight and a capacity floor of 0.08.
            if (route != null && route.size() >= 2) {
                BlockPos end = route.get(route.size() - 1);
                if (end.equals(target.pos)) {
                    return target;
                }

                float tw = this.virtualWaterLevel(stores, end);
                double head = this.surfaceTop(level, end) + tw * 0.34F;
                float drop = (float)(this.surfaceTop(level, source) + data.level * 0.34F - head);
                int dx = end.getX() - source.getX();
                int dz = end.getZ() - source.getZ();
                float dist = this.gridDistance(dx, dz);
                float dirX = (float)dx / dist;
                float dirZ = (float)dz / dist;
                float cap = Math.max(0.08F, 1.0F - tw);
                return new FlowTarget(end, drop, target.weight * 0.92F, cap, target.sink, target.flatFlow, isStepDown(level, source, end), target.waterBody, dirX, dirZ, dist);
            } else {
                return target;
            }
        } else {
            return target;
        }
    }

    private List<FlowTarget> collectDrainTargets(Level level, Long2ObjectOpenHashMap<ChunkWaterStore> stores, BlockPos pos, WaterData data, RainfallConfig config) {
        double currentHead = this.surfaceTop(level, pos) + data.level * 0.34F;
        List<FlowTarget> targets = new ArrayList<>(12);
        // The radius is clamped to 1..6 whatever the config holds, giving at most 48 columns over
        // the eight directions.
        int maxDistance = Math.max(1, Math.min(6, Math.min(config.maxDrainSearchRadius, config.maxSimulationDistance)));
        int[][] offsets = FLOW_OFFSETS;
        int offsetCount = offsets.length;

        for(int i = 0; i < offsetCount; ++i) {
            int[] offset = offsets[i];

            for(int step = 1; step <= maxDistance; ++step) {
                BlockPos candidateColumn = pos.offset(offset[0] * step, 0, offset[1] * step);
                int dx = candidateColumn.getX() - pos.getX();
                int dz = candidateColumn.getZ() - pos.getZ();
                float distanceCost = this.gridDistance(dx, dz);
                float dirX = (float)dx / distanceCost;
                float dirZ = (float)dz / distanceCost;
                // Reach boost is capped at 1.55. Alignment boost can only raise weight, since
                // opposing directions clamp to zero.
                float reachBoost = 1.0F + Math.min(0.55F, data.corridorStrength * 0.34F + (float)Math.max(0, step - 1) * 0.055F);
                float alignmentBoost = 1.0F + Math.max(0.0F, data.velocityX * dirX + data.velocityZ * dirZ) * config.inertiaStrength * 0.45F;
                // Each column is tried in order: vanilla water, then a drop to lower ground, then
                // the solid surface. Only the first that exists is used for that column.
                BlockPos waterSink = this.findVanillaWaterSinkNear(level, candidateColumn);
                if (waterSink != null) {
                    double sinkDrop = currentHead - (double)waterSink.getY();
                    if (sinkDrop > 0.015D) {
                        float drop = (float)sinkDrop;
                        float weight = drop / distanceCost * reachBoost * alignmentBoost * 1.85F;
                        // A sink's capacity is the source's whole level, so it can take a full
                        // share. Sinks need only 0.015 of drop.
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
                            double targetHead = this.surfaceTop(level, surface) + targetWaterLevel * 0.34F;
                            float physicalDrop = (float)(currentHead - targetHead);
                            float effectiveDrop = this.effectiveDrop(data, config, dirX, dirZ, physicalDrop, distanceCost, targetWaterLevel);
                            boolean flatFlow = physicalDrop > -0.035F && effectiveDrop > 0.008F && data.level >= config.flatFlowLevel;
                            if (!(physicalDrop <= 0.025F) || flatFlow) {
                                float storageCapacity = Math.max(0.04F, 1.0F - targetWaterLevel);
                                // Cells already holding more than 0.12 water draw up to 1.60 times
                                // the weight, so streams tend to merge.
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
}
