/*
 * Turns a Context into one State whose charStates array holds an offset, scale, rotation and alpha
 * for each character, computed from the subtitle's age by one of three modes. SLAM starts each
 * character stagger seconds after the previous one and eases it down with a scale overshoot. WAVE
 * runs a travelling sine along the string. SCATTER leaves the characters still for hold seconds,
 * then sends each one in a seed-hashed direction while fading it. Randomness comes from
 * GlitchShiftFx.hash, and overrides are read through GlitchShiftFx.num.
 */
package syvinor.cinematic_subtitles.fontfx;

import java.util.Map;

/**
 * Per-character motion written into the per-char states.
 * Modes: SLAM (staggered drop + spring/overshoot), WAVE (sinusoidal wave-shake),
 * SCATTER (after HOLD seconds the chars fly apart, rotate and fade).
 */
public final class PerCharFx implements FontEffect {

    public enum Mode { SLAM, WAVE, SCATTER }

    private final String id;
    private final Mode mode;
    private final double stagger, duration, dropPx, overshoot;
    private final double waveAmplitudePx, waveSpeed, waveCharPhase;
    private final double hold, scatterPx, spinDeg;
    private final Map<String, Object> customParams;

    public PerCharFx(String id, Mode mode, double stagger, double duration, double dropPx,
                     double overshoot, double waveAmplitudePx, double waveSpeed, double waveCharPhase,
                     double hold, double scatterPx, double spinDeg, Map<String, Object> customParams) {
        this.id = id;
        // A null mode falls back to SLAM.
        this.mode = mode == null ? Mode.SLAM : mode;
        this.stagger = Math.max(0, stagger);
        // duration is at least 0.01 because SLAM and SCATTER divide by it.
        this.duration = Math.max(0.01, duration);
        this.dropPx = Math.max(0, dropPx);
        // overshoot is kept in [1, 4], so the (overshoot - 1) terms in SLAM are never negative.
        this.overshoot = Math.max(1.0, Math.min(4.0, overshoot));
        this.waveAmplitudePx = Math.max(0, waveAmplitudePx);
        this.waveSpeed = Math.max(0, waveSpeed);
        this.waveCharPhase = Math.max(0, waveCharPhase);
        this.hold = Math.max(0, hold);
        this.scatterPx = Math.max(0, scatterPx);
        this.spinDeg = Math.max(0, spinDeg);
        this.customParams = customParams == null ? Map.of() : Map.copyOf(customParams);
    }

    public static PerCharFx slam() {
        return new PerCharFx("typewriter_slam", Mode.SLAM, 0.05, 0.40, 16, 1.45, 3.0, 0.0, 0.0, 0.0, 0.0, 0.0, null);
    }
    public static PerCharFx wave() {
        return new PerCharFx("glyph_wave", Mode.WAVE, 0.0, 1.0, 0.0, 1.0, 3.5, 2.4, 0.9, 0.0, 0.0, 0.0, null);
    }
    public static PerCharFx scatter() {
        return new PerCharFx("char_scatter", Mode.SCATTER, 0.0, 1.6, 0.0, 1.0, 0.0, 0.0, 0.0, 1.5, 42.0, 120.0, null);
    }

    @Override public String id() { return id; }
    @Override public Map<String, Object> customParams() { return customParams; }
    public Mode mode() { return mode; }
    public double stagger() { return stagger; }
    public double duration() { return duration; }
    public double dropPx() { return dropPx; }
    public double overshoot() { return overshoot; }
    public double waveAmplitudePx() { return waveAmplitudePx; }
    public double waveSpeed() { return waveSpeed; }
    public double waveCharPhase() { return waveCharPhase; }
    public double hold() { return hold; }
    public double scatterPx() { return scatterPx; }
    public double spinDeg() { return spinDeg; }

    public PerCharFx overlay(Map<String, Object> overrides) {
        if (overrides == null || overrides.isEmpty()) return this;
        Mode m = mode;
        Object modeObj = overrides.get("mode");
        if (modeObj instanceof String s) {
            // The mode string is trimmed and upper-cased before lookup; an unknown name or a
            // non-string value keeps the current mode.
            try { m = Mode.valueOf(s.trim().toUpperCase()); } catch (IllegalArgumentException ignore) {}
        }
        // Numeric keys go through GlitchShiftFx.num, so numeric strings are accepted, and the
        // constructor clamps them again; id and customParams are kept.
        return new PerCharFx(
                id,
                m,
                GlitchShiftFx.num(overrides, "stagger", stagger),
                GlitchShiftFx.num(overrides, "duration", duration),
                GlitchShiftFx.num(overrides, "drop_px", dropPx),
                GlitchShiftFx.num(overrides, "overshoot", overshoot),
                GlitchShiftFx.num(overrides, "wave_amplitude_px", waveAmplitudePx),
                GlitchShiftFx.num(overrides, "wave_speed", waveSpeed),
                GlitchShiftFx.num(overrides, "wave_char_phase", waveCharPhase),
                GlitchShiftFx.num(overrides, "hold", hold),
                GlitchShiftFx.num(overrides, "scatter_px", scatterPx),
                GlitchShiftFx.num(overrides, "spin_deg", spinDeg),
                customParams);
    }

    @Override
    public State sample(Context ctx) {
        State st = new State();
        // The count is clamped to 1..64: empty text still gets one state, and at most 64 states
        // are produced.
        int n = Math.max(1, Math.min(64, ctx.charCount));
        State.CharState[] arr = new State.CharState[n];
        double t = Math.max(0, ctx.ageSeconds);
        long seed = ctx.seed;
        boolean anyVisible = false;

        for (int i = 0; i < n; i++) {
            State.CharState cs = arr[i] = new State.CharState();
            switch (mode) {
                case SLAM -> {
                    // Character i starts i*stagger seconds in. Until then it stays invisible and
                    // doesn't count toward anyVisible, and continue moves on to the next
                    // character.
                    double local = t - i * stagger;
                    if (local < 0) { cs.alpha = 0f; continue; }
                    double k = Math.min(1.0, local / duration);
                    double ease = 1 - (1 - k) * (1 - k);                       // ease-out
                    // Example with slam() (stagger 0.05, duration 0.4, dropPx 16, overshoot 1.45):
                    // character 2 at t 0.3 has local 0.2, k 0.5 and ease 0.75. That gives dy -4,
                    // over 0.225, scale 1 + 0.1125 + 0.135 = 1.2475 and alpha 1. At k 1, scale
                    // returns to 1 and dy to 0.
                    double over = Math.sin(Math.PI * k) * (overshoot - 1) * (1 - k);
                    cs.scale = (float) (1.0 + (overshoot - 1) * Math.pow(1 - k, 2) + over * 0.6);
                    cs.dy = (float) (-(1 - ease) * dropPx);
                    // Alpha reaches full at a quarter of duration, ahead of the motion.
                    cs.alpha = (float) Math.min(1.0, k * 4);
                    anyVisible = true;
                }
                case WAVE -> {
                    // Each character lags its left neighbour by waveCharPhase radians, so the wave
                    // travels along the string; scale wobbles by ±6% at 1.7 times the phase rate.
                    double ph = t * waveSpeed - i * waveCharPhase;
                    cs.dy = (float) (Math.sin(ph) * waveAmplitudePx);
                    cs.scale = (float) (1.0 + 0.06 * Math.sin(ph * 1.7));
                    anyVisible = true;
                }
                case SCATTER -> {
                    // Progress after hold, clamped to 0..1. While k is 0 the character keeps the
                    // initial values of State.CharState and counts as visible.
                    double k = Math.min(1.0, Math.max(0, (t - hold) / duration));
                    if (k <= 0) { anyVisible = true; continue; }                // not yet exploded
                    // Direction and spin depend only on the seed and the character index, so each
                    // character keeps the same path across frames.
                    double dirX = GlitchShiftFx.hash(seed, i, 101) * 2 - 1;
                    double dirY = GlitchShiftFx.hash(seed, i, 137) * 2 - 1;
                    double spin = GlitchShiftFx.hash(seed, i, 173) * 2 - 1;
                    double ease = k * (2 - k);
                    cs.dx = (float) (dirX * scatterPx * ease);
                    // k*k*10 adds a growing +y drift on top of the scatter. Example with scatter()
                    // (hold 1.5, duration 1.6): t 2.3 gives k 0.5 and ease 0.75, so dx is
                    // dirX·31.5, scale 0.825 and alpha 0.75; alpha reaches 0 at k 1.
                    cs.dy = (float) (dirY * scatterPx * ease + k * k * 10);
                    cs.scale = (float) Math.max(0, 1.0 - 0.35 * k);
                    cs.rotationDeg = (float) (spin * spinDeg * ease);
                    cs.alpha = (float) Math.max(0, 1.0 - k * k);
                    anyVisible |= cs.alpha > 0;
                }
            }
        }
        // When every character is still waiting (SLAM) or fully faded (SCATTER), the whole State
        // is hidden; charStates is set on both paths.
        if (!anyVisible) { st.alpha = 0f; st.charStates = arr; return st; }
        st.charStates = arr;
        return st;
    }
}
