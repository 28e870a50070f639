package syvinor.cinematic_subtitles.config;

import java.util.Locale;

/**
 * An image shown together with a subtitle's text.
 */
public class InlineImage {

    /** How to resolve {@link #path}; {@link #AUTO} infers from the name. */
    public enum Source {
        AUTO,
        FILE,
        RESOURCE;

        /**
         * Null returns the fallback; an empty or whitespace-only string means AUTO.
         */
        public static Source from(String raw, Source fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "auto", "" -> AUTO;
                case "file", "disk", "path", "local" -> FILE;
                case "resource", "res", "assets", "pack" -> RESOURCE;
                default -> fallback;
            };
        }
    }

    /**
     * How the image is fitted into its box.
     */
    public enum Fit {
        /** Fill the box exactly, distorting the image if the aspects differ. */
        STRETCH,
        /** Fill the box, uniformly scaled, and crop the overflow. */
        COVER,
        /** Fit the whole image inside the box, uniformly scaled; no crop. */
        CONTAIN,
        /** Keep the image's native size. */
        NATIVE;

        public static Fit from(String raw, Fit fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "stretch", "fill", "scale", "distort" -> STRETCH;
                case "cover", "crop", "clip" -> COVER;
                case "contain", "fit", "letterbox", "inside" -> CONTAIN;
                case "native", "original", "pixel" -> NATIVE;
                default -> fallback;
            };
        }
    }

    /** Which side of the text the image hangs on. */
    public enum Position {
        /** Below the text. */
        AFTER,
        /** Above the text. */
        BEFORE;

        public static Position from(String raw, Position fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "after", "below", "bottom", "post" -> AFTER;
                case "before", "above", "top", "pre" -> BEFORE;
                default -> fallback;
            };
        }
    }

    /** Name or path - see {@link #source}. */
    private String path = "";
    /** How {@link #path} is resolved ({@link Source#AUTO} unless overridden). */
    private Source source = Source.AUTO;

    /**
     * Target width: {@code "auto"}, an absolute number, or a number between 0
     * and 1 meaning a fraction. Stored as the raw string.
     */
    private String width = "auto";
    /** Target height; see {@link #width}. */
    private String height = "auto";
    /** {@link Fit} mode name. */
    private String fit = "contain";
    /** Alignment anchor; {@link Anchor#CENTER} by default. */
    private Anchor align = Anchor.CENTER;
    /** Above or below the text. */
    private Position position = Position.AFTER;
    /** Horizontal pixel nudge. */
    private int offsetX = 0;
    /** Vertical pixel nudge. */
    private int offsetY = 0;
    /** Gap above this image's box; {@code -1} by default. */
    private int spacingAbove = -1;
    /** Gap below this image's box; {@code -1} by default. */
    private int spacingBelow = -1;
    /** Playback speed for animated images, in frames per second; {@code 0} by default. */
    private double fps = 0;

    /** Opacity, {@code [0, 1]}; {@code 1} by default. */
    private float alpha = 1.0f;

    /**
     * How this image moves during its lifetime - see {@link KeyframeTrack};
     * {@code null} by default.
     */
    private KeyframeTrack keyframes;

    public String getPath() { return path; }
    /**
     * Null is stored as an empty string, so path is never null and isBlank can call it directly.
     */
    public void setPath(String path) { this.path = path == null ? "" : path; }

    public Source getSource() { return source; }
    public void setSource(Source source) { this.source = source == null ? Source.AUTO : source; }
    /**
     * Unrecognised text gives AUTO rather than keeping the current source.
     */
    public void setSource(String raw) { this.source = Source.from(raw, Source.AUTO); }

    public String getWidth() { return width; }
    /**
     * Sets the width. Accepts {@code "auto"}, an absolute number, or a
     * fraction - see {@link #width}. Blank or null gives {@code "auto"}.
     */
    public void setWidth(String width) { this.width = normalizeExpr(width); }
    /** A number; values strictly between 0 and 1 are kept as fractions, others are rounded. */
    public void setWidth(double length) {
        // Only values strictly between 0 and 1 stay fractions: 0.5 gives "0.5", while 1.0 gives
        // "1", 2.5 gives "3", 0 gives "0" and -0.6 gives "-1".
        this.width = length > 0 && length < 1
                ? Double.toString(length) : Integer.toString((int) Math.round(length));
    }

    public String getHeight() { return height; }
    /** Sets the height - default {@code "auto"}; see {@link #setWidth(String)}. */
    public void setHeight(String height) { this.height = normalizeExpr(height); }
    /** A number; values strictly between 0 and 1 are kept as fractions, others are rounded. */
    public void setHeight(double length) {
        this.height = length > 0 && length < 1
                ? Double.toString(length) : Integer.toString((int) Math.round(length));
    }

    private static String normalizeExpr(String raw) {
        // Only blankness is checked; any other text, a valid number or not, is stored trimmed.
        return raw == null || raw.isBlank() ? "auto" : raw.trim();
    }

    public String getFit() { return fit; }
    /**
     * The name is stored as given, with null becoming "contain"; it is interpreted only in fit().
     */
    public void setFit(String fit) { this.fit = fit == null ? "contain" : fit; }

    /** {@link #fit} parsed leniently; unknown values give {@link Fit#CONTAIN}. */
    public Fit fit() {
        // Parsed on every call; null, unknown or misspelled names all give CONTAIN.
        return Fit.from(fit, Fit.CONTAIN);
    }

    public Anchor getAlign() { return align; }
    public void setAlign(Anchor align) { this.align = align == null ? Anchor.CENTER : align; }
    /**
     * Unrecognised text falls back to CENTER, not to the current alignment.
     */
    public void setAlign(String raw) { this.align = Anchor.from(raw, Anchor.CENTER); }

    public Position getPosition() { return position; }
    public void setPosition(Position position) { this.position = position == null ? Position.AFTER : position; }
    /**
     * Unrecognised text falls back to AFTER, not to the current position.
     */
    public void setPosition(String raw) { this.position = Position.from(raw, Position.AFTER); }

    public int getOffsetX() { return offsetX; }
    public void setOffsetX(int offsetX) { this.offsetX = offsetX; }

    public int getOffsetY() { return offsetY; }
    public void setOffsetY(int offsetY) { this.offsetY = offsetY; }

    public int getSpacingAbove() { return spacingAbove; }
    public void setSpacingAbove(int spacingAbove) { this.spacingAbove = spacingAbove; }

    public int getSpacingBelow() { return spacingBelow; }
    public void setSpacingBelow(int spacingBelow) { this.spacingBelow = spacingBelow; }

    public double getFps() { return fps; }
    public void setFps(double fps) { this.fps = fps; }

    public float getAlpha() { return alpha; }
    /** Clamps to {@code [0, 1]}. */
    public void setAlpha(float alpha) { this.alpha = alpha < 0 ? 0 : Math.min(1f, alpha); }

    public KeyframeTrack getKeyframes() { return keyframes; }
    /**
     * Null means the image does not move; the track is stored by reference.
     */
    public void setKeyframes(KeyframeTrack keyframes) { this.keyframes = keyframes; }

    /** Whether there is anything to draw at all. */
    public boolean isBlank() {
        // Only the path decides; a whitespace-only path counts as blank even when a size or
        // keyframes are set.
        return path.isBlank();
    }
}
