// Stand-in for Minecraft 1.21.1's RenderType (not the game's code): draw() records what was drawn,
// so the host can read a frame back. No pixels.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.MeshData;

import java.util.ArrayList;
import java.util.List;

public final class RenderType {
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private static final RenderType LINES = new RenderType("lines");
    /** Every draw since the host last cleared it. */
    public static final List<Draw> DRAWS = new ArrayList<>();
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public void draw(MeshData mesh) {
        DRAWS.add(new Draw(name, mesh.vertices().size()));
        mesh.close();
    }

    public record Draw(String renderType, int vertexCount) {
    }
}
