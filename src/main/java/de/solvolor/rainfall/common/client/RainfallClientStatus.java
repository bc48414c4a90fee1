/*
 * Builds readable status text about the client-side rainfall state from counters on the shared
 * RainfallClientState singleton, a stats snapshot taken from it, and the player's block position
 * and dimension. formatStatusLines gives a multi-line report that statusChat wraps into one chat
 * component, while formatStatusOneLine packs a smaller set of counters into one compact line. The
 * version in the report header is read once from a bundled text resource and cached in a static
 * field.
 */
package de.solvolor.rainfall.common.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class RainfallClientStatus {

    /**
     * Cached version text: null until the first bundledVersion call, afterwards either the trimmed
     * resource text or "dev".
     */
    private static String bundledVersion;

    private RainfallClientStatus() {
    }

    /**
     * Computes the version on the first call and returns the cached value on every later call, so
     * the resource is read at most once per successful caching.
     */
    private static String bundledVersion() {
        if (bundledVersion != null) {
            return bundledVersion;
        }
        try (InputStream in = RainfallClientStatus.class.getResourceAsStream("/rainfall_version.txt")) {
            // getResourceAsStream returns null when the resource is not on the classpath; that
            // case is cached as "dev" too.
            if (in == null) {
                bundledVersion = "dev";
                return bundledVersion;
            }
            String raw = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            // Blank text, or text still holding an unsubstituted "${" template token, is treated
            // as having no version.
            bundledVersion = raw.isEmpty() || raw.contains("${") ? "dev" : raw;
        } catch (IOException e) {
            // A read failure also caches "dev", so it is not retried on later calls.
            bundledVersion = "dev";
        }
        return bundledVersion;
    }

    public static Component statusChat(Minecraft minecraft) {
        return Component.literal(formatStatusLines(minecraft));
    }

    public static String formatStatusLines(Minecraft minecraft) {
        RainfallClientState st = RainfallClientState.INSTANCE;
        RainfallClientState.RainfallDebugStats stats = st.stats();
        // With no player the position prints as 0 0 0, and with no level the dimension prints as
        // "?".
        BlockPos p = minecraft.player != null
                ? minecraft.player.blockPosition()
                : BlockPos.ZERO;
        String dim = minecraft.level != null ? minecraft.level.dimension().location().toString() : "?";
        // Lines are joined with "\n"; RainfallDebugControls splits on the same character to send
        // each line as its own chat message.
        return String.join("\n",
                "Rainfall (client) " + bundledVersion(),
                String.format("  raining=%s rainLevel=%.3f lastRain=%.3f",
                        stats.raining(), stats.rainLevel(), st.lastRainLevel()),
                String.format("  cells=%d puddles=%d streams=%d debugPaths=%d cache=%d",
                        stats.waterCells(), st.puddleCount(), st.streamCount(), st.debugPathCount(), st.size()),
                String.format("  simCells=%d simTick=%d", stats.simulatedCells(), stats.simulationGameTime()),
                String.format("  radiusChunks=%d fpsBudget=%s players=%d",
                        st.simulationRadiusChunks(), st.fpsBudgetMode(), stats.activePlayers()),
                "--- Stream Debug ---",
                String.format("  sourcesChecked=%d targetsFound=%d targetsRejected=%d",
                        st.streamSourcesChecked(), st.streamTargetsFound(), st.streamTargetsRejected()),
                String.format("  pathsBuilt=%d pathsRejected=%d segmentsRendered=%d",
                        st.streamPathsBuilt(), st.streamPathsRejected(), st.streamSegmentsRendered()),
                "--- Reject Reasons ---",
                String.format("  neighbor=%d diagonal=%d loop=%d invalidPath=%d tooShort=%d",
                        st.rejectReasonNeighbor(), st.rejectReasonDiagonal(), st.rejectReasonLoop(),
                        st.rejectReasonInvalidPath(), st.rejectReasonTooShort()),
                String.format("  dim=%s pos=%d %d %d", dim, p.getX(), p.getY(), p.getZ()));
    }

    /**
     * Here "cells" is the cache size st.size(), while the multi-line report labels
     * stats.waterCells() as cells and st.size() as cache; rain level is shown with two decimals
     * instead of three.
     */
    public static String formatStatusOneLine(Minecraft minecraft) {
        RainfallClientState st = RainfallClientState.INSTANCE;
        RainfallClientState.RainfallDebugStats stats = st.stats();
        BlockPos p = minecraft.player != null
                ? minecraft.player.blockPosition()
                : BlockPos.ZERO;
        return String.format("RFcl | rain=%s rl=%.2f cells=%d p=%d s=%d src=%d tgt=%d rej=%d r=%dch %s @ %d,%d,%d",
                stats.raining(), stats.rainLevel(), st.size(), st.puddleCount(), st.streamCount(),
                st.streamSourcesChecked(), st.streamTargetsFound(), st.streamTargetsRejected(),
                st.simulationRadiusChunks(), st.fpsBudgetMode(),
                p.getX(), p.getY(), p.getZ());
    }
}
