// Stand-in for Minecraft 1.20.1's Language: only what cinematic_subtitles calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Translations from the mod's language file on the classpath; none when it is absent. */
public class Language {
    /**
     * Only the mod's English file is read, whatever language is selected. The real default table
     * comes from the game's own English file.
     */
    private static final String FILE = "assets/cinematic_subtitles/lang/en_us.json";
    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language m_128107_() {
        if (instance == null) {
            instance = new Language(load());
        }
        return instance;
    }

    /** The translation of a key, or the key itself. */
    public String m_6834_(String key) {
        return entries.getOrDefault(key, key);
    }

    /** True when the key has a translation. */
    public boolean m_6722_(String key) {
        return entries.containsKey(key);
    }

    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>();
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) {
                return entries;
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            // A malformed file throws here. The real loader logs read errors and goes on.
            throw new IllegalStateException("Cannot read " + FILE, e);
        }
        return entries;
    }
}
