package syvinor.cinematic_subtitles.animation;

/** Lifecycle phase an animation plays in. */
public enum AnimationPhase {
    /** Plays as the subtitle appears (start of its window). */
    ENTRY,
    /** Plays as the subtitle disappears (end of its window). */
    EXIT
}
