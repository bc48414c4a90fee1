// Stand-in for Minecraft 1.21.1's Level (not the game's code): a small in-memory world. Blocks are
// set by the host or a test; loaded chunks, heightmaps and sky access follow from those blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.withDefaultNamespace("overworld"));

    public final RandomSource random = RandomSource.create();
    /** What the particle engine was handed, in order: the host reads this back. */
    public final List<String> particlesAdded = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final LevelData levelData = new LevelData();
    private final Holder<Biome> biome;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private int highestBlockY = Integer.MIN_VALUE;
    private final Set<Long> loadedChunks = new HashSet<>();
    private float rainLevel;
    private float thunderLevel;
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, Biome biome) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.biome = Holder.direct(biome);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    /**
     * Fixed here; the game takes the build range from the dimension type.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public int getSeaLevel() {
        return 63;
    }

    /**
     * Returns true and marks the chunk loaded for any position, with no neighbour updates; the
     * game returns false outside the build height.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        highestBlockY = Math.max(highestBlockY, pos.getY());
        loadedChunks.add(new ChunkPos(pos).toLong());
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return loadedChunks.contains(ChunkPos.asLong(chunkX, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** One above the highest block of the column that the heightmap counts, or the floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int y = Math.min(getMaxBuildHeight() - 1, highestBlockY);
        while (y >= getMinBuildHeight() && !type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) {
            y--;
        }
        return y + 1;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Full sky light reaches a position only when nothing but air stands above it. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    /**
     * partialTick is ignored; the game blends the previous and current rain level by it.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    /**
     * Stored unclamped, unlike the game, which clamps to 0 through 1.
     */
    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    public boolean isThundering() {
        return dimensionType.hasSkyLight() && !dimensionType.hasCeiling() && getThunderLevel(1.0F) > 0.9F;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /**
     * Records only the particle's name; position and speed are dropped.
     */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        particlesAdded.add(particle.toString());
    }
}
