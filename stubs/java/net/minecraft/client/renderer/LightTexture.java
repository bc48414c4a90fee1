// Stand-in for Minecraft 1.21.1's LightTexture (not the game's code).
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = 15728880;

    private LightTexture() {
    }
}
