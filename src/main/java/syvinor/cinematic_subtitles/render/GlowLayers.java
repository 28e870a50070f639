package syvinor.cinematic_subtitles.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Planner for the glow / aura costume.
 * <p>
 * A glow is drawn as N concentric rings of translucent samples around the
 * glyph, from inner (brighter, tighter) to outer (fainter, wider). Fewer rings =
 * cheaper. This class fixes how many rings to draw, the ring radii, and how
 * many samples each ring gets, subject to a global per-glyph sample budget so
 * an extreme style cannot spike the frame.
 * <p>
 * Uses no Minecraft types: callers only draw the rings at the planned offsets.
 */
public final class GlowLayers {

    /** Per-glyph sample budget across all rings. */
    public static final int SAMPLE_BUDGET = 96;
    /** Never fewer samples than this, or the ring collapses to a polygon. */
    public static final int MIN_SAMPLES = 8;
    /** Target arc length between adjacent ring samples (keeps them fused). */
    private static final double ARC_STEP = 2.2;
    /** Never more samples than this in a single ring (before budget scaling). */
    public static final int MAX_SAMPLES = 28;

    private GlowLayers() {
    }

    /** One concentric ring: its radius, a per-sample alpha, and the sample offsets. */
    public static final class Ring {
        public final float radius;
        public final float alpha;          // 0..1, this ring's contribution alpha
        public final float[] dx;
        public final float[] dy;

        Ring(float radius, float alpha, float[] dx, float[] dy) {
            this.radius = radius;
            this.alpha = alpha;
            this.dx = dx;
            this.dy = dy;
        }

        public int samples() {
            return dx.length;
        }
    }

    /**
     * Plan a glow's rings.
     *
     * @param radius        outward reach of the glow in pixels (&le; 0 &rarr; empty)
     * @param baseAlpha     the costume's configured alpha (0..1)
     * @param intensityMul  intensity multiplier applied to the base alpha
     * @param maxLayers     configured ring count. {@code 0} = auto via {@link #autoLayers(int)};
     *                      a positive value is used as the ring count, capped at 8.
     * @return the planned rings, inner-first; empty if the effect draws nothing
     */
    public static List<Ring> plan(int radius, float baseAlpha, float intensityMul, int maxLayers) {
        // A non-positive radius, alpha or multiplier gives an invisible glow, so no rings are
        // planned. A negative maxLayers falls through to the auto count just like 0.
        if (radius <= 0 || baseAlpha <= 0f || intensityMul <= 0f) {
            return Collections.emptyList();
        }
        // Honour the configured ring count when given (capped at 8);
        // only fall back to the radius-scaled auto count when 0.
        int layers = maxLayers > 0 ? Math.min(8, maxLayers) : autoLayers(radius);
        // Peak brightness intent: base alpha lifted by the intensity multiplier.
        float boost = clamp01(baseAlpha) * intensityMul;
        // Past the guard above, both factors are positive. The multiplier is not clamped, so boost
        // can exceed 1, and only the per-ring alpha is clamped later.
        if (boost <= 0f) {
            return Collections.emptyList();
        }

        // Per-ring sample counts (larger rings get more; spread samples evenly round the ring).
        int[] count = new int[layers];
        int total = 0;
        for (int i = 0; i < layers; i++) {
            // Ring i sits at radius*(i+1)/layers, so the innermost ring is one step out from the
            // glyph and never at 0, and the outermost is at the full radius. The second loop must
            // use the same formula, or counts and rings drift apart.
            float radius_i = (float) radius * (i + 1) / layers;
            // Samples about ARC_STEP apart, clamped to MIN..MAX. Radius 10 with 5 rings gives
            // radii 2,4,6,8,10 and counts 8,11,17,23,28, which total 87 and stay under budget.
            int n = (int) Math.round((2 * Math.PI * radius_i) / ARC_STEP);
            count[i] = Math.max(MIN_SAMPLES, Math.min(MAX_SAMPLES, n));
            total += count[i];
        }
        // Global budget governor: if the whole glyph is over budget, share the cut proportionally
        // (every ring keeps at least MIN_SAMPLES, so a high layer count still draws, just sparser).
        double scale = total > SAMPLE_BUDGET ? (double) SAMPLE_BUDGET / total : 1.0;

        // Radius 12 with 6 rings gives counts 8,11,17,23,28,28, total 115. That exceeds 96, so
        // every ring is scaled by about 0.835; the outer rings drop to 23 each.
        List<Ring> rings = new ArrayList<>(layers);
        for (int i = 0; i < layers; i++) {
            float r = (float) radius * (i + 1) / layers;
            // Outer rings softer, inner rings brighter — the falloff reads as a soft aura.
            float t = (float) (i + 1) / layers;                 // 0..1 increasing outward
            // t is never 0, so even the innermost ring is dimmer than boost*0.42. With 5 rings the
            // inner falloff is 0.70 and the outer ring keeps only 0.06, so the rim fades but never
            // vanishes.
            float falloff = (1.0f - t) * (1.0f - t) + 0.06f;
            float ringAlpha = clamp01(boost * 0.42f * falloff);
            // The MIN_SAMPLES floor is re-applied after scaling so a scaled ring still has enough
            // points to read as round.
            int n = Math.max(MIN_SAMPLES, (int) Math.round(count[i] * scale));
            float[] dx = new float[n];
            float[] dy = new float[n];
            for (int s = 0; s < n; s++) {
                // Samples are evenly spaced, starting on the +x axis.
                double a = 2 * Math.PI * s / n;
                dx[s] = (float) (Math.cos(a) * r);
                dy[s] = (float) (Math.sin(a) * r);
            }
            rings.add(new Ring(r, ringAlpha, dx, dy));
        }
        return rings;
    }

    /** Plan a glow's rings with the auto ring count. */
    public static List<Ring> plan(int radius, float baseAlpha, float intensityMul) {
        return plan(radius, baseAlpha, intensityMul, 0);
    }

    /**
     * Auto-pick the ring count by the glow radius. A bigger glow needs more rings to stay
     * smooth; tiny glows collapse to 2.
     */
    public static int autoLayers(int radius) {
        if (radius <= 2) return 2;
        if (radius <= 4) return 3;
        if (radius <= 7) return 4;
        if (radius <= 11) return 5;
        return 6;
    }

    /** Total samples across all rings (0 for null). */
    public static int totalSamples(List<Ring> rings) {
        int n = 0;
        if (rings != null) {
            for (Ring r : rings) {
                n += r.samples();
            }
        }
        return n;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }
}
