// Stand-in for the Fabric API's WorldRenderEvents (not Fabric's code).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    /**
     * Only this stage exists here; Fabric also has START, LAST and others.
     */
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = Event.createArrayBacked(AfterTranslucent.class, listeners -> context -> {
        for (AfterTranslucent listener : listeners) {
            listener.afterTranslucent(context);
        }
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }
}
