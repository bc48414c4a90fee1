/*
 * Keeps a map from block position, packed to a long by BlockPos.asLong, to a mutable WaterData
 * record, and writes it to and reads it from NBT. add creates an entry on demand, caps the level
 * at 1.0 and stamps the game time. Simulation code can walk a snapshot of the entries and remove
 * cells by packed key. get, getOrCreate and snapshotEntries hand out the stored WaterData objects
 * themselves, so changing them changes the store. savePersistent writes only cells at or above
 * PERSIST_LEVEL, so shallower water is gone after a save and load, and loadPersistent replaces
 * every current entry.
 */
package de.solvolor.rainfall.common.simulation;

import it.unimi.dsi.fastutil.longs.AbstractLong2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ChunkWaterStore {
    /**
     * VisualWaterLifecycle.canCleanup uses this as the highest level at which a cell may be
     * removed.
     */
    public static final float CLEANUP_LEVEL = 0.02F;
    /**
     * savePersistent skips cells below this level: a level of 0.64 is not saved, while 0.65 is.
     */
    public static final float PERSIST_LEVEL = 0.65F;

    /**
     * Keys must use the same asLong packing everywhere, including in remove and in the saved "pos"
     * value.
     */
    private final Long2ObjectOpenHashMap<WaterData> water = new Long2ObjectOpenHashMap<>();

    public WaterData get(BlockPos pos) {
        // Returns null when no entry exists, and creates none.
        return water.get(pos.asLong());
    }

    public WaterData getOrCreate(BlockPos pos, long gameTime) {
        // A new entry starts at level 0 with the given time; an existing entry comes back as it
        // is, with its tick untouched.
        return water.computeIfAbsent(pos.asLong(), key -> new WaterData(0.0F, gameTime));
    }

    public void add(BlockPos pos, float amount, long gameTime) {
        // Zero or negative amounts return here, before getOrCreate, so they never leave an empty
        // cell behind.
        if (amount <= 0.0F) {
            return;
        }
        WaterData data = getOrCreate(pos, gameTime);
        // The level is capped: 0.9 plus 0.3 gives 1.0, not 1.2.
        data.level = Math.min(1.0F, data.level + amount);
        data.lastUpdateTick = gameTime;
    }

    /**
     * Copies the current non-null entries into a new list. The entries are new, the
     * {@link WaterData} values are shared with the store.
     */
    public List<Long2ObjectMap.Entry<WaterData>> snapshotEntries() {
        // The list is built up front, so later puts or removes on the map do not change it, and
        // callers can remove cells while walking it.
        List<Long2ObjectMap.Entry<WaterData>> entries = new ArrayList<>(water.size());
        for (Long2ObjectMap.Entry<WaterData> entry : water.long2ObjectEntrySet()) {
            WaterData data = entry.getValue();
            if (data != null) {
                entries.add(new AbstractLong2ObjectMap.BasicEntry<>(entry.getLongKey(), data));
            }
        }
        return entries;
    }

    public void remove(long packedPos) {
        water.remove(packedPos);
    }

    public int size() {
        return water.size();
    }

    public CompoundTag savePersistent() {
        CompoundTag root = new CompoundTag();
        ListTag entries = new ListTag();
        for (Long2ObjectMap.Entry<WaterData> entry : water.long2ObjectEntrySet()) {
            WaterData data = entry.getValue();
            if (data == null || data.level < PERSIST_LEVEL) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            // The packed key is stored as-is, and loadPersistent uses it directly as the map key
            // again.
            tag.putLong("pos", entry.getLongKey());
            tag.putFloat("level", data.level);
            tag.putLong("lastUpdateTick", data.lastUpdateTick);
            tag.putByte("flags", data.flags);
            tag.putLong("debugFlowTarget", data.debugFlowTarget);
            tag.putFloat("debugDrop", data.debugDrop);
            tag.putFloat("debugInflow", data.debugInflow);
            tag.putFloat("debugLastRain", data.debugLastRain);
            tag.putFloat("streamFlux", data.streamFlux);
            tag.putFloat("surfaceArea", data.surfaceArea);
            tag.putFloat("basinCapacity", data.basinCapacity);
            tag.putByte("basinEnclosedCells", data.basinEnclosedCells);
            tag.putFloat("spillLevel", data.spillLevel);
            tag.putLong("flowTarget", data.flowTarget);
            tag.putShort("streamPathLegs", data.streamPathLegs);
            tag.putFloat("streamProgress", data.streamProgress);
            tag.putInt("pathAge", data.pathAge);
            tag.putFloat("velocityX", data.velocityX);
            tag.putFloat("velocityZ", data.velocityZ);
            tag.putFloat("microSlopeX", data.microSlopeX);
            tag.putFloat("microSlopeZ", data.microSlopeZ);
            tag.putFloat("roughness", data.roughness);
            tag.putFloat("corridorStrength", data.corridorStrength);
            tag.putFloat("streamWidth", data.streamWidth);
            tag.putByte("debugTier", data.debugTier);
            tag.putBoolean("debugAsync", data.debugAsync);
            entries.add(tag);
        }
        root.put("water", entries);
        return root;
    }

    public void loadPersistent(CompoundTag root) {
        // Clearing first makes the loaded list replace the old contents instead of merging with
        // them.
        this.water.clear();
        // Type id 10 is the NBT compound type, so only compound elements of the list are read.
        ListTag entries = root.getList("water", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag tag = entries.getCompound(i);
            WaterData data = new WaterData(tag.getFloat("level"), tag.getLong("lastUpdateTick"));
            data.flags = tag.getByte("flags");
            // A missing key falls back to Long.MIN_VALUE, the "no target" default in WaterData,
            // rather than to 0, which is the packed value of position 0,0,0.
            data.debugFlowTarget = tag.contains("debugFlowTarget") ? tag.getLong("debugFlowTarget") : Long.MIN_VALUE;
            data.debugDrop = tag.getFloat("debugDrop");
            data.debugInflow = tag.getFloat("debugInflow");
            data.debugLastRain = tag.getFloat("debugLastRain");
            data.streamFlux = tag.getFloat("streamFlux");
            data.surfaceArea = tag.getFloat("surfaceArea");
            data.basinCapacity = tag.getFloat("basinCapacity");
            data.basinEnclosedCells = tag.contains("basinEnclosedCells") ? tag.getByte("basinEnclosedCells") : 0;
            data.spillLevel = tag.getFloat("spillLevel");
            data.flowTarget = tag.contains("flowTarget") ? tag.getLong("flowTarget") : Long.MIN_VALUE;
            data.streamPathLegs = tag.contains("streamPathLegs") ? tag.getShort("streamPathLegs") : 0;
            data.streamProgress = tag.getFloat("streamProgress");
            data.pathAge = tag.getInt("pathAge");
            data.velocityX = tag.getFloat("velocityX");
            data.velocityZ = tag.getFloat("velocityZ");
            data.microSlopeX = tag.getFloat("microSlopeX");
            data.microSlopeZ = tag.getFloat("microSlopeZ");
            data.roughness = tag.getFloat("roughness");
            data.corridorStrength = tag.getFloat("corridorStrength");
            data.streamWidth = tag.getFloat("streamWidth");
            data.debugTier = tag.getByte("debugTier");
            data.debugAsync = tag.getBoolean("debugAsync");
            // If the same pos appears twice, the later entry wins; cachedPath is not restored and
            // stays null.
            this.water.put(tag.getLong("pos"), data);
        }
    }
}
