// Stand-in for Minecraft 1.21.1's MeshData (not the game's code).
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.joml.Vector3f;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, List<Vector3f> vertices) implements AutoCloseable {
    @Override
    public void close() {
    }
}
