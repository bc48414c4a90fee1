/*
 * Draws rain-water overlays from the client snapshot each frame: cells near the camera become flat
 * puddle or basin surfaces, basin side walls, stream ribbons and drip skirts. render collects
 * snapshot cells within the configured distance, puts streams first and then sorts by distance,
 * and hands each cell to renderWaterCell until the cell budget runs out. Streams follow a block
 * path to their flow target: the cell's cached path if every step still checks out, otherwise a
 * bounded A* search over nearby surfaces, otherwise a straight stair-step path. All quads go into
 * one block-format builder and debug lines into a second builder. Both builders are built and
 * drawn once, after every cell, and their byte storage is closed in a finally block.
 */
package de.solvolor.rainfall.common.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.simulation.SurfaceTop;
import de.solvolor.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the rainfall water overlays from client-side simulation snapshot data.
 *
 * <p>It interprets {@link WaterData} records into puddle surfaces, pathed streams, and drips.</p>
 */
public final class RainfallWorldRenderer {
    /**
     * Slack added to the Manhattan distance when limiting search depth. For a target 10 blocks
     * away, maxSteps = min(52, max(8, 26)) = 26, searchPad = max(4, min(12, 8)) = 8 and nodeBudget
     * = max(128, 416) = 416.
     */
    private static final int RENDER_ROUTE_EXTRA_STEPS = 16;
    /**
     * Hard cap on search depth. It also sets the parent-walk guard in reconstructRenderRoute to 52
     * + 32 = 84 hops.
     */
    private static final int RENDER_ROUTE_MAX_STEPS = 52;
    /**
     * Horizontal Manhattan limit for a stream. renderStreamSegments and buildFallbackRenderPath
     * both check it, so longer flow targets draw nothing.
     */
    private static final int RENDER_STREAM_MAX_MANHATTAN = 48;
    /**
     * Whether the flow sprite's U/V directions already run along world +X/+Z.
     * When {@code false}, stream ribbon UVs are flipped relative to the flow direction.
     */
    private static final boolean FLOW_ATLAS_MATCHES_WORLD_AXES = false;
    /**
     * The route search starts at a rotated index into this array, so the order here only sets the
     * base sequence that gets rotated.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /**
     * Lift above the block top that keeps puddle and stream surfaces from z-fighting with the
     * ground they lie on.
     */
    private static final float WATER_SURFACE_ZFIGHT_EPS = 0.0035F;
    /**
     * Both sprite ids are resolved against the block atlas on every render call.
     */
    private static final ResourceLocation WATER_STILL = ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation WATER_FLOW = ResourceLocation.withDefaultNamespace("block/water_flow");

    /**
     * Only static members; never instantiated.
     */
    private RainfallWorldRenderer() {
    }

    /**
     * Called once per frame with the camera position. It pushes one pose and pops it before
     * drawing. Each call allocates fresh byte storage for both builders and releases it whether
     * drawing succeeds or throws.
     */
    public static void render(PoseStack poseStack, MultiBufferSource buffers, Vec3 camera) {
        RainfallConfig config = RainfallConfigManager.get();
        // Nothing to draw when all three features are off, so the buffer allocation is skipped
        // entirely.
        if (!config.enablePuddles && !config.enableStreams && !config.enableDrips) {
            return;
        }

        // Distances are compared squared to avoid a square root per cell. With a render distance
        // of 64 this is 4096.
        int maxRenderDistanceSquared = config.renderDistance * config.renderDistance;
        int maxRenderedCells = config.maxRenderedCells;

        Minecraft minecraft = Minecraft.getInstance();
        TextureAtlasSprite still = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(WATER_STILL);
        TextureAtlasSprite flow = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(WATER_FLOW);
        // Use translucent so vanilla-like water transparency is preserved.
        RenderType waterType = RenderType.translucent();
        RenderType lineType = RenderType.lines();

        // Quads and lines use separate vertex formats and draw modes, so each gets its own byte
        // storage and builder.
        ByteBufferBuilder quadBytes = new ByteBufferBuilder(2 * 1024 * 1024);
        ByteBufferBuilder lineBytes = new ByteBufferBuilder(256 * 1024);
        BufferBuilder quadBuilder = new BufferBuilder(quadBytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        BufferBuilder lineBuilder = new BufferBuilder(lineBytes, VertexFormat.Mode.LINES, DefaultVertexFormat.POSITION_COLOR_NORMAL);

        boolean debug = RainfallDebugControls.isDebugViewEnabled();
        // These flags record whether anything was written, so drawBuiltBuffer never builds an
        // untouched builder.
        boolean wroteQuads = false;
        boolean wroteLines = false;
        poseStack.pushPose();
        // Vertices are written in world coordinates. Translating by the negated camera position
        // makes them camera-relative.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        try {
            // Collect renderable entries within the render distance.
            List<RenderEntry> nearCells = new ArrayList<>();
            // Null records are skipped, and so are positions that are neither open water nor a
            // solid block with free space above.
            for (Long2ObjectMap.Entry<WaterData> entry : RainfallClientState.INSTANCE.snapshotEntries()) {
                BlockPos pos = BlockPos.of(entry.getLongKey());
                WaterData data = entry.getValue();
                if (data == null || !isRenderableWaterOrigin(minecraft.level, pos)) {
                    continue;
                }
                // Distance is measured from the block centre, so a cell counts as in range when
                // its centre is.
                double dx = pos.getX() + 0.5 - camera.x;
                double dy = pos.getY() + 0.5 - camera.y;
                double dz = pos.getZ() + 0.5 - camera.z;
                double distSq = dx * dx + dy * dy + dz * dz;
                if (distSq > maxRenderDistanceSquared) {
                    continue;
                }
                nearCells.add(new RenderEntry(pos, data, distSq));
            }
            // Sort: streams first (by distance), then the remaining cells (by distance),
            // so streams get the render cell budget before puddles.
            nearCells.sort(Comparator
                .<RenderEntry>comparingInt(e -> isRenderableStream(e.data) ? 0 : 1)
                .thenComparingDouble(e -> e.distSq));

            // Render all collected cells, respecting the render cell budget.
            int renderedCells = 0;
            boolean nearStreamsDrawn = false;
            for (RenderEntry re : nearCells) {
                // Both branches draw a cell the same way and add one to the budget count. Because
                // the list is sorted streams-first, the puddles farthest away are the ones dropped
                // when the budget runs out.
                if (re.distSq <= 28.0 * 28.0 && renderedCells < maxRenderedCells) {
                    // Cells within 28 blocks of the camera.
                    wroteQuads |= renderWaterCell(poseStack, quadBuilder, still, flow, re.pos, re.data, distanceAlpha(re.distSq, config.renderDistance));
                    if (!nearStreamsDrawn && isRenderableStream(re.data)) {
                        nearStreamsDrawn = true;
                    }
                    renderedCells++;
                } else if (renderedCells < maxRenderedCells) {
                    wroteQuads |= renderWaterCell(poseStack, quadBuilder, still, flow, re.pos, re.data, distanceAlpha(re.distSq, config.renderDistance));
                    renderedCells++;
                } else {
                    // The list is sorted, so once the budget is spent every remaining entry would
                    // be skipped too.
                    break;
                }
            }

            // Debug cells are skipped once the render cell budget is used up.
            if (debug) {
                // renderedCells does not grow in this loop. Debug overlays therefore appear on
                // every collected cell, or on none when the main pass used the whole budget.
                for (RenderEntry re : nearCells) {
                    if (renderedCells >= maxRenderedCells) {
                        break;
                    }
                    RenderResult result = renderDebugCell(poseStack, quadBuilder, lineBuilder, still, re.pos, re.data);
                    wroteQuads |= result.quads;
                    wroteLines |= result.lines;
                }
            }
            if (debug) {
                // Each rain sample point in range gets a small three-axis cross just above its
                // block, in a fixed yellow.
                for (BlockPos sp : RainfallClientState.INSTANCE.rainSamplePoints()) {
                    double sdx = sp.getX() + 0.5 - camera.x;
                    double sdy = sp.getY() + 0.5 - camera.y;
                    double sdz = sp.getZ() + 0.5 - camera.z;
                    if (sdx * sdx + sdy * sdy + sdz * sdz > maxRenderDistanceSquared) continue;
                    float x = sp.getX() + 0.5F;
                    float y = sp.getY() + 1.12F;
                    float z = sp.getZ() + 0.5F;
                    line(poseStack, lineBuilder, x - 0.12F, y, z, x + 0.12F, y, z, 255, 220, 40, 200);
                    line(poseStack, lineBuilder, x, y, z - 0.12F, x, y, z + 0.12F, 255, 220, 40, 200);
                    line(poseStack, lineBuilder, x, y - 0.18F, z, x, y + 0.18F, z, 255, 220, 40, 200);
                    wroteLines = true;
                }
            }
            // The pose is popped before drawing. The vertices already hold transformed positions,
            // so the draw calls do not read the stack.
            poseStack.popPose();

            // Quads are drawn before lines, and each draw is skipped when its builder received no
            // vertices.
            drawBuiltBuffer(waterType, quadBuilder, wroteQuads);
            drawBuiltBuffer(lineType, lineBuilder, wroteLines);
        } finally {
            // Runs on every exit path, including exceptions thrown while building geometry.
            quadBytes.close();
            lineBytes.close();
        }
    }

    /**
     * Returns false only when the cell is shallower than 0.035 and has neither a renderable stream
     * nor a shown surface. Otherwise it returns true, which the caller ORs into wroteQuads. A true
     * result does not promise that a quad was emitted.
     */
    private static boolean renderWaterCell(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite still,
                                           TextureAtlasSprite flow, BlockPos pos, WaterData data, float distanceAlpha) {
        boolean stream = isRenderableStream(data);
        boolean basin = (data.flags & WaterData.FLAG_BASIN) != 0;
        boolean puddle = (data.flags & WaterData.FLAG_PUDDLE) != 0;
        boolean showSurface = RainfallConfigManager.get().enablePuddles && (puddle || basin);
        if (data.level < 0.035F && !stream && !showSurface) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // The biome's packed 0xRRGGBB water colour is split into byte channels used by every quad
        // of this cell.
        int waterColor = waterColor(minecraft.level, pos);
        int waterR = (waterColor >> 16) & 0xFF;
        int waterG = (waterColor >> 8) & 0xFF;
        int waterB = waterColor & 0xFF;

        // Clamped to 0.08..1 so tiny areas still give a visible patch.
        float area = Math.max(0.08F, Math.min(1.0F, data.surfaceArea));
        // spread is the half-width of the centred square. A puddle of area 0.5 gives 0.055 + 0.17
        // = 0.225 (0.275..0.725). A plain cell of area 0.5 gives 0.185. A basin with 10 enclosed
        // cells reaches 0.456 + 0.044 = 0.5, capped to 0.499.
        float spread = basin
            ? Math.min(0.499F, 0.456F + 0.0044F * Math.max(0, data.basinEnclosedCells))
            : puddle ? Math.min(0.36F, 0.055F + area * 0.34F) : Math.min(0.22F, 0.065F + area * 0.24F);
        float minX = 0.5F - spread;
        float maxX = 0.5F + spread;
        float minZ = minX;
        float maxZ = maxX;
        int cardinalPuddleNeighbors = 0;
        // Each cardinal neighbour with a matching puddle surface pushes that edge to the cell
        // boundary so adjacent puddles join without a gap. North is -Z, so it moves minZ to 0.
        if (puddle || basin) {
            BlockPos northNeighPos = findPuddleNeighborSurface(minecraft.level, pos, pos.north());
            if (northNeighPos != null) {
                minZ = 0.0F;
                cardinalPuddleNeighbors++;
            }
            BlockPos southNeighPos = findPuddleNeighborSurface(minecraft.level, pos, pos.south());
            if (southNeighPos != null) {
                maxZ = 1.0F;
                cardinalPuddleNeighbors++;
            }
            BlockPos westNeighPos = findPuddleNeighborSurface(minecraft.level, pos, pos.west());
            if (westNeighPos != null) {
                minX = 0.0F;
                cardinalPuddleNeighbors++;
            }
            BlockPos eastNeighPos = findPuddleNeighborSurface(minecraft.level, pos, pos.east());
            if (eastNeighPos != null) {
                maxX = 1.0F;
                cardinalPuddleNeighbors++;
            }
            // A diagonal neighbour widens the shared corner only when neither adjoining cardinal
            // side already reached the boundary. The corner moves 0.14 past the spread, clamped to
            // the cell. With spread 0.225, maxX becomes 0.865 and minZ becomes 0.135.
            if (findPuddleNeighborSurface(minecraft.level, pos, pos.north().east()) != null
                && northNeighPos == null && eastNeighPos == null) {
                maxX = Math.max(maxX, Math.min(1.0F, 0.5F + spread + 0.14F));
                minZ = Math.min(minZ, Math.max(0.0F, 0.5F - spread - 0.14F));
            }
            if (findPuddleNeighborSurface(minecraft.level, pos, pos.north().west()) != null
                && northNeighPos == null && westNeighPos == null) {
                minX = Math.min(minX, Math.max(0.0F, 0.5F - spread - 0.14F));
                minZ = Math.min(minZ, Math.max(0.0F, 0.5F - spread - 0.14F));
            }
            if (findPuddleNeighborSurface(minecraft.level, pos, pos.south().east()) != null
                && southNeighPos == null && eastNeighPos == null) {
                maxX = Math.max(maxX, Math.min(1.0F, 0.5F + spread + 0.14F));
                maxZ = Math.max(maxZ, Math.min(1.0F, 0.5F + spread + 0.14F));
            }
            if (findPuddleNeighborSurface(minecraft.level, pos, pos.south().west()) != null
                && southNeighPos == null && westNeighPos == null) {
                minX = Math.min(minX, Math.max(0.0F, 0.5F - spread - 0.14F));
                maxZ = Math.max(maxZ, Math.min(1.0F, 0.5F + spread + 0.14F));
            }
            // Puddles joined on two or more sides get a spread of at least 0.38, so their free
            // sides reach at least 0.12..0.88 and narrow necks between joined cells are avoided.
            if (puddle && cardinalPuddleNeighbors >= 2) {
                spread = Math.max(spread, 0.38F);
                minX = Math.min(minX, 0.5F - spread);
                maxX = Math.max(maxX, 0.5F + spread);
                minZ = Math.min(minZ, 0.5F - spread);
                maxZ = Math.max(maxZ, 0.5F + spread);
            }
        }

        // Surface rise scales with the water level up to the configured maximum; puddles stay flat.
        float maxRise = RainfallConfigManager.get().maxVisualWaterHeight;
        // Negative levels give no rise. With maxVisualWaterHeight 0.2 and level 0.5, the rise is
        // 0.1; levels of 1 or more give the full 0.2.
        float riseFromLevel = Math.min(maxRise, Math.max(0.0F, data.level) * maxRise);
        // Basin takes priority over puddle: a cell flagged as both still rises, while a puddle
        // alone stays flat.
        float visualRise = basin ? riseFromLevel : (puddle ? 0.0F : riseFromLevel);
        float surfaceY = visualSurfaceTop(minecraft.level, pos);
        // Each kind gets its own lift above the surface, so overlapping layers of different kinds
        // do not sit in the same plane.
        float surfaceEpsilon = puddle ? WATER_SURFACE_ZFIGHT_EPS
            : (basin ? 0.004F : 0.008F);
        float y = surfaceY + surfaceEpsilon + visualRise;
        // Opacity grows with level up to a per-kind cap. A puddle at level 0.5 gives 102 + 51 =
        // 153. A basin at level 1 gives min(218, 226) = 218.
        int alpha = basin
            ? Math.min(218, 138 + Math.round(data.level * 88.0F))
            : puddle ? Math.min(198, 102 + Math.round(data.level * 102.0F)) : Math.min(168, 68 + Math.round(data.level * 112.0F));
        // Joined puddles get a little extra opacity: two cardinal neighbours add 4 + 8 = 12,
        // capped at 204.
        if (puddle && cardinalPuddleNeighbors >= 1) {
            alpha = Math.min(204, alpha + 4 + cardinalPuddleNeighbors * 4);
        }
        // The distance fade never goes below 0.55, and the result is floored at 42 so far cells
        // never vanish.
        alpha = Math.max(42, Math.round(alpha * distanceAlpha));

        TextureAtlasSprite sprite = still;
        boolean pureStream = stream && !puddle && !basin;
        if (showSurface && !pureStream) {
            renderPuddleSurface(poseStack, consumer, sprite, pos.getX() + minX, y, pos.getZ() + minZ, pos.getX() + maxX, y, pos.getZ() + maxZ, waterR, waterG, waterB, alpha);
        }
        // Walls are drawn only when the basin surface sits visibly above its base. They span from
        // the raised surface down to the unraised base height.
        if (showSurface && basin && visualRise > 0.035F) {
            renderBasinWalls(poseStack, consumer, still, pos, y, surfaceY + surfaceEpsilon, waterR, waterG, waterB, alpha);
        }
        if (stream) {
            // Streams keep at least alpha 145 so thin ribbons stay readable even when the puddle
            // formula would give less.
            renderStreamSegments(poseStack, consumer, flow, pos, data, waterR, waterG, waterB, Math.max(145, alpha));
        }
        // Drip skirts need both the cell flag and the config switch.
        if ((data.flags & WaterData.FLAG_DRIP) != 0 && RainfallConfigManager.get().enableDrips) {
            renderDripSkirts(poseStack, consumer, flow, pos, data, waterR, waterG, waterB, alpha);
        }
        return true;
    }

    /**
     * Renders a flat puddle surface spanning from (minX, minZ) to (maxX, maxZ).
     * The range-based signature lets connected puddles extend their surface toward neighbours.
     */
    private static void renderPuddleSurface(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
        float minX, float y, float minZ, float maxX, float maxY, float maxZ,
                                            int r, int g, int b, int alpha) {
        // One up-facing quad at height y. Its texture coordinates come from the position inside
        // the block, so neighbouring surfaces continue the same texture.
        quadWorldUV(poseStack, consumer, sprite, minX, y, minZ, maxX, maxZ, r, g, b, alpha);
    }

    /**
     * Width is a half-width in blocks. An explicit positive streamWidth wins; otherwise it comes
     * from area, level, inflow and flux, clamped to 0.004-0.09. The river feed and waterfall
     * flags add to either value. The result is capped at 0.16 + 0.10 * rivuletAmount, which gives
     * 0.26 for an amount of 1.
     */
    private static void renderStreamSegments(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow,
                                             BlockPos pos, WaterData data, int r, int g, int b, int alpha) {
        if (data == null) {
            return;
        }
        // Long.MIN_VALUE is the "no flow target" marker returned for missing data or an unset
        // target.
        long packedTarget = packedFlowTarget(data);
        if (packedTarget == Long.MIN_VALUE) {
            return;
        }
        BlockPos target = BlockPos.of(packedTarget);
        Level level = Minecraft.getInstance().level;
        // Both ends must be in loaded chunks, because the path code reads block states at each of
        // them.
        if (level == null || !level.hasChunkAt(pos) || !level.hasChunkAt(target)) {
            return;
        }
        int dx = target.getX() - pos.getX();
        int dz = target.getZ() - pos.getZ();
        // Only horizontal distance counts here; height differences are handled by the per-step
        // checks.
        int manhattan = Math.abs(dx) + Math.abs(dz);
        if (manhattan == 0 || manhattan > RENDER_STREAM_MAX_MANHATTAN) {
            // Same-cell or beyond ribbon budget: no straight-line fallback — route is unrenderable.
            return;
        }

        // Progress is capped at 1 but not floored here; renderOrthogonalPath clamps it into 0..1.
        float progress = Math.min(1.0F, data.streamProgress);
        // Area floor of 0.06 keeps foot at about 0.37 or more (0.22 + 0.78 * 0.06^0.58). An area
        // of 1 gives a foot of 1.
        float f = Math.max(0.06F, Math.min(1.0F, data.surfaceArea));

        // Width scale that shrinks the stream as the surface area gets small.
        float foot = 0.22F + 0.78F * (float) Math.pow(f, 0.58F);

        // The flux term reaches its 0.1 cap at a flux of 12.5 before the foot scale is applied.
        float fluxWidth = Math.min(0.1F, data.streamFlux * 0.008F) * foot;
        // Example with no explicit width: area 0.5, level 0.5, zero inflow and flux give foot ≈
        // 0.742 and width 0.004 + 0.013 + 0.0052 ≈ 0.0222.
        float simulatedWidth = data.streamWidth > 0.0F
            ? data.streamWidth
            : Math.min(0.09F, Math.max(0.004F, 0.004F + f * 0.026F
                + data.level * 0.014F * foot
                + Math.min(0.1F, data.debugInflow) * 0.044F * foot
                + fluxWidth));
        if ((data.flags & WaterData.FLAG_RIVER_FEED) != 0) {
            simulatedWidth += 0.01F + f * 0.022F;
        }
        if ((data.flags & WaterData.FLAG_WATERFALL) != 0) {
            simulatedWidth += 0.008F + f * 0.018F;
        }
        float profileWidthCap = 0.16F + RainfallConfigManager.get().rivuletAmount * 0.10F;
        float width = Math.min(profileWidthCap, Math.max(0.004F, simulatedWidth));
        renderOrthogonalPath(poseStack, consumer, flow, pos, target, data, width, r, g, b, alpha, progress);
    }

    /**
     * Opacity multiplier: 1 up to 68% of the render distance, then falling linearly by up to 45%.
     * At renderDistance 64 the fade starts at 43.52, and at distance 64 the factor is 1 - 0.45 =
     * 0.55. The divisor is at least 1 so small render distances cannot divide by zero.
     */
    private static float distanceAlpha(double distanceSquared, int renderDistance) {
        float distance = (float) Math.sqrt(distanceSquared);
        float fadeStart = renderDistance * 0.68F;
        if (distance <= fadeStart) {
            return 1.0F;
        }
        float progress = (distance - fadeStart) / Math.max(1.0F, renderDistance - fadeStart);
        return Mth.clamp(1.0F - progress * 0.45F, 0.55F, 1.0F);
    }

    /**
     * Turns progress into a count of visible path segments. Five segments at progress 0.5 (not
     * established) give visible = 2.5: segments 0 and 1 draw in full and segment 2 draws at 0.5.
     */
    private static void renderOrthogonalPath(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow,
                                             BlockPos source, BlockPos target, WaterData data, float width,
                                             int r, int g, int b, int alpha, float progress) {
        Level level = Minecraft.getInstance().level;
        List<BlockPos> path = buildRenderPath(level, source, target, data);
        if (path.size() < 2) {
            return;
        }
        int segments = path.size() - 1;
        // Values of 0.997 and above snap to 1 so a nearly finished stream shows its whole path.
        float pathProgress = progress >= 0.997F ? 1.0F : Math.max(0.0F, Math.min(1.0F, progress));
        // Strong flux or a strong corridor counts as established before full progress, and an
        // established stream shows every segment at once.
        boolean establishedStream = pathProgress > 0.96F
            || (data.streamFlux > 0.8F && pathProgress > 0.45F)
            || (data.corridorStrength > 0.35F && pathProgress > 0.55F);
        float visible = establishedStream ? segments : Math.max(0.0F, Math.min(segments, pathProgress * segments));
        // Any stream past 1.8% progress shows at least a 0.24-segment stub.
        if (pathProgress > 0.018F && visible < 0.24F) {
            visible = 0.24F;
        }
        for (int i = 0; i < segments; i++) {
            float raw = visible - i;
            // Segments past the visible count stop the loop; the last visible one gets a
            // fractional progress.
            if (raw <= 0.0005F) {
                break;
            }
            float segmentProgress = Math.min(1.0F, raw);
            renderStreamPathSegment(poseStack, consumer, flow, level, path.get(i), path.get(i + 1), data, width, r, g, b, alpha, segmentProgress, pathProgress);
        }
    }

    /**
     * Returns an empty list or a path of at least two positions, starting at source. The cached
     * path is reused only if its ends still match and every step passes isRenderableStreamStep
     * against the current world.
     */
    private static List<BlockPos> buildRenderPath(Level level, BlockPos source, BlockPos target, WaterData data) {
        if (level == null || !isRenderableWaterOrigin(level, source)) {
            return List.of();
        }
        List<BlockPos> cached = data != null ? data.cachedPath : null;
        if (cached != null && cached.size() >= 2) {
            BlockPos first = cached.get(0);
            BlockPos last = cached.get(cached.size() - 1);
            if (first.equals(source) && last.equals(target) && level.hasChunkAt(last) && isRenderableStreamPath(level, cached)) {
                return cached;
            }
        }
        List<BlockPos> fallback = buildFallbackRenderPath(level, source, target);
        if (fallback.size() >= 2) {
            return fallback;
        }
        return List.of();
    }

    /**
     * Weighted A* over surface positions inside a box around source and target. The search is
     * limited by depth (maxSteps) and by the number of queue polls (nodeBudget). If no route to
     * the target column is found within those limits, a direct stair-step path is tried instead.
     */
    private static List<BlockPos> buildFallbackRenderPath(Level level, BlockPos source, BlockPos target) {
        // The target is first moved onto a surface water could sit on. If none exists, no route is
        // drawn.
        BlockPos targetSurface = normalizeRenderTarget(level, source, target);
        if (targetSurface == null || source.equals(targetSurface)) {
            return List.of();
        }
        int manhattan = Math.abs(targetSurface.getX() - source.getX()) + Math.abs(targetSurface.getZ() - source.getZ());
        if (manhattan <= 0 || manhattan > RENDER_STREAM_MAX_MANHATTAN) {
            return List.of();
        }
        int maxSteps = Math.min(RENDER_ROUTE_MAX_STEPS, Math.max(8, manhattan + RENDER_ROUTE_EXTRA_STEPS));
        int searchPad = Math.max(4, Math.min(12, maxSteps / 3));
        int minX = Math.min(source.getX(), targetSurface.getX()) - searchPad;
        int maxX = Math.max(source.getX(), targetSurface.getX()) + searchPad;
        int minZ = Math.min(source.getZ(), targetSurface.getZ()) - searchPad;
        int maxZ = Math.max(source.getZ(), targetSurface.getZ()) + searchPad;
        // Nodes are ordered by estimated total cost. bestCost and parent are keyed by packed block
        // positions.
        PriorityQueue<RenderRouteNode> open = new PriorityQueue<>(Comparator.comparingDouble(RenderRouteNode::estimated));
        Map<Long, Float> bestCost = new HashMap<>();
        Map<Long, BlockPos> parent = new HashMap<>();
        Set<Long> closed = new HashSet<>();
        bestCost.put(source.asLong(), 0.0F);
        open.add(new RenderRouteNode(source, 0.0F, renderRouteHeuristic(source, targetSurface), 0));
        int expanded = 0;
        int nodeBudget = Math.max(128, maxSteps * 16);
        // The budget counts polls, including stale duplicates that the closed-set check then
        // discards.
        while (!open.isEmpty() && expanded++ < nodeBudget) {
            RenderRouteNode node = open.poll();
            BlockPos current = node.pos();
            // Nodes can be queued more than once when a cheaper cost is found later; only the
            // first poll of a position is expanded.
            if (!closed.add(current.asLong())) {
                continue;
            }
            // The goal test compares columns only. visualPathSurface returns targetSurface for
            // that column, so the path ends exactly at it.
            if (current.getX() == targetSurface.getX() && current.getZ() == targetSurface.getZ()) {
                List<BlockPos> path = reconstructRenderRoute(parent, source, current);
                // A found route that fails the step checks yields an empty list, without falling
                // back to the direct path.
                return isRenderableStreamPath(level, path) ? path : List.of();
            }
            if (node.depth() >= maxSteps) {
                continue;
            }
            // Rotating the neighbour order by a value mixed from source, target and depth varies
            // which direction wins cost ties. The same inputs always give the same route.
            int dirOffset = Math.floorMod((int) (source.asLong() ^ targetSurface.asLong() ^ (node.depth() * 31L)), HORIZONTAL.length);
            for (int i = 0; i < HORIZONTAL.length; i++) {
                Direction direction = HORIZONTAL[(i + dirOffset) % HORIZONTAL.length];
                BlockPos column = current.relative(direction);
                // Columns outside the padded bounding box are never explored.
                if (column.getX() < minX || column.getX() > maxX || column.getZ() < minZ || column.getZ() > maxZ) {
                    continue;
                }
                BlockPos candidate = visualPathSurface(level, current, column, targetSurface);
                // The target column is exempt from the closed check, so it can still be reached
                // after being closed once.
                if (candidate == null
                    || (!sameColumn(candidate, targetSurface) && closed.contains(candidate.asLong()))
                    || !canRenderTraverseStep(level, source, current, candidate, targetSurface)
                    || !isRenderableStreamStep(level, current, candidate)) {
                    continue;
                }
                float newCost = node.cost() + renderRouteStepCost(level, source, current, candidate, targetSurface);
                Float oldCost = bestCost.get(candidate.asLong());
                // A new cost replaces the old one only when it is cheaper by more than 0.001. Old
                // 3.0 and new 2.9995 is ignored; new 2.9 is accepted.
                if (oldCost == null || !(newCost + 0.001F >= oldCost)) {
                    bestCost.put(candidate.asLong(), newCost);
                    parent.put(candidate.asLong(), current);
                    // Weighting the Manhattan estimate by 1.12 and subtracting 1.5 at the target
                    // column pull the search toward the goal. Because step costs can drop to 0.18,
                    // the route found is not guaranteed to be the cheapest.
                    float estimated = newCost + renderRouteHeuristic(candidate, targetSurface) * 1.12F;
                    if (sameColumn(candidate, targetSurface)) {
                        estimated -= 1.50F;
                    }
                    open.add(new RenderRouteNode(candidate.immutable(), newCost, estimated, node.depth() + 1));
                }
            }
        }
        // Reached when the queue empties or the poll budget runs out.
        List<BlockPos> direct = buildShortRenderPath(level, source, targetSurface);
        return direct.size() >= 2 ? direct : List.of();
    }

    /**
     * Equal X and Z; Y is ignored.
     */
    private static boolean sameColumn(BlockPos a, BlockPos b) {
        return a.getX() == b.getX() && a.getZ() == b.getZ();
    }

    /**
     * Manhattan distance in blocks, as a float for the cost arithmetic.
     */
    private static float renderRouteHeuristic(BlockPos pos, BlockPos target) {
        return Math.abs(target.getX() - pos.getX()) + Math.abs(target.getZ() - pos.getZ());
    }

    /**
     * A flat step with no nearby streams costs 1. Climbing 0.25 adds 0.875, plus 1.8 per block
     * above the source top. A one-block drop subtracts 0.42, up to 0.70 in total. Merging toward
     * an existing stream subtracts 0.18 times the merge score. The target column subtracts 0.65,
     * and the total is floored at 0.18.
     */
    private static float renderRouteStepCost(Level level, BlockPos source, BlockPos current, BlockPos candidate, BlockPos targetSurface) {
        float currentTop = visualSurfaceTop(level, current);
        float candidateTop = visualSurfaceTop(level, candidate);
        float sourceTop = visualSurfaceTop(level, source);
        float uphill = Math.max(0.0F, candidateTop - currentTop);
        float downhill = Math.max(0.0F, currentTop - candidateTop);
        float sourceRise = Math.max(0.0F, candidateTop - sourceTop);
        float cost = 1.0F + uphill * 3.50F + sourceRise * 1.80F - Math.min(0.70F, downhill * 0.42F)
            - (float) renderStreamMergeScore(source, candidate) * 0.18F;
        if (sameColumn(candidate, targetSurface)) {
            cost -= 0.65F;
        }
        return Math.max(0.18F, cost);
    }

    /**
     * Follows parent links back from end and reverses them into source-to-end order. It gives up
     * after 84 hops or at a missing link, returning an empty list.
     */
    private static List<BlockPos> reconstructRenderRoute(Map<Long, BlockPos> parent, BlockPos source, BlockPos end) {
        List<BlockPos> route = new ArrayList<>();
        int guard = 0;
        BlockPos current = end;
        while (current != null && guard++ < RENDER_ROUTE_MAX_STEPS + 32) {
            route.add(current);
            if (current.equals(source)) {
                Collections.reverse(route);
                return route;
            }
            current = parent.get(current.asLong());
        }
        return List.of();
    }

    /**
     * Builds a stair-step path that moves one block along X or Z each step. When both axes still
     * have distance left, it takes the axis whose next column has the lower topmost solid block;
     * ties go to X. Each step is snapped to a water origin between one above and three below the
     * source height. The whole path is discarded if any step fails the step check.
     */
    private static List<BlockPos> buildShortRenderPath(Level level, BlockPos source, BlockPos target) {
        List<BlockPos> path = new ArrayList<>();
        path.add(source);
        int cx = source.getX();
        int cz = source.getZ();
        int targetX = target.getX();
        int targetZ = target.getZ();
        int stepsX = Math.abs(targetX - cx);
        int stepsZ = Math.abs(targetZ - cz);
        int stepX = Integer.compare(targetX, cx);
        int stepZ = Integer.compare(targetZ, cz);
        int maxSteps = stepsX + stepsZ;
        for (int i = 0; i < maxSteps; i++) {
            boolean moveX;
            if (stepsX == 0) {
                moveX = false;
            } else if (stepsZ == 0) {
                moveX = true;
            } else {
                int nextY = estimatePathY(level, cx + stepX, cz);
                int altY = estimatePathY(level, cx, cz + stepZ);
                moveX = nextY <= altY;
            }
            if (moveX) {
                cx += stepX;
                stepsX--;
            } else {
                cz += stepZ;
                stepsZ--;
            }
            // Each step searches heights relative to the source's Y, not the previous step's, so
            // long slopes beyond -3 leave the step at a non-origin height and the step check
            // rejects it.
            BlockPos step = new BlockPos(cx, source.getY(), cz);
            for (int dy = 1; dy >= -3; dy--) {
                BlockPos candidate = step.offset(0, dy, 0);
                if (level.hasChunkAt(candidate) && isRenderableWaterOrigin(level, candidate)) {
                    step = candidate;
                    break;
                }
            }
            if (!isRenderableStreamStep(level, path.get(path.size() - 1), step)) {
                return List.of();
            }
            path.add(step);
        }
        return path;
    }

    /**
     * Scans the column from 320 down to -64 for the highest solid block. It returns 0 when none is
     * found or no chunk is loaded, so it can read up to 385 block states per call.
     */
    private static int estimatePathY(Level level, int x, int z) {
        BlockPos col = new BlockPos(x, 0, z);
        for (int dy = 320; dy >= -64; dy--) {
            BlockPos candidate = col.atY(dy);
            if (level.hasChunkAt(candidate) && canRenderWaterOn(level, candidate)) {
                return dy;
            }
        }
        return 0;
    }

    /**
     * Null or single-position paths are rejected; otherwise every consecutive pair must pass
     * isRenderableStreamStep.
     */
    private static boolean isRenderableStreamPath(Level level, List<BlockPos> path) {
        if (path == null || path.size() < 2) {
            return false;
        }
        for (int i = 1; i < path.size(); i++) {
            if (!isRenderableStreamStep(level, path.get(i - 1), path.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A valid step moves at most one block on one axis (the same column is allowed), and both ends
     * must be water origins. The target surface may be at most 0.52 higher. Drops deeper than 4.25
     * need a continuous solid face. From 70.0 to 65.5 is a 4.5 drop, so blocks 65 up to the
     * source's Y must all have collision.
     */
    private static boolean isRenderableStreamStep(Level level, BlockPos from, BlockPos to) {
        int dx = Math.abs(to.getX() - from.getX());
        int dz = Math.abs(to.getZ() - from.getZ());
        if (dx + dz > 1 || (dx != 0 && dz != 0)) {
            return false;
        }
        if (!isRenderableWaterOrigin(level, from) || !isRenderableWaterOrigin(level, to)) {
            return false;
        }
        float yFrom = visualSurfaceTop(level, from);
        float yTo = visualSurfaceTop(level, to);
        if (yTo > yFrom + 0.52F) {
            return false;
        }
        return yFrom - yTo <= 4.25F || hasContinuousDropFace(level, from, yTo);
    }

    /**
     * Checks the source column itself, from floor(yBottom) up to the source's own Y. Any unloaded
     * or collision-free block in that range fails.
     */
    private static boolean hasContinuousDropFace(Level level, BlockPos from, float yBottom) {
        int minY = (int) Math.floor(yBottom);
        for (int y = minY; y <= from.getY(); y++) {
            BlockPos wall = new BlockPos(from.getX(), y, from.getZ());
            if (!level.hasChunkAt(wall) || level.getBlockState(wall).getCollisionShape(level, wall).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRenderRouteWaterEnd(Level level, BlockPos source, BlockPos pos) {
        return pos.asLong() != source.asLong()
            && !level.getBlockState(pos).getFluidState().isEmpty()
            && isOpenRenderableWaterTarget(level, pos);
    }

    /**
     * 4.5 + 0.45 times strength when the position itself is a renderable stream. Otherwise 2 +
     * 0.28 times strength for the best adjacent stream. With strength 2 on the cell the score is
     * 5.4, which lowers a step's cost by about 0.97.
     */
    private static double renderStreamMergeScore(BlockPos source, BlockPos pos) {
        if (pos.asLong() == source.asLong()) {
            return 0.0;
        }
        WaterData data = RainfallClientState.INSTANCE.get(pos.asLong());
        double best = data != null && isRenderableStream(data) ? 4.5 + renderStreamStrength(pos) * 0.45 : 0.0;
        for (Direction direction : HORIZONTAL) {
            BlockPos neighbor = pos.relative(direction);
            WaterData nd = RainfallClientState.INSTANCE.get(neighbor.asLong());
            if (nd != null && isRenderableStream(nd)) {
                best = Math.max(best, 2.0 + renderStreamStrength(neighbor) * 0.28);
            }
        }
        return best;
    }

    /**
     * The strongest of flux, three times corridor strength, or twice stream progress. Cells absent
     * from the snapshot give 0.
     */
    private static float renderStreamStrength(BlockPos pos) {
        WaterData data = RainfallClientState.INSTANCE.get(pos.asLong());
        if (data == null) {
            return 0.0F;
        }
        return Math.max(data.streamFlux, Math.max(data.corridorStrength * 3.0F, data.streamProgress * 2.0F));
    }

    /**
     * Fluid targets are accepted only with open space above. Otherwise it tries, in order: the
     * first solid surface from one above to 32 below the target; a solid surface up to 40 below
     * the source's Y in the target column; and finally the target itself. Each candidate must pass
     * isRenderableWaterOrigin.
     */
    private static BlockPos normalizeRenderTarget(Level level, BlockPos source, BlockPos target) {
        if (!level.getBlockState(target).getFluidState().isEmpty()) {
            return isOpenRenderableWaterTarget(level, target) ? target : null;
        }
        BlockPos surface = findRenderableSurfaceNear(level, target);
        if (surface != null && isRenderableWaterOrigin(level, surface)) {
            return surface;
        }
        BlockPos drop = findRenderableDropSurface(level, source, target);
        if (drop != null && isRenderableWaterOrigin(level, drop)) {
            return drop;
        }
        if (isRenderableWaterOrigin(level, target)) {
            return target;
        }
        return null;
    }

    /**
     * Picks where a stream lands in a neighbouring column. The target column always maps to
     * targetSurface. Otherwise it looks for the first water origin from one above to 32 below the
     * column, then open water up to 16 below the current height, then a solid drop surface up to
     * 40 below it. An unloaded block in the first scan aborts with null.
     */
    private static BlockPos visualPathSurface(Level level, BlockPos current, BlockPos column, BlockPos targetSurface) {
        if (!level.hasChunkAt(column)) {
            return null;
        }
        if (column.getX() == targetSurface.getX() && column.getZ() == targetSurface.getZ()) {
            return targetSurface;
        }
        for (int dy = 1; dy >= -32; dy--) {
            BlockPos candidate = column.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (isRenderableWaterOrigin(level, candidate)) {
                return candidate.immutable();
            }
        }
        BlockPos waterBelow = findRenderableOpenWaterBelow(level, current, column);
        if (waterBelow != null) {
            return waterBelow;
        }
        BlockPos drop = findRenderableDropSurface(level, current, column);
        return drop != null && isRenderableWaterOrigin(level, drop) ? drop : null;
    }

    /**
     * Stricter than isRenderableStreamStep during search: a rise over 0.26 from the current
     * surface, or over 0.34 above the source's top, is refused. The target column is always
     * allowed.
     */
    private static boolean canRenderTraverseStep(Level level, BlockPos source, BlockPos current, BlockPos candidate, BlockPos targetSurface) {
        if (candidate.getX() == targetSurface.getX() && candidate.getZ() == targetSurface.getZ()) {
            return true;
        }
        float currentTop = visualSurfaceTop(level, current);
        float candidateTop = visualSurfaceTop(level, candidate);
        if (candidateTop > currentTop + 0.26F) {
            return false;
        }
        return candidateTop <= visualSurfaceTop(level, source) + 0.34F;
    }

    /**
     * First solid, non-leaf, non-fluid block from one above the origin down to 32 below it.
     * Returns null on the first unloaded block.
     */
    private static BlockPos findRenderableSurfaceNear(Level level, BlockPos origin) {
        for (int dy = 1; dy >= -32; dy--) {
            BlockPos candidate = origin.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (canRenderWaterOn(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * Scans the given column from the source's Y down 40 blocks for a solid surface. Returns null
     * at the first unloaded block.
     */
    private static BlockPos findRenderableDropSurface(Level level, BlockPos source, BlockPos column) {
        int cx = column.getX();
        int cz = column.getZ();
        int y0 = source.getY();
        for (int dy = 0; dy <= 40; dy++) {
            BlockPos candidate = new BlockPos(cx, y0 - dy, cz);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (canRenderWaterOn(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * Fluid blocks count only when the block above has no collision, scanning 16 blocks down from
     * the source's Y.
     */
    private static BlockPos findRenderableOpenWaterBelow(Level level, BlockPos source, BlockPos column) {
        for (int dy = 0; dy <= 16; dy++) {
            BlockPos candidate = new BlockPos(column.getX(), source.getY() - dy, column.getZ());
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (!level.getBlockState(candidate).getFluidState().isEmpty() && isOpenRenderableWaterTarget(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * Height of a stream surface at a path cell: block surface top, the shared lift, and the
     * cell's own rise.
     */
    private static float streamPathSurfaceY(Level level, BlockPos pos, WaterData data) {
        return visualSurfaceTop(level, pos) + WATER_SURFACE_ZFIGHT_EPS + streamSurfaceRise(pos, data);
    }

    /**
     * Renders one step of a stream path:
     * <ul>
     *   <li><b>Same column</b> — a vertical strip between the two surface heights.</li>
     *   <li><b>Level or rising target</b> (target no more than 0.06 below the source) — a sloped ribbon
     *       between the two cell centers.</li>
     *   <li><b>Drop</b> — a horizontal run to the lip, a fall down the face, then a run to the
     *       target center.</li>
     * </ul>
     * Steps rejected by {@code isRenderableStreamStep} draw nothing.
     */
    private static void renderStreamPathSegment(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow,
                                                Level level, BlockPos from, BlockPos to, WaterData data,
                                                float width, int r, int g, int b, int alpha,
                                                float segmentProgress, float pathProgress) {
        if (segmentProgress <= 0.0005F) {
            return;
        }
        if (!isRenderableStreamStep(level, from, to)) {
            return;
        }

        // Flux widens each segment by up to 0.035, reached at a flux of 5.
        float contributorBoost = Math.min(0.035F, data.streamFlux * 0.007F);
        float dynamicWidth = width + contributorBoost;

        float mergeBoost = getMergeBoost(level, to, data);
        dynamicWidth += mergeBoost;

        float yFrom = streamPathSurfaceY(level, from, data);
        float yTo = streamPathSurfaceY(level, to, data);

        int hdx = to.getX() - from.getX();
        int hdz = to.getZ() - from.getZ();

        // Exponents below 1 make the width grow quickly early on. pathProgress 0.25 gives build ≈
        // 0.574. With a complete segment the factor is 0.18 + 0.92 * 0.574 ≈ 0.71, and at full
        // progress it reaches 1.10.
        float build = (float) Math.pow(clamp01f(pathProgress), 0.40F);
        float segEase = (float) Math.pow(clamp01f(segmentProgress), 0.48F);
        float effW = Math.max(0.018F, dynamicWidth * Math.max(0.15F, 0.18F + 0.92F * build * segEase));

        float fromCx = from.getX() + 0.5F;
        float fromCz = from.getZ() + 0.5F;
        float toCx = to.getX() + 0.5F;
        float toCz = to.getZ() + 0.5F;

        if (hdx == 0 && hdz == 0) {
            renderStreamVerticalColumn(poseStack, consumer, flow, from, yFrom, yTo, effW, r, g, b, alpha, segmentProgress);
            return;
        }

        // Level, rising or only slightly lower steps become a single ribbon. It always spans
        // centre to centre; segmentProgress only moves the height of its far end.
        if (yTo >= yFrom - 0.06F) {
            float endY = yFrom + (yTo - yFrom) * segmentProgress;
            renderAxisRibbon(poseStack, consumer, flow, fromCx, fromCz, toCx, toCz, data, yFrom, endY, effW, r, g, b, alpha);
            return;
        }

        int sdx = Integer.compare(hdx, 0);
        int sdz = Integer.compare(hdz, 0);
        // The lip sits 0.498 from the source centre toward the target. The low point sits the same
        // distance back from the target centre, just inside its near edge.
        float lipX = from.getX() + 0.5F + (hdx != 0 ? sdx * 0.498F : 0.0F);
        float lipZ = from.getZ() + 0.5F + (hdz != 0 ? sdz * 0.498F : 0.0F);
        float lowX = to.getX() + 0.5F - (hdx != 0 ? sdx * 0.498F : 0.0F);
        float lowZ = to.getZ() + 0.5F - (hdz != 0 ? sdz * 0.498F : 0.0F);
        // The drop is drawn in three phases: run to the lip up to 0.34, fall down the face until
        // 0.70, then run on the lower cell. At segmentProgress 0.52 the fall is half done: (0.52 -
        // 0.34) / 0.36 = 0.5.
        float pRun = 0.34F;
        float pFallEnd = 0.70F;

        if (segmentProgress < pRun) {
            float u = segmentProgress / pRun;
            float tx = fromCx + (lipX - fromCx) * u;
            float tz = fromCz + (lipZ - fromCz) * u;
            renderAxisRibbon(poseStack, consumer, flow, fromCx, fromCz, tx, tz, data, yFrom, yFrom, effW, r, g, b, alpha);
            return;
        }

        renderAxisRibbon(poseStack, consumer, flow, fromCx, fromCz, lipX, lipZ, data, yFrom, yFrom, effW, r, g, b, alpha);

        float fallProgress = clamp01f((segmentProgress - pRun) / (pFallEnd - pRun));
        // The falling sheet is drawn 14 alpha more opaque, capped at 242.
        renderStreamVerticalOnFace(poseStack, consumer, flow, lipX, lipZ, sdx, sdz, yFrom, yTo, effW, r, g, b, Math.min(242, alpha + 14), fallProgress);

        if (segmentProgress >= pFallEnd) {
            float u = (segmentProgress - pFallEnd) / (1.0F - pFallEnd);
            float sx = lowX + (toCx - lowX) * u;
            float sz = lowZ + (toCz - lowZ) * u;
            renderAxisRibbon(poseStack, consumer, flow, lowX, lowZ, sx, sz, data, yTo, yTo, effW, r, g, b, alpha);
        }
    }

    /**
     * Vertical strip for a same-column step. The strip grows downward with {@code t} and, for a real
     * height difference, ends a short pad below the lower surface.
     */
    private static void renderStreamVerticalColumn(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow,
                                                   BlockPos column, float y0, float y1, float halfW,
                                                   int r, int g, int b, int alpha, float t) {
        // Near-equal heights have nothing to span. Otherwise the strip ends 0.07 below the lower
        // surface so it tucks under it.
        if (Math.abs(y0 - y1) <= 0.020F) {
            return;
        }
        float yTop = Math.max(y0, y1);
        float yBot = Math.min(y0, y1);
        float yEnd = yTop > yBot + 0.02F ? yBot - 0.070F : yBot;
        float yVis = yTop + (yEnd - yTop) * t;
        // Half-width floor of 0.0035 keeps the sheets from degenerating.
        float h = Math.max(halfW, 0.0035F);
        float cx = column.getX() + 0.5F;
        float cz = column.getZ() + 0.5F;
        // Two orthogonal sheets so the stack does not disappear at grazing angles.
        verticalQuad(poseStack, consumer, flow, cx - h, yTop, cz, cx + h, yVis, cz, r, g, b, alpha);
        verticalQuad(poseStack, consumer, flow, cx, yTop, cz - h, cx, yVis, cz + h, r, g, b, alpha);
    }

    /**
     * Draws a falling sheet on the drop face at the lip, pushed 0.0175 outward along the step
     * direction so it sits off the block face. The sheet grows downward and widens from 40% to
     * full width as t goes from 0 to 1.
     */
    private static void renderStreamVerticalOnFace(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow,
                                                   float lipX, float lipZ, int faceDx, int faceDz,
                                                   float yTop, float yBottom, float halfW,
                                                   int r, int g, int b, int alpha, float t) {
        if (t <= 0.002F) {
            return;
        }
        float yt = Math.max(yTop, yBottom);
        float yb = Math.min(yTop, yBottom);
        // The sheet overshoots the lower surface by 0.05 plus 18% of the drop, with the extra
        // capped at 0.095. A two-block fall overshoots by 0.145.
        float pad = 0.050F + Math.min(0.095F, (yt - yb) * 0.18F);
        float yEnd = yb - pad;
        // Smoothstep easing of the fall progress.
        float st = t * t * (3.0F - 2.0F * t);
        float yVis = yt + (yEnd - yt) * st;
        float w = Math.max(0.003F, halfW * (0.40F + 0.60F * st));
        float offset = 0.0175F;
        if (faceDx != 0) {
            float x = lipX + faceDx * offset;
            verticalQuad(poseStack, consumer, flow, x, yt, lipZ - w, x, yVis, lipZ + w, r, g, b, alpha);
        } else if (faceDz != 0) {
            float z = lipZ + faceDz * offset;
            verticalQuad(poseStack, consumer, flow, lipX - w, yt, z, lipX + w, yVis, z, r, g, b, alpha);
        }
    }

    /**
     * Lays a ribbon along whichever axis changes more, extended past the far end by 0.52 times the
     * width (kept within 0.05..0.19) so consecutive segments overlap. The span is cut into
     * unit-length quads whose end heights are interpolated along the flow. From x = 10.5 to 11.5
     * with width 0.1, it emits 10.5..11.5 and a short 11.5..11.552 piece at the far height.
     */
    private static void renderAxisRibbon(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow,
                                         float sx, float sz, float tx, float tz, WaterData sourceData,
                                         float yFrom, float yTo,
                                         float width, int r, int g, int b, int alpha) {
        float extend = Math.min(0.19F, Math.max(0.05F, width * 0.52F));
        if (Math.abs(tx - sx) >= Math.abs(tz - sz)) {
            float minX = Math.min(sx, tx);
            float maxX = Math.max(sx, tx);
            if (tx >= sx) {
                maxX += extend;
            } else {
                minX -= extend;
            }
            // Nearly equal cross coordinates use the start value; otherwise the ribbon runs along
            // their midpoint.
            float zc = Math.abs(sz - tz) < 0.04F ? sz : 0.5F * (sz + tz);
            float denom = tx - sx;
            // Keeps the division away from zero when start and end coincide on the main axis.
            if (Math.abs(denom) < 0.0001F) {
                denom = denom >= 0.0F ? 0.001F : -0.001F;
            }
            boolean positive = atlasUWithWorldX(sx, sz, tx, tz, sourceData);
            for (float x0 = minX; x0 < maxX - 1.0E-4F; x0 += 1.0F) {
                float x1 = Math.min(maxX, x0 + 1.0F);
                float ta = clamp01f((x0 - sx) / denom);
                float tb = clamp01f((x1 - sx) / denom);
                float ya = yFrom + (yTo - yFrom) * ta;
                float yb = yFrom + (yTo - yFrom) * tb;
                streamRibbonQuadAlongX(poseStack, consumer, flow, x0, x1, zc, width, ya, yb, r, g, b, alpha, positive);
            }
        } else {
            float minZ = Math.min(sz, tz);
            float maxZ = Math.max(sz, tz);
            if (tz >= sz) {
                maxZ += extend;
            } else {
                minZ -= extend;
            }
            float xc = Math.abs(sx - tx) < 0.04F ? sx : 0.5F * (sx + tx);
            float denom = tz - sz;
            if (Math.abs(denom) < 0.0001F) {
                denom = denom >= 0.0F ? 0.001F : -0.001F;
            }
            boolean positive = atlasVWithWorldZ(sx, sz, tx, tz, sourceData);
            for (float z0 = minZ; z0 < maxZ - 1.0E-4F; z0 += 1.0F) {
                float z1 = Math.min(maxZ, z0 + 1.0F);
                float ta = clamp01f((z0 - sz) / denom);
                float tb = clamp01f((z1 - sz) / denom);
                float ya = yFrom + (yTo - yFrom) * ta;
                float yb = yFrom + (yTo - yFrom) * tb;
                streamRibbonQuadAlongZ(poseStack, consumer, flow, xc, width, z0, z1, ya, yb, r, g, b, alpha, positive);
            }
        }
    }

    /**
     * Four inward-inset side quads from the raised surface down to the base. They are 35 alpha
     * lighter than the surface, but never below 90.
     */
    private static void renderBasinWalls(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite still,
                                         BlockPos pos, float yTop, float bottom,
                                         int r, int g, int b, int alpha) {
        float min = 0.025F;
        verticalQuad(poseStack, consumer, still, pos.getX() + min, yTop, pos.getZ() + min, pos.getX() + 1.0F - min, bottom, pos.getZ() + min, r, g, b, Math.max(90, alpha - 35));
        verticalQuad(poseStack, consumer, still, pos.getX() + 1.0F - min, yTop, pos.getZ() + min, pos.getX() + 1.0F - min, bottom, pos.getZ() + 1.0F - min, r, g, b, Math.max(90, alpha - 35));
        verticalQuad(poseStack, consumer, still, pos.getX() + 1.0F - min, yTop, pos.getZ() + 1.0F - min, pos.getX() + min, bottom, pos.getZ() + 1.0F - min, r, g, b, Math.max(90, alpha - 35));
        verticalQuad(poseStack, consumer, still, pos.getX() + min, yTop, pos.getZ() + 1.0F - min, pos.getX() + min, bottom, pos.getZ() + min, r, g, b, Math.max(90, alpha - 35));
    }

    /**
     * Four flowing-texture sheets hanging from the surface. Their height is 0.20 + 0.55 times the
     * level, kept within 0.15..0.85, so level 0.5 gives 0.475.
     */
    private static void renderDripSkirts(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow,
                                         BlockPos pos, WaterData data, int r, int g, int b, int alpha) {
        float yTop = visualSurfaceTop(Minecraft.getInstance().level, pos) + WATER_SURFACE_ZFIGHT_EPS;
        float yBottom = yTop - Math.max(0.15F, Math.min(0.85F, 0.20F + data.level * 0.55F));
        float inset = 0.03F;
        verticalQuad(poseStack, consumer, flow, pos.getX() + inset, yTop, pos.getZ() + inset, pos.getX() + 1.0F - inset, yBottom, pos.getZ() + inset, r, g, b, alpha);
        verticalQuad(poseStack, consumer, flow, pos.getX() + 1.0F - inset, yTop, pos.getZ() + inset, pos.getX() + 1.0F - inset, yBottom, pos.getZ() + 1.0F - inset, r, g, b, alpha);
        verticalQuad(poseStack, consumer, flow, pos.getX() + 1.0F - inset, yTop, pos.getZ() + 1.0F - inset, pos.getX() + inset, yBottom, pos.getZ() + 1.0F - inset, r, g, b, alpha);
        verticalQuad(poseStack, consumer, flow, pos.getX() + inset, yTop, pos.getZ() + 1.0F - inset, pos.getX() + inset, yBottom, pos.getZ() + inset, r, g, b, alpha);
    }

    /**
     * Debug colour coding: basin in green with an outline, puddle in blue, async
     * or tier-1 cells as overlays. Flow targets draw a line when a valid orthogonal path exists
     * and a red upward stub otherwise. It also draws a slope arrow and a recent-rain tint.
     */
    private static RenderResult renderDebugCell(PoseStack poseStack, VertexConsumer debugConsumer, VertexConsumer lineConsumer, TextureAtlasSprite sprite, BlockPos pos, WaterData data) {
        boolean quads = false;
        boolean lines = false;
        // Overlays stack just above the block top and rise slightly with level so layered debug
        // quads stay separate.
        float y = pos.getY() + 1.075F + data.level * 0.08F;
        if ((data.flags & WaterData.FLAG_BASIN) != 0) {
            debugQuad(poseStack, debugConsumer, sprite, pos, y + 0.018F, 0.020F, 45, 255, 95, 112);
            outline(poseStack, lineConsumer, pos, y + 0.09F, 25, 255, 105, 235);
            quads = true;
            lines = true;
        } else if ((data.flags & WaterData.FLAG_PUDDLE) != 0) {
            debugQuad(poseStack, debugConsumer, sprite, pos, y, 0.100F, 40, 135, 255, 90);
            quads = true;
        }
        if (data.debugAsync) {
            debugQuad(poseStack, debugConsumer, sprite, pos, y + 0.075F, 0.400F, 255, 80, 235, 125);
            quads = true;
        } else if (data.debugTier == 1) {
            debugQuad(poseStack, debugConsumer, sprite, pos, y + 0.072F, 0.430F, 255, 175, 45, 100);
            quads = true;
        }
        if ((data.flags & WaterData.FLAG_POTENTIAL_STREAM) != 0 && data.debugFlowTarget != Long.MIN_VALUE) {
            BlockPos target = BlockPos.of(data.debugFlowTarget);
            Level level = Minecraft.getInstance().level;
            boolean hasValidPath = false;
            if (level != null) {
                // A line to the target means buildRenderPath found a path with no diagonal hops.
                // Otherwise a short red stub points straight up.
                List<BlockPos> path = buildRenderPath(level, pos, target, data);
                hasValidPath = path.size() >= 2;
                if (hasValidPath) {
                    for (int i = 1; i < path.size(); i++) {
                        BlockPos prev = path.get(i - 1);
                        BlockPos curr = path.get(i);
                        // Rejects the path if any hop moves on both axes at once.
                        if (Math.abs(curr.getX() - prev.getX()) > 0 && Math.abs(curr.getZ() - prev.getZ()) > 0) {
                            hasValidPath = false;
                            break;
                        }
                    }
                }
            }
            // Colour encodes flags: waterfall lowers red, river feed raises green, and stream
            // cells turn blue; plain potential streams stay yellowish.
            int r = (data.flags & WaterData.FLAG_WATERFALL) != 0 ? 95 : ((data.flags & WaterData.FLAG_STREAM) != 0 ? 25 : 255);
            int g = (data.flags & WaterData.FLAG_RIVER_FEED) != 0 ? 255 : ((data.flags & WaterData.FLAG_STREAM) != 0 ? 235 : 205);
            int b = (data.flags & WaterData.FLAG_STREAM) != 0 ? 255 : 20;
            debugQuad(poseStack, debugConsumer, sprite, pos, y + 0.035F, 0.240F, r, g, b, 80);
            quads = true;
            if (hasValidPath) {
                line(poseStack, lineConsumer, pos.getX() + 0.5F, y + 0.10F, pos.getZ() + 0.5F, target.getX() + 0.5F, target.getY() + 1.12F, target.getZ() + 0.5F, r, g, b, 230);
                lines = true;
            } else {
                line(poseStack, lineConsumer, pos.getX() + 0.5F, y + 0.10F, pos.getZ() + 0.5F, pos.getX() + 0.5F, y + 0.35F, pos.getZ() + 0.5F, 255, 40, 40, 180);
                lines = true;
            }
        }
        // The slope arrow is drawn only for slopes longer than 0.05. Its length scale grows with
        // corridor strength from 0.35 to at most 0.80.
        float slopeLength = (float) Math.sqrt(data.microSlopeX * data.microSlopeX + data.microSlopeZ * data.microSlopeZ);
        if (slopeLength > 0.05F) {
            float cx = pos.getX() + 0.5F;
            float cz = pos.getZ() + 0.5F;
            float scale = 0.35F + Math.min(0.45F, data.corridorStrength * 0.45F);
            line(poseStack, lineConsumer, cx, y + 0.14F, cz, cx + data.microSlopeX * scale, y + 0.14F, cz + data.microSlopeZ * scale, 255, 145, 35, 210);
            lines = true;
        }
        if (data.debugLastRain > 0.002F) {
            debugQuad(poseStack, debugConsumer, sprite, pos, y + 0.055F, 0.380F, 95, 170, 255, 30);
            quads = true;
        }
        return new RenderResult(quads, lines);
    }

    /**
     * Texture coordinates come from where the corners fall inside the block containing the min
     * corner. maxX = 6.0 with minX = 5.135 maps to u 0.135..1.0. An end that does not lie past the
     * start after clamping is reset to 1.
     */
    private static void quadWorldUV(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                                    float minX, float y, float minZ, float maxX, float maxZ, int r, int g, int b, int alpha) {
        Matrix4f matrix = poseStack.last().pose();
        float localMinX = clamp01f(minX - (float) Math.floor(minX));
        float localMinZ = clamp01f(minZ - (float) Math.floor(minZ));
        float localMaxX = clamp01f(maxX - (float) Math.floor(minX));
        float localMaxZ = clamp01f(maxZ - (float) Math.floor(minZ));
        if (localMaxX <= localMinX) {
            localMaxX = 1.0F;
        }
        if (localMaxZ <= localMinZ) {
            localMaxZ = 1.0F;
        }
        float u0 = sprite.getU0() + localMinX * (sprite.getU1() - sprite.getU0());
        float u1 = sprite.getU0() + localMaxX * (sprite.getU1() - sprite.getU0());
        float v0 = sprite.getV0() + localMinZ * (sprite.getV1() - sprite.getV0());
        float v1 = sprite.getV0() + localMaxZ * (sprite.getV1() - sprite.getV0());
        vertex(consumer, matrix, minX, y, minZ, r, g, b, alpha, u0, v0, 0, 1, 0);
        vertex(consumer, matrix, minX, y, maxZ, r, g, b, alpha, u0, v1, 0, 1, 0);
        vertex(consumer, matrix, maxX, y, maxZ, r, g, b, alpha, u1, v1, 0, 1, 0);
        vertex(consumer, matrix, maxX, y, minZ, r, g, b, alpha, u1, v0, 0, 1, 0);
    }

    /**
     * Full-sprite square inset by the given amount on every side of the block.
     */
    private static void debugQuad(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                                  BlockPos pos, float y, float inset, int r, int g, int b, int a) {
        quadFullSprite(poseStack, consumer, sprite, pos.getX() + inset, y, pos.getZ() + inset, pos.getX() + 1.0F - inset, y, pos.getZ() + 1.0F - inset, r, g, b, a);
    }

    /**
     * Four line segments tracing a square 0.02 inside the block edges at height y.
     */
    private static void outline(PoseStack poseStack, VertexConsumer consumer, BlockPos pos, float y, int r, int g, int b, int a) {
        float x0 = pos.getX() + 0.02F;
        float x1 = pos.getX() + 0.98F;
        float z0 = pos.getZ() + 0.02F;
        float z1 = pos.getZ() + 0.98F;
        line(poseStack, consumer, x0, y, z0, x1, y, z0, r, g, b, a);
        line(poseStack, consumer, x1, y, z0, x1, y, z1, r, g, b, a);
        line(poseStack, consumer, x1, y, z1, x0, y, z1, r, g, b, a);
        line(poseStack, consumer, x0, y, z1, x0, y, z0, r, g, b, a);
    }

    /**
     * Maps the whole sprite onto the rectangle regardless of its size.
     */
    private static void quadFullSprite(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                                       float minX, float y, float minZ, float maxX, float maxY, float maxZ, int r, int g, int b, int a) {
        Matrix4f matrix = poseStack.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        vertex(consumer, matrix, minX, y, minZ, r, g, b, a, u0, v0, 0, 1, 0);
        vertex(consumer, matrix, minX, y, maxZ, r, g, b, a, u0, v1, 0, 1, 0);
        vertex(consumer, matrix, maxX, y, maxZ, r, g, b, a, u1, v1, 0, 1, 0);
        vertex(consumer, matrix, maxX, y, minZ, r, g, b, a, u1, v0, 0, 1, 0);
    }

    /**
     * U runs along the flow and V across the ribbon. The positive flag picks which end of the
     * sprite starts at x0.
     */
    private static void streamRibbonQuadAlongX(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                                                 float x0, float x1, float zCenter, float ribbonHalfWidth,
                                                 float yAtX0, float yAtX1,
                                                 int r, int g, int b, int alpha, boolean positive) {
        float zMin = zCenter - ribbonHalfWidth;
        float zMax = zCenter + ribbonHalfWidth;
        Matrix4f matrix = poseStack.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        float startU = positive ? u0 : u1;
        float endU = positive ? u1 : u0;
        vertex(consumer, matrix, x0, yAtX0, zMin, r, g, b, alpha, startU, v0, 0, 1, 0);
        vertex(consumer, matrix, x0, yAtX0, zMax, r, g, b, alpha, startU, v1, 0, 1, 0);
        vertex(consumer, matrix, x1, yAtX1, zMax, r, g, b, alpha, endU, v1, 0, 1, 0);
        vertex(consumer, matrix, x1, yAtX1, zMin, r, g, b, alpha, endU, v0, 0, 1, 0);
    }

    /**
     * The Z-axis twin of streamRibbonQuadAlongX: here V runs along the flow and U across the
     * ribbon.
     */
    private static void streamRibbonQuadAlongZ(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                                                 float xCenter, float ribbonHalfWidth, float z0, float z1,
                                                 float yAtZ0, float yAtZ1,
                                                 int r, int g, int b, int alpha, boolean positive) {
        float xMin = xCenter - ribbonHalfWidth;
        float xMax = xCenter + ribbonHalfWidth;
        Matrix4f matrix = poseStack.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        float startV = positive ? v0 : v1;
        float endV = positive ? v1 : v0;
        vertex(consumer, matrix, xMin, yAtZ0, z0, r, g, b, alpha, u0, startV, 0, 1, 0);
        vertex(consumer, matrix, xMax, yAtZ0, z0, r, g, b, alpha, u1, startV, 0, 1, 0);
        vertex(consumer, matrix, xMax, yAtZ1, z1, r, g, b, alpha, u1, endV, 0, 1, 0);
        vertex(consumer, matrix, xMin, yAtZ1, z1, r, g, b, alpha, u0, endV, 0, 1, 0);
    }

    /**
     * Clamps to the range 0..1.
     */
    private static float clamp01f(float t) {
        return Math.max(0.0F, Math.min(1.0F, t));
    }

    /**
     * A clear X velocity (over 0.12) decides the direction; otherwise the geometric direction
     * does. With the atlas flag false the result is inverted.
     */
    private static boolean atlasUWithWorldX(float sx, float sz, float tx, float tz, WaterData d) {
        boolean worldPlusX = Math.abs(d.velocityX) > 0.12F ? d.velocityX > 0.0F : tx >= sx;
        return FLOW_ATLAS_MATCHES_WORLD_AXES ? worldPlusX : !worldPlusX;
    }

    /**
     * Same rule as the X version, using Z velocity and Z coordinates.
     */
    private static boolean atlasVWithWorldZ(float sx, float sz, float tx, float tz, WaterData d) {
        boolean worldPlusZ = Math.abs(d.velocityZ) > 0.12F ? d.velocityZ > 0.0F : tz >= sz;
        return FLOW_ATLAS_MATCHES_WORLD_AXES ? worldPlusZ : !worldPlusZ;
    }

    /**
     * Emits the quad twice, the second with reversed winding and negated normal, so it shows from
     * both sides. The normal is perpendicular to the horizontal span.
     */
    private static void verticalQuad(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                                     float x0, float y0, float z0, float x1, float y1, float z1, int r, int g, int b, int a) {
        Matrix4f matrix = poseStack.last().pose();
        float nx = z1 - z0;
        float nz = x0 - x1;
        vertex(consumer, matrix, x0, y0, z0, r, g, b, a, sprite.getU0(), sprite.getV0(), nx, 0, nz);
        vertex(consumer, matrix, x1, y0, z1, r, g, b, a, sprite.getU1(), sprite.getV0(), nx, 0, nz);
        vertex(consumer, matrix, x1, y1, z1, r, g, b, a, sprite.getU1(), sprite.getV1(), nx, 0, nz);
        vertex(consumer, matrix, x0, y1, z0, r, g, b, a, sprite.getU0(), sprite.getV1(), nx, 0, nz);
        vertex(consumer, matrix, x0, y1, z0, r, g, b, a, sprite.getU0(), sprite.getV1(), -nx, 0, -nz);
        vertex(consumer, matrix, x1, y1, z1, r, g, b, a, sprite.getU1(), sprite.getV1(), -nx, 0, -nz);
        vertex(consumer, matrix, x1, y0, z1, r, g, b, a, sprite.getU1(), sprite.getV0(), -nx, 0, -nz);
        vertex(consumer, matrix, x0, y0, z0, r, g, b, a, sprite.getU0(), sprite.getV0(), -nx, 0, -nz);
    }

    /**
     * Every vertex is full-bright, so scene lighting never darkens the water.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z,
                               int r, int g, int b, int a, float u, float v, float nx, float ny, float nz) {
        consumer.addVertex(matrix, x, y, z)
            .setColor(r, g, b, a)
            .setUv(u, v)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(nx, ny, nz);
    }

    /**
     * One line segment as two vertices, both with an upward normal.
     */
    private static void line(PoseStack poseStack, VertexConsumer consumer, float x0, float y0, float z0,
                             float x1, float y1, float z1, int r, int g, int b, int a) {
        consumer.addVertex(poseStack.last(), x0, y0, z0)
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), 0, 1, 0);
        consumer.addVertex(poseStack.last(), x1, y1, z1)
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), 0, 1, 0);
    }

    /**
     * Fixed fallback colour used only when no level is loaded.
     */
    private static int waterColor(Level level, BlockPos pos) {
        if (level == null) {
            return 0x3F76E4;
        }
        return level.getBiome(pos).value().getWaterColor();
    }

    /**
     * Height of the walkable surface top at this position, narrowed to float.
     */
    private static float visualSurfaceTop(Level level, BlockPos pos) {
        return (float) SurfaceTop.surfaceTop(level, pos);
    }

    /**
     * A surface water can rest on: not air, not leaves, not fluid, and with a collision shape.
     */
    private static boolean canRenderWaterOn(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir()
            && !state.is(BlockTags.LEAVES)
            && state.getFluidState().isEmpty()
            && !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A fluid block qualifies when open above. A solid block qualifies when the block above is
     * loaded, holds no fluid and has no collision. Unloaded positions or a null level never
     * qualify.
     */
    private static boolean isRenderableWaterOrigin(Level level, BlockPos pos) {
        if (level == null || !level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) {
            return isOpenRenderableWaterTarget(level, pos);
        }
        if (!canRenderWaterOn(level, pos)) {
            return false;
        }
        BlockPos above = pos.above();
        if (!level.hasChunkAt(above)) {
            return false;
        }
        BlockState aboveState = level.getBlockState(above);
        return aboveState.getFluidState().isEmpty() && aboveState.getCollisionShape(level, above).isEmpty();
    }

    /**
     * Open means the block above is loaded and has no collision shape.
     */
    private static boolean isOpenRenderableWaterTarget(Level level, BlockPos pos) {
        BlockPos above = pos.above();
        return level.hasChunkAt(above) && level.getBlockState(above).getCollisionShape(level, above).isEmpty();
    }

    /**
     * Cells in the snapshot rise by max(level, inflow) times the max height, except pure puddles,
     * which stay flat. Cells absent from the snapshot borrow the source level times 0.2, capped at
     * 0.16. With max height 0.2 and source level 0.5 that gives 0.02.
     */
    private static float streamSurfaceRise(BlockPos pos, WaterData sourceData) {
        WaterData data = RainfallClientState.INSTANCE.get(pos.asLong());
        float level;
        if (data == null) {
            level = Math.min(0.16F, sourceData.level * 0.20F);
        } else {
            boolean puddleOnly = (data.flags & WaterData.FLAG_PUDDLE) != 0 && (data.flags & WaterData.FLAG_BASIN) == 0;
            if (puddleOnly) {
                return 0.0F;
            }
            level = Math.max(data.level, data.debugInflow);
        }
        return Math.min(RainfallConfigManager.get().maxVisualWaterHeight, Math.max(0.0F, level) * RainfallConfigManager.get().maxVisualWaterHeight);
    }

    private static float signedNoise(BlockPos pos, int salt) {
        int hash = pos.getX() * 73428767 ^ pos.getY() * 912271 ^ pos.getZ() * 42317861 ^ salt * 374761393;
        hash ^= hash >>> 13;
        hash *= 1274126177;
        hash ^= hash >>> 16;
        return ((hash & 65535) / 32767.5F) - 1.0F;
    }

    /**
     * Null data maps to the same "no target" marker as an unset target.
     */
    private static long packedFlowTarget(WaterData data) {
        if (data == null) {
            return Long.MIN_VALUE;
        }
        return data.flowTarget;
    }

    /**
     * Needs streams enabled and a flow target. It then passes if any one combination of
     * FLAG_STREAM, flux, corridor strength or path age reaches its matching minimum progress.
     */
    private static boolean isRenderableStream(WaterData data) {
        if (!RainfallConfigManager.get().enableStreams) {
            return false;
        }
        if (packedFlowTarget(data) == Long.MIN_VALUE) {
            return false;
        }
        // Example: flux 0.5 with progress 0.03 passes the second rule even without FLAG_STREAM.
        return ((data.flags & WaterData.FLAG_STREAM) != 0 && data.streamProgress > 0.055F)
            || (data.streamFlux > 0.42F && data.streamProgress > 0.025F)
            || (data.corridorStrength > 0.22F && data.streamProgress > 0.085F)
            || (data.pathAge > 0 && data.streamProgress > 0.035F
                && (data.streamFlux > 0.18F || data.corridorStrength > 0.08F));
    }

    /**
     * Checks if the surface top of the adjacent position is close enough to the source
     * that a connected puddle should extend toward it. Returns the neighbor's position
     * if renderable, or {@code null} otherwise.
     */
    private static BlockPos findPuddleNeighborSurface(Level level, BlockPos source, BlockPos adjacent) {
        if (level == null || !level.hasChunkAt(source)) {
            return null;
        }
        float sourceTop = visualSurfaceTop(level, source);
        // Checks one above down to two below the neighbour and returns the first qualifying cell.
        // Cells shallower than 0.022, pure streams, and cells that are neither puddle nor basin
        // with area under 0.028 are skipped. A candidate must sit within 0.18 of the source's
        // surface top.
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos candidate = adjacent.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                continue;
            }
            WaterData n = RainfallClientState.INSTANCE.get(candidate.asLong());
            if (n == null || n.level < 0.022F) {
                continue;
            }
            boolean pureStream = (n.flags & WaterData.FLAG_STREAM) != 0
                && (n.flags & (WaterData.FLAG_PUDDLE | WaterData.FLAG_BASIN)) == 0;
            if (pureStream) {
                continue;
            }
            boolean secondaryWaterOnly = (n.flags & WaterData.FLAG_PUDDLE) == 0
                && (n.flags & WaterData.FLAG_BASIN) == 0
                && !(n.surfaceArea >= 0.028F);
            if (secondaryWaterOnly) {
                continue;
            }
            float heightDiff = Math.abs(visualSurfaceTop(level, candidate) - sourceTop);
            if (heightDiff <= 0.18F) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Builds the mesh only when something was written, and draws it only if the build returned a
     * mesh.
     */
    private static void drawBuiltBuffer(RenderType renderType, BufferBuilder builder, boolean hasVertices) {
        if (!hasVertices) {
            return;
        }
        MeshData mesh = builder.build();
        if (mesh != null) {
            renderType.draw(mesh);
        }
    }

    /**
     * Tells the caller which of the two builders received vertices.
     */
    private record RenderResult(boolean quads, boolean lines) {
    }

    /**
     * distSq is the squared distance from block centre to camera, used for sorting and fading.
     */
    private record RenderEntry(BlockPos pos, WaterData data, double distSq) {
    }

    /**
     * depth is the number of steps from the source, compared with maxSteps.
     */
    private record RenderRouteNode(BlockPos pos, float cost, float estimated, int depth) {
    }

    /**
     * Counts neighbours with FLAG_POTENTIAL_STREAM that target this cell directly, or whose cached
     * path's first hop is this cell. The boost is 0.18 times their summed widths, plus a merge bonus when
     * two or more contribute and flux exceeds 0.8, capped at 0.08. Two neighbours of width 0.05
     * give 0.018.
     */
    private static float getMergeBoost(Level level, BlockPos position, WaterData data) {
        if (level == null) {
            return 0.0f;
        }

        int contributorCount = 0;
        float connectedWidth = 0.0f;

        for (Direction dir : HORIZONTAL) {
            BlockPos neighborPos = position.relative(dir);
            WaterData neighborData = RainfallClientState.INSTANCE.get(neighborPos.asLong());

            if (neighborData != null && (neighborData.flags & WaterData.FLAG_POTENTIAL_STREAM) != 0) {
                long neighborTarget = packedFlowTarget(neighborData);

                if (neighborTarget != Long.MIN_VALUE) {
                    BlockPos targetPos = BlockPos.of(neighborTarget);

                    // A neighbour that targets this cell directly is counted once and its cached
                    // path is not checked.
                    if (targetPos.equals(position)) {
                        contributorCount++;
                        connectedWidth += streamLikeWidth(neighborData);
                        continue;
                    }
                }

                List<BlockPos> neighborPath = neighborData.cachedPath;
                if (neighborPath != null && neighborPath.size() >= 2) {
                    BlockPos neighborSource = neighborPath.get(0);
                    if (neighborSource.equals(neighborPos) && neighborPath.size() > 1) {
                        BlockPos nextHop = neighborPath.get(1);
                        if (nextHop.equals(position)) {
                            contributorCount++;
                            connectedWidth += streamLikeWidth(neighborData);
                        }
                    }
                }
            }
        }

        float boost = connectedWidth * 0.18f;

        if (contributorCount >= 2 && data.streamFlux > 0.80f) {
            boost += 0.018f + data.streamFlux * 0.003f;
        }

        // Whatever the contributors, the boost never exceeds 0.08.
        return Math.min(0.08f, boost);
    }

    /**
     * Weak non-stream cells count as zero. A positive explicit width is used directly. Otherwise a
     * smaller variant of the stream width formula is capped at 0.055 + 0.18 * area. Area 0.5,
     * level 0.5 and no flux give about 0.0183.
     */
    private static float streamLikeWidth(WaterData data) {
        if (data == null
            || (data.streamFlux <= 0.10f && data.streamProgress <= 0.02f && (data.flags & WaterData.FLAG_STREAM) == 0)) {
            return 0.0F;
        }
        if (data.streamWidth > 0.0F) {
            return data.streamWidth;
        }
        float f = Math.max(0.03F, Math.min(1.0F, data.surfaceArea));
        float foot = 0.22F + 0.78F * (float) Math.pow(f, 0.58F);
        return Math.min(0.055F + f * 0.18F,
            0.0028F + f * 0.022F + data.level * 0.012F * foot + Math.min(0.1F, data.streamFlux * 0.008F) * foot);
    }
}
