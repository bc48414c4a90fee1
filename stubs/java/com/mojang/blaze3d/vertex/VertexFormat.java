// Stand-in for Minecraft 1.21.1's VertexFormat (not the game's code).
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name) {
    public enum Mode {
        LINES,
        QUADS
    }
}
