/*
 * Holds animation presets in one concurrent map keyed by trimmed, lower-cased id, so lookups
 * ignore case and surrounding spaces. register and registerAlias fill the map. raw returns a
 * stored preset as is, while get returns a copy with its extends chain merged in through overlay.
 * registerBuiltins runs from the static initializer and from clear, and
 * AnimationPresetLoader.loadAll calls it again before loading files.
 */
package syvinor.cinematic_subtitles.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global animation preset registry. Built-in presets are registered when the
 * class is initialized, before any files are loaded.
 */
public final class AnimationPresetRegistry {
    private static final Map<String, AnimationPreset> REGISTRY = new ConcurrentHashMap<>();

    static {
        registerBuiltins();
    }

    private AnimationPresetRegistry() {}

    private static String key(String id) {
        // Every map access goes through this key, so "Neon_Intro " and "neon_intro" share one
        // slot; a null id maps to the empty key.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    public static void register(AnimationPreset preset) {
        if (preset == null || preset.getId() == null || preset.getId().isBlank()) {
            throw new IllegalArgumentException("Animation preset id must not be empty");
        }
        // A later preset with the same normalized id silently replaces the earlier one.
        REGISTRY.put(key(preset.getId()), preset);
    }

    /** Registers {@code alias} as a copy of {@code targetId}. */
    public static void registerAlias(String alias, String targetId) {
        // The alias copies the flattened target, so later changes to the target or its parents do
        // not reach the alias. A missing target or a blank alias makes this call do nothing.
        AnimationPreset target = get(targetId);
        if (target == null || alias == null || alias.isBlank()) {
            return;
        }
        AnimationPreset copy = target.copy();
        // The stored id keeps the alias's own casing, while the map key is lower-cased.
        copy.setId(alias.trim());
        REGISTRY.put(key(alias), copy);
    }

    public static boolean contains(String id) {
        return id != null && REGISTRY.containsKey(key(id));
    }

    /** Raw (unflattened) preset. */
    public static AnimationPreset raw(String id) {
        return id == null ? null : REGISTRY.get(key(id));
    }

    /** Resolved (inheritance-flattened) preset. */
    public static AnimationPreset get(String id) {
        if (id == null) {
            return null;
        }
        AnimationPreset preset = REGISTRY.get(key(id));
        if (preset == null) {
            return null;
        }
        // A fresh visited set for each call keeps separate lookups from sharing cycle state.
        return resolve(preset, new HashSet<>());
    }

    private static AnimationPreset resolve(AnimationPreset preset, Set<String> visiting) {
        // The merge works on a copy, so the stored preset is never the object overlay is called
        // on.
        AnimationPreset out = preset.copy();
        String parentId = out.getExtendsPreset();
        // A parent key already seen ends the chain. For A extends B and B extends A, get("A") adds
        // b; resolving B adds a; resolving A again finds b taken and returns A's copy unmerged, so
        // the recursion stops.
        if (parentId.isEmpty() || !visiting.add(key(parentId))) {
            return out;
        }
        AnimationPreset parent = REGISTRY.get(key(parentId));
        // A parent id with no registered preset is ignored, and the child is returned without
        // merging.
        if (parent != null) {
            return out.overlay(resolve(parent, visiting));
        }
        return out;
    }

    public static Map<String, AnimationPreset> all() {
        Map<String, AnimationPreset> out = new LinkedHashMap<>();
        List<String> keys = new ArrayList<>(REGISTRY.keySet());
        // Sorting the normalized keys gives case-insensitive alphabetical order. The result is
        // keyed by each preset's own id and holds the stored, unflattened objects, not copies.
        Collections.sort(keys);
        for (String k : keys) {
            AnimationPreset p = REGISTRY.get(k);
            out.put(p.getId(), p);
        }
        return Collections.unmodifiableMap(out);
    }

    public static List<String> ids() {
        List<String> out = new ArrayList<>();
        for (AnimationPreset p : all().values()) {
            out.add(p.getId());
        }
        return Collections.unmodifiableList(out);
    }

    public static int size() {
        return REGISTRY.size();
    }

    public static void clear() {
        REGISTRY.clear();
        // Re-registering the built-ins means clear never leaves the registry empty.
        registerBuiltins();
    }

    /** Registers the built-in animation presets. */
    public static void registerBuiltins() {
        // These ids match AnimationPresetLoader's default file names, so a loaded file with the
        // same id replaces the built-in.
        AnimationPreset neon = new AnimationPreset("neon_intro");
        neon.setEntry(new AnimationConfig("neon_flicker", 900)
                .withParam("flicker_count", 3.0)
                .withParam("stable_brightness", 1.0));
        neon.setExit(new AnimationConfig("fade_out", 400));
        IdleAnimationConfig shimmer = new IdleAnimationConfig();
        shimmer.setPreset("shimmer");
        neon.setIdle(shimmer);
        neon.setSource("builtin");
        register(neon);

        AnimationPreset typewriter = new AnimationPreset("typewriter_reveal");
        typewriter.setEntry(new AnimationConfig("typewriter", 1200));
        typewriter.setExit(new AnimationConfig("particle_dissolve", 600));
        typewriter.setSource("builtin");
        register(typewriter);

        AnimationPreset popShake = new AnimationPreset("pop_shake");
        popShake.setEntry(new AnimationConfig("scale_pop", 450));
        popShake.setExit(new AnimationConfig("fade_out", 350));
        IdleAnimationConfig shake = new IdleAnimationConfig();
        shake.setPreset("shake");
        popShake.setIdle(shake);
        popShake.setSource("builtin");
        register(popShake);

        AnimationPreset glitch = new AnimationPreset("glitch_cut");
        glitch.setEntry(new AnimationConfig("glitch", 500).withParam("amplitude", 5.0));
        glitch.setExit(new AnimationConfig("particle_dissolve", 500));
        glitch.setSource("builtin");
        register(glitch);

        AnimationPreset softBlink = new AnimationPreset("soft_blink");
        softBlink.setEntry(new AnimationConfig("fade_up", 600).withParam("distance", 18.0));
        softBlink.setExit(new AnimationConfig("fade_out", 500));
        IdleAnimationConfig blink = new IdleAnimationConfig();
        blink.setPreset("blink");
        // soft_blink is the only built-in that changes idle values past the preset name: a 1400
        // period and a 0.45 minimum alpha.
        blink.setPeriod(1400);
        blink.setMinAlpha(0.45f);
        softBlink.setIdle(blink);
        softBlink.setSource("builtin");
        register(softBlink);
    }
}
