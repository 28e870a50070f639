/*
 * Keeps a process-wide, insertion-ordered map from normalized effect ids to effect instances.
 * register, get, contains and unregister all trim and lower-case the id, so letter case and
 * surrounding spaces don't matter. registerBuiltins empties the map before loading the preset
 * effects, which discards anything registered earlier.
 */
package syvinor.cinematic_subtitles.fontfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Global registry of built-in and externally provided font effects, keyed by
 * trimmed, lower-cased id.
 */
public final class FontEffectRegistry {

    /**
     * LinkedHashMap keeps ids() in registration order; re-registering an id replaces its effect
     * but keeps its original position.
     */
    private static final Map<String, FontEffect> REGISTRY = new LinkedHashMap<>();

    private FontEffectRegistry() {
    }

    public static void register(FontEffect effect) {
        if (effect == null || effect.id() == null || effect.id().isBlank()) {
            throw new IllegalArgumentException("Font effect id must not be empty");
        }
        // A later effect with the same normalized id silently replaces the earlier one, so
        // "Extrude " overwrites "extrude".
        REGISTRY.put(effect.id().trim().toLowerCase(), effect);
    }

    public static void unregister(String id) {
        if (id != null) {
            REGISTRY.remove(id.trim().toLowerCase());
        }
    }

    /** Returns null when unknown. */
    public static FontEffect get(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        return REGISTRY.get(id.trim().toLowerCase());
    }

    /**
     * Unlike get, a blank id is still looked up; it trims to an empty key, which register never
     * stores.
     */
    public static boolean contains(String id) {
        return id != null && REGISTRY.containsKey(id.trim().toLowerCase());
    }

    public static List<String> ids() {
        // The copy is a snapshot, so later registrations do not show up in a list already
        // returned.
        return Collections.unmodifiableList(new ArrayList<>(REGISTRY.keySet()));
    }

    public static void clear() {
        REGISTRY.clear();
    }

    /** Clears the registry and registers the built-in effects. */
    public static void registerBuiltins() {
        REGISTRY.clear();
        register(ShootingStarFx.defaults());
        register(ShootingStarFx.golden());
        register(ShootingStarFx.vertical());
        register(GlitchShiftFx.defaults());
        register(GlitchShiftFx.heavy());
        register(GlitchShiftFx.mild());
        register(GlitchShiftFx.shaderDefaults());
        register(PerCharFx.slam());
        register(PerCharFx.wave());
        register(PerCharFx.scatter());
        register(ExtrudeFx.defaults());
        register(ExtrudeFx.boss());
        register(BloomFx.defaults());
        register(BloomFx.intense());
    }
}
