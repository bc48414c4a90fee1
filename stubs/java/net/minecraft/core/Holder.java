// Stand-in for Minecraft 1.21.1's Holder (not the game's code).
package net.minecraft.core;

public interface Holder<T> {
    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    T value();
}
