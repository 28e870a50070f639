package syvinor.cinematic_subtitles.fontfx;

import java.util.Map;

/**
 * Bloom effect whose glow strength can pulse as a sine wave over the caption's age, with optional
 * chromatic split.
 */
public final class BloomFx implements FontEffect {
    private final String id;
    private final boolean shaderMode;
    private final double strength;    // 0..3 bloom intensity
    private final double radius;      // 1..24 blur radius
    private final double pulse;       // 0..1 strength modulation
    private final double pulseSpeed;  // Hz
    private final double chroma;      // RGB split amount
    private final Map<String, Object> customParams;

    public BloomFx(String id, boolean shaderMode, double strength, double radius,
                   double pulse, double pulseSpeed, double chroma,
                   Map<String, Object> customParams) {
        this.id = id;
        this.shaderMode = shaderMode;
        // Out-of-range inputs are clamped, not rejected: strength 5.0 becomes 3.0, radius 0
        // becomes 1.
        this.strength = Math.max(0.0, Math.min(3.0, strength));
        this.radius = Math.max(1.0, Math.min(24.0, radius));
        this.pulse = Math.max(0.0, Math.min(1.0, pulse));
        this.pulseSpeed = Math.max(0.0, pulseSpeed);
        this.chroma = Math.max(0.0, chroma);
        // Map.copyOf takes a copy, so later edits to the caller's map do not show up here. It
        // throws on null keys or values.
        this.customParams = customParams == null ? Map.of() : Map.copyOf(customParams);
    }

    public static BloomFx defaults() {
        return new BloomFx("bloom_pulse", true, 0.9, 7.0, 0.25, 0.8, 0.0, null);
    }

    public static BloomFx intense() {
        return new BloomFx("bloom_intense", true, 1.6, 12.0, 0.35, 0.5, 0.8, null);
    }

    @Override public String id() { return id; }
    @Override public Map<String, Object> customParams() { return customParams; }

    @Override public String shaderProgram() {
        return shaderMode ? "cinematic_subtitles:fontfx_post" : "";
    }

    /** Whether the renderer should use the shader path for this effect. */
    public boolean shaderMode() { return shaderMode; }

    public double strength() { return strength; }
    public double radius() { return radius; }
    public double pulse() { return pulse; }
    public double pulseSpeed() { return pulseSpeed; }
    public double chroma() { return chroma; }

    /** Returns a copy with params replaced by per-caption overrides. */
    public BloomFx overlay(Map<String, Object> overrides) {
        if (overrides == null || overrides.isEmpty()) return this;
        // A "mode" of "shader" selects the shader path; any other value turns it off.
        Object mode = overrides.get("mode");
        boolean shader = mode instanceof String s && "shader".equalsIgnoreCase(s);
        // Only an explicit "mode" key changes the shader flag. All values go back through the
        // constructor, so the clamps apply again.
        return new BloomFx(id, overrides.containsKey("mode") ? shader : shaderMode,
                GlitchShiftFx.num(overrides, "strength", strength),
                GlitchShiftFx.num(overrides, "radius", radius),
                GlitchShiftFx.num(overrides, "pulse", pulse),
                GlitchShiftFx.num(overrides, "pulse_speed", pulseSpeed),
                GlitchShiftFx.num(overrides, "chroma", chroma),
                customParams);
    }

    @Override public State sample(Context ctx) {
        State s = new State();
        // Negative ages are treated as 0.
        double t = Math.max(0.0, ctx.ageSeconds);
        // Pulse modulates strength between 1 and (1+pulse) so the glow breathes.
        double breathe = pulse > 0.0
                ? 1.0 + pulse * (0.5 + 0.5 * Math.sin(t * pulseSpeed * Math.PI * 2.0))
                : 1.0;
        // With the defaults (strength 0.9, pulse 0.25), strength swings between 0.9 and 1.125 at
        // 0.8 Hz. For the same defaults the glow multiplier below peaks at 1 + 0.5 * 0.25 * 0.9 =
        // 1.1125.
        s.bloomStrength = (float) (strength * breathe);
        s.bloomRadius = (float) radius;
        // A touch of glow multiplier so even the CPU/overlay path pops.
        s.glowMultiplier = (float) (1.0 + 0.5 * (breathe - 1.0) * strength);
        // Chroma is set only when positive; otherwise State keeps its 0 default.
        if (chroma > 0.0) s.chroma = (float) chroma;
        return s;
    }
}
