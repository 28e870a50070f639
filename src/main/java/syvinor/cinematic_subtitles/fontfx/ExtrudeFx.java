/*
 * Builds an immutable depth-extrusion effect whose sample turns a fixed layer depth, per-layer
 * offset and shadow colour into a State each frame, adding an optional sway of the offset and a
 * breathing glow driven by the caption's age. The constructor clamps depth to 0..12 and keeps the
 * wave and pulse values non-negative. overlay sends every per-caption override back through that
 * constructor, so overridden values obey the same limits. Two preset factories supply the stock
 * configurations that FontEffectRegistry registers.
 */
package syvinor.cinematic_subtitles.fontfx;

import java.util.Map;

public final class ExtrudeFx implements FontEffect {
    private final String id;
    private final double depth;        // 0..12 layers
    private final double stepX, stepY; // per-layer offset in pixels
    private final int extrudeColor;    // ARGB
    private final double tiltWave;     // sine sway of the step direction
    private final double glowPulse;    // glow breathing
    private final double glowPulseSpeed;
    private final Map<String, Object> customParams;

    public ExtrudeFx(String id, double depth, double stepX, double stepY,
                     int extrudeColor, double tiltWave, double glowPulse,
                     double glowPulseSpeed, Map<String, Object> customParams) {
        this.id = id;
        // Depth is clamped, so 20 becomes 12 and -1 becomes 0; the step offsets and colour are
        // stored unclamped.
        this.depth = Math.max(0.0, Math.min(12.0, depth));
        this.stepX = stepX;
        this.stepY = stepY;
        this.extrudeColor = extrudeColor;
        this.tiltWave = Math.max(0.0, tiltWave);
        this.glowPulse = Math.max(0.0, glowPulse);
        this.glowPulseSpeed = Math.max(0.0, glowPulseSpeed);
        // Map.copyOf takes a snapshot, so later edits to the caller's map do not reach this
        // effect; it rejects null keys or values.
        this.customParams = customParams == null ? Map.of() : Map.copyOf(customParams);
    }

    public static ExtrudeFx defaults() {
        return new ExtrudeFx("extrude", 3.0, 1.0, 1.0,
                0xFF14080C, 0.0, 0.15, 1.2, null);
    }

    public static ExtrudeFx boss() {
        return new ExtrudeFx("extrude_boss", 6.0, 1.2, 1.2,
                0xFF1A0508, 2.5, 0.35, 0.8, null);
    }

    @Override public String id() { return id; }
    @Override public Map<String, Object> customParams() { return customParams; }

    public double depth() { return depth; }
    public double stepX() { return stepX; }
    public double stepY() { return stepY; }
    public int extrudeColor() { return extrudeColor; }
    public double tiltWave() { return tiltWave; }
    public double glowPulse() { return glowPulse; }
    public double glowPulseSpeed() { return glowPulseSpeed; }

    /** Returns a copy with params replaced by per-caption overrides. */
    public ExtrudeFx overlay(Map<String, Object> overrides) {
        // No new object is built when there is nothing to override.
        if (overrides == null || overrides.isEmpty()) return this;
        int color = extrudeColor;
        Object c = overrides.get("extrude_color");
        // A colour override that cannot be parsed keeps the current colour instead of failing.
        if (c != null) color = parseColor(c, extrudeColor);
        return new ExtrudeFx(id, GlitchShiftFx.num(overrides, "depth", depth),
                GlitchShiftFx.num(overrides, "step_x", stepX),
                GlitchShiftFx.num(overrides, "step_y", stepY),
                color, GlitchShiftFx.num(overrides, "tilt_wave", tiltWave),
                GlitchShiftFx.num(overrides, "glow_pulse", glowPulse),
                GlitchShiftFx.num(overrides, "glow_pulse_speed", glowPulseSpeed),
                customParams);
    }

    private static int parseColor(Object value, int fallback) {
        // Numbers keep only their low 32 bits, so 0xFF112233L becomes the same ARGB int.
        if (value instanceof Number n) return (int) n.longValue();
        if (value instanceof String s) {
            String v = s.trim();
            try {
                // "#RRGGBB" is forced opaque; bare hex is taken as full ARGB.
                if (v.startsWith("#")) return 0xFF000000 | (int) (Long.parseLong(v.substring(1), 16) & 0xFFFFFFL);
                // Bare hex keeps its own alpha: "80FF0000" gives alpha 0x80, while a six-digit
                // "112233" gives alpha 0.
                return (int) Long.parseLong(v, 16);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    @Override public State sample(Context ctx) {
        State s = new State();
        double t = Math.max(0.0, ctx.ageSeconds);
        s.extrudeDepth = (float) depth;
        s.extrudeStepX = (float) stepX;
        s.extrudeStepY = (float) stepY;
        // With the boss preset's tiltWave of 2.5, the sway term reaches at most ±0.2 px and moves
        // X and Y in opposite directions at 0.9 rad/s, about 0.14 Hz.
        if (tiltWave > 0.0) {
            // Sway the shear slightly so the shadow rocks with motion.
            double wave = Math.sin(t * 0.9) * tiltWave;
            s.extrudeStepX = (float) (stepX + wave * 0.08);
            s.extrudeStepY = (float) (stepY - wave * 0.08);
        }
        s.extrudeColor = extrudeColor;
        // The glow swings between 1 and 1+glowPulse; the default 0.15 at 1.2 Hz oscillates between
        // 1.0 and 1.15. Without a pulse, the State keeps its default multiplier of 1.
        if (glowPulse > 0.0) {
            s.glowMultiplier = (float) (1.0 + glowPulse
                    * (0.5 + 0.5 * Math.sin(t * glowPulseSpeed * Math.PI * 2.0)));
        }
        return s;
    }
}
