/*
 * Computes a per-frame glitch offset for a subtitle: sample turns a Context's age and seed into a
 * State with jitter, horizontal tears, an alpha dip, glow and chroma values. Time is split into
 * repeating cycles of period seconds. envelopeAt gives a 0..1 envelope that is nonzero only in the
 * first burst seconds of each cycle, and that envelope scales the jitter, flicker, glow and
 * chroma. All randomness comes from hash, so the same seed and age give the same State. Instances
 * are immutable; overlay builds a new one from a map of overrides, and the constructor clamps
 * every value again.
 */
package syvinor.cinematic_subtitles.fontfx;

import java.util.Map;

/**
 * Glitch — an intermittent micro-displacement, not a constant jitter.
 * Modes:
 *  - default: mostly stable, with short sharp horizontal tears every {@code period}s;
 *  - heavy: more frequent/larger tears + stronger RGB split;
 *  - mild: subtle occasional hiccups.
 *
 * <p>Two render paths (see {@link #shaderMode()}):
 * vanilla (per-glyph displacement + RGB split) or shader (the {@link #SHADER_PROGRAM} post program).
 */
public final class GlitchShiftFx implements FontEffect {

    /**
     * shaderProgram returns this only when shaderMode is set; otherwise it returns an empty
     * string.
     */
    public static final String SHADER_PROGRAM = "cinematic_subtitles:fontfx_post";

    private final String id;
    private final boolean shaderMode;
    private final double period, burst, chroma, tearPx, tearWindow, jitter, flicker, glow, chromaAlpha;
    private final int tearCount;
    private final Map<String, Object> customParams;

    public GlitchShiftFx(String id, boolean shaderMode,
                         double period, double burst, double chroma, double tearPx, int tearCount, double tearWindow,
                         double jitter, double flicker, double glow, double chromaAlpha,
                         Map<String, Object> customParams) {
        this.id = id;
        this.shaderMode = shaderMode;
        // period is at least 0.2 s, so the modulo in envelopeAt and sample never works on zero;
        // burst is then clamped into [0, period] so a burst can't outlast its cycle.
        this.period = Math.max(0.2, period);
        this.burst = Math.max(0.0, Math.min(this.period, burst));
        this.chroma = Math.max(0.0, chroma);
        this.tearPx = Math.max(0.0, tearPx);
        // tearCount is clamped to 0..12, which bounds the tear loop in sample; flicker and
        // chromaAlpha are kept in 0..1 because they feed alpha values.
        this.tearCount = Math.max(0, Math.min(12, tearCount));
        this.tearWindow = Math.max(0.01, tearWindow);
        this.jitter = Math.max(0.0, jitter);
        this.flicker = Math.max(0.0, Math.min(1.0, flicker));
        this.glow = Math.max(0.0, glow);
        this.chromaAlpha = Math.max(0.0, Math.min(1.0, chromaAlpha));
        // A null map becomes an empty one; otherwise Map.copyOf makes an unmodifiable copy, so
        // later changes to the caller's map don't reach this effect.
        this.customParams = customParams == null ? Map.of() : Map.copyOf(customParams);
    }

    public static GlitchShiftFx defaults() {
        // Argument order follows the constructor, not the field declaration: tearPx comes before
        // tearCount and tearWindow.
        return new GlitchShiftFx("glitch_shift", false, 2.2, 0.35, 1.5, 14.0, 3, 0.07, 0.8, 0.20, 1.35, 0.60, null);
    }
    public static GlitchShiftFx heavy() {
        return new GlitchShiftFx("glitch_shift_heavy", false, 1.1, 0.55, 2.6, 26.0, 5, 0.09, 1.6, 0.30, 1.80, 0.75, null);
    }
    public static GlitchShiftFx mild() {
        return new GlitchShiftFx("glitch_shift_mild", false, 3.0, 0.25, 1.0, 6.0, 2, 0.05, 0.4, 0.10, 1.15, 0.45, null);
    }
    /** Shader-composited variant. */
    public static GlitchShiftFx shaderDefaults() {
        return new GlitchShiftFx("glitch_shift_shader", true, 2.0, 0.35, 2.0, 16.0, 4, 0.08, 1.0, 0.20, 1.40, 0.65, null);
    }

    @Override public String id() { return id; }
    @Override public Map<String, Object> customParams() { return customParams; }
    @Override public String shaderProgram() { return shaderMode ? SHADER_PROGRAM : ""; }
    public boolean shaderMode() { return shaderMode; }
    public double period() { return period; }
    public double burst() { return burst; }
    public double chroma() { return chroma; }
    public double tearPx() { return tearPx; }
    public int tearCount() { return tearCount; }
    public double tearWindow() { return tearWindow; }
    public double jitter() { return jitter; }
    public double flicker() { return flicker; }
    public double glow() { return glow; }
    public double chromaAlpha() { return chromaAlpha; }

    /** 0..1 'burst envelope' (peaks in the middle of the burst); 0 during the quiet phase. */
    public double envelopeAt(double ageSeconds) {
        // Phase within the current cycle; negative ages count as 0. Example with defaults (period
        // 2.2, burst 0.35): age 2.375 gives t 0.175, n 0.5 and sin(π·0.5) = 1, the peak. Age 1.0
        // gives t 1.0 ≥ burst, so the result is 0.
        double t = Math.max(0, ageSeconds) % period;
        if (t >= burst || burst <= 0) return 0;
        double n = t / burst;
        return Math.sin(Math.PI * n);
    }

    public GlitchShiftFx overlay(Map<String, Object> overrides) {
        if (overrides == null || overrides.isEmpty()) return this;
        Object modeObj = overrides.get("mode");
        // If the "mode" key is present, any value other than the string "shader" (in any case)
        // turns shader mode off; only an absent key keeps the current mode.
        boolean shader = modeObj instanceof String s && "shader".equalsIgnoreCase(s);
        // id and customParams carry over unchanged. Each numeric key falls back to the current
        // value and passes through the constructor's clamps again, and the int cast truncates
        // tear_count toward zero.
        return new GlitchShiftFx(
                id,
                overrides.containsKey("mode") ? shader : shaderMode,
                num(overrides, "period", period),
                num(overrides, "burst", burst),
                num(overrides, "chroma", chroma),
                num(overrides, "tear_px", tearPx),
                (int) num(overrides, "tear_count", tearCount),
                num(overrides, "tear_window", tearWindow),
                num(overrides, "jitter", jitter),
                num(overrides, "flicker", flicker),
                num(overrides, "glow", glow),
                num(overrides, "chroma_alpha", chromaAlpha),
                customParams);
    }

    @Override
    public State sample(Context ctx) {
        State st = new State();
        double t = Math.max(0, ctx.ageSeconds);
        long seed = ctx.seed;
        double env = envelopeAt(t);

        // Micro jitter, scaled by the envelope (quieter during the pause).
        long tick = (long) Math.floor(t * 30);
        // Maps a hash draw from [0,1] to [-1,1].
        double ax = (hash(seed, tick, 11) - 0.5) * 2;
        double ay = (hash(seed, tick, 23) - 0.5) * 2;
        // Jitter never stops: jscale runs from 0.35 in the quiet phase to 1.0 at the burst peak,
        // and vertical jitter is scaled by a further 0.6.
        double jscale = 0.35 + 0.65 * env;
        st.dx = (float) (ax * jitter * jscale);
        st.dy = (float) (ay * jitter * 0.6 * jscale);

        // Sharp horizontal tears inside the burst window.
        if (tearCount > 0) {
            double phase = t % period;
            for (int k = 0; k < tearCount; k++) {
                // Each tear's start is drawn once per cycle, because the hash input is the cycle
                // index, and falls in [0, burst]. The tear then lasts tearWindow seconds, which
                // may reach past the burst. Its magnitude in [-tearPx, tearPx] is drawn again each
                // tick, and overlapping tears add up on dx.
                double tearStart = burst * hash(seed, (long) Math.floor(t / period), 31 + k);
                if (phase >= tearStart && phase < tearStart + tearWindow) {
                    double mag = (hash(seed, tick * 7 + k, 53 + k) - 0.5) * 2.0 * tearPx;
                    st.dx += (float) mag;
                }
            }
        }

        // Occasional flicker (alpha dip) during the burst.
        if (flicker > 0 && env > 0) {
            // At the burst peak alpha falls at most to 1 - flicker; for example, flicker 0.20,
            // hash 0.5 and env 1 give 0.9. Outside the burst alpha keeps the value State starts
            // with.
            st.alpha = (float) (1.0 - flicker * hash(seed, tick, 71) * env);
        }

        // Glow moves from 1.0 at env 0 to glow at env 1; the defaults (glow 1.35) at env 0.5 give
        // 1.175.
        st.glowMultiplier = (float) (1.0 + (glow - 1.0) * env);
        st.chroma = (float) (chroma * jscale);
        st.chromaAlpha = (float) chromaAlpha;
        return st;
    }

    /**
     * Accepts a Number or a numeric String. Anything else, including a missing key or an
     * unparsable string, yields dflt. PerCharFx reads its overrides through this method as well.
     */
    static double num(Map<String, Object> map, String key, double dflt) {
        Object v = map.get(key);
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) { try { return Double.parseDouble(s); } catch (NumberFormatException ignore) { return dflt; } }
        return dflt;
    }

    /** Cheap deterministic hash → [0,1]. */
    public static double hash(long seed, long a, long b) {
        // Mixes the seed with both inputs through multiply, xor and shift steps, so nearby ticks
        // or indices give unrelated values; equal arguments always give the same result.
        long h = seed ^ (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // Keeps the low 24 bits and divides by 2^24 - 1, so results fall in [0,1] inclusive.
        return (h & 0xFFFFFFL) / 16777215.0;
    }
}
