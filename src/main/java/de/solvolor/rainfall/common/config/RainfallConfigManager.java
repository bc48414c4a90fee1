/*
 * Keeps one process-wide active RainfallConfig together with the directory and file it came from.
 * It loads that config from rainfall.json with Gson, saves it back as pretty-printed JSON, and
 * lets callers list, read and change single fields by name through reflection. load records the
 * location that reload, saveActive and exportCurrent reuse; before any load they fall back to the
 * working directory. Every path that writes a file clamps first. Each edit by key also switches
 * the profile name to custom, so preset detection no longer claims a named profile.
 */
package de.solvolor.rainfall.common.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.solvolor.rainfall.common.Rainfall;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class RainfallConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced wholesale by load and resetDefaults, so callers should fetch it through get each
     * time rather than keep an old reference.
     */
    private static RainfallConfig active = new RainfallConfig();
    private static Path activeConfigDirectory;
    private static Path activeConfigPath;

    private RainfallConfigManager() {}

    public static RainfallConfig get() {
        return active;
    }

    /**
     * When the stored id resolves to custom, the values are not inspected at all. Otherwise the
     * values decide, and a match rewrites the stored id. If the values no longer fit any preset,
     * CUSTOM is returned while the stored id stays as it was. For example, "fancy" with
     * renderDistance changed from 52 to 40 reports CUSTOM but still stores "fancy".
     */
    public static RainfallQualityProfiles.Profile activeProfile() {
        if (RainfallQualityProfiles.Profile.fromId(active.qualityProfile) == RainfallQualityProfiles.Profile.CUSTOM) {
            return RainfallQualityProfiles.Profile.CUSTOM;
        }
        var detected = RainfallQualityProfiles.detect(active);
        if (detected != RainfallQualityProfiles.Profile.CUSTOM) {
            active.qualityProfile = detected.id();
            return detected;
        }
        return detected;
    }

    /**
     * Changes only the in-memory config; nothing is written until saveActive.
     */
    public static void applyProfile(RainfallQualityProfiles.Profile profile) {
        RainfallQualityProfiles.apply(active, profile);
    }

    public static void markCustom() {
        active.qualityProfile = RainfallQualityProfiles.Profile.CUSTOM.id();
        active.clamp();
    }

    /**
     * Directory and path are recorded before any I/O, so reload and saveActive target them even
     * after a failed load. An empty file makes Gson return null, which is handled as defaults. A
     * read or parse failure logs and falls back to defaults without rewriting the broken file.
     */
    public static void load(Path configDirectory) {
        activeConfigDirectory = configDirectory;
        Path path = configDirectory.resolve("rainfall.json");
        activeConfigPath = path;
        try {
            Files.createDirectories(configDirectory);
            if (Files.notExists(path)) {
                active = new RainfallConfig();
                active.clamp();
                // A failure here is caught by the outer handler, which replaces active with a new
                // default instance.
                save(path, active);
                return;
            }
            try (Reader reader = Files.newBufferedReader(path)) {
                RainfallConfig loaded = GSON.fromJson(reader, RainfallConfig.class);
                active = loaded == null ? new RainfallConfig() : loaded;
                active.clamp();
            }
            // Rewrites the file so clamped values are stored and missing fields appear with their
            // defaults. When that fails, the loaded values stay in use.
            try {
                save(path, active);
            } catch (IOException ex) {
                Rainfall.LOGGER.warn("Could not rewrite Rainfall config", ex);
            }
        } catch (IOException | JsonParseException ex) {
            Rainfall.LOGGER.warn("Could not load Rainfall config, using defaults", ex);
            active = new RainfallConfig();
        }
    }

    /**
     * Rereads from disk and discards any unsaved edits made with setValue or applyProfile.
     */
    public static void reload() {
        if (activeConfigDirectory == null) {
            activeConfigDirectory = Path.of(".");
        }
        load(activeConfigDirectory);
    }

    /**
     * Before any load, the fallback is rainfall.json resolved against the working directory.
     */
    public static void saveActive() throws IOException {
        if (activeConfigPath == null) {
            activeConfigPath = Path.of("rainfall.json");
        }
        active.clamp();
        save(activeConfigPath, active);
    }

    /**
     * Writes a copy beside the main file, leaving activeConfigPath unchanged, and returns where it
     * went.
     */
    public static Path exportCurrent() throws IOException {
        Path directory = activeConfigDirectory == null ? Path.of(".") : activeConfigDirectory;
        Files.createDirectories(directory);
        Path exportPath = directory.resolve("rainfall-export.json");
        active.clamp();
        save(exportPath, active);
        return exportPath;
    }

    /**
     * The in-memory reset happens before the save, so if writing throws, the defaults are still
     * active.
     */
    public static void resetDefaults() throws IOException {
        active = new RainfallConfig();
        active.clamp();
        saveActive();
    }

    /**
     * getFields yields only public fields, and statics are dropped, so the list matches the keys
     * getValue and setValue accept, in alphabetical order.
     */
    public static List<String> keys() {
        return Arrays.stream(RainfallConfig.class.getFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers()))
                .map(Field::getName)
                .sorted()
                .toList();
    }

    public static String getValue(String key) {
        try {
            Field field = RainfallConfig.class.getField(key);
            return String.valueOf(field.get(active));
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            throw new IllegalArgumentException("Unknown Rainfall config key: " + key, ex);
        }
    }

    /**
     * The value is trimmed and parsed by the field's type. Booleans accept only true or false in
     * any case, and the string field qualityProfile is rejected as unsupported. After writing, the
     * profile becomes custom and clamp runs, so the returned text is the stored value:
     * renderDistance "100" returns "64". Nothing is saved to disk here.
     */
    public static String setValue(String key, String rawValue) {
        try {
            Field field = RainfallConfig.class.getField(key);
            if (Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException("Not a writable Rainfall config key: " + key);
            }
            Class<?> type = field.getType();
            String normalized = rawValue.trim();
            if (type == boolean.class) {
                if (!normalized.equalsIgnoreCase("true") && !normalized.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("Expected true or false for " + key);
                }
                field.setBoolean(active, Boolean.parseBoolean(normalized));
            } else if (type == int.class) {
                field.setInt(active, Integer.parseInt(normalized));
            } else if (type == float.class) {
                // Lowercasing and removing each 'f' lets a Java-style literal such as "0.25F"
                // parse as 0.25.
                field.setFloat(active, Float.parseFloat(normalized.toLowerCase(Locale.ROOT).replace("f", "")));
            } else {
                throw new IllegalArgumentException("Unsupported Rainfall config type for " + key);
            }
            active.qualityProfile = RainfallQualityProfiles.Profile.CUSTOM.id();
            active.clamp();
            return getValue(key);
        } catch (NoSuchFieldException ex) {
            throw new IllegalArgumentException("Unknown Rainfall config key: " + key, ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("Could not write Rainfall config key: " + key, ex);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid numeric value for " + key + ": " + rawValue, ex);
        }
    }

    /**
     * newBufferedWriter truncates an existing file, so each save replaces the whole file.
     */
    private static void save(Path path, RainfallConfig config) throws IOException {
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(config, writer);
        }
    }
}
