/*
 * Keeps a process-wide, concurrent map from exact type name to style config. Lookups are
 * case-sensitive and return the registered object itself, so changes to it are seen by every
 * caller. getOrDefault builds a fresh default each time it misses and never stores it, so changes
 * to that default are lost.
 */
package syvinor.cinematic_subtitles.config;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry: {@link SubtitleStyleConfig} type name → full config object.
 */
public final class SubtitleTypeRegistry {
    private static final Map<String, SubtitleStyleConfig> REGISTRY = new ConcurrentHashMap<>();

    private SubtitleTypeRegistry() {}

    /** Register/overwrite a subtitle config. Duplicate names overwrite the earlier config. */
    public static void register(SubtitleStyleConfig config) {
        if (config == null || config.getType() == null || config.getType().isBlank()) {
            throw new IllegalArgumentException("Subtitle type name must not be empty");
        }
        // The map is keyed by the type at registration time; changing the config's type later does
        // not move its entry.
        REGISTRY.put(config.getType(), config);
    }

    public static SubtitleStyleConfig get(String typeName) {
        // The null guard is needed because ConcurrentHashMap throws NullPointerException on a null
        // key.
        return typeName == null ? null : REGISTRY.get(typeName);
    }

    public static boolean contains(String typeName) {
        return typeName != null && REGISTRY.containsKey(typeName);
    }

    public static Map<String, SubtitleStyleConfig> all() {
        return Collections.unmodifiableMap(REGISTRY);
    }

    public static void clear() {
        REGISTRY.clear();
    }

    /** Registered config, or a fresh unregistered default for the type. */
    public static SubtitleStyleConfig getOrDefault(String typeName) {
        SubtitleStyleConfig config = get(typeName);
        if (config != null) return config;

        SubtitleStyleConfig fallback = new SubtitleStyleConfig();
        // A null name becomes "normal"; the result is not registered, so two calls give two
        // separate objects.
        fallback.setType(typeName == null ? "normal" : typeName);
        fallback.getFont().setSize(20);
        fallback.getLayout().setAnchor(Anchor.BOTTOM_CENTER);
        fallback.getLayout().setOffsetY(-48);
        fallback.getEntryAnimation().setPreset("fade_in");
        fallback.getEntryAnimation().setDuration(400);
        fallback.getExitAnimation().setPreset("fade_out");
        fallback.getExitAnimation().setDuration(400);
        return fallback;
    }
}
