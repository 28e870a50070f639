package syvinor.cinematic_subtitles.animation;

import java.util.Map;

import syvinor.cinematic_subtitles.config.AnimationPreset;
import syvinor.cinematic_subtitles.config.AnimationPresetRegistry;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;

/**
 * Resolves the effective style for a subtitle type by composing the registered
 * style template with the animation preset chosen by the override (or the
 * template's animation reference). The preset's custom params are added only
 * where the composed style has none for the same key.
 */
public final class StyleComposer {
    private StyleComposer() {}

    /**
     * @param style    base template (null → returns null)
     * @param animationOverride animation preset id to use instead of the template's (nullable)
     * @return the composed config, or the template itself if no preset applies.
     */
    public static SubtitleStyleConfig compose(SubtitleStyleConfig style, String animationOverride) {
        // Null in gives null out, so callers must still null-check the result.
        if (style == null) {
            return null;
        }
        // A blank override counts as absent and falls back to the template's own animation
        // reference.
        String animId = (animationOverride != null && !animationOverride.isBlank())
                ? animationOverride : style.getAnimationRef();
        if (animId == null || animId.isBlank()) {
            return style;
        }
        AnimationPreset preset = AnimationPresetRegistry.get(animId);
        // An unknown preset id is not an error. The template is returned as is, not a copy.
        if (preset == null) {
            return style;
        }

        // Preset custom params are folded into the result's map afterwards, so keys already
        // present after applyTo are never overwritten.
        SubtitleStyleConfig out = preset.applyTo(style);
        // Existing custom params win over preset defaults.
        for (Map.Entry<String, Object> e : preset.getCustomParams().entrySet()) {
            out.getCustomParams().putIfAbsent(e.getKey(), e.getValue());
        }
        return out;
    }
}
