// Stand-in for the Fabric API's KeyBindingHelper (not Fabric's code).
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static KeyMapping registerKeyBinding(KeyMapping keyMapping) {
        keyMapping.register();
        return keyMapping;
    }
}
