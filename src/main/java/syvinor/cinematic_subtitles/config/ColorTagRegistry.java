/*
 * Keeps a class-wide table of named ARGB colors in insertion order. Every static method except
 * normalize is synchronized on the class, so registration and lookup can run from different
 * threads. Names are trimmed and lower-cased before use, and blank names are never stored.
 */
package syvinor.cinematic_subtitles.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registry of named color tags, keyed by trimmed lower-case name.
 */
public final class ColorTagRegistry {
    private static final Map<String, Integer> TAGS = new LinkedHashMap<>();

    private ColorTagRegistry() {
    }

    public static synchronized void clear() {
        TAGS.clear();
    }

    public static synchronized void register(String name, int argb) {
        String key = normalize(name);
        if (!key.isEmpty()) {
            TAGS.put(key, FontConfig.normalizeArgb(argb));
        }
    }

    public static synchronized void register(String name, String color) {
        String key = normalize(name);
        if (!key.isEmpty()) {
            // Colors given as text go through FontConfig.parseColor, while the int overload goes
            // through FontConfig.normalizeArgb.
            TAGS.put(key, FontConfig.parseColor(color));
        }
    }

    public static synchronized void putAll(Map<String, Integer> values) {
        if (values != null) {
            // The method reference binds to the int overload because the map values are Integer.
            values.forEach(ColorTagRegistry::register);
        }
    }

    public static synchronized Integer resolve(String name) {
        String key = normalize(name);
        return key.isEmpty() ? null : TAGS.get(key);
    }

    public static synchronized boolean contains(String name) {
        return resolve(name) != null;
    }

    public static synchronized Map<String, Integer> snapshot() {
        // The snapshot copies the table, so registrations made later do not show up in it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(TAGS));
    }

    public static synchronized int size() {
        return TAGS.size();
    }

    public static String normalize(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }
}
