package de.solvolor.rainfall;

import com.mojang.blaze3d.platform.InputConstants;

import de.solvolor.rainfall.common.client.RainfallClientState;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.simulation.RainfallSimulationManager;
import de.solvolor.rainfall.fabric.RainfallFabricClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

/**
 * The host's part for the tests: starts the mod once through its entrypoint, as the loader does,
 * and builds small rainy worlds around a player at (0, 65, 0).
 */
public final class TestHost {
    public static final Path GAME_DIR = tempDir();
    public static final BlockPos HOLLOW = new BlockPos(-6, 63, 4);
    /** What the start wrote to rainfall.json. */
    public static String startConfig;
    private static boolean started;

    private TestHost() {
    }

    private static Path tempDir() {
        try {
            return Files.createTempDirectory("rainfall-test");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Starts the mod once, then gives each test fresh state: default config in the game folder's
     * config, no water, no recorded draws.
     */
    public static synchronized void startFresh() {
        Path config = GAME_DIR.resolve("config").resolve("rainfall.json");
        try {
            if (!started) {
                FabricLoader.getInstance().setGameDir(GAME_DIR);
                new RainfallFabricClient().onInitializeClient();
                startConfig = Files.readString(config);
                started = true;
            }
            Files.deleteIfExists(config);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        RainfallConfigManager.load(config.getParent());
        RainfallSimulationManager.INSTANCE.clear();
        RainfallClientState.INSTANCE.clear();
        RenderType.DRAWS.clear();
    }

    /**
     * Flat ground with its top at y 64, a 3 by 3 hollow one block deep around HOLLOW, and a slope
     * rising east from x 8; raining, at noon.
     */
    public static ClientLevel rainyWorld(int radius) {
        ClientLevel level = new ClientLevel();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int top = 64 + Math.max(0, Math.min(6, x - 8));
                if (Math.abs(x - HOLLOW.getX()) <= 1 && Math.abs(z - HOLLOW.getZ()) <= 1) {
                    top = HOLLOW.getY();
                }
                for (int y = 62; y <= top; y++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                }
            }
        }
        level.setDayTime(6000L);
        level.getLevelData().setRaining(true);
        level.setRainLevel(1.0F);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = level;
        minecraft.player = new LocalPlayer();
        minecraft.player.setPos(0.5D, 65.0D, 0.5D);
        minecraft.hitResult = null;
        minecraft.screen = null;
        return level;
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            Minecraft.getInstance().tick();
        }
    }

    public static void press(int glfwKey) {
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(glfwKey));
        Minecraft.getInstance().tick();
    }
}
