// Stand-in for Minecraft 1.21.1's Tag (not the game's code): a stored value and its type id.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_COMPOUND = 10;

    byte getId();
}
