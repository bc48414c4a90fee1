// Stand-in for Minecraft 1.21.1's ClientLevel (not the game's code): the client's in-memory world.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    /** An overworld whose one biome rains (temperature 0.8, the game's plains water colour). */
    public ClientLevel() {
        super(Level.OVERWORLD, new DimensionType(true, false), new Biome(0.8F, true, 0x3F76E4));
    }

    /** Advances game and day time by one tick, as the client does each tick. */
    public void tickTime() {
        setGameTime(getGameTime() + 1L);
        setDayTime(getDayTime() + 1L);
    }
}
