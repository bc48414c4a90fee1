// Stand-in for Minecraft 1.21.1's ByteBufferBuilder (not the game's code): holds no memory.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
