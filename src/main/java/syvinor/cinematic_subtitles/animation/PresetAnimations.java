package syvinor.cinematic_subtitles.animation;

import java.util.Random;

import syvinor.cinematic_subtitles.config.AnimationConfig;
import syvinor.cinematic_subtitles.subtitle.SubtitleEntry;

/**
 * Built-in animation presets.
 *
 * <p>To add more, register another factory on {@link AnimationRegistry}:
 * <pre>
 * AnimationRegistry.register("wave", WaveAnimation::new);
 * </pre>
 * with a class implementing {@link SubtitleAnimation}, and reference its
 * registered name from the config.
 */
public final class PresetAnimations {

    private PresetAnimations() {
    }

    // ------------------------------------------------------------------
    // Easing helpers (progress -> eased 0..1)
    // ------------------------------------------------------------------

    static float clamp(float p) {
        // Presets clamp progress themselves, so out-of-range progress still gives bounded output.
        return p < 0 ? 0 : Math.min(p, 1.0F);
    }

    /** Ease-out: fast start, gentle settle, never overshoots. */
    static float easeOutCubic(float p) {
        // Example: p 0.5 gives 0.875.
        float inv = 1.0F - p;
        return 1.0F - inv * inv * inv;
    }

    /**
     * Ease-out back: overshoot a few percent beyond 1.0 then settle
     * (used for scale reveals).
     */
    static float easeOutBack(float p) {
        // This is 0 at p 0 and 1 at p 1. It peaks at about 1.10 near p 0.58, and that peak is the
        // overshoot.
        final float c1 = 1.70158F;
        final float c3 = c1 + 1.0F;
        float inv = p - 1.0F;
        return 1.0F + c3 * inv * inv * inv + c1 * inv * inv;
    }

    // ------------------------------------------------------------------
    // Presets
    // ------------------------------------------------------------------

    /** Simple opacity fade-in. */
    public static final class FadeIn implements SubtitleAnimation {
        private final int duration;

        public FadeIn(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.ENTRY;
        }

        @Override
        public String getName() {
            return "fade_in";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            // It multiplies rather than assigns, so it combines with any alpha already in out.
            out.alpha *= clamp(progress);
            return out;
        }
    }

    /** Simple opacity fade-out. */
    public static final class FadeOut implements SubtitleAnimation {
        private final int duration;

        public FadeOut(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.EXIT;
        }

        @Override
        public String getName() {
            return "fade_out";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            // Exit progress 0 keeps full opacity, and progress 1 makes the line fully transparent.
            out.alpha *= 1.0F - clamp(progress);
            return out;
        }
    }

    /**
     * Soft entrance: starts {@code distance} below its resting spot (y-down GUI
     * space) and rises into place while fading in, with an ease-out curve.
     */
    public static final class FadeUp implements SubtitleAnimation {
        private final int duration;
        private final float distance;

        public FadeUp(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
            // The default applies when the key is absent. The distance is in the same units as
            // offsetY.
            this.distance = (float) cfg.param("distance", 16.0);
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.ENTRY;
        }

        @Override
        public String getName() {
            return "fade_up";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            float p = clamp(progress);
            out.alpha *= p;
            // +offset = below center (y-down); resolves to exactly 0 at p=1 whatever `distance` is.
            out.offsetY += distance * (1.0F - easeOutCubic(p));
            return out;
        }
    }

    /**
     * Scale-pop reveal: starts small + transparent and springs to full size
     * with a subtle overshoot.
     */
    public static final class ScalePop implements SubtitleAnimation {
        private final int duration;

        public ScalePop(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.ENTRY;
        }

        @Override
        public String getName() {
            return "scale_pop";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            float p = clamp(progress);
            // Fade in quickly (first ~third of the motion), scale with overshoot.
            out.alpha *= Math.min(1.0F, p * 3.0F);
            // Example: p 0 gives scale 0.65, the overshoot peak gives about 1.035, and p 1 gives
            // exactly 1.
            out.scale *= 0.65F + 0.35F * easeOutBack(p);
            return out;
        }
    }

    /**
     * Neon "power-on": a few flickers between dim and the stable brightness,
     * then locks on at the stable brightness with a boosted glow.
     */
    public static final class NeonFlicker implements SubtitleAnimation {
        private final int duration;
        private final int flickerCount;
        private final float stableBrightness;

        public NeonFlicker(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
            // The cast truncates a fractional count.
            this.flickerCount = (int) cfg.param("flicker_count", 3);
            this.stableBrightness = (float) cfg.param("stable_brightness", 1.0);
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.ENTRY;
        }

        @Override
        public String getName() {
            return "neon_flicker";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            float p = clamp(progress);
            float brightness;
            // compose only calls entry animations with progress below 1, so this branch is reached
            // only above 0.999.
            if (p >= 0.999F) {
                // Locked on at the stable brightness.
                brightness = stableBrightness;
            } else {
                // Deterministic flicker until lock-on (no per-frame RNG -> no strobe).
                int steps = Math.max(2, flickerCount * 4);
                // Example: flickerCount 3 gives 12 steps. p 0.1 falls on step 1 (odd, so stable)
                // and p 0.2 on step 2 (even, so dim at 0.22). A count of 0 or less still gives 2
                // steps.
                int step = (int) Math.floor(p * steps);
                brightness = (step % 2 == 0) ? 0.22F : stableBrightness;
                // Flickers brighten as it approaches lock.
                brightness *= 0.6F + 0.4F * p;
            }
            // Alpha is capped at 1, but glow uses the raw brightness, so a stable_brightness above
            // 1 only boosts the glow.
            out.alpha *= Math.min(1.0F, brightness);
            // Example: brightness 1 gives a glow factor of 1.4, and the dim 0.22 gives about 0.70.
            out.glowMultiplier *= 0.5F + brightness * 0.9F;
            return out;
        }
    }

    /**
     * Per-character reveal. Uses {@link RenderParams#visibleChars} to limit the
     * number of revealed codepoints.
     */
    public static final class Typewriter implements SubtitleAnimation {
        private final int duration;

        public Typewriter(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.ENTRY;
        }

        @Override
        public String getName() {
            return "typewriter";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            // This counts codepoints rather than chars, so a surrogate pair counts once. Null text
            // reveals 0.
            int total = text == null ? 0 : text.codePointCount(0, text.length());
            float p = clamp(progress);
            // Taking the min keeps any smaller limit already set, and ceil reveals the first
            // character as soon as p is above 0. At p 1 the full count replaces any smaller value.
            // Example: 10 codepoints at p 0.25 reveal 3.
            out.visibleChars = p >= 1.0F ? total : Math.min(out.visibleChars, (int) Math.ceil(total * p));
            return out;
        }
    }

    /** Micro position-glitch burst at entry: jittered offsets + rare flashes. */
    public static final class Glitch implements SubtitleAnimation {
        private final int duration;
        private final float amplitude;

        public Glitch(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
            this.amplitude = (float) cfg.param("amplitude", 4.0);
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.ENTRY;
        }

        @Override
        public String getName() {
            return "glitch";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            float p = clamp(progress);
            // Decays to zero (resting pose) as the line settles.
            float decay = 1.0F - p;
            // The seed only changes when floor(p * 24) changes, so the jitter holds for 24 even
            // steps instead of changing every frame. Using the start time makes each line jitter
            // differently.
            long seed = (long) (line.getStart() * 1000) ^ (long) (p * 24);
            Random r = new Random(seed);
            // Horizontal jitter spans ±amplitude and vertical jitter ±amplitude/2, both scaled by
            // decay.
            out.offsetX += (r.nextFloat() - 0.5F) * 2.0F * amplitude * decay;
            out.offsetY += (r.nextFloat() - 0.5F) * amplitude * decay;
            // The flash chance starts at 18% and falls to 0 as decay does.
            if (r.nextFloat() < 0.18F * decay) {
                out.alpha *= 0.55F; // rare flash
            }
            out.seed = seed;
            return out;
        }
    }

    /** Dissolve exit: fade + dissolve + upward drift. */
    public static final class ParticleDissolve implements SubtitleAnimation {
        private final int duration;

        public ParticleDissolve(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.EXIT;
        }

        @Override
        public String getName() {
            return "particle_dissolve";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            float p = clamp(progress);
            out.alpha *= 1.0F - p;
            // The max keeps the stronger of this dissolve and any value already set.
            out.dissolve = Math.max(out.dissolve, p);
            // Negative offsetY moves up in y-down space, so at p 1 the line has risen 10 units.
            out.offsetY += -10.0F * p; // drift up as it dissolves
            return out;
        }
    }

    /** Blur-in reveal: the line focuses from blurred to sharp while fading in. */
    public static final class BlurReveal implements SubtitleAnimation {
        private final int duration;
        private final float radius;

        public BlurReveal(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
            this.radius = (float) cfg.param("radius", 4.0);
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.ENTRY;
        }

        @Override
        public String getName() {
            return "blur_in";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            float p = clamp(progress);
            float inv = 1.0F - p;
            out.alpha *= easeOutCubic(p);
            out.blur = Math.max(out.blur, inv);          // strongest blur first, sharpens to 0
            // blurRadius holds the configured radius for the whole animation; only the blur
            // strength changes with progress.
            out.blurRadius = Math.max(out.blurRadius, radius);
            return out;
        }
    }

    /** Blur-out exit: the line softens as it fades away. */
    public static final class BlurFadeOut implements SubtitleAnimation {
        private final int duration;
        private final float radius;

        public BlurFadeOut(AnimationConfig cfg) {
            this.duration = cfg.getDuration();
            this.radius = (float) cfg.param("radius", 4.0);
        }

        @Override
        public AnimationPhase getPhase() {
            return AnimationPhase.EXIT;
        }

        @Override
        public String getName() {
            return "blur_fade_out";
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
            float p = clamp(progress);
            out.alpha *= 1.0F - p;
            out.blur = Math.max(out.blur, p);
            out.blurRadius = Math.max(out.blurRadius, radius);
            // Positive offsetY moves down, reaching 2 units at p 1.
            out.offsetY += 2.0F * p; // gentle downward soften
            return out;
        }
    }
}
