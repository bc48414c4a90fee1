/*
 * Draws four text panels in the screen corners while the debug view is on and both a level and a
 * player exist. Top-left shows precipitation counters, top-right simulation counts, bottom-left
 * surface and stream-building counters, and bottom-right the cached water cell for the block under
 * the crosshair. drawSatellite sizes each panel to its widest line and anchors it to a corner,
 * with right and bottom anchors measured from the panel's far edge. The overlay only reads
 * RainfallClientState, the config and the precipitation intensity; it changes no state.
 */
package de.solvolor.rainfall.common.client;

import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.simulation.RainfallSimulationManager;
import de.solvolor.rainfall.common.simulation.WaterData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Debug-Info in den Bildschirm-Ecken (nur wenn {@code enableDebugView} aktiv ist).
 */
public final class RainfallDebugHudOverlay {

    private static final int TEXT = 0xFFE8F0FF;
    private static final int PANEL = 0x88001020;

    private RainfallDebugHudOverlay() {
    }

    public static void render(GuiGraphics graphics) {
        // isDebugViewEnabled reads the same config flag, so both checks test one condition.
        if (!RainfallConfigManager.get().enableDebugView || !RainfallDebugControls.isDebugViewEnabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null || mc.player == null) {
            return;
        }

        Font font = mc.font;
        int sw = graphics.guiWidth();
        int sh = graphics.guiHeight();
        int pad = 4;
        // Bottom panels are anchored 72 GUI pixels above the bottom edge instead of at it.
        int bottomLift = 72;

        RainfallClientState.RainfallDebugStats stats = RainfallClientState.INSTANCE.stats();
        RainfallClientState st = RainfallClientState.INSTANCE;
        // Intensity for the current level, shown with two decimals next to the simulation's rain
        // level.
        float ri = RainfallSimulationManager.precipitationIntensity01(level);

        String[] tl = {
                "Rainfall · Niederschlag",
                String.format("regen=%s spieler=%d ri=%.2f rainLv=%.2f",
                        stats.raining(), stats.activePlayers(), ri, stats.rainLevel()),
                String.format("samples=%d seeded=%d", stats.rainSamples(), stats.rainSeededCells()),
        };
        String[] tr = {
                "Rainfall · Simulation",
                String.format("treffer=%d blockiert=%d simCells=%d",
                        stats.rainEligibleSamples(), stats.rainBlockedSamples(), stats.simulatedCells()),
                String.format("wasser=%d cache=%d", stats.waterCells(), st.size()),
        };
        String[] bl = {
                "Rainfall · Oberfläche",
                String.format("streams=%d becken=%d tick=%d", stats.streamCells(), stats.basinCells(), stats.simulationGameTime()),
                String.format("pfützenVis=%d pfadVis=%d", st.puddleCount(), st.debugPathCount()),
                String.format("quellen=%d ziele=%d abgelehnt=%d",
                        st.streamSourcesChecked(), st.streamTargetsFound(), st.streamTargetsRejected()),
                String.format("gebaut=%d abgelehntP=%d", st.streamPathsBuilt(), st.streamPathsRejected()),
                String.format("segs=%d nachb=%d diag=%d loop=%d",
                        st.streamSegmentsRendered(), st.rejectReasonNeighbor(), st.rejectReasonDiagonal(), st.rejectReasonLoop()),
        };
        String[] br = buildTargetDebugPanel(mc);

        // The right-hand panels use sw - pad as their right edge, and the bottom panels use sh -
        // bottomLift as their bottom edge.
        drawSatellite(graphics, font, tl, pad, pad, false, false);
        drawSatellite(graphics, font, tr, sw - pad, pad, true, false);
        drawSatellite(graphics, font, bl, pad, sh - bottomLift, false, true);
        drawSatellite(graphics, font, br, sw - pad, sh - bottomLift, true, true);
    }

    private static void drawSatellite(
            GuiGraphics g,
            Font font,
            String[] lines,
            int anchorX,
            int anchorY,
            boolean alignRight,
            boolean anchorBottom) {
        // Each line takes one pixel more than the font's line height; with a line height of 9 and
        // three lines, lineH is 10 and boxH is 3 * 10 + 4 = 34.
        int lineH = font.lineHeight + 1;
        int maxW = 0;
        for (String line : lines) {
            maxW = Math.max(maxW, font.width(line));
        }
        // Three pixels of padding on each side of the widest line, matching the x + 3 and x + boxW
        // - 3 text offsets below.
        int boxW = maxW + 6;
        int boxH = lines.length * lineH + 4;

        // A right or bottom anchor marks the far edge of the box, so the box is shifted back by
        // its size; anchorX = sw - 4 with boxW = 120 gives x = sw - 124.
        int x = alignRight ? anchorX - boxW : anchorX;
        int y = anchorBottom ? anchorY - boxH : anchorY;

        g.fill(x, y, x + boxW, y + boxH, PANEL);
        int ty = y + 3;
        for (String line : lines) {
            // In right-aligned panels each line ends 3 pixels from the box's right edge, so
            // shorter lines are indented on the left.
            int tx = alignRight ? x + boxW - 3 - font.width(line) : x + 3;
            g.drawString(font, line, tx, ty, TEXT, true);
            ty += lineH;
        }
    }

    /**
     * Builds the bottom-right panel from the crosshair hit: a header, then either a no-block line,
     * a dry line, or five lines describing the found cell.
     */
    private static String[] buildTargetDebugPanel(Minecraft minecraft) {
        List<String> lines = new ArrayList<>();
        lines.add("Rainfall · Blickziel");
        // A BlockHitResult can still be of type MISS, so the type is checked as well as the class.
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            lines.add("kein Block");
            return lines.toArray(new String[0]);
        }

        BlockPos aim = hit.getBlockPos();
        // Client cells are keyed by BlockPos.asLong, the same packing that BlockPos.of reverses
        // for the flow target.
        WaterData data = RainfallClientState.INSTANCE.get(aim.asLong());
        BlockPos dataPos = aim;
        // Fall back to the cell directly below, then above the aimed block
        if (data == null) {
            BlockPos below = aim.below();
            WaterData dBelow = RainfallClientState.INSTANCE.get(below.asLong());
            if (dBelow != null) {
                data = dBelow;
                dataPos = below;
            } else {
                BlockPos above = aim.above();
                WaterData dAbove = RainfallClientState.INSTANCE.get(above.asLong());
                if (dAbove != null) {
                    data = dAbove;
                    dataPos = above;
                }
            }
        }
        // None of the three positions had a cell, so the aimed block itself is reported as dry.
        if (data == null) {
            lines.add(String.format("pos %d %d %d · trocken", aim.getX(), aim.getY(), aim.getZ()));
            return lines.toArray(new String[0]);
        }

        // The printed position is the cell actually found, which may be one block below or above
        // the aimed one.
        lines.add(String.format("zelle %d %d %d", dataPos.getX(), dataPos.getY(), dataPos.getZ()));
        lines.add(waterRoleLine(data));
        lines.add(String.format("l=%.2f fl=%.2f sp=%.2f fx=%.2f",
                data.level, data.surfaceArea, data.spillLevel, data.streamFlux));

        // debugTier 0 prints "full", 1 prints "reduced", and any other value prints "idle".
        String tier = data.debugTier == 0 ? "full" : data.debugTier == 1 ? "reduced" : "idle";
        lines.add(String.format("%s %s prog=%.2f kor=%.2f",
                tier, data.debugAsync ? "async" : "sync", data.streamProgress, data.corridorStrength));

        // Long.MIN_VALUE marks a missing flow target; a null cached path counts as length 0.
        if (data.flowTarget != Long.MIN_VALUE) {
            BlockPos ft = BlockPos.of(data.flowTarget);
            int pathLen = data.cachedPath != null ? data.cachedPath.size() : 0;
            lines.add(String.format("ziel=%d,%d,%d pfad=%d alter=%d",
                    ft.getX(), ft.getY(), ft.getZ(), pathLen, data.pathAge));
        } else {
            lines.add("kein ziel");
        }

        return lines.toArray(new String[0]);
    }

    /**
     * Lists every role flag set in a fixed order (basin, puddle, stream, potential stream,
     * waterfall, river feed, drip), then "ziel" if either target is set. Puddle and stream give
     * "rolle: pfütze bach". With nothing set it shows "film". The trim drops the trailing space.
     */
    private static String waterRoleLine(WaterData d) {
        StringBuilder b = new StringBuilder("rolle: ");
        int n = 0;
        if ((d.flags & WaterData.FLAG_BASIN) != 0) {
            // The enclosed-cell count is shown in parentheses only when it is positive, e.g.
            // "becken(12)".
            if (d.basinEnclosedCells > 0) {
                b.append("becken(").append(d.basinEnclosedCells).append(") ");
            } else {
                b.append("becken ");
            }
            n++;
        }
        if ((d.flags & WaterData.FLAG_PUDDLE) != 0) {
            b.append("pfütze ");
            n++;
        }
        if ((d.flags & WaterData.FLAG_STREAM) != 0) {
            b.append("bach ");
            n++;
        }
        if ((d.flags & WaterData.FLAG_POTENTIAL_STREAM) != 0) {
            b.append("ablauf ");
            n++;
        }
        if ((d.flags & WaterData.FLAG_WATERFALL) != 0) {
            b.append("sturz ");
            n++;
        }
        if ((d.flags & WaterData.FLAG_RIVER_FEED) != 0) {
            b.append("see ");
            n++;
        }
        if ((d.flags & WaterData.FLAG_DRIP) != 0) {
            b.append("tropf ");
            n++;
        }
        if (d.flowTarget != Long.MIN_VALUE || d.debugFlowTarget != Long.MIN_VALUE) {
            b.append("ziel ");
            n++;
        }
        if (n == 0) {
            b.append("film");
        }
        return b.toString().trim();
    }
}
