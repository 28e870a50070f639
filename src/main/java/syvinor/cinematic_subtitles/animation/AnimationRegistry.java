package syvinor.cinematic_subtitles.animation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import syvinor.cinematic_subtitles.config.AnimationConfig;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;
import syvinor.cinematic_subtitles.subtitle.SubtitleEntry;

/**
 * Central registry + composition entry point for the animation system.
 *
 * <p>Further effects can be added by calling {@link #register(String, Function)}
 * and referencing the animation by that name in an {@link AnimationConfig}.
 * Instances are cached per config so stateless presets cost nothing per frame.
 *
 * <h3>Composition</h3>
 * <ul>
 *   <li><b>Entry</b>: progress is derived from the entry's start time and the
 *       configured duration, then blends toward the shared resting pose during
 *       {@link AnimationEnvelope#entryConvergence}'s tail.</li>
 *   <li><b>Exit</b>: scheduled in a tail of the entry's visibility window whose
 *       length matches its configured duration, never starting before
 *       {@link SubtitleEntry#getEnd()}. It is applied only once the time has
 *       actually passed the exit start.</li>
 * </ul>
 */
public final class AnimationRegistry {

    /** Name -> factory taking the calling animation's config. */
    private static final Map<String, Function<AnimationConfig, SubtitleAnimation>> FACTORIES
            = new LinkedHashMap<>();

    /** Per-config instance cache (identity-keyed so each config keeps its own params). */
    private static final Map<AnimationConfig, SubtitleAnimation> CACHE
            = Collections.synchronizedMap(new IdentityHashMap<>());

    static {
        // Built-in presets.
        register("fade_in", PresetAnimations.FadeIn::new);
        register("fade_out", PresetAnimations.FadeOut::new);
        register("fade_up", PresetAnimations.FadeUp::new);
        register("scale_pop", PresetAnimations.ScalePop::new);
        register("neon_flicker", PresetAnimations.NeonFlicker::new);
        register("typewriter", PresetAnimations.Typewriter::new);
        register("glitch", PresetAnimations.Glitch::new);
        register("particle_dissolve", PresetAnimations.ParticleDissolve::new);
        register("blur_in", PresetAnimations.BlurReveal::new);
        register("blur_fade_out", PresetAnimations.BlurFadeOut::new);
    }

    private AnimationRegistry() {
    }

    // ------------------------------------------------------------------
    // Public registration API
    // ------------------------------------------------------------------

    /**
     * Registers (or overrides) a preset by name.
     *
     * @param name    case-insensitive preset name used in the config
     * @param factory builds an instance from its {@link AnimationConfig}
     */
    public static void register(String name, Function<AnimationConfig, SubtitleAnimation> factory) {
        // Invalid registrations are ignored rather than throwing. Names are lowercased so create
        // matches them whatever case the config uses. A later registration under the same name
        // replaces the earlier one.
        if (name == null || name.isBlank() || factory == null) {
            return;
        }
        FACTORIES.put(name.toLowerCase(), factory);
    }

    /** @return all registered preset names (lowercased). */
    public static Set<String> names() {
        // This is a read-only view of the live map, so later registrations show up in it.
        return Collections.unmodifiableSet(FACTORIES.keySet());
    }

    // ------------------------------------------------------------------
    // Resolution
    // ------------------------------------------------------------------

    /**
     * Resolves the animation for a config, or {@code null} when not set or
     * unknown.
     */
    public static SubtitleAnimation get(AnimationConfig config, AnimationPhase phase) {
        // create lowercases the preset directly, so it relies on this check having passed.
        if (config == null || config.getPreset() == null || config.getPreset().isBlank()) {
            return null;
        }
        // The cache is keyed by config identity only, not by phase. The first phase that resolves
        // a config fixes the instance returned for it.
        SubtitleAnimation cached = CACHE.get(config);
        if (cached != null) {
            return cached;
        }
        SubtitleAnimation created = create(config, phase);
        // Null results are not cached, so an unknown preset or a failing factory is retried on
        // every call.
        if (created != null) {
            CACHE.put(config, created);
        }
        return created;
    }

    /** Builds a fresh (uncached) instance; {@code null} for unknown presets or failing factories. */
    public static SubtitleAnimation create(AnimationConfig config, AnimationPhase phase) {
        // Precondition: config and its preset are non-null, as get checks before calling.
        Function<AnimationConfig, SubtitleAnimation> factory
                = FACTORIES.get(config.getPreset().toLowerCase());
        if (factory == null) {
            return null;
        }
        try {
            // Any exception from a factory yields null, and compose treats null as no animation.
            return factory.apply(config);
        } catch (Exception ex) {
            // Bad user params must never break subtitle rendering.
            return null;
        }
    }

    /** Drops cached instances. */
    public static void clearCache() {
        // Instances built from old params or old factories stay in use until this is called.
        CACHE.clear();
    }

    /**
     * Composes the visual animations for one line at a global time into
     * {@link RenderParams} (neutral when the style is missing or both configs
     * are empty/unknown).
     *
     * @param style          style supplying the entry and exit animation configs
     * @param entry          the line being animated (supplies start and end)
     * @param t              current global time in seconds (same clock as the entry)
     * @param visibleEnd     end of the entry's render window in seconds
     * @param plainText      text handed to the animations
     */
    public static RenderParams compose(SubtitleStyleConfig style, SubtitleEntry entry, double t,
                                       double visibleEnd, String plainText) {
        // Each call starts from fresh neutral params, and the animations mutate them in place.
        RenderParams params = new RenderParams();
        if (style == null) {
            return params;
        }

        AnimationConfig entryCfg = style.getEntryAnimation();
        // Duration is in milliseconds. A missing config or a duration of 0 or less skips the entry
        // stage entirely. When it is positive, entry must be non-null.
        int entryMs = entryCfg == null ? 0 : entryCfg.getDuration();

        // ----------------------------------------------------- ENTRY
        if (entryMs > 0) {
            double entrySeconds = entryMs / 1000.0;
            float progress = AnimationEnvelope.entryProgress(t, entry.getStart(), entrySeconds);
            // Only apply the animation (and converge it to rest) while it is
            // still running.
            if (progress < 1.0F) {
                SubtitleAnimation anim = get(entryCfg, AnimationPhase.ENTRY);
                if (anim != null) {
                    anim.apply(progress, entry, plainText, params);
                }
                // Convergence runs after the animation so it can pull the tail of that output
                // toward rest. Once progress reaches 1 the whole stage is skipped, which leaves
                // the params neutral, the same as a weight of 1.
                float w = AnimationEnvelope.entryConvergence(progress);
                if (w > 0.0F) {
                    AnimationEnvelope.converge(params, w);
                }
            }
        }

        // ----------------------------------------------------- EXIT
        AnimationConfig exitCfg = style.getExitAnimation();
        int exitMs = exitCfg == null ? 0 : exitCfg.getDuration();
        if (exitMs > 0) {
            double exitSeconds = exitMs / 1000.0;
            double end = entry.getEnd();
            // Use the render window end when it extends past `end`; otherwise
            // give the exit its full duration after `end`.
            double effectiveVisibleEnd = visibleEnd > end ? visibleEnd : end + exitSeconds;
            // Example: end 4.0, visibleEnd 4.0 and a 0.5 s exit give effectiveVisibleEnd 4.5 and
            // start 4.0. The exit therefore plays in full after end.
            double start = AnimationEnvelope.exitStart(end, effectiveVisibleEnd, exitSeconds);
            float progress = AnimationEnvelope.exitProgress(t, start, effectiveVisibleEnd);
            // Progress clamps to 0 both before and at the exit start, so only
            // apply once the time has actually passed it.
            if (t > start) {
                SubtitleAnimation anim = get(exitCfg, AnimationPhase.EXIT);
                if (anim != null) {
                    // The exit writes into its own neutral params and is then merged. It never
                    // sees the entry's values, and merge decides how the two combine.
                    RenderParams exitP = new RenderParams();
                    anim.apply(progress, entry, plainText, exitP);
                    params.merge(exitP);
                }
            }
        }
        return params;
    }

    private static float clamp(float p) {
        return p < 0 ? 0 : Math.min(p, 1.0F);
    }
}
