/*
 * Exercises each client job end to end. TestHost.startFresh resets the config file, water, client
 * state and recorded draws before every test, and rainyWorld builds terrain and places the player.
 * The ticks helper advances the client loop, while press clicks a key and ticks once. Assertions
 * then read the shared singletons or the files the mod writes. Because those singletons carry
 * state across tests, freshState has to run first, and waits are given as multiples of 14 ticks.
 */
package de.solvolor.rainfall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solvolor.rainfall.common.client.PuddleMeshBuilder;
import de.solvolor.rainfall.common.client.RainfallAgentDebugLog;
import de.solvolor.rainfall.common.client.RainfallClientState;
import de.solvolor.rainfall.common.client.RainfallClientStatus;
import de.solvolor.rainfall.common.client.RainfallSettingsScreen;
import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.config.RainfallQualityProfiles.Profile;
import de.solvolor.rainfall.common.simulation.ChunkWaterStore;
import de.solvolor.rainfall.common.simulation.RainfallSimulationManager;
import de.solvolor.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * One test a job, each reaching the mod as the game does: through the start's handlers, keys and
 * events on a small stand-in world.
 */
class RainfallJobsTest {
    /**
     * This is the same file startFresh deletes and reloads, so reading it shows what the mod saved
     * during the test.
     */
    private static final Path CONFIG = TestHost.GAME_DIR.resolve("config").resolve("rainfall.json");
    private final Minecraft minecraft = Minecraft.getInstance();

    @BeforeEach
    void freshState() {
        TestHost.startFresh();
    }

    /**
     * Tests write fields on this config directly and expect the next ticks, frames or screens to
     * use them without saving.
     */
    private static RainfallConfig config() {
        return RainfallConfigManager.get();
    }

    @Test
    void startWritesDefaultConfigAndRegistersKeysAndHandlers() {
        // startConfig was read once, right after the first start, so it holds the default file the
        // start wrote.
        assertTrue(TestHost.startConfig.contains("\"qualityProfile\": \"default\""));
        TestHost.rainyWorld(8);
        TestHost.ticks(14);
        // The simulation game time advances one unit per client tick, so 14 ticks give 14.
        assertEquals(14L, RainfallClientState.INSTANCE.stats().simulationGameTime());
        TestHost.press(GLFW.GLFW_KEY_P);
        // The P handler runs inside the tick that press performs, so the change shows right after
        // it.
        assertTrue(config().enableDebugView);
    }

    @Test
    void rainFillsPuddlesBasinsAndRivuletsThenEvaporates() {
        // Budgets wide enough that every wet cell of a chunk is updated each step.
        config().maxActiveCellsPerChunk = 80;
        config().maxActiveCellsPerTick = 1600;
        ClientLevel level = TestHost.rainyWorld(24);
        // Moves the player onto the hollow floor, one block above HOLLOW, from the (0.5, 65, 0.5)
        // rainyWorld set.
        minecraft.player.setPos(TestHost.HOLLOW.getX() + 0.5D, TestHost.HOLLOW.getY() + 1.0D, TestHost.HOLLOW.getZ() + 0.5D);
        RainfallClientState state = RainfallClientState.INSTANCE;
        boolean basinInHollow = false;
        boolean asyncRoute = false;
        // Runs up to 80 rounds of 14 ticks (1120 ticks). It stops as soon as both a basin near the
        // hollow and an asynchronously routed cell have been seen.
        for (int step = 0; step < 80 && !(basinInHollow && asyncRoute); step++) {
            TestHost.ticks(14);
            for (var entry : state.snapshotEntries()) {
                // A distSqr of at most 2 accepts HOLLOW and cells one step off on up to two axes.
                // (-5, 64, 4) gives 1 + 1 = 2 and counts, while (-5, 64, 3) gives 3 and does not.
                basinInHollow |= (entry.getValue().flags & WaterData.FLAG_BASIN) != 0
                        && BlockPos.of(entry.getLongKey()).distSqr(TestHost.HOLLOW) <= 2.0D;
                asyncRoute |= entry.getValue().debugAsync;
            }
        }
        assertTrue(basinInHollow);
        assertTrue(asyncRoute);
        assertTrue(state.stats().rainSeededCells() > 0);
        assertTrue(state.puddleCount() > 0);
        assertTrue(state.streamCount() > 0);

        // With rain off, three rounds later the stats must show no rain added but water still
        // evaporating.
        level.getLevelData().setRaining(false);
        TestHost.ticks(14 * 3);
        assertFalse(state.stats().raining());
        assertEquals(0.0F, state.stats().rainAdded());
        assertTrue(state.stats().evaporated() > 0.0F);
    }

    @Test
    void legacyModeSeedsAndStepsWater() {
        // Turning off visualHydrologyMode selects the legacy path, which must still add rain and
        // keep water and simulated cells.
        config().visualHydrologyMode = false;
        TestHost.rainyWorld(16);
        TestHost.ticks(14 * 10);
        RainfallClientState.RainfallDebugStats stats = RainfallClientState.INSTANCE.stats();
        assertTrue(stats.rainAdded() > 0.0F);
        assertTrue(stats.waterCells() > 0);
        assertTrue(stats.simulatedCells() > 0);
    }

    @Test
    void markingTerrainDirtyDropsCachedRoutes() {
        ClientLevel level = TestHost.rainyWorld(8);
        TestHost.ticks(14);
        BlockPos source = new BlockPos(-4, 64, 2);
        BlockPos target = new BlockPos(3, 64, 2);
        // Routes are cached: after this first query, placing a block alone leaves the answer
        // unchanged.
        List<BlockPos> before = RainfallSimulationManager.computePath(level, source, target);
        assertNotNull(before);
        // Picks the middle entry, for example index 3 of 7, and blocks the cell above it, where
        // surface water would pass.
        BlockPos wall = before.get(before.size() / 2).above();
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        assertEquals(before, RainfallSimulationManager.computePath(level, source, target));

        // The cached route is dropped only after the position is marked dirty and one round runs;
        // then a different route comes back.
        RainfallSimulationManager.INSTANCE.markBlockDirty(level, wall);
        TestHost.ticks(14);
        assertNotEquals(before, RainfallSimulationManager.computePath(level, source, target));
    }

    @Test
    void pathQueriesAnswerFromTheSimulatedLevel() {
        ClientLevel level = TestHost.rainyWorld(8);
        BlockPos source = new BlockPos(-4, 64, 2);
        BlockPos target = new BlockPos(3, 64, 2);
        // Before any tick the manager holds nothing for this level, so the cached query returns
        // null.
        assertNull(RainfallSimulationManager.computePath(level, source, target));
        TestHost.ticks(14);

        // findStreamPath searches directly with an empty cell map, and its path runs from the
        // source to the target inclusive.
        List<BlockPos> path = RainfallSimulationManager.findStreamPath(level, new Long2ObjectOpenHashMap<>(), source, target);
        assertEquals(source, path.get(0));
        assertEquals(target, path.get(path.size() - 1));
        // x 100 lies outside the radius-8 terrain, so no path exists and the answer is null.
        assertNull(RainfallSimulationManager.findStreamPath(level, new Long2ObjectOpenHashMap<>(), source, new BlockPos(100, 64, 2)));
        assertNotNull(RainfallSimulationManager.INSTANCE.getStore(level, new ChunkPos(0, 0)));
        assertSame(RainfallClientState.INSTANCE.stats(), RainfallSimulationManager.INSTANCE.debugStatsFor(level));
    }

    @Test
    void rainyTicksSpawnSplashAndDripParticles() {
        ClientLevel level = TestHost.rainyWorld(24);
        TestHost.ticks(14 * 30);
        assertTrue(level.particlesAdded.contains("splash"));
        assertTrue(level.particlesAdded.contains("dripping_water"));
    }

    @Test
    void worldFrameDrawsWaterAndDebugLines() {
        TestHost.rainyWorld(16);
        TestHost.ticks(14 * 20);
        minecraft.renderFrame();
        assertEquals(1, RenderType.DRAWS.size());
        assertEquals("translucent", RenderType.DRAWS.get(0).renderType());
        assertTrue(RenderType.DRAWS.get(0).vertexCount() > 0);

        config().enableDebugView = true;
        RenderType.DRAWS.clear();
        minecraft.renderFrame();
        // With debug view on, lines come as a second draw after the translucent one.
        assertEquals("lines", RenderType.DRAWS.get(1).renderType());
    }

    @Test
    void puddleQuadsAreNearestFirstAndRestOnTheSurface() {
        TestHost.rainyWorld(16);
        TestHost.ticks(14 * 20);
        // The camera is at (0.5, 65.6, 0.5), and the last argument is 24 * 24 = 576.
        List<PuddleMeshBuilder.PuddleQuad> quads = PuddleMeshBuilder.buildVisibleQuads(0.5D, 65.6D, 0.5D, 24 * 24);
        assertFalse(quads.isEmpty());
        // Each quad must be no farther from (0, 65, 0), by squared block distance, than the next
        // one.
        for (int i = 1; i < quads.size(); i++) {
            assertTrue(quads.get(i - 1).pos().distSqr(new BlockPos(0, 65, 0)) <= quads.get(i).pos().distSqr(new BlockPos(0, 65, 0)));
        }
        // The nearest quad lies less than 0.1 above y 65, the top face of the stone at y 64.
        assertTrue(quads.get(0).y() > 65.0F && quads.get(0).y() < 65.1F);

        config().enablePuddles = false;
        assertTrue(PuddleMeshBuilder.buildVisibleQuads(0.5D, 65.6D, 0.5D, 24 * 24).isEmpty());
    }

    @Test
    void debugHudShowsFourPanelsAndTheAimedCell() {
        TestHost.rainyWorld(16);
        TestHost.ticks(14 * 20);
        // Without debug view the HUD draws no text at all.
        assertTrue(minecraft.renderFrame().drawnText.isEmpty());

        config().enableDebugView = true;
        // Aims at the first wet cell of the snapshot so the aimed-cell panel has data to show.
        BlockPos wet = BlockPos.of(RainfallClientState.INSTANCE.snapshotEntries().get(0).getLongKey());
        minecraft.hitResult = new BlockHitResult(new Vec3(0, 0, 0), Direction.UP, wet, false);
        List<String> text = minecraft.renderFrame().drawnText;
        for (String header : List.of("Niederschlag", "Simulation", "Oberfläche", "Blickziel")) {
            assertTrue(text.contains("Rainfall · " + header), header);
        }
        // The aimed-cell panel must print the block coordinates of the cell under the hit result.
        assertTrue(text.contains(String.format("zelle %d %d %d", wet.getX(), wet.getY(), wet.getZ())));
    }

    @Test
    void keysToggleDebugPrintStatusAndOpenSettings() throws IOException {
        TestHost.rainyWorld(8);
        TestHost.press(GLFW.GLFW_KEY_P);
        // The action bar holds exactly one message and the file already has the new value, so the
        // toggle saves at once.
        assertEquals(List.of("Rainfall Debug: ON"), minecraft.player.actionBar);
        assertTrue(Files.readString(CONFIG).contains("\"enableDebugView\": true"));

        TestHost.press(GLFW.GLFW_KEY_O);
        // O sends the same lines formatStatusLines builds, one chat line each.
        assertEquals(RainfallClientStatus.formatStatusLines(minecraft), String.join("\n", minecraft.player.chat));

        Screen parent = new RainfallSettingsScreen(null);
        minecraft.setScreen(parent);
        // K opens a new settings screen whose parent is the screen that was open, so closing it
        // returns to that parent.
        TestHost.press(GLFW.GLFW_KEY_K);
        assertTrue(minecraft.screen instanceof RainfallSettingsScreen);
        minecraft.screen.onClose();
        assertSame(parent, minecraft.screen);
    }

    @Test
    void settingsScreenAppliesProfilesSlidersTogglesAndSavesOnDone() throws IOException {
        TestHost.rainyWorld(8);
        TestHost.press(GLFW.GLFW_KEY_K);
        Screen screen = minecraft.screen;
        ((Button) screen.children().get(0)).onPress();
        assertEquals(Profile.FANCY, RainfallConfigManager.activeProfile());
        assertEquals("Puddles: Rich", screen.children().get(3).getMessage().getString());

        AbstractWidget puddleSlider = screen.children().get(3);
        // A click at the slider's left edge sets the amount to 0, the Low band.
        puddleSlider.onClick(puddleSlider.getX(), puddleSlider.getY());
        assertEquals(0.0F, config().puddleAmount);
        assertEquals("Puddles: Low", puddleSlider.getMessage().getString());
        CycleButton<?> drops = (CycleButton<?>) screen.children().get(8);
        drops.onPress();
        assertFalse(config().enableDrips);
        assertEquals("Drops: OFF", drops.getMessage().getString());
        GuiGraphics graphics = new GuiGraphics(427, 240);
        screen.render(graphics, 0, 0, 1.0F);
        // After manual edits the screen names the Custom profile.
        assertTrue(graphics.drawnText.containsAll(List.of("Rainfall Settings", "Active profile: Custom", "Your own mix of settings.")));

        ((Button) screen.children().get(10)).onPress();
        assertEquals(Profile.DEFAULT, RainfallConfigManager.activeProfile());
        ((Button) screen.children().get(11)).onPress();
        // Done closes to the null parent and writes the default profile back to the file.
        assertNull(minecraft.screen);
        assertTrue(Files.readString(CONFIG).contains("\"qualityProfile\": \"default\""));
    }

    @Test
    void configSavesReloadsExportsAndResets() throws IOException {
        // setValue returns the stored value, here 200 clamped to 64.
        assertEquals("64", RainfallConfigManager.setValue("renderDistance", "200"));
        RainfallConfigManager.saveActive();
        RainfallConfigManager.reload();
        assertEquals("64", RainfallConfigManager.getValue("renderDistance"));
        // 64 matches no profile, so the reloaded config counts as Custom.
        assertEquals(Profile.CUSTOM, RainfallConfigManager.activeProfile());
        Path export = RainfallConfigManager.exportCurrent();
        assertTrue(Files.readString(export).contains("\"renderDistance\": 64"));
        assertTrue(RainfallConfigManager.keys().containsAll(List.of("qualityProfile", "renderDistance", "enableDebugView")));

        RainfallConfigManager.applyProfile(Profile.PERFORMANCE);
        assertEquals(Profile.PERFORMANCE, RainfallConfigManager.activeProfile());
        RainfallConfigManager.resetDefaults();
        assertEquals(42, config().renderDistance);
        assertTrue(Files.readString(CONFIG).contains("\"renderDistance\": 42"));

        // With a truncated JSON file, reload falls back to defaults and leaves the broken file as
        // it is.
        Files.writeString(CONFIG, "{\"renderDistance\": 30,");
        RainfallConfigManager.reload();
        assertEquals(42, config().renderDistance);
        assertEquals("{\"renderDistance\": 30,", Files.readString(CONFIG));
    }

    @Test
    void statusTextNamesVersionCountsAndPosition() {
        TestHost.rainyWorld(16);
        TestHost.ticks(14 * 10);
        String[] lines = RainfallClientStatus.formatStatusLines(minecraft).split("\n");
        // The first line is the version with three dot-separated numbers, and lines[2] starts with
        // the cell and puddle counts from the client state.
        assertTrue(lines[0].matches("Rainfall \\(client\\) \\d+\\.\\d+\\.\\d+"), lines[0]);
        assertTrue(lines[2].startsWith(String.format("  cells=%d puddles=%d", RainfallClientState.INSTANCE.stats().waterCells(),
                RainfallClientState.INSTANCE.puddleCount())));
        // The last line gives the dimension and the player's block position, since (0.5, 65, 0.5)
        // floors to 0 65 0.
        assertEquals("  dim=minecraft:overworld pos=0 65 0", lines[lines.length - 1]);
        assertTrue(RainfallClientStatus.formatStatusOneLine(minecraft).startsWith("RFcl | rain=true rl=1.00 cells="));
        assertEquals(RainfallClientStatus.formatStatusLines(minecraft), RainfallClientStatus.statusChat(minecraft).getString());
    }

    @Test
    void persistentWaterSurvivesSaveAndLoad() {
        ChunkWaterStore store = new ChunkWaterStore();
        BlockPos pos = new BlockPos(3, 64, -2);
        // Adds 0.8 at tick 40, then sets every persistent field so the round trip checks each one.
        store.add(pos, 0.8F, 40L);
        WaterData data = store.get(pos);
        data.flags = WaterData.FLAG_BASIN;
        data.flowTarget = pos.east().asLong();
        data.streamProgress = 0.4F;
        data.debugAsync = true;

        ChunkWaterStore loaded = new ChunkWaterStore();
        loaded.loadPersistent(store.savePersistent());
        WaterData back = loaded.get(pos);
        assertEquals(0.8F, back.level);
        assertEquals(40L, back.lastUpdateTick);
        assertEquals(WaterData.FLAG_BASIN, back.flags);
        assertEquals(pos.east().asLong(), back.flowTarget);
        assertEquals(0.4F, back.streamProgress);
        assertTrue(back.debugAsync);
    }

    @Test
    void clientStateTakesSnapshotsAndCellUpdates() {
        Long2ObjectOpenHashMap<WaterData> cells = new Long2ObjectOpenHashMap<>();
        WaterData puddle = new WaterData(0.3F, 5L);
        puddle.flags = WaterData.FLAG_PUDDLE;
        cells.put(BlockPos.ZERO.asLong(), puddle);
        RainfallClientState state = RainfallClientState.INSTANCE;
        // A null stats argument leaves the shared EMPTY stats in place, while the cells and puddle
        // count still come from the map.
        state.replaceFromSimulationSnapshot(null, cells, 5L);
        assertEquals(1, state.size());
        assertEquals(1, state.puddleCount());
        assertSame(RainfallClientState.RainfallDebugStats.EMPTY, state.stats());

        BlockPos east = BlockPos.ZERO.east();
        // The arguments are positional: level 0.5, the stream flag, stream flux 0.2, stream
        // progress 0.3 and update tick 6. A stream cell raises the size but not the puddle count.
        state.apply(east, 0.5F, WaterData.FLAG_STREAM, Long.MIN_VALUE, 0F, 0F, 0F, 0.2F, 0F, 0F, 0F,
                Long.MIN_VALUE, 0.3F, 2, 0F, 0F, 0F, 0F, 0F, 0F, 0.1F, (byte) 0, false, 6L);
        assertEquals(0.5F, state.get(east.asLong()).level);
        assertEquals(2, state.size());
        assertEquals(1, state.puddleCount());
    }

    @Test
    void debugLogAppendsJsonLines() throws IOException {
        // Uses the same property and default as the log, so the file checked is the one written.
        Path log = Path.of(System.getProperty("rainfall.debug.ndjson", "rainfall-debug.ndjson"));
        Files.deleteIfExists(log);
        // Double quotes in the message come out as single quotes, while the data string is
        // inserted as raw JSON.
        RainfallAgentDebugLog.ndjson("H1", "Test.java:1", "say \"hi\"", "{\"n\":1}");
        String line = Files.readString(log);
        assertTrue(line.startsWith("{\"sessionId\":\"c6595f\",\"hypothesisId\":\"H1\",\"location\":\"Test.java:1\",\"message\":\"say 'hi'\",\"data\":{\"n\":1},\"timestamp\":"));
        assertTrue(line.endsWith("}\n"));
        Files.delete(log);
    }
}
