// Stand-in for Minecraft 1.21.1's Language (not the game's code): en_us.json of "minecraft" and of
// every mod whose fabric.mod.json is on the class path; an unknown key reads as itself.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Only en_us is read, whatever language the game would choose.
 */
public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    private Language() {
        load("minecraft");
        try {
            Enumeration<URL> mods = Language.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    load(new Gson().fromJson(reader, JsonObject.class).get("id").getAsString());
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Could not read the mod list", ex);
        }
    }

    private void load(String namespace) {
        try (InputStream in = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in != null) {
                JsonObject json = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                // Values stay raw here; the game turns %d and %f placeholders into %s.
                json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (IOException ex) {
            // Unreadable files throw here; the game's loader logs them instead.
            throw new IllegalStateException("Could not read the language file of " + namespace, ex);
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
