/*
 * Plans the copies to draw for blurred text. plan clamps the strength and adds the core sample,
 * whose alpha falls from 1 to 0.5 as the strength rises. It then asks GlowLayers for rings on a
 * whole-pixel radius and rescales their offsets so that the outer reach is strength times radius.
 * Each ring's alpha is shared by every sample on that ring.
 */
package syvinor.cinematic_subtitles.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Planner for the blur costume.
 * <p>
 * A blur is drawn as one sharp core sample at the text's own position plus translucent copies on
 * rings around it. The rings come from {@link GlowLayers}, so they share its sample budget, and are
 * pulled in by the blur strength: at strength 1 they reach the full radius, and as the strength
 * falls to 0 they close in on the core and fade out, so a blur that ends meets the plain text
 * without a jump.
 * <p>
 * Uses no Minecraft types: callers draw the text once per planned sample.
 */
public final class BlurField {

    /** Rings around the core. */
    private static final int RINGS = 2;
    /** Lifts the ring alphas planned by {@link GlowLayers}. */
    private static final float RING_INTENSITY = 2.0f;
    /** How much of the core's alpha goes at full strength. */
    private static final float CORE_FADE = 0.5f;

    private BlurField() {
    }

    /** One copy of the text: its offset in GUI pixels, its alpha, and whether it is the core. */
    public static final class Sample {
        public final float dx;
        public final float dy;
        public final float alpha;
        /** The one sample at (0, 0) that keeps glow and outline. */
        public final boolean core;

        Sample(float dx, float dy, float alpha, boolean core) {
            this.dx = dx;
            this.dy = dy;
            this.alpha = alpha;
            this.core = core;
        }
    }

    /**
     * Plan a blur's samples, core first.
     *
     * @param blur   strength, 0..1 (clamped)
     * @param radius outward reach at full strength in GUI pixels (&le; 0 &rarr; the core alone)
     */
    public static List<Sample> plan(float blur, float radius) {
        // Negative strength becomes 0 and strength above 1 becomes 1.
        float strength = blur < 0f ? 0f : Math.min(1f, blur);
        List<Sample> samples = new ArrayList<>();
        // The core alpha is 1 - 0.5 * strength: 1 at strength 0 and 0.5 at full strength. The core
        // is added even when no rings follow.
        samples.add(new Sample(0f, 0f, 1f - CORE_FADE * strength, true));
        if (radius <= 0f || strength <= 0f) {
            return samples;
        }
        // The rings are planned on a whole-pixel radius, so their offsets are rescaled to reach
        // exactly strength * radius.
        int ringRadius = Math.max(1, Math.round(radius));
        // Example: radius 2.6 and strength 0.5 give ringRadius 3 and reach 0.5*2.6/3 ≈ 0.433, so a
        // ring offset of 3 becomes 1.3 px, which is exactly 0.5 * 2.6.
        float reach = strength * radius / ringRadius;
        // The whole-pixel radius, the strength, RING_INTENSITY and RINGS are passed through; the
        // rings' order and alphas come from GlowLayers.
        for (GlowLayers.Ring ring : GlowLayers.plan(ringRadius, strength, RING_INTENSITY, RINGS)) {
            for (int i = 0; i < ring.samples(); i++) {
                samples.add(new Sample(ring.dx[i] * reach, ring.dy[i] * reach, ring.alpha, false));
            }
        }
        return samples;
    }
}
