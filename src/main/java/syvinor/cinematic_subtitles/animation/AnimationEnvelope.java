package syvinor.cinematic_subtitles.animation;

/**
 * Central envelope / easing math for subtitle entry and exit animations.
 *
 * <p>{@link AnimationRegistry} uses this class to turn raw times into
 * per-animation progress values, so an animation sees progress {@code 0 -> 1}
 * across exactly its own configured duration.
 *
 * <h3>Entry: resolve-to-resting-pose</h3>
 * <p>Every entry animation converges into the <strong>same shared resting
 * pose</strong> (alpha 1, scale 1, no offset/rotation/dissolve/blur, glow 1)
 * using the <strong>same</strong> shape function for every animation: the last
 * {@link #ENTRY_TAIL} of the animation is blended toward rest with
 * {@link #smoothstep(float)} easing (see {@link #entryConvergence}). Because
 * every animation resolves to the same pose with the same curve, the on-screen
 * text never has to "jump" when the animation ends.
 *
 * <h3>Exit</h3>
 * <p>Exit animations run in a tail of their configured duration directly
 * before the visible end. {@link #exitStart} clamps that tail so it never
 * starts before the caption's configured end time.
 */
public final class AnimationEnvelope {

    /**
     * Fraction (0..1) of every entry animation's own timeline considered the
     * "convergence tail" where it resolves into the shared resting pose.
     */
    public static final float ENTRY_TAIL = 0.22F;

    private AnimationEnvelope() {
    }

    /**
     * Normalized progress of <em>one entry animation</em> given its own
     * start time ({@code animStart}) and duration.
     *
     * @param time      current subtitle-global time (same clock as subtitle start/end)
     * @param animStart the time this specific animation's progress should start measuring from
     * @param duration  this animation's own configured duration in seconds
     * @return progress in 0..1; 1 when the duration is not positive
     */
    public static float entryProgress(double time, double animStart, double duration) {
        // A zero or negative duration leaves no time to animate, so it counts as already finished.
        // This also avoids dividing by zero.
        if (duration <= 0) {
            return 1.0F;
        }
        // Example: start 2.0 s, duration 0.5 s and time 2.2 s give 0.4. Times before the start
        // come out negative and clamp to 0.
        return clamp01((float) ((time - animStart) / duration));
    }

    /**
     * The convergence weight {@code w} (0..1) for an entry animation at its own
     * {@code progress} (0..1), using the same {@link #smoothstep} easing and the
     * same {@link #ENTRY_TAIL} cutoff for every animation.
     */
    public static float entryConvergence(float progress) {
        // With ENTRY_TAIL 0.22 the tail begins at progress 0.78, and the weight is 0 before that.
        // Example: progress 0.89 gives t 0.5, and smoothstep turns that into a weight of 0.5.
        float start = 1.0F - ENTRY_TAIL;
        float t = clamp01((progress - start) / ENTRY_TAIL);
        return smoothstep(t);
    }

    /** Standard smoothstep: {@code 3x^2 - 2x^3}, clamped to 0..1. */
    public static float smoothstep(float t) {
        float x = clamp01(t);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Blends {@code p}, in place, toward the shared resting pose by weight
     * {@code w} (0..1). Only the transform/visual fields converge here;
     * {@code visibleChars} is left untouched.
     */
    public static void converge(RenderParams p, float w) {
        // A non-positive weight leaves the animation's own output as it is.
        if (p == null || w <= 0.0F) {
            return;
        }
        // Fields that rest at 1 lerp toward 1, and fields that rest at 0 shrink by (1 - k). At k =
        // 1 every field lands exactly on the resting pose.
        float k = clamp01(w);
        float inv = 1.0F - k;
        p.alpha = p.alpha * inv + 1.0F * k;
        p.offsetX *= inv;
        p.offsetY *= inv;
        p.scale = p.scale * inv + 1.0F * k;
        p.rotationDeg *= inv;
        p.dissolve *= inv;
        p.glowMultiplier = p.glowMultiplier * inv + 1.0F * k;
        p.blur *= inv;
        p.blurRadius *= inv;
    }

    /**
     * Effective start time for an exit animation inside an entry's visibility
     * window: {@code visibleEnd - exitDuration}, clamped so the exit tail never
     * begins before {@code end}.
     *
     * @param end           entry's scheduled end (seconds)
     * @param visibleEnd    entry render window's end (seconds)
     * @param exitDuration  exit animation's configured duration (seconds)
     */
    public static double exitStart(double end, double visibleEnd, double exitDuration) {
        // A negative exit duration counts as 0, so the exit then starts at visibleEnd. Example:
        // end 5, visibleEnd 5.3 and duration 0.5 give a candidate of 4.8. That is clamped to 5,
        // which leaves a 0.3 s exit.
        double candidate = visibleEnd - Math.max(0, exitDuration);
        return Math.max(end, candidate);
    }

    /**
     * Normalized progress of an exit animation (0..1 across the span from
     * {@code exitStart} to {@code visibleEnd}).
     *
     * @param time          current subtitle-global time
     * @param exitStart     start of this exit animation (from {@link #exitStart})
     * @param visibleEnd    entry's render window end (seconds)
     */
    public static float exitProgress(double time, double exitStart, double visibleEnd) {
        double span = visibleEnd - exitStart;
        // An empty or inverted span leaves the exit no room, so it is treated as complete.
        if (span <= 0) {
            return 1.0F;
        }
        return clamp01((float) ((time - exitStart) / span));
    }

    private static float clamp01(float p) {
        return p < 0 ? 0 : Math.min(p, 1.0F);
    }
}
