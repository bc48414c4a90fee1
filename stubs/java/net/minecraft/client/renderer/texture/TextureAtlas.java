// Stand-in for Minecraft 1.21.1's TextureAtlas (not the game's code): each sprite asked for gets
// the next 1/16 by 1/16 cell of the atlas.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas implements Function<ResourceLocation, TextureAtlasSprite> {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    @Override
    public TextureAtlasSprite apply(ResourceLocation name) {
        return sprites.computeIfAbsent(name, ignored -> {
            int cell = sprites.size();
            float u = (cell % 16) / 16.0F;
            float v = (cell / 16) / 16.0F;
            return new TextureAtlasSprite(u, u + 1.0F / 16.0F, v, v + 1.0F / 16.0F);
        });
    }
}
