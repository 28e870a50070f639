package syvinor.cinematic_subtitles.fontfx;

import java.util.Map;

import syvinor.cinematic_subtitles.config.FontConfig;

/**
 * Declarative definition of a cinematic text animation effect.
 *
 * <p>Effects DO NOT draw. They produce an {@link State} snapshot (pure data)
 * evaluated per frame by the renderer, which then applies the state.
 */
public interface FontEffect {

    /** Unique id, e.g. "extrude", "bloom_pulse". */
    String id();

    /** Optional {@link FontConfig} equivalent of this effect's visuals; null by default. */
    default FontConfig fxStyle() {
        return null;
    }

    /** Default parameters of this effect. */
    default Map<String, Object> customParams() {
        return Map.of();
    }

    /** Optional post-processing pipeline name. Empty = CPU only. */
    default String shaderProgram() {
        return "";
    }

    /**
     * Sample the frame.
     *
     * @param ctx evaluation context (age, seed, per-effect params)
     * @return a pure-data transform snapshot
     */
    State sample(Context ctx);

    /** Per-frame evaluation context. Pure data. */
    final class Context {
        public final double ageSeconds;
        public final double elapsedSeconds;
        public final long seed;                  // deterministic jitter seed
        public final Map<String, Object> params; // resolved custom params
        public final int charCount;
        public final int baseColor;              // 0xAARRGGBB

        public Context(double ageSeconds, double elapsedSeconds, long seed,
                       Map<String, Object> params, int charCount, int baseColor) {
            this.ageSeconds = ageSeconds;
            this.elapsedSeconds = elapsedSeconds;
            this.seed = seed;
            // A null map becomes an empty one, so lookups need no null check. A non-null map is
            // kept as given, not copied.
            this.params = params == null ? Map.of() : params;
            this.charCount = charCount;
            this.baseColor = baseColor;
        }

        public double param(String key, double def) {
            Object v = params.get(key);
            // Any Number is widened to double, so Integer and Long params work too.
            if (v instanceof Number n) return n.doubleValue();
            // Other values are parsed from their text; unparsable ones fall back.
            try {
                // A String such as "2.5" parses to 2.5. Text like "fast" returns def.
                return v == null ? def : Double.parseDouble(String.valueOf(v));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public boolean param(String key, boolean def) {
            Object v = params.get(key);
            if (v instanceof Boolean b) return b;
            // A non-Boolean value is true only for the text "true" in any case. Values such as
            // "yes" or 1 give false, not def.
            return v == null ? def : Boolean.parseBoolean(String.valueOf(v));
        }
    }

    /**
     * Pure-data snapshot of the transform state at a given frame. Holds no
     * rendering primitives, only numbers.
     */
    final class State {
        // --- global transform ---
        public float dx = 0.0f;
        public float dy = 0.0f;
        public float scale = 1.0f;
        public float rotationDeg = 0.0f;
        public float alpha = 1.0f;
        public float glowMultiplier = 1.0f;
        public int colorOverride = 0;

        // --- wake trail ---
        public int trailCount = 0;
        public float trailStepX = 0.0f;
        public float trailStepY = 0.0f;
        public float trailAlpha = 0.5f;
        public float trailFalloff = 0.55f;
        public float trailGlow = 0.6f;

        // --- chromatic aberration ---
        public float chroma = 0.0f;
        public float chromaAlpha = 0.6f;

        // --- depth extrusion ---
        public float extrudeDepth = 0.0f;
        public float extrudeStepX = 1.0f;
        public float extrudeStepY = 1.0f;
        public int extrudeColor = 0;

        // --- bloom ---
        public float bloomStrength = 0.0f;
        /**
         * Same as the radius in BloomFx.defaults().
         */
        public float bloomRadius = 7.0f;

        // --- per-char overrides (null = none) ---
        public CharState[] charStates = null;

        /**
         * Per-character overrides, indexed by character position in charStates.
         */
        public static final class CharState {
            public float dx = 0.0f;
            public float dy = 0.0f;
            public float scale = 1.0f;
            public float rotationDeg = 0.0f;
            public float alpha = 1.0f;
            public int colorOverride = 0;
        }

        public CharState charAt(int index) {
            // A null array or an out-of-range index yields null instead of throwing.
            return charStates != null && index >= 0 && index < charStates.length
                    ? charStates[index] : null;
        }
    }
}
