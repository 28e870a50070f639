package syvinor.cinematic_subtitles.fontfx;

import java.util.Map;

/**
 * Shooting Star — the text flies in along a direction for {@code duration}, trailing
 * a tail that fades out after arrival, with a glow that pulses and calms down over the flight.
 * Angle is in degrees: 0 = offset toward +x, 90 = offset toward +y, 180 = offset toward -x.
 */
public final class ShootingStarFx implements FontEffect {

    private final String id;
    private final double angleDeg, distancePx, duration;
    private final double trailPx, trailAlpha, trailFalloff, tailFade;
    private final int trailSegments;
    private final double glow, glowPulse, glowPulseSpeed;
    private final Map<String, Object> customParams;

    public ShootingStarFx(String id, double angleDeg, double distancePx, double duration,
                          double trailPx, int trailSegments, double trailAlpha, double trailFalloff, double tailFade,
                          double glow, double glowPulse, double glowPulseSpeed,
                          Map<String, Object> customParams) {
        this.id = id;
        // The angle is not clamped; any degree value works through cos and sin.
        this.angleDeg = angleDeg;
        this.distancePx = Math.max(0, distancePx);
        // The 0.05 s floor keeps t / duration finite.
        this.duration = Math.max(0.05, duration);
        this.trailPx = Math.max(0, trailPx);
        this.trailSegments = Math.max(0, trailSegments);
        this.trailAlpha = Math.max(0, Math.min(1, trailAlpha));
        this.trailFalloff = Math.max(0, Math.min(1, trailFalloff));
        this.tailFade = Math.max(0, tailFade);
        this.glow = Math.max(0, glow);
        this.glowPulse = Math.max(0, glowPulse);
        this.glowPulseSpeed = Math.max(0, glowPulseSpeed);
        this.customParams = customParams == null ? Map.of() : Map.copyOf(customParams);
    }

    /** Classic star: flies in on a diagonal with a fading tail. */
    public static ShootingStarFx defaults() {
        return new ShootingStarFx("shooting_star", -35.0, 160, 0.60, 90, 6, 0.60, 0.55, 0.40, 1.80, 0.15, 0.8, null);
    }
    /** Brighter, longer-tailed variant. */
    public static ShootingStarFx golden() {
        return new ShootingStarFx("shooting_star_gold", -20.0, 240, 0.90, 150, 8, 0.70, 0.60, 0.60, 2.20, 0.20, 0.6, null);
    }
    /** "Star rain" — a vertical streak. */
    public static ShootingStarFx vertical() {
        return new ShootingStarFx("star_rain", 90.0, 180, 0.70, 110, 7, 0.55, 0.50, 0.45, 1.60, 0.12, 1.0, null);
    }

    @Override public String id() { return id; }
    public double angleDeg() { return angleDeg; }
    public double distancePx() { return distancePx; }
    public double duration() { return duration; }
    public double trailPx() { return trailPx; }
    public int trailSegments() { return trailSegments; }
    public double trailAlpha() { return trailAlpha; }
    public double trailFalloff() { return trailFalloff; }
    public double tailFade() { return tailFade; }
    public double glow() { return glow; }
    public double glowPulse() { return glowPulse; }
    public double glowPulseSpeed() { return glowPulseSpeed; }

    public ShootingStarFx overlay(Map<String, Object> overrides) {
        if (overrides == null || overrides.isEmpty()) return this;
        return new ShootingStarFx(
                id,
                num(overrides, "angle_deg", angleDeg),
                num(overrides, "distance_px", distancePx),
                num(overrides, "duration", duration),
                num(overrides, "trail_px", trailPx),
                (int) num(overrides, "trail_segments", trailSegments),
                num(overrides, "trail_alpha", trailAlpha),
                num(overrides, "trail_falloff", trailFalloff),
                num(overrides, "tail_fade", tailFade),
                num(overrides, "glow", glow),
                num(overrides, "glow_pulse", glowPulse),
                num(overrides, "glow_pulse_speed", glowPulseSpeed),
                customParams);
    }

    private static double num(Map<String, Object> map, String key, double dflt) {
        Object v = map.get(key);
        // Unlike GlitchShiftFx.num, numeric strings are ignored here.
        return v instanceof Number n ? n.doubleValue() : dflt;
    }

    @Override public Map<String, Object> customParams() { return customParams; }

    @Override
    public State sample(Context ctx) {
        State st = new State();
        double t = Math.max(0, ctx.ageSeconds);
        double rad = Math.toRadians(angleDeg);
        double dirX = Math.cos(rad), dirY = Math.sin(rad);

        // Flight: ease-out from the far point to the origin over `duration`, then stay put.
        double k = Math.min(1.0, t / duration);
        // Cubic ease-out. For example, at k = 0.5, e = 0.875, so the default residual is 160 *
        // 0.125 = 20 px.
        double e = 1.0 - Math.pow(1.0 - k, 3);
        double residual = distancePx * (1.0 - e);
        // At t = 0 the text sits distancePx along dir. With defaults (-35°) that is about 131 px
        // in x and -92 px in y.
        st.dx = (float) (dirX * residual);
        st.dy = (float) (dirY * residual);

        // Tail: alive while flying, fades out over `tailFade` after arrival; the text stays.
        double tail = t < duration ? 1.0 : Math.max(0.0, 1.0 - (t - duration) / Math.max(0.01, tailFade));
        // Below 0.004 the trail is dropped entirely rather than drawn nearly invisible.
        st.trailCount = tail > 0.004 ? trailSegments : 0;
        if (st.trailCount > 0) {
            // Trail points back toward where the star came from (the -dir side).
            double segGap = trailPx / Math.max(1, trailSegments);
            st.trailStepX = (float) (-dirX * segGap);
            st.trailStepY = (float) (-dirY * segGap);
            st.trailAlpha = (float) (trailAlpha * tail);
            st.trailFalloff = (float) trailFalloff;
            st.trailGlow = 0.6f;
        }

        // Bloom: pulse is strongest at the start of the flight and settles to a calmer idle pulse.
        double hot = 0.35 + 0.65 * (1.0 - k);
        double pulse = glowPulse * hot;
        // glowPulseSpeed is in cycles per second. With defaults the multiplier swings between 1.53
        // and 2.07 at launch, and by ±0.0945 after arrival.
        double wave = 1.0 + pulse * Math.sin(t * Math.PI * 2.0 * Math.max(0.01, glowPulseSpeed));
        st.glowMultiplier = (float) Math.max(0, glow * wave);
        return st;
    }
}
