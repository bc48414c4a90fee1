/*
 * Declares three key mappings under one category and polls them on each client tick. P flips the
 * debug view flag in the active config and saves it, O prints the multi-line status report to chat
 * one line at a time, and K opens the settings screen on top of whatever screen is open. All three
 * are read from and written to the config held by RainfallConfigManager, the same config the HUD
 * overlay and settings screen use.
 */
package de.solvolor.rainfall.common.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.solvolor.rainfall.common.Rainfall;
import de.solvolor.rainfall.common.config.RainfallConfigManager;

import java.io.IOException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class RainfallDebugControls {

    /**
     * Translation key for the category the three bindings are grouped under.
     */
    public static final String CATEGORY = "key.categories.rainfall";

    public static final KeyMapping DEBUG_VIEW = new KeyMapping(
            "key.rainfall.debug_view", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, CATEGORY);

    public static final KeyMapping STATUS_OVERLAY = new KeyMapping(
            "key.rainfall.status_overlay", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, CATEGORY);

    public static final KeyMapping SETTINGS = new KeyMapping(
            "key.rainfall.settings", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, CATEGORY);

    private RainfallDebugControls() {
    }

    public static void clientTick(Minecraft minecraft) {
        // Each while loop drains every press queued since the last tick, so two presses of P in
        // one tick toggle twice and leave the flag unchanged.
        while (DEBUG_VIEW.consumeClick()) {
            boolean enabled = !RainfallConfigManager.get().enableDebugView;
            RainfallConfigManager.get().enableDebugView = enabled;
            // The change is flagged as custom and saved at once; a failed save is only logged by
            // saveSettings.
            RainfallConfigManager.markCustom();
            saveSettings();
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(
                        Component.literal("Rainfall Debug: " + (enabled ? "ON" : "OFF")), true);
            }
        }
        while (STATUS_OVERLAY.consumeClick()) {
            if (minecraft.player != null) {
                for (String line : RainfallClientStatus.formatStatusLines(minecraft).split("\n")) {
                    minecraft.player.displayClientMessage(Component.literal(line), false);
                }
            }
        }
        while (SETTINGS.consumeClick()) {
            // The currently open screen becomes the parent, which the settings screen restores
            // when it closes.
            minecraft.setScreen(new RainfallSettingsScreen(minecraft.screen));
        }
    }

    public static boolean isDebugViewEnabled() {
        return RainfallConfigManager.get().enableDebugView;
    }

    private static void saveSettings() {
        try {
            RainfallConfigManager.saveActive();
        } catch (IOException ex) {
            Rainfall.LOGGER.warn("Could not save Rainfall settings", ex);
        }
    }
}
