/*
 * Checks client-side rules in isolation. It covers how RainfallClientState.apply keeps or drops
 * single cells and what replaceFromSimulationSnapshot counts from a cell map and stats. It also
 * checks how the amount slider labels its value and how the debug log's samplers space their
 * calls. The state tests use the shared INSTANCE, so they clear or replace it first.
 */
package de.solvolor.rainfall.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solvolor.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ClientRulesTest {
    /**
     * Passes zeros everywhere except level, flags, stream progress and stream flux, with
     * Long.MIN_VALUE for both long fields and tick 1.
     */
    private static void applyCell(BlockPos pos, float level, byte flags, float streamProgress, float streamFlux) {
        RainfallClientState.INSTANCE.apply(pos, level, flags, Long.MIN_VALUE, 0F, 0F, 0F, streamFlux, 0F, 0F, 0F,
                Long.MIN_VALUE, streamProgress, 0, 0F, 0F, 0F, 0F, 0F, 0F, 0F, (byte) 0, false, 1L);
    }

    @Test
    void applyDropsDryCellsUnlessAStreamStillRuns() {
        RainfallClientState state = RainfallClientState.INSTANCE;
        state.clear();
        // A puddle at 0.4 is stored, then a 0.02 update with no flags removes it. A 0.01 update
        // with stream progress 0.02 is kept.
        applyCell(BlockPos.ZERO, 0.4F, WaterData.FLAG_PUDDLE, 0F, 0F);
        applyCell(BlockPos.ZERO, 0.02F, (byte) 0, 0F, 0F);
        assertNull(state.get(BlockPos.ZERO.asLong()));
        applyCell(BlockPos.ZERO, 0.01F, (byte) 0, 0.02F, 0F);
        assertNotNull(state.get(BlockPos.ZERO.asLong()));
    }

    @Test
    void snapshotCountsPuddlesStreamsPathsAndRainSamples() {
        Long2ObjectOpenHashMap<WaterData> cells = new Long2ObjectOpenHashMap<>();
        // Three cells: a basin with a rain sample, a potential stream with flux 0.16 and a debug
        // flow target, and a film with only stream progress 0.02. Together they must count as one
        // puddle, one stream and one debug path.
        WaterData basin = new WaterData(0.5F, 0L);
        basin.flags = WaterData.FLAG_BASIN;
        basin.debugLastRain = 0.005F;
        WaterData flowing = new WaterData(0.1F, 0L);
        flowing.streamFlux = 0.16F;
        flowing.flags = WaterData.FLAG_POTENTIAL_STREAM;
        flowing.debugFlowTarget = 9L;
        WaterData film = new WaterData(0.1F, 0L);
        film.streamProgress = 0.02F;
        film.flags = WaterData.FLAG_POTENTIAL_STREAM;
        cells.put(1L, basin);
        cells.put(2L, flowing);
        cells.put(3L, film);
        // The stats are positional; the checks read 4 as stream sources checked and the last
        // value, 2, as too-short rejections.
        RainfallClientState.RainfallDebugStats stats = new RainfallClientState.RainfallDebugStats(0F, 0F, 0F, 0, 3, 0, 0, 7L, 1F,
                0, 0, 0, 0, 1, true, 4, 3, 1, 0, 0, 0, 0, 0, 0, 0, 2);
        RainfallClientState state = RainfallClientState.INSTANCE;
        state.replaceFromSimulationSnapshot(stats, cells, 7L);
        assertEquals(1, state.puddleCount());
        assertEquals(1, state.streamCount());
        assertEquals(1, state.debugPathCount());
        // Only the basin has debugLastRain set, and it is the single rain sample point.
        assertEquals(java.util.List.of(BlockPos.of(1L)), state.rainSamplePoints());
        assertEquals(4, state.streamSourcesChecked());
        assertEquals(2, state.rejectReasonTooShort());
    }

    @Test
    void amountSliderNamesItsBand() {
        String[] expected = {"Puddles: Low", "Puddles: Subtle", "Puddles: Normal", "Puddles: Rich", "Puddles: High"};
        // Pins the band edges: 0.19 is Low and 0.20 Subtle, 0.64 Normal and 0.65 Rich, and 0.85
        // High.
        double[] values = {0.19D, 0.20D, 0.64D, 0.65D, 0.85D};
        for (int i = 0; i < values.length; i++) {
            RainfallAmountSlider slider = new RainfallAmountSlider(0, 0, 310, "rainfall.settings.puddle_amount", values[i], value -> { });
            assertEquals(expected[i], slider.getMessage().getString());
        }
    }

    @Test
    void samplersAllowOneCallPerIntervalCountedFromTheCall() {
        // Each sampler allows a call once its interval has passed since its own last allowed call.
        // At now + 99 the renderer is refused while the unused state sampler is allowed. At now +
        // 100 the renderer passes again, so now + 150 is refused.
        long now = 1_000_000_000L;
        assertTrue(RainfallAgentDebugLog.rendererSample(now, 100L));
        assertFalse(RainfallAgentDebugLog.rendererSample(now + 99L, 100L));
        assertTrue(RainfallAgentDebugLog.stateSample(now + 99L, 100L));
        assertTrue(RainfallAgentDebugLog.rendererSample(now + 100L, 100L));
        assertFalse(RainfallAgentDebugLog.rendererSample(now + 150L, 100L));
    }
}
