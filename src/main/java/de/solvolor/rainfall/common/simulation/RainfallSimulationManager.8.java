package de.solvolor.rainfall.common.simulation;
import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallQualityProfiles;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class RainfallSimulationManager {
    /**
     * Iteration order matters because spreadVisualPuddle rotates through this array by index.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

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

    private record FlowTarget(BlockPos pos, float drop, float weight, float capacity, boolean sink, boolean flatFlow, boolean waterfall, boolean waterBody, float dirX, float dirZ, float distance) {
    }

    /**
     * Moves part of a cell's water toward its chosen drain target. The change is queued in the
     * per-step maps, and the method returns the amount removed.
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
        // The retained film is clamped to 0.12..0.24. For example, spillLevel 0.25 and
        // corridorStrength 0.4 give 0.18 - 0.014 = 0.166.
        float retained = Math.max(0.12F, Math.min(0.24F, data.spillLevel * 0.72F - data.corridorStrength * 0.035F));
        float available = Math.max(0F, data.level - retained);
        float streamBudget = Math.min(available * 0.26F, config.flowSpeed * (0.24F + Math.min(0.80F, target.weight * 0.62F + data.corridorStrength * 0.34F)));
        if (streamBudget <= 0.0008F) {
            return 0F;
        }
        // Flow never exceeds streamBudget, which is at most 26% of the water above the retained
        // level, so the source never drains below retained. The 0.018 floor only applies when the
        // budget allows it.
        float flow = Math.min(streamBudget, Math.max(0.018F, target.capacity));
        data.level = Math.max(0F, data.level - flow);
        data.flags |= 2;
        if (target.waterfall) {
            data.flags |= 0x20;
        }
        if (target.sink) {
            data.flags |= 0x40;
        }
        data.streamFlux = Math.max(data.streamFlux, sourceFlux);
        data.velocityX = blendVectorComponent(data.velocityX, target.dirX, 0.28F);
        data.velocityZ = blendVectorComponent(data.velocityZ, target.dirZ, 0.28F);
        // Corridor strength only grows here and is capped at 1.
        data.corridorStrength = Math.min(1F, Math.max(data.corridorStrength, 0.24F + sourceFlux * 0.06F * (0.38F + 0.62F * streamFootprint01(data.surfaceArea))));
        data.streamWidth = Math.max(data.streamWidth, streamWidthForConnection(stores, data, target.pos));
        float routeStretch = Math.max(0F, target.distance - 2F);
        float pathBoost = Math.min(0.095F, routeStretch * 0.0045F);
        // A stored leg count wins. Otherwise the leg count is the rounded-up distance, and it is
        // never below 1.
        int legs = Math.max(1, data.streamPathLegs > 0 ? (int) data.streamPathLegs : Mth.ceil(target.distance));
        // Each leg beyond the first adds 4% progress, with legs capped at 48, so the boost runs
        // from 1.0 to 2.88. Ten legs give 1.36.
        float routeBoost = 1F + 0.04F * (Mth.clamp(legs, 1, 48) - 1);
        float progDelta = (0.026F + pathBoost + Math.min(0.06F, flow * 0.48F)) * streamProgressVelocityScale(data) * routeBoost;
        data.streamProgress = Math.min(1F, data.streamProgress + progDelta);
        data.pathAge = Math.min(160, data.pathAge + 12);
        // A sink target receives nothing. The flow taken from the source simply leaves the system.
        if (!target.sink) {
            long packedTarget = target.pos.asLong();
            additions.addTo(packedTarget, flow);
            inflow.addTo(packedTarget, flow);
            // The drop keeps the steepest incoming edge, not a sum, unlike the other maps.
            inflowDrop.put(packedTarget, Math.max(inflowDrop.get(packedTarget), target.drop));
            incomingFlux.addTo(packedTarget, Math.max(0.08F + streamFootprint01(data.surfaceArea) * 0.28F, sourceFlux * 0.85F));
            incomingVelocityX.addTo(packedTarget, target.dirX * flow);
            incomingVelocityZ.addTo(packedTarget, target.dirZ * flow);
        }
        return flow;
    }

    private void spreadVisualPuddle(Level level,
                                    Long2ObjectOpenHashMap<ChunkWaterStore> stores,
                                    BlockPos pos,
                                    WaterData data,
                                    Long2FloatOpenHashMap additions,
                                    Long2FloatOpenHashMap inflow,
                                    Long2FloatOpenHashMap incomingFlux,
                                    RainfallConfig config,
                                    long gameTime) {
        // Strong stream corridors keep their water in the channel instead of spreading sideways.
        boolean strongStreamCorridor = (data.flags & 2) != 0 && (data.streamFlux > 0.48F || data.streamProgress > 0.30F);
        if (strongStreamCorridor || data.level < 0.09F) {
            return;
        }
        // The start direction shifts every 14 game ticks and differs per position. This changes
        // which neighbour wins ties over time.
        int directionIndex = Math.floorMod((int) (pos.asLong() + gameTime / 14L), HORIZONTAL.length);
        java.util.List<BlockPos> surfaces = new java.util.ArrayList<>(4);
        java.util.List<Float> scores = new java.util.ArrayList<>(4);
        for (int i = 0; i < HORIZONTAL.length; i++) {
            Direction direction = HORIZONTAL[(directionIndex + i) % HORIZONTAL.length];
            BlockPos neighborColumn = pos.relative(direction);
            BlockPos surface = findSolidSurfaceNear(level, neighborColumn);
            // Neighbours more than two blocks above or below the source are skipped.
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
            // Neighbours that are already damp score higher, so puddles tend to merge rather than
            // start new spots.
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
        // Boxed Integer sorting is stable, so equal scores keep the rotated direction order built
        // above.
        java.util.Arrays.sort(order, (a, b) -> Float.compare(scores.get(b), scores.get(a)));
        // Water goes to two neighbours only when the cell holds at least 0.20 and two candidates
        // passed the filters.
        int maxNeighbors = data.level >= 0.20F && surfaces.size() >= 2 ? 2 : 1;
        float spreadRate = RainfallQualityProfiles.spreadRate(config.growthAmount);
        // The budget is the smaller of the quality spread rate and a level-based cap. At level 0.2
        // the cap is 0.2 * 0.035 = 0.007.
        float baseBudget = Math.min(spreadRate * (0.34F + data.level * 0.28F), data.level * (0.030F + data.level * 0.025F));
        if (baseBudget <= 0.001F) {
            return;
        }
        float weightSum = 0F;
        for (int i = 0; i < maxNeighbors; i++) {
            // Each weight is floored at 0.04, so weightSum stays positive even when every score is
            // negative.
            weightSum += Math.max(0.04F, scores.get(order[i]));
        }
        float totalSpread = 0F;
        for (int i = 0; i < maxNeighbors; i++) {
            int ix = order[i];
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
        // The source loses only 34% of the total handed to neighbours.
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
        // Fast streams are not bridged into neighbouring pools.
        if ((data.flags & 2) != 0 && data.streamFlux > 0.60F) {
            return;
        }

        int maxGap = 2;
        double sourceTop = surfaceTop(level, pos);

        for (Direction direction : HORIZONTAL) {
            BlockPos wetEnd = null;
            WaterData wetEndData = null;
            int wetDistance = 0;

            // With maxGap 2 the loop probes only the cell two steps away. The cell between it and
            // the source is the gap to fill.
            for (int step = 2; step <= maxGap; step++) {
                BlockPos probe = findKnownSurfaceNear(stores, pos.relative(direction, step));
                if (probe == null) {
                    continue;
                }
                WaterData probeData = waterData(stores, probe);
                if (probeData == null || probeData.level < 0.075F || probeData.surfaceArea < 0.20F) {
                    continue;
                }
                if ((probeData.flags & 2) != 0 && probeData.streamFlux > 0.65F) {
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
            // Bridging stays between 0.006 and 0.014 per cell, so distant puddles are never
            // levelled against each other.
            float bridgeAmount = Mth.clamp(0.004F + sharedWater * 0.055F + sharedArea * 0.003F, 0.006F, 0.014F);

            // This fills only the cells strictly between the source and the wet end. It stops at
            // the first blocked or uneven column.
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
                // Cells already holding three quarters of the shared water and some area are left
                // as they are.
                if (existing != null && existing.level >= sharedWater * 0.75F && existing.surfaceArea >= 0.12F) {
                    continue;
                }

                // The taper peaks midway. With wetDistance 2 and step 1 it is 1, so the factor is
                // 0.76 and at most about 0.0106 is added.
                float taper = 1F - Math.abs(step - wetDistance * 0.5F) / Math.max(1F, wetDistance);
                float amount = bridgeAmount * Mth.clamp(0.54F + taper * 0.22F, 0.54F, 0.76F);
                additions.addTo(surface.asLong(), amount);
                inflow.addTo(surface.asLong(), amount);
                incomingFlux.addTo(surface.asLong(), 0.012F + amount * 1.60F);
            }
        }
    }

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
        // Additions are collected during the step and applied here afterwards. Reads made earlier
        // in the step therefore never see this step's inflow.
        for (var entry : additions.long2FloatEntrySet()) {
            BlockPos pos = BlockPos.of(entry.getLongKey());
            ChunkWaterStore targetStore = storeFor(stores, pos);
            WaterData target = targetStore.getOrCreate(pos, gameTime);
            float incoming = entry.getFloatValue();
            // A cell's level is capped at 1 however many sources feed it.
            target.level = Math.min(1F, target.level + incoming);
            target.debugInflow = incoming;
            target.debugDrop = Math.max(target.debugDrop, inflowDrop.get(entry.getLongKey()));
            float flux = incomingFlux.get(entry.getLongKey());
            boolean incomingStream = isIncomingVisualStream(flux, incoming, target, config);
            // Summed dir*flow divided by the summed inflow gives a flow-weighted mean direction.
            // Spread and bridge additions carry no velocity, so they pull it toward zero. For
            // example, 0.03 arriving eastward plus 0.01 of spread gives dirX 0.75. The 0.001 floor
            // keeps the division finite.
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
                target.flags |= 1;
            }
            target.pathAge = Math.min(160, Math.max(target.pathAge, 24));
            updateTerrainResponse(level, pos, target, config);
            // A drain is searched for only when the cell does not retain its water and it carries
            // a stream, is high, or has spread wide.
            FlowTarget drain = VisualWaterLifecycle.retainsIncomingWater(target)
                    ? null
                    : (incomingStream || target.streamFlux > 0.70F || target.level >= config.flatFlowLevel || target.surfaceArea >= 0.58F
                    ? strongestTarget(collectVisualDrainTargets(level, stores, pos, target, config, counters))
                    : null);
            updateVisualHydrologyShape(level, stores, pos, target, target.surfaceArea, config, drain);
            // hasDrain is passed as false here, so flag 4 is never set on this path.
            updateVisualModeFlags(level, pos, target, false);
            if ((target.flags & 8) != 0) {
                counters.basinCells++;
            }
            target.lastUpdateTick = gameTime;
        }
    }

    private void updateVisualModeFlags(Level level, BlockPos pos, WaterData data, boolean hasDrain) {
        if (data.level >= 0.045F && data.surfaceArea >= 0.10F) {
            data.flags |= 1;
        }
        if (hasDrain && data.level >= 0.10F && hasLowerEdge(level, pos)) {
            data.flags |= 4;
        }
    }

    private void preserveRainExposedVisualCell(Level level, BlockPos pos, WaterData data, StepCounters counters) {
        if (!counters.raining || counters.rainIntensity01 <= 0.03F || !canReceiveRain(level, pos)) {
            return;
        }

        boolean alreadyWet = data.level > 0.020F || data.surfaceArea > 0.040F || data.streamProgress > 0.010F;
        // Columns that are not already wet are skipped.
        if (!alreadyWet) {
            // Dry columns are not filled; only thin existing films and channels are refreshed.
            return;
        }

        // The rain film ranges over 0.034..0.060. Intensity 0.5 gives 0.047.
        float rainFilm = Mth.clamp(0.034F + counters.rainIntensity01 * 0.026F, 0.034F, 0.060F);
        data.level = Math.max(data.level, rainFilm);
        data.surfaceArea = Math.max(data.surfaceArea, 0.110F + counters.rainIntensity01 * 0.070F);
        data.debugLastRain = Math.max(data.debugLastRain, 0.006F);
    }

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

    private void updateHydrologyShape(Level level, BlockPos pos, WaterData data, float previousSurfaceArea, RainfallConfig config, FlowTarget drain) {
        mergeEnclosedBasinTerrain(level, pos, data, config, 0.08F);

        boolean hasDrain = drain != null && (drain.drop >= 0.12F || drain.flatFlow || drain.waterfall || drain.sink);
        float targetArea;
        if (hasDrain) {
            // A draining cell is held to a narrow area between 0.05 and 0.22.
            targetArea = Math.min(0.22F, Math.max(0.05F, data.level * 0.45F));
        } else {
            // Without a drain the target never falls below 98.5% of the previous area, so pools
            // shrink slowly.
            targetArea = Math.min(1.0F, Math.max(previousSurfaceArea * 0.985F, data.level / Math.max(0.18F, data.spillLevel + 0.08F)));
        }

        // Area moves 5.5% of the way toward its target per call and never drops below 0.03. For
        // example, 0.20 toward 0.60 becomes 0.222.
        data.surfaceArea = Math.max(0.03F, Math.min(1.0F, previousSurfaceArea + (targetArea - previousSurfaceArea) * 0.055F));
        maybeMarkBasinFlag(data, config, 0.08F, false);
    }

    private void updateVisualFlags(Level level, BlockPos pos, WaterData data, boolean hasNearbyDrain) {
        if (!hasNearbyDrain && data.level >= 0.045F && data.surfaceArea >= 0.18F) {
            data.flags |= 1;
        }
        if (data.level >= 0.18F && hasLowerEdge(level, pos)) {
            data.flags |= 4;
        }
    }

    private float evaporationFor(Level level, BlockPos pos, RainfallConfig config) {
        float temperature = level.getBiome(pos).value().getBaseTemperature();
        // Above 0.8 base temperature evaporation rises by 35%. Below 0.15 it drops to 55%.
        float temperatureMultiplier = temperature > 0.8F ? 1.35F : temperature < 0.15F ? 0.55F : 1.0F;
        return config.evaporationRate * temperatureMultiplier * dayNightEvaporationMultiplier(level);
    }

    private float visualEvaporationFor(Level level, BlockPos pos, WaterData data, RainfallConfig config) {
        float temperature = level.getBiome(pos).value().getBaseTemperature();
        float temperatureMultiplier = temperature > 0.8F ? 1.35F : temperature < 0.15F ? 0.55F : 1.0F;
        return VisualWaterLifecycle.evaporationPerStep(VisualWaterLifecycle.classify(data), config)
                * temperatureMultiplier
                * dayNightEvaporationMultiplier(level);
    }

    private static float dayNightEvaporationMultiplier(Level level) {
        // Dimensions without sky light or with a ceiling have no day cycle for evaporation.
        if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling()) {
            return 1F;
        }
        // Day time is taken modulo the 24000-tick day. Night halves evaporation, full day raises
        // it by 55%, and dawn and dusk use 0.88.
        long t = level.getDayTime() % 24000L;
        if (t >= 13000L && t < 23000L) {
            return 0.50F;
        }
        if (t >= 1000L && t < 12000L) {
            return 1.55F;
        }
        return 0.88F;
    }

    private int visualPuddleSpacing(RainfallConfig config) {
        // Spacing ranges over 2..5. A puddleAmount of 0.5 gives 5 - 2 = 3.
        return Mth.clamp(5 - Math.round(config.puddleAmount * 4F), 2, 5);
    }

    private float visualPuddleGrowthRate(RainfallConfig config) {
        return RainfallQualityProfiles.growthRate(config.growthAmount);
    }

    private boolean isRainfallActive(Level level) {
        return isServerWeatherRaining(level);
    }

    private boolean shouldEvaporate(Level level, BlockPos pos) {
        // Without rain every cell evaporates.
        if (!isRainfallActive(level)) {
            return true;
        }
        // Weather-exposed terrain keeps its water even when it is not under a free rain column.
        return !canReceiveRain(level, pos) && !isWeatherExposedVisualSurface(level, pos);
    }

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

    private boolean isRainSurface(Level level, BlockPos surface, boolean requireExactSkyColumn) {
        // Chunks are checked before their blocks are read, so unloaded terrain never counts as
        // rain-exposed.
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
        // The block above must hold no fluid and have no collision shape.
        if (!aboveState.getFluidState().isEmpty() || !aboveState.getCollisionShape(level, rainPos).isEmpty()) {
            return false;
        }
        if (!level.canSeeSky(rainPos)) {
            return false;
        }
        // Strict mode also requires that nothing motion-blocking lies above. Relaxed mode relies
        // on canSeeSky alone.
        if (requireExactSkyColumn && level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, rainPos).getY() > rainPos.getY()) {
            return false;
        }
        // Only rain counts. Snowing or dry biomes return false.
        return level.getBiome(rainPos).value().getPrecipitationAt(rainPos) == Biome.Precipitation.RAIN;
    }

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

    private boolean hasNearbyRainColumn(Level level, BlockPos surface, int radius, int maxOverhead) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Columns are limited to a diamond with |dx| + |dz| at most radius + 1, which is 5
                // for radius 4.
                if (Math.abs(dx) + Math.abs(dz) > radius + 1) {
                    continue;
                }
                BlockPos exposed = findRainSurface(level, surface.getX() + dx, surface.getZ() + dz);
                // The rain surface must be at most maxOverhead above and at most 3 below this
                // surface.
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
}
