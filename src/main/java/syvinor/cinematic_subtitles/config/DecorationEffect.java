package syvinor.cinematic_subtitles.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A decoration effect: an image with size, anchor, offset, alpha, frame rate and independent
 * periodic motion for movement (X/Y), rotation and scale, plus free-form custom parameters.
 * An effect may name another one in {@code extends}; {@link #overlay} merges it onto that base.
 */
public class DecorationEffect {

    /**
     * A movement waveform for one axis.
     *
     * <ul>
     *   <li>{@link #SINE sine} — a smooth continuous wave,</li>
     *   <li>{@link #TRIANGLE triangle} — linear between positive and negative peaks,</li>
     *   <li>{@link #SAW saw} — a linear ramp that snaps back (sawtooth).</li>
     * </ul>
     */
    public enum MotionAxis {
        NONE, SINE, TRIANGLE, SAW;

        /** Parses a possibly-aliased axis token; falls back to {@code fallback} when unknown. */
        public static MotionAxis from(String raw, MotionAxis fallback) {
            // Blank or null returns fallback, not NONE. Aliases are matched after trimming and
            // lower-casing in the root locale, so "Tri" gives TRIANGLE.
            if (raw == null || raw.isBlank()) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "none", "off", "static", "" -> NONE;
                case "sine", "sin", "wave" -> SINE;
                case "triangle", "tri" -> TRIANGLE;
                case "saw", "sawtooth", "linear" -> SAW;
                default -> fallback;
            };
        }

        /**
         * Evaluates the waveform at {@code phase01}, reduced modulo 1 so any phase maps onto the
         * same periodic result. Returns a value in {@code [-1, 1]}.
         */
        public float wave(float phase01) {
            // The floor-based remainder stays in [0, 1) for negative phases too: -0.25 becomes
            // 0.75, where % would give -0.25.
            float p = phase01 - (float) Math.floor(phase01); // proper mod 1 (handles negatives)
            return switch (this) {
                case NONE -> 0;
                case SINE -> (float) Math.sin(p * 2.0 * Math.PI);
                // Rises to +1 at p = 0.25, crosses 0 at 0.5, reaches -1 at 0.75 and returns to 0
                // at 1. The three pieces meet at those points, so there is no jump.
                case TRIANGLE -> p < 0.25f ? 4f * p
                        : p < 0.75f ? 2f - 4f * p
                        : 4f * p - 4f;
                // Ramps from -1 at p = 0 toward +1 just before 1, then drops back to -1.
                case SAW -> 2f * p - 1f;
            };
        }
    }

    private String id = "";
    private String extendsId = "";
    private String path = "";
    private InlineImage.Source source = InlineImage.Source.AUTO;
    /**
     * overlay compares against 32f to decide whether size was set, so these defaults and that
     * check must change together.
     */
    private float width = 32f;
    private float height = 32f;
    private boolean relativeSize = false;
    private Anchor anchor = Anchor.CENTER;
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float alpha = 1f;
    /**
     * 0 is the default, and overlay treats only fps > 0 as set.
     */
    private double fps = 0;
    private boolean front = true;
    // Per-axis motion: amplitude and speed for movement (X/Y), rotation and scale.
    private float amplitudeX = 0f;
    /**
     * A new effect bobs vertically by default: amplitude 6 at speed 0.6 on a sine wave, with no
     * horizontal, rotation or scale motion.
     */
    private float amplitudeY = 6f;
    private float speedX = 0.0f;
    private float speedY = 0.6f;
    private float amplitudeDeg = 0f;
    private float speedDeg = 0f;
    private float amplitudeScale = 0f;
    private float speedScale = 0.5f;
    // Per-axis waveforms.
    private MotionAxis moveAxis = MotionAxis.SINE;
    private MotionAxis rotateAxis = MotionAxis.SINE;
    private MotionAxis scaleAxis = MotionAxis.SINE;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private String sourceLabel = "inline";

    // --- getters / setters -------------------------------------------------

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Null becomes empty and surrounding spaces are dropped, the same as in setExtends.
        this.id = id == null ? "" : id.trim();
    }

    public String getExtends() {
        return extendsId;
    }

    public void setExtends(String extendsId) {
        this.extendsId = extendsId == null ? "" : extendsId.trim();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path.trim();
    }

    public InlineImage.Source getSource() {
        return source;
    }

    public void setSource(InlineImage.Source source) {
        this.source = source == null ? InlineImage.Source.AUTO : source;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public boolean isRelativeSize() {
        return relativeSize;
    }

    public void setRelativeSize(boolean relativeSize) {
        this.relativeSize = relativeSize;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor == null ? Anchor.CENTER : anchor;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = clamp01(alpha);
    }

    public double getFps() {
        return fps;
    }

    public void setFps(double fps) {
        this.fps = Math.max(0, fps);
    }

    public boolean isFront() {
        return front;
    }

    public void setFront(boolean front) {
        this.front = front;
    }

    public float getAmplitudeX() {
        return amplitudeX;
    }

    public void setAmplitudeX(float amplitudeX) {
        this.amplitudeX = amplitudeX;
    }

    public float getAmplitudeY() {
        return amplitudeY;
    }

    public void setAmplitudeY(float amplitudeY) {
        this.amplitudeY = amplitudeY;
    }

    public float getSpeedX() {
        return speedX;
    }

    public void setSpeedX(float speedX) {
        this.speedX = speedX;
    }

    public float getSpeedY() {
        return speedY;
    }

    public void setSpeedY(float speedY) {
        this.speedY = speedY;
    }

    public float getAmplitudeDeg() {
        return amplitudeDeg;
    }

    public void setAmplitudeDeg(float amplitudeDeg) {
        this.amplitudeDeg = amplitudeDeg;
    }

    public float getSpeedDeg() {
        return speedDeg;
    }

    public void setSpeedDeg(float speedDeg) {
        this.speedDeg = speedDeg;
    }

    public float getAmplitudeScale() {
        return amplitudeScale;
    }

    public void setAmplitudeScale(float amplitudeScale) {
        this.amplitudeScale = amplitudeScale;
    }

    public float getSpeedScale() {
        return speedScale;
    }

    public void setSpeedScale(float speedScale) {
        this.speedScale = speedScale;
    }

    public MotionAxis getMoveAxis() {
        return moveAxis;
    }

    public void setMoveAxis(MotionAxis moveAxis) {
        // Null restores SINE, the field default, not NONE. The same holds for the rotate and scale
        // setters.
        this.moveAxis = moveAxis == null ? MotionAxis.SINE : moveAxis;
    }

    public MotionAxis getRotateAxis() {
        return rotateAxis;
    }

    public void setRotateAxis(MotionAxis rotateAxis) {
        this.rotateAxis = rotateAxis == null ? MotionAxis.SINE : rotateAxis;
    }

    public MotionAxis getScaleAxis() {
        return scaleAxis;
    }

    public void setScaleAxis(MotionAxis scaleAxis) {
        this.scaleAxis = scaleAxis == null ? MotionAxis.SINE : scaleAxis;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Stores a custom parameter (e.g. {@code alpha=0.6}); blank keys are ignored. */
    public void setCustomParam(String key, Object value) {
        // Keys are stored as given, not trimmed or lower-cased as in withParam. A null value is
        // stored as well.
        if (key == null || key.isBlank()) return;
        customParams.put(key, value);
    }

    public String getSourceLabel() {
        return sourceLabel;
    }

    public void setSourceLabel(String sourceLabel) {
        this.sourceLabel = sourceLabel == null ? "inline" : sourceLabel;
    }

    // --- helpers -----------------------------------------------------------

    /**
     * Sets one well-known numeric field on this effect in place; unknown keys are ignored.
     *
     * @param key   the (lower-case or mixed-case) parameter key
     * @param value the new value
     * @return this object
     */
    public DecorationEffect withParam(String key, double value) {
        if (key == null) return this;
        // Keys are trimmed and case-insensitive. alpha and fps get the same clamping as their
        // setters, so (" Opacity ", 1.4) sets alpha to 1. Only these numeric fields can be
        // reached, and the custom-params map is never touched.
        switch (key.trim().toLowerCase(Locale.ROOT)) {
            case "width", "w" -> width = (float) value;
            case "height", "h" -> height = (float) value;
            case "offset_x", "ox" -> offsetX = (float) value;
            case "offset_y", "oy" -> offsetY = (float) value;
            case "alpha", "opacity" -> alpha = clamp01((float) value);
            case "fps" -> fps = Math.max(0, value);
            case "amplitude_x", "amp_x", "ax" -> amplitudeX = (float) value;
            case "amplitude_y", "amp_y", "ay" -> amplitudeY = (float) value;
            case "speed_x", "sx" -> speedX = (float) value;
            case "speed_y", "sy" -> speedY = (float) value;
            case "amplitude_deg", "amp_deg" -> amplitudeDeg = (float) value;
            case "speed_deg", "sdeg" -> speedDeg = (float) value;
            case "amplitude_scale", "amp_scale" -> amplitudeScale = (float) value;
            case "speed_scale", "sscale" -> speedScale = (float) value;
            default -> { /* not a known key */ }
        }
        return this;
    }

    /** Field-by-field copy; the custom-params map is copied, not shared. */
    public DecorationEffect copy() {
        DecorationEffect c = new DecorationEffect();
        c.id = id;
        c.extendsId = extendsId;
        c.path = path;
        c.source = source;
        c.width = width;
        c.height = height;
        c.relativeSize = relativeSize;
        c.anchor = anchor;
        c.offsetX = offsetX;
        c.offsetY = offsetY;
        c.alpha = alpha;
        c.fps = fps;
        c.front = front;
        c.amplitudeX = amplitudeX;
        c.amplitudeY = amplitudeY;
        c.speedX = speedX;
        c.speedY = speedY;
        c.amplitudeDeg = amplitudeDeg;
        c.speedDeg = speedDeg;
        c.amplitudeScale = amplitudeScale;
        c.speedScale = speedScale;
        c.moveAxis = moveAxis;
        c.rotateAxis = rotateAxis;
        c.scaleAxis = scaleAxis;
        // Builds a new map with the same entries. The values themselves are shared between the two
        // copies.
        c.customParams.putAll(customParams);
        c.sourceLabel = sourceLabel;
        return c;
    }

    /**
     * Returns a new effect that overlays <em>this</em> (the override) onto {@code base}.
     *
     * <p>The override's {@code id}, {@code front} flag and all motion fields always win. Path and
     * source are taken together when the override's path is set; size, alpha, offset, anchor and
     * fps are taken only when they differ from their defaults. The custom-params maps are merged
     * (override wins per key).
     *
     * @param base the effect to inherit defaults from
     * @return the overlaid effect
     */
    public DecorationEffect overlay(DecorationEffect base) {
        if (base == null) return copy();
        // Starting from a copy of base keeps base's extendsId and sourceLabel, and nothing below
        // replaces them.
        DecorationEffect out = base.copy();
        out.id = id;
        if (!path.isEmpty()) {
            out.path = path;
            out.source = source;
        }
        // Size counts as set when either dimension differs from 32 or relativeSize is on. Width
        // and height then move together, so an override that changes only width also carries
        // height 32.
        if (width != 32f || height != 32f || relativeSize) {
            out.width = width;
            out.height = height;
            out.relativeSize = relativeSize;
        }
        // Alpha, offset, anchor and fps apply only when they differ from their defaults. An
        // override therefore cannot reset a base's alpha to 1, offset to 0, anchor to CENTER or
        // fps to 0.
        if (alpha < 1f) out.alpha = alpha;
        if (offsetX != 0f || offsetY != 0f) {
            out.offsetX = offsetX;
            out.offsetY = offsetY;
        }
        if (anchor != Anchor.CENTER) out.anchor = anchor;
        if (fps > 0) out.fps = fps;
        // front flag and motion params: the override always wins.
        out.front = front;
        out.amplitudeX = amplitudeX;
        out.amplitudeY = amplitudeY;
        out.speedX = speedX;
        out.speedY = speedY;
        out.amplitudeDeg = amplitudeDeg;
        out.speedDeg = speedDeg;
        out.amplitudeScale = amplitudeScale;
        out.speedScale = speedScale;
        out.moveAxis = moveAxis;
        out.rotateAxis = rotateAxis;
        out.scaleAxis = scaleAxis;
        // Base keys keep their order. Override values replace matching keys, and new keys are
        // appended.
        Map<String, Object> merged = new LinkedHashMap<>(base.customParams);
        merged.putAll(customParams);
        out.customParams.clear();
        out.customParams.putAll(merged);
        return out;
    }

    private static float clamp01(float v) {
        // Examples: -0.2 gives 0 and 1.5 gives 1.
        return v < 0 ? 0 : Math.min(v, 1f);
    }
}
