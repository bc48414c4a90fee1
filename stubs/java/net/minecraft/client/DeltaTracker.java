// Stand-in for Minecraft 1.21.1's DeltaTracker (not the game's code).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
