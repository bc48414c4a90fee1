// Stand-in for Minecraft 1.21.1's ByteBufferBuilder (not the game's code): tracks only whether it
// was released.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
