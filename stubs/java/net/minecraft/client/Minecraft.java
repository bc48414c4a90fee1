// Stand-in for Minecraft 1.21.1's client (not the game's code): the level, player, screen, font,
// aimed block and block atlas that the mod reads, and the host's client loop: tick() and
// renderFrame() fire the loader's events as the game does through Fabric.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final TextureAtlas blockAtlas = new TextureAtlas();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return blockAtlas;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, getGuiWidth(), getGuiHeight());
        }
    }

    public int getGuiWidth() {
        return 427;
    }

    public int getGuiHeight() {
        return 240;
    }

    /** One client tick: the level's clock advances, then the end-of-tick listeners run. */
    public void tick() {
        if (level != null) {
            level.tickTime();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * One frame from the player's eyes: the world pass after translucent terrain, then the HUD.
     * Returns the HUD's graphics so its text can be read back.
     */
    public GuiGraphics renderFrame() {
        Camera camera = new Camera();
        if (player != null) {
            camera.setPosition(new Vec3(player.position().x, player.position().y + 1.62D, player.position().z));
        }
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(new WorldRenderContext(new PoseStack(),
                type -> new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK),
                camera));
        GuiGraphics graphics = new GuiGraphics(getGuiWidth(), getGuiHeight());
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, DeltaTracker.ONE);
        return graphics;
    }
}
