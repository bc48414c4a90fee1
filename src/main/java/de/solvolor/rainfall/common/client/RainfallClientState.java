/*
 * Holds the client's copy of the water cells, keyed by packed block position, plus debug counters
 * shown to the user. A whole snapshot replaces the map through replaceFromSimulationSnapshot,
 * which also recomputes the derived counts. apply updates or removes a single cell. Readers use
 * snapshotEntries, get and the counter getters. setSimulationMeta stores simulation settings that
 * clear leaves untouched.
 */
package de.solvolor.rainfall.common.client;

import de.solvolor.rainfall.common.simulation.ChunkWaterStore;
import de.solvolor.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.AbstractLong2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Client-side receiver for simulation snapshots.
 */
public final class RainfallClientState {
	public static final RainfallClientState INSTANCE = new RainfallClientState();

	/**
	 * Maps BlockPos.asLong keys to cell data.
	 */
	private final Long2ObjectOpenHashMap<WaterData> water = new Long2ObjectOpenHashMap<>();
	/**
	 * Only this field is volatile, so a reader on another thread sees the latest stats reference.
	 * The other fields have no such guarantee.
	 */
	private volatile RainfallDebugStats stats = RainfallDebugStats.EMPTY;
	private int simulationRadiusChunks = 4;
	private String fpsBudgetMode = "normal";
	private float lastRainLevel;
	private boolean raining;
	private int activeCells;
	private int puddleCount;
	private int streamCount;
	private int debugPathCount;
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
	private List<BlockPos> rainSamplePoints = List.of();

	private RainfallClientState() {
	}

	public static RainfallClientState get() {
		return INSTANCE;
	}

	/**
	 * Resets cells, stats, samples and counters. The radius, budget mode, rain level and raining
	 * flag set by setSimulationMeta are left as they are.
	 */
	public void clear() {
		water.clear();
		stats = RainfallDebugStats.EMPTY;
		rainSamplePoints = List.of();
		activeCells = 0;
		puddleCount = 0;
		streamCount = 0;
		debugPathCount = 0;
		streamSourcesChecked = 0;
		streamTargetsFound = 0;
		streamTargetsRejected = 0;
		streamPathsBuilt = 0;
		streamPathsRejected = 0;
		streamSegmentsRendered = 0;
		rejectReasonNeighbor = 0;
		rejectReasonDiagonal = 0;
		rejectReasonLoop = 0;
		rejectReasonInvalidPath = 0;
		rejectReasonTooShort = 0;
	}

	public void setSimulationMeta(int simulationRadiusChunks, String fpsBudgetMode, float lastRainLevel, boolean raining) {
		this.simulationRadiusChunks = simulationRadiusChunks;
		this.fpsBudgetMode = fpsBudgetMode;
		this.lastRainLevel = lastRainLevel;
		this.raining = raining;
	}

	/**
	 * Replaces the live map in one shot from a simulation snapshot.
	 */
	public void replaceFromSimulationSnapshot(RainfallDebugStats stats, Long2ObjectOpenHashMap<WaterData> cells, long gameTime) {
		// Stats must be assigned before recomputeDerived, because it copies the stream counters
		// from this.stats. A null argument falls back to EMPTY.
		this.stats = stats != null ? stats : RainfallDebugStats.EMPTY;
		this.water.clear();
		this.water.putAll(cells);
		this.recomputeDerived();
	}

	/**
	 * Derives the counts by scanning every cell once, and copies the stream and reject counters
	 * from the current stats. It runs only on a snapshot replace, so apply leaves these counts
	 * stale until the next snapshot.
	 */
	private void recomputeDerived() {
		this.activeCells = this.water.size();
		int puddles = 0;
		int streams = 0;
		int paths = 0;
		List<BlockPos> samples = new ArrayList<>();
		for (Long2ObjectMap.Entry<WaterData> e : this.water.long2ObjectEntrySet()) {
			WaterData d = e.getValue();
			if (d == null) {
				continue;
			}
			// A cell counts once as a puddle if either FLAG_PUDDLE or FLAG_BASIN is set. A cell can
			// count as both puddle and stream.
			if ((d.flags & WaterData.FLAG_PUDDLE) != 0 || (d.flags & WaterData.FLAG_BASIN) != 0) {
				puddles++;
			}
			// A cell counts as a stream if it has the flag or still shows some progress or flux.
			// This is looser than the flag alone, so fading streams are still counted.
			if ((d.flags & WaterData.FLAG_STREAM) != 0 || d.streamProgress > 0.02F || d.streamFlux > 0.15F) {
				streams++;
			}
			// Long.MIN_VALUE marks a cell with no flow target, so only potential streams that have
			// a target count as paths.
			if ((d.flags & WaterData.FLAG_POTENTIAL_STREAM) != 0 && d.debugFlowTarget != Long.MIN_VALUE) {
				paths++;
			}
			// Collects at most 96 cells that received rain recently. The list is immutable when
			// returned.
			if (d.debugLastRain > 0.004F && samples.size() < 96) {
				samples.add(BlockPos.of(e.getLongKey()));
			}
		}
		this.puddleCount = puddles;
		this.streamCount = streams;
		this.debugPathCount = paths;
		this.rainSamplePoints = samples.isEmpty() ? List.of() : Collections.unmodifiableList(samples);
		this.streamSourcesChecked = stats.streamSourcesChecked();
		this.streamTargetsFound = stats.streamTargetsFound();
		this.streamTargetsRejected = stats.streamTargetsRejected();
		this.streamPathsBuilt = stats.streamPathsBuilt();
		this.streamPathsRejected = stats.streamPathsRejected();
		this.streamSegmentsRendered = stats.streamSegmentsRendered();
		this.rejectReasonNeighbor = stats.rejectReasonNeighbor();
		this.rejectReasonDiagonal = stats.rejectReasonDiagonal();
		this.rejectReasonLoop = stats.rejectReasonLoop();
		this.rejectReasonInvalidPath = stats.rejectReasonInvalidPath();
		this.rejectReasonTooShort = stats.rejectReasonTooShort();
	}

	public void apply(BlockPos pos, float level, byte flags, long debugFlowTarget, float debugDrop, float debugInflow, float debugLastRain, float streamFlux, float surfaceArea, float basinCapacity, float spillLevel,
		long flowTarget, float streamProgress, int pathAge, float velocityX, float velocityZ, float microSlopeX, float microSlopeZ, float roughness, float corridorStrength, float streamWidth,
		byte debugTier, boolean debugAsync, long gameTime) {
		// A cell counts as an active stream if any stream signal passes its threshold or the
		// stream flag is set.
		boolean activeStream = streamProgress > 0.01F || streamFlux > 0.1F || corridorStrength > 0.05F || (flags & WaterData.FLAG_STREAM) != 0;
		// Dry cells that carry no stream are removed rather than stored. A cell at or below
		// CLEANUP_LEVEL is kept only while a stream still runs through it.
		if (level <= ChunkWaterStore.CLEANUP_LEVEL && !activeStream) {
			this.water.remove(pos.asLong());
			return;
		}
		// Existing cells are updated in place. A new cell is created with this level and game
		// time, then receives every field below.
		WaterData data = this.water.computeIfAbsent(pos.asLong(), ignored -> new WaterData(level, gameTime));
		data.level = level;
		data.flags = flags;
		data.debugFlowTarget = debugFlowTarget;
		data.debugDrop = debugDrop;
		data.debugInflow = debugInflow;
		data.debugLastRain = debugLastRain;
		data.streamFlux = streamFlux;
		data.surfaceArea = surfaceArea;
		data.basinCapacity = basinCapacity;
		data.spillLevel = spillLevel;
		data.flowTarget = flowTarget;
		data.streamProgress = streamProgress;
		data.pathAge = pathAge;
		data.velocityX = velocityX;
		data.velocityZ = velocityZ;
		data.microSlopeX = microSlopeX;
		data.microSlopeZ = microSlopeZ;
		data.roughness = roughness;
		data.corridorStrength = corridorStrength;
		data.streamWidth = streamWidth;
		data.debugTier = debugTier;
		data.debugAsync = debugAsync;
		data.lastUpdateTick = gameTime;
	}

	/** Latest aggregate counters from the simulation. */
	public RainfallDebugStats stats() {
		return this.stats;
	}

	public List<BlockPos> rainSamplePoints() {
		return this.rainSamplePoints;
	}

	public int activeCells() {
		return this.activeCells;
	}

	public int puddleCount() {
		return this.puddleCount;
	}

	public int streamCount() {
		return this.streamCount;
	}

	public int debugPathCount() {
		return this.debugPathCount;
	}

	public int streamSourcesChecked() {
		return this.streamSourcesChecked;
	}

	public int streamTargetsFound() {
		return this.streamTargetsFound;
	}

	public int streamTargetsRejected() {
		return this.streamTargetsRejected;
	}

	public int streamPathsBuilt() {
		return this.streamPathsBuilt;
	}

	public int streamPathsRejected() {
		return this.streamPathsRejected;
	}

	public int streamSegmentsRendered() {
		return this.streamSegmentsRendered;
	}

	public int rejectReasonNeighbor() {
		return this.rejectReasonNeighbor;
	}

	public int rejectReasonDiagonal() {
		return this.rejectReasonDiagonal;
	}

	public int rejectReasonLoop() {
		return this.rejectReasonLoop;
	}

	public int rejectReasonInvalidPath() {
		return this.rejectReasonInvalidPath;
	}

	public int rejectReasonTooShort() {
		return this.rejectReasonTooShort;
	}

	public float lastRainLevel() {
		return this.lastRainLevel;
	}

	public boolean isRainingFlag() {
		return this.raining;
	}

	public int simulationRadiusChunks() {
		return this.simulationRadiusChunks;
	}

	public String fpsBudgetMode() {
		return this.fpsBudgetMode;
	}

	/**
	 * Returns a new list of key/value pairs, so later changes to the map's structure do not affect
	 * a caller's loop. The WaterData values are the same objects the map holds, and null values
	 * are skipped.
	 */
	public List<Long2ObjectMap.Entry<WaterData>> snapshotEntries() {
		List<Long2ObjectMap.Entry<WaterData>> entries = new ArrayList<>(this.water.size());
		for (Long2ObjectMap.Entry<WaterData> entry : this.water.long2ObjectEntrySet()) {
			if (entry.getValue() != null) {
				entries.add(new AbstractLong2ObjectMap.BasicEntry<>(entry.getLongKey(), entry.getValue()));
			}
		}
		return entries;
	}

	public WaterData get(long packedPos) {
		return this.water.get(packedPos);
	}

	public int size() {
		return this.water.size();
	}

	/**
	 * Aggregate counters for one simulation snapshot. RainfallClientState copies the stream and
	 * reject counters from it.
	 */
	public record RainfallDebugStats(
		float rainAdded, float flowMoved, float evaporated, int simulatedCells, int waterCells, int streamCells, int basinCells, long simulationGameTime, float rainLevel,
		int rainEligibleSamples, int rainBlockedSamples, int rainSamples, int rainSeededCells, int activePlayers, boolean raining, int streamSourcesChecked, int streamTargetsFound,
        int streamTargetsRejected, int streamPathsBuilt, int streamPathsRejected, int streamSegmentsRendered, int rejectReasonNeighbor, int rejectReasonDiagonal, int rejectReasonLoop, int rejectReasonInvalidPath, int rejectReasonTooShort
    ) {
		/**
		 * All counts are zero, raining is false, and simulationGameTime is -1. Both clear and a
		 * null stats argument fall back to this value.
		 */
		public static final RainfallDebugStats EMPTY = new RainfallDebugStats(0.0F, 0.0F, 0.0F, 0, 0, 0, 0, -1L, 0.0F, 0, 0, 0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

		/** Alias for {@code simulationGameTime}. */
		@Deprecated
		public long serverTickGameTime() {
			return this.simulationGameTime;
		}
	}
}
