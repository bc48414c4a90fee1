// Stand-in for Minecraft 1.21.1's LevelData (not the game's code).
package net.minecraft.world.level.storage;

public class LevelData {
    private boolean raining;

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }
}
