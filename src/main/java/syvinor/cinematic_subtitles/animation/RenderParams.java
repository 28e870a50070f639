package syvinor.cinematic_subtitles.animation;

/**
 * Mutable transform/style state emitted by animations and modules. All fields
 * have identity defaults (no change). {@link #merge} folds another result into
 * this cumulative state.
 */
public final class RenderParams {
    /**
     * Multiplicative fields (alpha, scale, glowMultiplier) default to 1 and additive ones to 0, so
     * a fresh instance merged into another changes nothing.
     */
    public float alpha = 1f;
    public float offsetX = 0f;
    public float offsetY = 0f;
    public float scale = 1f;
    public float rotationDeg = 0f;
    /** 0 = no override; otherwise a packed ARGB color. */
    public int colorOverride = 0;
    /** Max characters to show. Integer.MAX_VALUE = all. */
    public int visibleChars = Integer.MAX_VALUE;
    /** Dissolve progress 0..1. */
    public float dissolve = 0f;
    /** Multiplier applied to glow. */
    public float glowMultiplier = 1f;
    public float blur = 0f;
    public float blurRadius = 0f;
    public long seed = 0L;

    /**
     * Must set the same values as the field initialisers, so a reset instance equals a new one.
     * Returns this so calls can be chained.
     */
    public RenderParams reset() {
        alpha = 1f; offsetX = 0f; offsetY = 0f; scale = 1f; rotationDeg = 0f;
        colorOverride = 0; visibleChars = Integer.MAX_VALUE; dissolve = 0f;
        glowMultiplier = 1f; blur = 0f; blurRadius = 0f; seed = 0L;
        return this;
    }

    /**
     * Combines per field: alpha, scale and glow multiply (alpha 0.5 merged with 0.5 gives 0.25);
     * offsets and rotation add; visibleChars keeps the minimum; dissolve and both blurs keep the
     * maximum. A null argument changes nothing.
     */
    public void merge(RenderParams other) {
        if (other == null) return;
        alpha *= other.alpha;
        offsetX += other.offsetX;
        offsetY += other.offsetY;
        scale *= other.scale;
        rotationDeg += other.rotationDeg;
        visibleChars = Math.min(visibleChars, other.visibleChars);
        dissolve = Math.max(dissolve, other.dissolve);
        glowMultiplier *= other.glowMultiplier;
        blur = Math.max(blur, other.blur);
        blurRadius = Math.max(blurRadius, other.blurRadius);
        // Because 0 means "no override", a packed value of 0 can never replace an earlier
        // override. A later non-zero override replaces the earlier one.
        if (other.colorOverride != 0) colorOverride = other.colorOverride;
        // XOR means merging the same seed twice cancels it back to 0.
        seed ^= other.seed;
    }

    /**
     * Every field must be listed here. A field added to the class but left out here would silently
     * revert to its default in copies.
     */
    public RenderParams copy() {
        RenderParams p = new RenderParams();
        p.alpha = alpha; p.offsetX = offsetX; p.offsetY = offsetY; p.scale = scale;
        p.rotationDeg = rotationDeg; p.colorOverride = colorOverride;
        p.visibleChars = visibleChars; p.dissolve = dissolve;
        p.glowMultiplier = glowMultiplier; p.blur = blur; p.blurRadius = blurRadius;
        p.seed = seed;
        return p;
    }
}
