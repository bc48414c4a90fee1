/*
 * Runs the mod outside a game session the way the loader would. It points the loader at a game
 * folder, starts the first client entrypoint listed in fabric.mod.json, then builds a rainy world
 * with a player and an aimed block on the shared Minecraft instance. It advances the client loop
 * for the requested ticks and presses each key given after the tick count, ticking once per key.
 * Finally it renders one frame and prints the HUD text, the world draws, the particle counts and
 * any open screen's text.
 */
package de.solvolor.rainfall.example;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Plays the host's part: starts the mod's client entrypoint, builds a small rainy terrain around a
 * player, runs the client loop, presses keys, renders one frame and prints what the stand-in saw.
 * Arguments: game folder (default run), ticks (default 1200), then key letters (P, O, K).
 */
public final class RainfallExample {
    private RainfallExample() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 1200;

        // This has to come before the entrypoint runs, because the client initializer takes its
        // config folder from the loader.
        FabricLoader.getInstance().setGameDir(gameDir);
        try (Reader reader = new InputStreamReader(
                RainfallExample.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Only the first entry of entrypoints.client is started; the class needs a no-argument
            // constructor and must implement ClientModInitializer, or the cast throws.
            String entrypoint = new Gson().fromJson(reader, JsonObject.class)
                    .getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        buildTerrain(level);
        level.setDayTime(6000L);
        level.getLevelData().setRaining(true);
        level.setRainLevel(1.0F);
        minecraft.level = level;
        minecraft.player = new LocalPlayer();
        minecraft.player.setPos(0.5D, 65.0D, 0.5D);
        // Aims at (-6, 63, 4), the air cell above the centre of the hollow's grass floor and level
        // with the surrounding ground's top blocks.
        minecraft.hitResult = new BlockHitResult(new Vec3(-5.5D, 64.0D, 4.5D), Direction.UP, new BlockPos(-6, 63, 4), false);

        for (int i = 0; i < ticks; i++) {
            minecraft.tick();
        }
        // Arguments from index 2 on are keys, and only their first character counts. It is
        // upper-cased so letters match GLFW key codes, where GLFW_KEY_P is 'P'. An empty argument
        // throws StringIndexOutOfBoundsException, and the tick after each click lets the tick
        // handlers see the press.
        for (int i = 2; i < args.length; i++) {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(Character.toUpperCase(args[i].charAt(0))));
            minecraft.tick();
        }

        RenderType.DRAWS.clear();
        GuiGraphics graphics = minecraft.renderFrame();
        System.out.println("--- HUD text ---");
        graphics.drawnText.forEach(System.out::println);
        System.out.println("--- World draws ---");
        RenderType.DRAWS.forEach(draw -> System.out.println(draw.renderType() + ": " + draw.vertexCount() + " vertices"));
        // The TreeMap keeps names sorted, and merge adds 1 per spawn, so three "splash" entries
        // print as splash: 3.
        Map<String, Integer> particles = new TreeMap<>();
        level.particlesAdded.forEach(name -> particles.merge(name, 1, Integer::sum));
        System.out.println("--- Particles spawned ---");
        particles.forEach((name, count) -> System.out.println(name + ": " + count));
        if (minecraft.screen != null) {
            System.out.println("--- Screen " + minecraft.screen.getClass().getSimpleName() + " ---");
            GuiGraphics screenGraphics = new GuiGraphics(minecraft.getGuiWidth(), minecraft.getGuiHeight());
            minecraft.screen.render(screenGraphics, 0, 0, 1.0F);
            screenGraphics.drawnText.forEach(System.out::println);
        }
    }

    /**
     * Flat ground at y 64, a slope rising east from x 10 to x 20, and a 3 by 3 hollow one block
     * deep around (-6, 63, 4).
     */
    private static void buildTerrain(ClientLevel level) {
        for (int x = -40; x <= 40; x++) {
            for (int z = -40; z <= 40; z++) {
                // The top block sits at 63 up to x 10, then rises one per block east and is capped
                // at 73 from x 20; x 15 gives 63 + 5 = 68.
                int top = 63 + Math.max(0, Math.min(10, x - 10));
                // Columns with x from -7 to -5 and z from 3 to 5 stop at 62, one below the flat
                // ground.
                if (Math.abs(x + 6) <= 1 && Math.abs(z - 4) <= 1) {
                    top = 62;
                }
                for (int y = 60; y <= top; y++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z),
                            (y == top ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState());
                }
            }
        }
    }
}
