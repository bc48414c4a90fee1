/*
 * Turns the client's cached water cells into a list of puddle quads for rendering. It reads cells
 * from RainfallClientState.snapshotEntries and keeps only those with the puddle flag that lie
 * within the given squared distance of the camera. For each kept cell it derives the inset, alpha
 * and a shared ripple phase from the water level, then returns the nearest cells first, capped at
 * MAX_QUADS. When puddles are disabled in config, it returns an empty list.
 */
package de.solvolor.rainfall.common.client;

import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.simulation.SurfaceTop;
import de.solvolor.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Builds puddle quads around the camera from cached water state.
 */
public final class PuddleMeshBuilder {
	private static final float Y_OFFSET = 0.0125F;
	private static final int MAX_QUADS = 600;

	private PuddleMeshBuilder() {
	}

	public static List<PuddleQuad> buildVisibleQuads(double cameraX, double cameraY, double cameraZ, int maxSquaredDistance) {
		if (!RainfallConfigManager.get().enablePuddles) {
			return List.of();
		}

		Level level = Minecraft.getInstance().level;
		List<PuddleQuad> quads = new ArrayList<>();
		// One frame every 80 ms, so ripple below cycles through 16 steps every 1280 ms. Every quad
		// in one call gets the same phase.
		long animationFrame = System.currentTimeMillis() / 80L;
		List<QuadEntry> nearQuads = new ArrayList<>();
		for (Long2ObjectMap.Entry<WaterData> entry : RainfallClientState.INSTANCE.snapshotEntries()) {
			BlockPos pos = BlockPos.of(entry.getLongKey());
			WaterData data = entry.getValue();
			// Only cells with FLAG_PUDDLE set get a quad.
			if ((data.flags & WaterData.FLAG_PUDDLE) == 0) {
				continue;
			}

			double dx = (pos.getX() + 0.5D) - cameraX;
			double dy = (pos.getY() + 0.5D) - cameraY;
			double dz = (pos.getZ() + 0.5D) - cameraZ;
			double distSq = dx * dx + dy * dy + dz * dz;
			if (distSq > maxSquaredDistance) {
				continue;
			}

			// Deeper water shrinks the inset and raises opacity. For level 0.5, inset = max(0.06,
			// 0.15) = 0.15 and alpha = min(0.82, 0.49) = 0.49. At level 1.0 the inset reaches its
			// floor of 0.06 and alpha is 0.80.
			float inset = Math.max(0.06F, 0.24F - data.level * 0.18F);
			float alpha = Math.min(0.82F, 0.18F + data.level * 0.62F);
			float ripple = (animationFrame % 16) / 16.0F;
			// Without a loaded level, the quad sits on the block's top face.
			float surfaceY = level != null ? (float) SurfaceTop.surfaceTop(level, pos) : pos.getY() + 1.0F;
			nearQuads.add(new QuadEntry(pos, inset, alpha, ripple, (data.flags & WaterData.FLAG_BASIN) != 0, surfaceY, distSq));
		}

		// Sorting before the cap keeps the MAX_QUADS cells closest to the camera and drops the
		// farthest ones.
		nearQuads.sort(Comparator.comparingDouble(e -> e.distSq));
		int count = Math.min(nearQuads.size(), MAX_QUADS);
		for (int i = 0; i < count; i++) {
			QuadEntry e = nearQuads.get(i);
			quads.add(new PuddleQuad(e.pos, e.inset, e.alpha, e.ripple, e.basin, e.surfaceY));
		}

		return quads;
	}

	private static final record QuadEntry(BlockPos pos, float inset, float alpha, float ripple, boolean basin, float surfaceY, double distSq) {
	}

	public static final record PuddleQuad(BlockPos pos, float inset, float alpha, float ripple, boolean basin, float surfaceY) {
		public float y() {
			// Lifts the quad slightly above the surface. Basin quads are raised a further 0.006 so
			// they draw above ordinary puddles at the same height.
			return surfaceY + Y_OFFSET + (basin ? 0.006F : 0.0F);
		}
	}
}
