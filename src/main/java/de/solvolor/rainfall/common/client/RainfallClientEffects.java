/*
 * Drives client-side water feedback each tick. It first advances the simulation around the player.
 * It then rolls splash particles on puddle cells and drip particles on drip cells from the cached
 * snapshot. Weather intensity, the config multipliers and distance to the player scale both the
 * chances and the per-tick particle cap. With no level or player, both the client snapshot and the
 * simulation are cleared instead.
 */
package de.solvolor.rainfall.common.client;

import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.simulation.RainfallSimulationManager;
import de.solvolor.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Client-side particle feedback derived from last simulation snapshot.
 */
public final class RainfallClientEffects {
	private RainfallClientEffects() {
	}

	public static void clientTick(Minecraft minecraft) {
		Level level = minecraft.level;
		if (level == null || minecraft.player == null) {
			RainfallClientState.INSTANCE.clear();
			RainfallSimulationManager.INSTANCE.clear();
			return;
		}

		// The simulation runs before the particle pass, so the snapshot read below can reflect
		// this tick.
		RainfallSimulationManager.INSTANCE.clientTick(level, minecraft.player.blockPosition());

		RainfallConfig config = RainfallConfigManager.get();
		float ri = RainfallSimulationManager.precipitationIntensity01(level);
		float intensityMultiplier = Math.max(0.15F, config.rainIntensityMultiplier);
		float weatherWeight = Mth.clamp(ri * intensityMultiplier, 0.0F, 2.5F);
		float particleWeight = 0.30F + config.particleAmount * 0.70F;
		// For example, intensity 1, multiplier 1 and particleAmount 1 give round(34 × 1.0) = 34.
		// The largest weather weight, 2.5, gives 80.5, which is clamped to 48.
		int maxParticles = Mth.clamp(Math.round((3.0F + weatherWeight * 31.0F) * particleWeight), 1, 48);
		// Particle range follows the render distance but is kept between 20 and 48 blocks.
		double particleDistance = Math.min(48.0D, Math.max(20.0D, config.renderDistance));
		double particleDistanceSquared = particleDistance * particleDistance;
		RandomSource random = level.random;
		int spawned = 0;
		// Cells are visited in map order, not by distance, so once the cap is reached the
		// remaining cells get nothing this tick.
		for (Long2ObjectMap.Entry<WaterData> entry : RainfallClientState.INSTANCE.snapshotEntries()) {
			if (spawned >= maxParticles) {
				break;
			}
			BlockPos pos = BlockPos.of(entry.getLongKey());
			WaterData data = entry.getValue();
			double distanceSquared = minecraft.player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D);
			if (distanceSquared > particleDistanceSquared) {
				continue;
			}
			// Falls linearly to 0.45 at the edge of the range, which matches the clamp floor
			// below.
			float distanceWeight = 1.0F - (float) (Math.sqrt(distanceSquared) / particleDistance) * 0.55F;
			float chanceWeight = particleWeight * Mth.clamp(distanceWeight, 0.45F, 1.0F);
			// For level 0.5, intensity 1, multiplier 1 and chanceWeight 1, the chance is (0.05 +
			// 0.085) × 1 × 1 × 1 = 0.135.
			float splashChance = (0.05F + data.level * 0.17F) * (0.18F + 0.82F * ri) * Math.min(1.3F, intensityMultiplier) * chanceWeight;
			if (config.enablePuddles && (data.flags & WaterData.FLAG_PUDDLE) != 0 && random.nextFloat() < splashChance) {
				level.addParticle(ParticleTypes.SPLASH, pos.getX() + random.nextDouble(), pos.getY() + 1.015D, pos.getZ() + random.nextDouble(), 0.0D, 0.01D, 0.0D);
				spawned++;
			}
			// Drips need FLAG_DRIP and a separate roll. One cell can spawn both a splash and a drip,
			// so a tick can end one above maxParticles.
			float dripChance = (0.06F + data.level * 0.12F) * (0.22F + 0.78F * ri) * Math.min(1.2F, intensityMultiplier) * chanceWeight;
			if (config.enableDrips && (data.flags & WaterData.FLAG_DRIP) != 0 && random.nextFloat() < dripChance) {
				level.addParticle(ParticleTypes.DRIPPING_WATER, pos.getX() + random.nextDouble(), pos.getY() + 0.35D + random.nextDouble() * 0.55D, pos.getZ() + random.nextDouble(), 0.0D, -0.03D, 0.0D);
				spawned++;
			}
		}
	}
}
