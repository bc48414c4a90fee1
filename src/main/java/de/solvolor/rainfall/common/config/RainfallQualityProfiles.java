/*
 * Defines three named presets that each set the amount sliders, render limits and per-tick
 * budgets, and writes them into a config. It also works backward from a config's values to the
 * preset they match. Detection rebuilds each preset on a fresh config with apply and compares the
 * result, so editing a preset's table also changes what is detected. Small helpers map a 0..1
 * amount to sample counts, budgets and rates.
 */
package de.solvolor.rainfall.common.config;

import java.util.Locale;

public final class RainfallQualityProfiles {
    /**
     * Tolerance for comparing float amounts, so values that went through JSON or arithmetic still
     * match a preset.
     */
    private static final float EPSILON = 0.001F;

    private RainfallQualityProfiles() {}

    public enum Profile {
        FANCY,
        DEFAULT,
        PERFORMANCE,
        CUSTOM;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Case-insensitive, so "Fancy" resolves to FANCY; null or any unmatched text gives CUSTOM
         * instead of an exception.
         */
        public static Profile fromId(String id) {
            if (id == null) {
                return CUSTOM;
            }
            try {
                return Profile.valueOf(id.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return CUSTOM;
            }
        }
    }

    /**
     * CUSTOM only relabels the config. Named presets overwrite their fields, and every field a
     * preset does not set keeps its current value. clamp runs afterwards in both cases.
     */
    public static void apply(RainfallConfig config, Profile profile) {
        switch (profile) {
            case FANCY -> applyValues(config, profile, 0.74F, 0.70F, 0.68F, 0.72F, 52, 1250, 360, 22, 45);
            case DEFAULT -> applyValues(config, profile, 0.50F, 0.50F, 0.50F, 0.50F, 42, 900, 240, 14, 32);
            case PERFORMANCE -> applyValues(config, profile, 0.28F, 0.28F, 0.30F, 0.22F, 30, 520, 150, 9, 16);
            case CUSTOM -> config.qualityProfile = Profile.CUSTOM.id();
        }
        config.clamp();
    }

    /**
     * The two rates are derived from the growth amount. DEFAULT's 0.50 gives spreadRate 0.012 +
     * 0.5 × 0.040 = 0.032 and growthRate 0.010 + 0.5 × 0.045 = 0.0325.
     */
    private static void applyValues(
            RainfallConfig config,
            Profile profile,
            float puddles,
            float rivulets,
            float growth,
            float particles,
            int renderDistance,
            int renderedCells,
            int activeCells,
            int cellsPerChunk,
            int routeSearches
    ) {
        config.qualityProfile = profile.id();
        config.puddleAmount = puddles;
        config.rivuletAmount = rivulets;
        config.growthAmount = growth;
        config.particleAmount = particles;
        config.renderDistance = renderDistance;
        config.maxRenderedCells = renderedCells;
        config.maxActiveCellsPerTick = activeCells;
        config.maxActiveCellsPerChunk = cellsPerChunk;
        config.maxRouteSearchesPerTick = routeSearches;
        config.puddleSpreadRate = spreadRate(growth);
        config.visualPuddleGrowthRate = growthRate(growth);
        // Applying a preset turns the puddle, stream and drip switches on and debug view off.
        // Because detection compares these flags, disabling any of them makes the config custom.
        config.enablePuddles = true;
        config.enableStreams = true;
        config.enableDrips = true;
        config.enableDebugView = false;
    }

    /**
     * Tries FANCY, DEFAULT and PERFORMANCE in that order and returns the first match, building a
     * fresh config each time so earlier attempts leave no values behind.
     */
    public static Profile detect(RainfallConfig config) {
        for (Profile profile : new Profile[]{Profile.FANCY, Profile.DEFAULT, Profile.PERFORMANCE}) {
            RainfallConfig expected = new RainfallConfig();
            apply(expected, profile);
            if (matchesUserFacingValues(config, expected)) {
                return profile;
            }
        }
        return Profile.CUSTOM;
    }

    /**
     * Budgets, rates and the remaining simulation fields are not compared, so changing only those
     * keeps the detected preset.
     */
    private static boolean matchesUserFacingValues(RainfallConfig a, RainfallConfig b) {
        return close(a.puddleAmount, b.puddleAmount)
                && close(a.rivuletAmount, b.rivuletAmount)
                && close(a.growthAmount, b.growthAmount)
                && close(a.particleAmount, b.particleAmount)
                && a.renderDistance == b.renderDistance
                && a.maxRenderedCells == b.maxRenderedCells
                && a.enablePuddles == b.enablePuddles
                && a.enableStreams == b.enableStreams
                && a.enableDrips == b.enableDrips
                && a.enableDebugView == b.enableDebugView;
    }

    /**
     * Maps 0..1 to 4..20 samples, e.g. 0.5 gives round(4 + 8) = 12.
     */
    public static int visualRainSamples(float amount) {
        return Math.round(4.0F + clamp01(amount) * 16.0F);
    }

    /**
     * Maps 0..1 to 8..56, e.g. 0.5 gives 32.
     */
    public static int routeSearchBudget(float amount) {
        return Math.round(8.0F + clamp01(amount) * 48.0F);
    }

    public static float spreadRate(float amount) {
        return 0.012F + clamp01(amount) * 0.040F;
    }

    public static float growthRate(float amount) {
        return 0.010F + clamp01(amount) * 0.045F;
    }

    public static float clamp01(float amount) {
        return Math.max(0.0F, Math.min(1.0F, amount));
    }

    private static boolean close(float a, float b) {
        return Math.abs(a - b) <= EPSILON;
    }
}
