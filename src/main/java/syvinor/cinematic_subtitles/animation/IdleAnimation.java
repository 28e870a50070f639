package syvinor.cinematic_subtitles.animation;

import syvinor.cinematic_subtitles.config.IdleAnimationConfig;
import syvinor.cinematic_subtitles.text.RichText;

/**
 * Persistent idle effects, driven by an {@link IdleAnimationConfig}.
 *
 * <p>Idle effects are split by what they touch: the <em>shared</em> tween
 * ({@link #evaluate}) offsets/fades the whole panel, while the
 * <em>per-character</em> shimmer ({@link #applyShimmer}) tints individual
 * codepoints via {@link RichText#withCharTint}.
 *
 * <p>To add another shared effect: add a case to {@link #evaluate} and a
 * value to {@link IdleAnimationConfig.Preset}. Per-character effects go through
 * {@code withCharTint} rather than through {@link RenderParams} (which is
 * panel-uniform).
 */
public final class IdleAnimation {

    /** Ticks-to-seconds factor for the shimmer's configurable head speed. */
    public static final double TICKS_PER_SECOND = 20.0;

    private IdleAnimation() {
    }

    /** Shared per-frame tween output (identity/neutral when nothing applies). */
    public static final class Effect {
        public final float offsetX;
        public final float offsetY;
        public final float alpha;

        Effect(float offsetX, float offsetY, float alpha) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.alpha = alpha;
        }
    }

    private static final Effect NEUTRAL = new Effect(0F, 0F, 1F);

    /**
     * Evaluates the SHARED idle tween (shake/blink) at one instant.
     *
     * @param cfg            idle config
     * @param elapsedSeconds seconds since the subtitle started showing (negative values count as 0)
     * @return offset + alpha for this frame; neutral for null/disabled/other presets
     */
    public static Effect evaluate(IdleAnimationConfig cfg, double elapsedSeconds) {
        if (cfg == null || !cfg.isEnabled()) {
            return NEUTRAL;
        }
        // Negative elapsed time clamps to 0, so every preset starts at phase 0.
        double t = Math.max(0.0, elapsedSeconds);
        switch (cfg.getPreset()) {
            case SHAKE: {
                // Two incommensurate sine pairs per axis -> subtle, non-repetitive
                // micro-shake about the resting origin.
                double w = 2.0 * Math.PI * Math.max(0.0, cfg.getSpeed());
                // The weights 0.65 and 0.35 keep each axis within ±1 before scaling, so the
                // amplitude is the peak offset. A speed of 0 or less makes w 0, which leaves a
                // fixed offset from the constant phase terms rather than the origin.
                double x = Math.sin(t * w) * 0.65 + Math.sin(t * w * 2.7 + 0.9) * 0.35;
                double y = Math.sin(t * w * 1.3 + 1.7) * 0.65 + Math.sin(t * w * 3.1 + 0.4) * 0.35;
                return new Effect((float) (x * cfg.getAmplitudeX()),
                        (float) (y * cfg.getAmplitudeY()), 1F);
            }
            case BLINK: {
                // Period is in milliseconds and is at least 1, which keeps the division below
                // defined.
                int period = Math.max(1, cfg.getPeriod());
                // Example: period 1000 ms at t 1.25 s gives phase 0.25 and a triangle value of
                // 0.5. With minAlpha 0.2 the alpha is then 0.6. Alpha is 1 at mid-period and
                // minAlpha at the period boundaries.
                double phase = (t * 1000.0) % period / period;
                double tri = 1.0 - 2.0 * Math.abs(phase - 0.5); // triangle wave 0..1
                float min = clamp01(cfg.getMinAlpha());
                return new Effect(0F, 0F, min + (1F - min) * (float) tri);
            }
            case SHIMMER:
            default:
                return NEUTRAL; // shimmer is per-character, handled by applyShimmer
        }
    }

    /**
     * Bakes the SHIMMER sweep into a {@link RichText} as per-codepoint color
     * overrides: a bright highlight band travels across the glyphs, repeating
     * with a gap. Returns {@code rich} unchanged for any non-shimmer preset or
     * empty input.
     *
     * @param rich           per-glyph-colored rich text
     * @param cfg            idle config (must be {@link IdleAnimationConfig.Preset#SHIMMER})
     * @param elapsedSeconds seconds since the subtitle started (drives the band head)
     */
    public static RichText applyShimmer(RichText rich, IdleAnimationConfig cfg, double elapsedSeconds) {
        if (rich == null || rich.isEmpty() || cfg == null
                || cfg.getPreset() != IdleAnimationConfig.Preset.SHIMMER) {
            return rich;
        }
        // A band width of at least 1 and a gap of at least 0 keep cycle positive for the modulo
        // below.
        int band = Math.max(1, cfg.getBandWidth());
        int gap = Math.max(0, cfg.getGap());
        int cycle = Math.max(1, band + gap);          // glyphs in one pass + gap
        int shine = cfg.getColorArgb();
        double t = Math.max(0.0, elapsedSeconds);
        // Band head position in glyph units; `band` lit cells + `gap` dark cells wrap.
        double head = t * TICKS_PER_SECOND * cfg.getSpeedTick();
        // Example: band 4 gives center 2 and reach 2.75. A glyph at rel 2 gets full shine, while
        // one at rel 0 has dist of about 0.73 and intensity of about 0.07.
        final double center = band / 2.0;
        final double reach = center + 0.75;           // -> 0 at the band's edges
        return rich.withCharTint(idx -> {
            // Java's % keeps the sign of the dividend, so negative remainders are shifted back
            // into 0..cycle.
            double rel = (idx - head) % cycle;
            if (rel < 0) {
                rel += cycle;
            }
            double dist = Math.abs(rel - center) / reach;
            if (dist >= 1.0) {
                return 0;                             // outside the gleam -> no tint
            }
            double intensity = (1.0 - dist) * (1.0 - dist);
            // Near-zero intensities return 0, the same as cells outside the band.
            if (intensity <= 0.002) {
                return 0;
            }
            return mix(rich.colorAt(idx), shine, (float) intensity);
        });
    }

    /**
     * Seconds for the gleam to wrap once across one cycle of glyphs.
     * Returns 0 for non-shimmer configs or a stationary band.
     */
    public static double shimmerCycleSeconds(IdleAnimationConfig cfg) {
        if (cfg == null || cfg.getPreset() != IdleAnimationConfig.Preset.SHIMMER) {
            return 0;
        }
        // These are the same clamps as applyShimmer, so the reported cycle matches the drawn one.
        // Example: band 4, gap 6 and speed 0.5 per tick give 10 / (0.5 * 20) = 1 s.
        int cycle = Math.max(1, Math.max(1, cfg.getBandWidth()) + Math.max(0, cfg.getGap()));
        double speed = cfg.getSpeedTick();
        if (Math.abs(speed) < 1.0e-6) {
            return 0;
        }
        return cycle / (Math.abs(speed) * TICKS_PER_SECOND);
    }

    /** Lerps the RGB of two ARGB colors by {@code t} (0 = base, 1 = shine), keeping base alpha. */
    private static int mix(int base, int shine, float t) {
        float k = Math.max(0F, Math.min(1F, t));
        // An unsigned shift plus a mask extracts each 8-bit channel. Alpha always comes from base.
        int a = base >>> 24 & 0xFF;
        int r = lerp(base >>> 16 & 0xFF, shine >>> 16 & 0xFF, k);
        int g = lerp(base >>> 8 & 0xFF, shine >>> 8 & 0xFF, k);
        int b = lerp(base & 0xFF, shine & 0xFF, k);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int lerp(int from, int to, float k) {
        // The result is rounded and clamped to 0..255 so a channel never spills into its
        // neighbours.
        return Math.max(0, Math.min(255, Math.round(from + (to - from) * k)));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1F, v);
    }
}
