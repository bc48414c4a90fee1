package de.solvolor.rainfall.common.simulation;
import de.solvolor.rainfall.common.config.RainfallConfig;

import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class RainfallSimulationManager {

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

        // Iterates a copy of the chunk map while helpers still get the live map, so changes to the
        // live map during the step cannot disturb this iteration.
        var storesCopy = new Long2ObjectOpenHashMap<>(stores);
        for (ObjectIterator<Long2ObjectMap.Entry<ChunkWaterStore>> iterator = storesCopy.long2ObjectEntrySet().iterator(); iterator.hasNext();) {
            Long2ObjectMap.Entry<ChunkWaterStore> chunkEntry = iterator.next();
            ChunkWaterStore store = chunkEntry.getValue();
            int updated = 0;

            // Walks a snapshot of the entries, so removing cells from the store inside the loop is
            // allowed.
            for (Long2ObjectMap.Entry<WaterData> entry : store.snapshotEntries()) {
                // At most 80 cells are stepped per chunk in one call; the 81st entry ends that
                // chunk's loop.
                if (++updated > 80) {
                    break;
                }

                long packedPos = entry.getLongKey();
                BlockPos pos = BlockPos.of(packedPos);
                WaterData data = entry.getValue();

                if (data == null) {
                    store.remove(packedPos);
                    continue;
                }

                // Previous-step values are captured before the reset below overwrites them,
                // because target stabilising, stream maturity and source flux are judged on last
                // step's state.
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
                // Flux keeps at least 60% per step even with a lower persistence, while corridor
                // strength decays by persistence alone; with persistence 0.5, flux is multiplied
                // by 0.6 and corridor by 0.5.
                data.streamFlux = previousFlux * Math.max(0.60F, config.corridorPersistence);
                data.corridorStrength = previousCorridor * config.corridorPersistence;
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

                // Evaporation runs first, so a cell that drops to 0.02 or less in this step is
                // removed unless it is kept as a fresh rain cell.
                if (!shouldKeepFreshRainCell(level, data) && data.level <= 0.02F) {
                    store.remove(packedPos);
                    continue;
                }

                List<FlowTarget> targets = collectDrainTargets(level, stores, pos, data, config);
                FlowTarget target = strongestTarget(targets);
                target = stabilizeTarget(level, stores, pos, data, previousFlowTarget, previousPathAge, target, config);
                updateHydrologyShape(level, pos, data, previousSurfaceArea, config, target);

                if (target != null) {
                    // Flag bits set here: 0x10 has a drain target, 0x20 the target is a waterfall,
                    // 0x40 it is a sink.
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

                int contributors = streamContributors(stores, pos, previousInflow, previousFlux);
                boolean hasNearbyDrain = target != null && (target.drop >= 0.12F || target.flatFlow || target.waterfall || target.sink);
                boolean matureForStream = target != null && (
                    data.level >= data.spillLevel + 0.045F
                        || data.level >= config.flatFlowLevel
                        || previousInflow >= 0.008F
                        || previousFlux >= config.streamStartFlux
                        || previousCorridor >= 0.22F
                );
                boolean streamReady = hasNearbyDrain && matureForStream && contributors >= config.streamFormationContributors;

                if (!targets.isEmpty() && streamReady && canStartOrContinueStream(data, config, previousFlux, previousInflow, previousCorridor)) {
                    float minFlux = Math.max(
                        contributors * (0.10F + 0.16F * streamFootprint01(data.surfaceArea)),
                        minSourceFluxForFootprint(data)
                    );
                    // The source flux never falls below minFlux; with previous flux 1.0 and inflow
                    // 0.01 it is 0.7 + 0.18 = 0.88 before that floor.
                    float sourceFlux = Math.max(minFlux, previousFlux * 0.70F + previousInflow * 18.0F);
                    float moved = distributeRunoff(stores, data, targets, additions, inflow, inflowDrop, incomingFlux, incomingVelocityX, incomingVelocityZ, config, sourceFlux);

                    if (moved > 0.002F) {
                        counters.flowMoved += moved;
                        counters.streamCells++;
                    }
                } else if (hasNearbyDrain && data.level >= 0.11F) {
                    data.flags |= 4;
                    data.streamProgress = Math.max(0.0F, data.streamProgress - 0.032F);
                }

                updateVisualFlags(level, pos, data, hasNearbyDrain);

                // Flags were cleared at the start of this cell's step, so bit 8 can only come from
                // the calls made since then.
                if ((data.flags & 8) != 0) {
                    counters.basinCells++;
                }

                data.lastUpdateTick = gameTime;
            }
        }

        // Runoff is applied only after every chunk has been stepped, so water moved in this call
        // is not stepped again until a later call, whatever the chunk order.
        for (ObjectIterator<Long2FloatMap.Entry> iterator = additions.long2FloatEntrySet().iterator(); iterator.hasNext();) {
            Long2FloatMap.Entry entry = iterator.next();
            BlockPos pos = BlockPos.of(entry.getLongKey());
            ChunkWaterStore targetStore = storeFor(stores, pos);
            WaterData target = targetStore.getOrCreate(pos, gameTime);
            float incoming = entry.getFloatValue();
            // Level is capped at 1.0; incoming water above that cap is dropped.
            target.level = Math.min(1.0F, target.level + incoming);
            target.debugInflow = incoming;
            target.debugDrop = Math.max(target.debugDrop, inflowDrop.get(entry.getLongKey()));
            target.streamFlux = Math.max(target.streamFlux, incomingFlux.get(entry.getLongKey()));
            // Accumulated velocity is divided by the received amount to give a direction; the
            // 0.001 floor avoids dividing by zero.
            float incomingDirX = incomingVelocityX.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            float incomingDirZ = incomingVelocityZ.get(entry.getLongKey()) / Math.max(0.001F, incoming);
            target.velocityX = blendVectorComponent(target.velocityX, incomingDirX, 0.42F);
            target.velocityZ = blendVectorComponent(target.velocityZ, incomingDirZ, 0.42F);
            target.corridorStrength = Math.min(1.0F, Math.max(target.corridorStrength, incomingFlux.get(entry.getLongKey()) * 0.16F));
            target.streamWidth = Math.max(target.streamWidth, streamWidthFor(target));
            // Progress rises with inflow, e.g. 0.1 incoming gives at least 0.18 + 0.24 = 0.42,
            // capped at 1.0.
            target.streamProgress = Math.min(1.0F, Math.max(target.streamProgress, 0.18F + incoming * 2.4F));
            // Receiving cells keep a path age of at least 18, capped at 96.
            target.pathAge = Math.min(96, Math.max(target.pathAge, 18));
            target.surfaceArea = Math.min(1.0F, Math.max(target.surfaceArea, 0.16F + incoming * 0.75F));
            target.lastUpdateTick = gameTime;
            // Terrain, drain target, shape and visual flags of the receiving cell are refreshed
            // here because it has just gained water outside its own step.
            updateTerrainResponse(level, pos, target, config);
            FlowTarget drain = strongestTarget(collectDrainTargets(level, stores, pos, target, config));
            updateHydrologyShape(level, pos, target, target.surfaceArea, config, drain);
            updateVisualFlags(level, pos, target, false);
        }
    }

}
