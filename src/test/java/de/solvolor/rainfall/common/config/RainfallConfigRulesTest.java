/*
 * Checks the rules that keep Rainfall's settings valid: clamp() pulls fields back into range,
 * RainfallConfigManager.setValue parses text by field type, load(dir) reads or writes
 * rainfall.json and clamps what it reads, and RainfallQualityProfiles applies and detects named
 * profiles. RainfallConfigManager is used through static calls, so its state carries over between
 * tests, and each test that relies on it calls load first.
 */
package de.solvolor.rainfall.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solvolor.rainfall.common.config.RainfallQualityProfiles.Profile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RainfallConfigRulesTest {
    /**
     * JUnit gives each test method a new empty folder, so load(dir) finds no rainfall.json unless
     * the test has written one.
     */
    @TempDir
    Path dir;

    @Test
    void clampHoldsEachKindOfValueInItsRange() {
        // Each field is pushed past one edge of its range: puddleAmount 2.0 is cut to 1.0,
        // renderDistance 1 is lifted to 24, maxRenderedCells 99999 is cut to 1600,
        // asyncWorkerCount -1 becomes 0, and a null profile id becomes custom.
        RainfallConfig config = new RainfallConfig();
        config.qualityProfile = null;
        config.puddleAmount = 2.0F;
        config.puddleSpillLevel = 0.0F;
        config.renderDistance = 1;
        config.maxRenderedCells = 99999;
        config.asyncWorkerCount = -1;
        // A reduced radius of 50 ends at 96, equal to the clamped full-quality radius, so it is
        // not left below it.
        config.fullQualityRadius = 100;
        config.reducedQualityRadius = 50;
        config.clamp();
        assertEquals("custom", config.qualityProfile);
        assertEquals(1.0F, config.puddleAmount);
        assertEquals(0.08F, config.puddleSpillLevel);
        assertEquals(24, config.renderDistance);
        assertEquals(1600, config.maxRenderedCells);
        assertEquals(0, config.asyncWorkerCount);
        assertEquals(96, config.fullQualityRadius);
        assertEquals(96, config.reducedQualityRadius);
    }

    @Test
    void setValueParsesEachTypeMarksCustomAndRefusesBadInput() {
        RainfallConfigManager.load(dir);
        // Text comes back normalised: padding and upper case are accepted for booleans, and a
        // float may carry an F suffix.
        assertEquals("true", RainfallConfigManager.setValue("enableDebugView", " TRUE "));
        assertEquals("30", RainfallConfigManager.setValue("renderDistance", "30"));
        assertEquals("0.25", RainfallConfigManager.setValue("puddleAmount", "0.25F"));
        assertEquals("custom", RainfallConfigManager.get().qualityProfile);

        // Unknown keys, unknown profile ids and text that is not valid for the field's type all
        // throw; the misspelt ture is refused rather than read as false, and enableDrips keeps its
        // value.
        assertThrows(IllegalArgumentException.class, () -> RainfallConfigManager.setValue("noSuchKey", "1"));
        assertThrows(IllegalArgumentException.class, () -> RainfallConfigManager.setValue("qualityProfile", "fancy"));
        assertThrows(IllegalArgumentException.class, () -> RainfallConfigManager.setValue("enableDrips", "ture"));
        assertThrows(IllegalArgumentException.class, () -> RainfallConfigManager.setValue("renderDistance", "far"));
        assertThrows(IllegalArgumentException.class, () -> RainfallConfigManager.getValue("noSuchKey"));
        assertTrue(RainfallConfigManager.get().enableDrips);
    }

    @Test
    void loadWritesDefaultsForMissingOrEmptyFilesAndClampsStoredValues() throws IOException {
        Path file = dir.resolve("rainfall.json");
        // With no file, load writes the defaults, where renderDistance is 42; an empty file also
        // loads as defaults.
        RainfallConfigManager.load(dir);
        assertTrue(Files.readString(file).contains("\"renderDistance\": 42"));

        Files.writeString(file, "");
        RainfallConfigManager.load(dir);
        assertEquals(42, RainfallConfigManager.get().renderDistance);

        // Stored values outside their range are clamped on load (500 to 64, -1 to 0), and the file
        // is rewritten with them plus the keys it lacked.
        Files.writeString(file, "{\"renderDistance\": 500, \"flowSpeed\": -1}");
        RainfallConfigManager.load(dir);
        assertEquals(64, RainfallConfigManager.get().renderDistance);
        assertEquals(0.0F, RainfallConfigManager.get().flowSpeed);
        assertTrue(Files.readString(file).contains("\"renderDistance\": 64"));
        assertTrue(Files.readString(file).contains("\"enableDrips\": true"));
    }

    @Test
    void activeProfileRelabelsDetectedValuesButKeepsAnExplicitCustom() throws IOException {
        Path file = dir.resolve("rainfall.json");
        // FANCY names no profile and the values are the defaults, so DEFAULT is detected and the
        // stored id is rewritten; an explicit custom is kept.
        Files.writeString(file, "{\"qualityProfile\": \"FANCY\"}");
        RainfallConfigManager.load(dir);
        assertEquals(Profile.DEFAULT, RainfallConfigManager.activeProfile());
        assertEquals("default", RainfallConfigManager.get().qualityProfile);

        Files.writeString(file, "{\"qualityProfile\": \"custom\"}");
        RainfallConfigManager.load(dir);
        assertEquals(Profile.CUSTOM, RainfallConfigManager.activeProfile());
    }

    @Test
    void profilesApplyTheirValuesAndDetectionLooksOnlyAtUserFacingOnes() {
        RainfallConfig config = new RainfallConfig();
        config.flowSpeed = 0.2F;
        RainfallQualityProfiles.apply(config, Profile.PERFORMANCE);
        assertEquals(30, config.renderDistance);
        assertEquals(0.2F, config.flowSpeed);
        assertEquals(RainfallQualityProfiles.spreadRate(0.30F), config.puddleSpreadRate);
        assertEquals(Profile.PERFORMANCE, RainfallQualityProfiles.detect(config));

        // detect ignores maxActiveCellsPerTick, so PERFORMANCE stays, but it compares enableDrips,
        // so turning that off gives CUSTOM.
        config.maxActiveCellsPerTick = 999;
        assertEquals(Profile.PERFORMANCE, RainfallQualityProfiles.detect(config));
        config.enableDrips = false;
        assertEquals(Profile.CUSTOM, RainfallQualityProfiles.detect(config));

        RainfallQualityProfiles.apply(config, Profile.CUSTOM);
        assertEquals("custom", config.qualityProfile);
        assertFalse(config.enableDrips);
        assertEquals(Profile.CUSTOM, Profile.fromId("unknown"));
    }
}
