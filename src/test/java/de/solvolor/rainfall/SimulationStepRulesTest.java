/*
 * Checks simulation rules by driving RainfallSimulationManager directly, without the other client
 * handlers. The steps helper advances the level's time and calls the manager's clientTick with a
 * fixed player position, 14 ticks per step. Each test resets shared state first, then reads
 * results from RainfallClientState or from the manager's path queries.
 */
package de.solvolor.rainfall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solvolor.rainfall.common.client.RainfallClientState;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.simulation.RainfallSimulationManager;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules of the simulation step, run on the stand-in world the way the client tick runs it. */
class SimulationStepRulesTest {
    /**
     * This fixed block is handed to every clientTick and matches where rainyWorld puts the player.
     */
    private static final BlockPos PLAYER = new BlockPos(0, 65, 0);

    @BeforeEach
    void freshState() {
        TestHost.startFresh();
    }

    private static void steps(ClientLevel level, int count) {
        // count steps mean count * 14 ticks, so 40 steps are 560 ticks.
        for (int i = 0; i < count * 14; i++) {
            level.tickTime();
            RainfallSimulationManager.INSTANCE.clientTick(level, PLAYER);
        }
    }

    @Test
    void syncRoutingFormsRivuletsWithoutWorkers() {
        // With no workers, rivulets must still form and no cell may be marked as routed
        // asynchronously.
        RainfallConfigManager.get().asyncWorkerCount = 0;
        ClientLevel level = TestHost.rainyWorld(24);
        steps(level, 40);
        assertTrue(RainfallClientState.INSTANCE.streamCount() > 0);
        assertTrue(RainfallClientState.INSTANCE.snapshotEntries().stream().noneMatch(e -> e.getValue().debugAsync));
    }

    @Test
    void noRainIsSeededUnderALeafCanopy() {
        ClientLevel level = TestHost.rainyWorld(24);
        // A leaf layer at y 70 over x and z from -24 to 24 covers the whole terrain, so every rain
        // sample is blocked.
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 70, z), Blocks.OAK_LEAVES.defaultBlockState());
            }
        }
        steps(level, 5);
        assertEquals(0, RainfallClientState.INSTANCE.stats().rainSeededCells());
        assertTrue(RainfallClientState.INSTANCE.stats().rainBlockedSamples() > 0);
        assertEquals(0, RainfallClientState.INSTANCE.size());
    }

    @Test
    void sampledChunkFingerprintDropsRoutesThroughChangedTerrain() {
        ClientLevel level = TestHost.rainyWorld(8);
        level.getLevelData().setRaining(false);
        steps(level, 4);
        BlockPos source = new BlockPos(0, 64, 2);
        BlockPos target = new BlockPos(5, 64, 2);
        List<BlockPos> before = RainfallSimulationManager.computePath(level, source, target);
        // The route is built on dry, bare terrain, and (2, 64, 2) must be on it.
        assertTrue(before.contains(new BlockPos(2, 64, 2)));
        level.setBlockAndUpdate(new BlockPos(2, 65, 2), Blocks.STONE.defaultBlockState());
        // One step after stone lands above that cell the old route still comes back; only after a
        // second step is it replaced.
        steps(level, 1);
        assertEquals(before, RainfallSimulationManager.computePath(level, source, target));
        steps(level, 1);
        assertNotEquals(before, RainfallSimulationManager.computePath(level, source, target));
    }

    @Test
    void precipitationFollowsRainAndCapsThunder() {
        ClientLevel level = TestHost.rainyWorld(1);
        level.setRainLevel(0.6F);
        // Intensity follows the rain level while raining. Thunder at full rain stays capped at
        // 1.0, and with rain off it is 0 whatever the levels.
        assertEquals(0.6F, RainfallSimulationManager.precipitationIntensity01(level), 1e-6F);
        level.setRainLevel(1.0F);
        level.setThunderLevel(1.0F);
        assertEquals(1.0F, RainfallSimulationManager.precipitationIntensity01(level));
        level.getLevelData().setRaining(false);
        assertEquals(0.0F, RainfallSimulationManager.precipitationIntensity01(level));
    }
}
