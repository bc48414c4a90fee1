/*
 * Checks the water simulation's rules: how high a block's top surface is, how a cell is classed
 * and how fast it evaporates, which cells may be cleaned up or keep inflow, when route flags
 * survive, and how ChunkWaterStore adds and persists cells. Each test builds its own objects, so
 * none depends on another.
 */
package de.solvolor.rainfall.common.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solvolor.rainfall.common.config.RainfallConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.junit.jupiter.api.Test;

class SimulationRulesTest {
    /**
     * At y 64 a full block's top is 65.0 and a bottom half is 64.5.
     */
    private static final BlockPos POS = new BlockPos(1, 64, 1);

    /**
     * Places one block into a fresh level, so the surface top reflects that block alone.
     */
    private static double topOf(net.minecraft.world.level.block.state.BlockState state) {
        ClientLevel level = new ClientLevel();
        level.setBlockAndUpdate(POS, state);
        return SurfaceTop.surfaceTop(level, POS);
    }

    @Test
    void surfaceTopFollowsSlabsStairsFluidsAndCollision() {
        // Bottom slabs and bottom stairs give half height; top halves, full blocks, water and air
        // give the cell top, as does a null level.
        assertEquals(64.5D, topOf(Blocks.STONE_SLAB.defaultBlockState()));
        assertEquals(65.0D, topOf(Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP)));
        assertEquals(64.5D, topOf(Blocks.STONE_STAIRS.defaultBlockState()));
        assertEquals(65.0D, topOf(Blocks.STONE_STAIRS.defaultBlockState().setValue(StairBlock.HALF, Half.TOP)));
        assertEquals(65.0D, topOf(Blocks.WATER.defaultBlockState()));
        assertEquals(65.0D, topOf(Blocks.AIR.defaultBlockState()));
        assertEquals(65.0D, topOf(Blocks.STONE.defaultBlockState()));
        assertEquals(65.0D, SurfaceTop.surfaceTop(null, POS));
    }

    @Test
    void lifecycleClassifiesCellsAndTimesTheirEvaporation() {
        // A plain cell is a rivulet; a small surfaceArea makes it a puddle, and enclosed basin
        // cells make it a basin.
        WaterData data = new WaterData(0.3F, 0L);
        assertEquals(VisualWaterLifecycle.Feature.RIVULET, VisualWaterLifecycle.classify(data));
        data.surfaceArea = 0.1F;
        assertEquals(VisualWaterLifecycle.Feature.PUDDLE, VisualWaterLifecycle.classify(data));
        data.basinEnclosedCells = 2;
        assertEquals(VisualWaterLifecycle.Feature.BASIN, VisualWaterLifecycle.classify(data));

        RainfallConfig config = new RainfallConfig();
        config.rivuletLifetimeMinutes = 10.0F;
        // With a 10-minute rivulet lifetime the step loss is 0.12 / 857.1429, within 1e-7; basins
        // lose less than puddles, and evaporationRate 0 stops loss.
        assertEquals(0.12F / 857.1429F, VisualWaterLifecycle.evaporationPerStep(VisualWaterLifecycle.Feature.RIVULET, config), 1e-7F);
        assertTrue(VisualWaterLifecycle.evaporationPerStep(VisualWaterLifecycle.Feature.BASIN, config)
                < VisualWaterLifecycle.evaporationPerStep(VisualWaterLifecycle.Feature.PUDDLE, config));
        config.evaporationRate = 0.0F;
        assertEquals(0.0F, VisualWaterLifecycle.evaporationPerStep(VisualWaterLifecycle.Feature.PUDDLE, config));
    }

    @Test
    void onlyFaintCellsWithoutRouteAreCleanedAndOnlyPoolsRetainInflow() {
        WaterData faint = new WaterData(0.02F, 0L);
        // A faint 0.02 cell may be cleaned up only while it has no streamFlux.
        assertTrue(VisualWaterLifecycle.canCleanup(faint));
        faint.streamFlux = 0.2F;
        assertFalse(VisualWaterLifecycle.canCleanup(faint));

        WaterData puddle = new WaterData(0.14F, 0L);
        // A puddle keeps inflow at surfaceArea 0.58 but not at 0.5, while the basin flag keeps it
        // at 0.5.
        puddle.flags = WaterData.FLAG_PUDDLE;
        puddle.surfaceArea = 0.58F;
        assertTrue(VisualWaterLifecycle.retainsIncomingWater(puddle));
        puddle.surfaceArea = 0.5F;
        assertFalse(VisualWaterLifecycle.retainsIncomingWater(puddle));
        puddle.flags = WaterData.FLAG_BASIN;
        assertTrue(VisualWaterLifecycle.retainsIncomingWater(puddle));
    }

    @Test
    void routeFlagsAreKeptOnlyForAnEstablishedValidRoute() {
        byte flags = (byte) (WaterData.FLAG_PUDDLE | WaterData.FLAG_STREAM | WaterData.FLAG_RIVER_FEED);
        byte route = (byte) (WaterData.FLAG_STREAM | WaterData.FLAG_RIVER_FEED);
        // Only STREAM and RIVER_FEED survive, dropping PUDDLE; Long.MIN_VALUE, which loaded cells
        // hold as flowTarget, false, or the last argument set give 0.
        assertEquals(route, VisualRouteRetention.retainedFlags(flags, 7L, true, 0.02F, 0F, 0F));
        assertEquals(0, VisualRouteRetention.retainedFlags(flags, Long.MIN_VALUE, true, 0.02F, 0F, 0F));
        assertEquals(0, VisualRouteRetention.retainedFlags(flags, 7L, false, 0.02F, 0F, 0F));
        assertEquals(0, VisualRouteRetention.retainedFlags(flags, 7L, true, 0.01F, 0.045F, 0.1F));
    }

    @Test
    void storeSaturatesAddsAndPersistsOnlyDeepCells() {
        ChunkWaterStore store = new ChunkWaterStore();
        // Adding 0.9 then 0.3 saturates at 1.0, and adding 0.0 creates no cell.
        store.add(POS, 0.9F, 1L);
        store.add(POS, 0.3F, 2L);
        store.add(POS.east(), 0.0F, 2L);
        store.add(POS.west(), 0.64F, 2L);
        assertEquals(1.0F, store.get(POS).level);
        assertNull(store.get(POS.east()));

        // Tag type 10 is NBT compound; the 1.0 cell is saved and the 0.64 cell is not, and loaded
        // cells get Long.MIN_VALUE targets.
        CompoundTag saved = store.savePersistent();
        assertEquals(1, saved.getList("water", 10).size());
        ChunkWaterStore loaded = new ChunkWaterStore();
        loaded.loadPersistent(saved);
        assertEquals(1, loaded.size());
        assertNull(loaded.get(POS.west()));
        assertEquals(Long.MIN_VALUE, loaded.get(POS).flowTarget);
        assertEquals(Long.MIN_VALUE, loaded.get(POS).debugFlowTarget);
    }
}
