/*
 * Connects the shared client code to the Fabric loader. On client start it hands the loader's
 * config folder to Rainfall.init and registers the three debug keys. It then adds handlers for the
 * end of each client tick, for HUD drawing and for the world pass after translucent geometry.
 */
package de.solvolor.rainfall.fabric;

import de.solvolor.rainfall.common.Rainfall;
import de.solvolor.rainfall.common.client.RainfallClientEffects;
import de.solvolor.rainfall.common.client.RainfallDebugControls;
import de.solvolor.rainfall.common.client.RainfallDebugHudOverlay;
import de.solvolor.rainfall.common.client.RainfallWorldRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Fabric client entrypoint: loads the config, registers the keys and hooks the shared client code
 * into the tick, HUD and world render events.
 */
public final class RainfallFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // This runs before any handler is registered, so Rainfall.init has finished before the
        // first tick, HUD or world event arrives.
        Rainfall.init(FabricLoader.getInstance().getConfigDir());
        KeyBindingHelper.registerKeyBinding(RainfallDebugControls.DEBUG_VIEW);
        KeyBindingHelper.registerKeyBinding(RainfallDebugControls.STATUS_OVERLAY);
        KeyBindingHelper.registerKeyBinding(RainfallDebugControls.SETTINGS);
        // Within each end-of-tick call the debug controls run first and the effects second.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            RainfallDebugControls.clientTick(client);
            RainfallClientEffects.clientTick(client);
        });
        HudRenderCallback.EVENT.register((graphics, tickCounter) -> RainfallDebugHudOverlay.render(graphics));
        // The world renderer gets the event's pose stack, buffer consumers and camera position.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> RainfallWorldRenderer.render(
                context.matrixStack(), context.consumers(), context.camera().getPosition()));
    }
}
