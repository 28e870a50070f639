package syvinor.cinematic_subtitles.animation;

import syvinor.cinematic_subtitles.subtitle.SubtitleEntry;

/**
 * An animation module. {@link #apply} fills the supplied {@link RenderParams};
 * {@link #update} is the allocating convenience.
 */
public interface SubtitleAnimation {
    AnimationPhase getPhase();

    String getName();

    /** @return duration of this phase */
    int getDuration();

    /**
     * @param progress 0.0 - 1.0 within this phase
     * @param line full line metadata
     * @param plainText the text of the line
     * @param out render params to fill
     */
    RenderParams apply(float progress, SubtitleEntry line, String plainText, RenderParams out);

    /** Allocating convenience wrapper around {@link #apply}. */
    default RenderParams update(float progress, SubtitleEntry line, String plainText) {
        // Starts from identity defaults, so any field apply leaves untouched means "no change".
        // The value apply returns is ignored; p is returned.
        RenderParams p = new RenderParams();
        apply(progress, line, plainText, p);
        return p;
    }
}
