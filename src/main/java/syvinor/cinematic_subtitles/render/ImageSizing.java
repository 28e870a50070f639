package syvinor.cinematic_subtitles.render;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syvinor.cinematic_subtitles.config.InlineImage;

/**
 * Pure resolver for inline-image <em>layout</em> (the Minecraft-free part of image
 * rendering).
 * <p>
 * It turns the author's {@code width}/{@code height} strings plus the source
 * texture's native size and the screen size into concrete pixel geometry —
 * the placed box and the source UV sub-rect to sample. The string-expression
 * parser supports absolute px, screen %, and expression units
 * ({@code %w}/{@code %h}/{@code vw}/{@code vh}/{@code pw}/{@code ph}/{@code v}/{@code w}/{@code h}).
 */
public final class ImageSizing {

    private ImageSizing() {
    }

    /**
     * Resolve one {@code width}/{@code height} expression to a pixel length.
     *
     * @param expr        the author string, or null/blank/{@code "auto"}/{@code "none"}
     * @param screenW     screen width in pixels
     * @param screenH     screen height in pixels
     * @param widthAxis   the axis that {@code %}, {@code v} and a bare fraction refer to: the
     *                    width axis (pass true) or the height axis (pass false).
     *                    An explicit {@code %w}/{@code vw}/{@code pw}/{@code w} always means the width
     *                    axis and {@code %h}/{@code vh}/{@code ph}/{@code h} the height axis.
     * @return the resolved length, or 0 for an unsized ({@code auto}/invalid) value
     */
    public static double pixels(String expr, int screenW, int screenH, boolean widthAxis) {
        if (expr == null) {
            return 0.0D;
        }
        String s = expr.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("auto") || s.equalsIgnoreCase("none")) {
            return 0.0D;
        }
        // The pattern allows no sign and no exponent, so "-5" or "1e3" count as unsized and return
        // 0.
        Matcher m = LENGTH.matcher(s);
        if (!m.matches()) {
            return 0.0D;
        }
        double value;
        try {
            value = Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return 0.0D;
        }
        // A zero value such as "0" or "0%" is also treated as unsized, never as a zero-length box.
        if (value <= 0.0D) {
            return 0.0D;
        }
        // "px" and no unit both reach the pixel or bare-number branches below, since neither names
        // an axis.
        String unit = m.group(2) == null ? "" : m.group(2).toLowerCase(Locale.ROOT);
        // Resolve which screen axis the percent/ratio refers to.
        boolean axisW = widthAxis;
        switch (unit) {
            case "%w":
            case "vw":
            case "pw":
            case "w":
                axisW = true;
                break;
            case "%h":
            case "vh":
            case "ph":
            case "h":
                axisW = false;
                break;
            default:
                break;
        }
        // The floor of 1 keeps relative units finite when a screen dimension is reported as 0.
        int extent = Math.max(1, axisW ? screenW : screenH);
        boolean percent = unit.equals("%") || unit.equals("%w") || unit.equals("%h")
                || unit.equals("vw") || unit.equals("vh") || unit.equals("pw") || unit.equals("ph");
        if (percent) {
            // On the width axis of a 1920-wide screen, "50%" or "50vw" gives 960. "50%h" on a
            // 1080-high screen gives 540 even when widthAxis is true.
            return value / 100.0D * extent;
        }
        boolean ratio = unit.equals("v") || unit.equals("w") || unit.equals("h");
        if (ratio) {
            // A ratio multiplies the whole extent: "0.3v" on a 1080-high axis gives 324.
            return value * extent;
        }
        // bare number: treat a fraction <1 as a 0..1 ratio of the same-axis dimension, else px.
        if (unit.isEmpty() && value < 1.0D) {
            // Only a unitless value below 1 is a ratio, so "0.5" is half the axis but "1" is one
            // pixel. "0.5px" stays 0.5 because it has a unit.
            return value * extent;
        }
        return value;
    }

    /** number + optional unit: {@code 48} {@code 48px} {@code 12.5%} {@code 0.3v} {@code 50%w}. */
    private static final Pattern LENGTH = Pattern.compile(
            "^\\s*([0-9]*\\.?[0-9]+)\\s*(%w|%h|vw|vh|pw|ph|px|%|v|w|h)?\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * The resolved geometry for one image instance.
     *
     * @param boxW    placed box width in pixels (not necessarily the drawn quad)
     * @param boxH    placed box height in pixels
     * @param drawW   the drawn quad width after {@code fit}
     * @param drawH   the drawn quad height after {@code fit}
     * @param offsetX horizontal inset of the drawn quad inside the box (centred)
     * @param offsetY vertical inset of the drawn quad inside the box (centred)
     * @param uOffset source U of the sampled sub-rect (0 unless {@code cover} crops)
     * @param vOffset source V of the sampled sub-rect
     * @param uWidth  source U-span of the sampled sub-rect (= srcW unless {@code cover} crops)
     * @param vHeight source V-span of the sampled sub-rect (= srcH unless {@code cover} crops)
     */
    public static final class Placement {
        public final double boxW;
        public final double boxH;
        public final double drawW;
        public final double drawH;
        public final double offsetX;
        public final double offsetY;
        public final double uOffset;
        public final double vOffset;
        public final double uWidth;
        public final double vHeight;

        Placement(double boxW, double boxH, double drawW, double drawH,
                  double offsetX, double offsetY, double uOffset, double vOffset,
                  double uWidth, double vHeight) {
            this.boxW = boxW;
            this.boxH = boxH;
            this.drawW = drawW;
            this.drawH = drawH;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.uOffset = uOffset;
            this.vOffset = vOffset;
            this.uWidth = uWidth;
            this.vHeight = vHeight;
        }

        /** The vertical extent the image occupies in the stream (= box height). */
        public double flowHeight() {
            return boxH;
        }

        /** A copy with the pixel geometry scaled by {@code s}; the source UV rect is kept. */
        public Placement scaled(double s) {
            // A non-positive factor returns this instance unchanged. The UV fields are in source
            // pixels, so screen scaling must not touch them.
            if (s == 1.0D || s <= 0.0D) {
                return this;
            }
            return new Placement(boxW * s, boxH * s, drawW * s, drawH * s,
                    offsetX * s, offsetY * s, uOffset, vOffset, uWidth, vHeight);
        }
    }

    /**
     * Resolve a placement for one image.
     *
     * @param img     the image instance (its {@code width}/{@code height}/{@code fit})
     * @param screenW screen width in pixels
     * @param screenH screen height in pixels
     * @param srcW    source texture native width in pixels
     * @param srcH    source texture native height in pixels
     */
    public static Placement resolve(InlineImage img, int screenW, int screenH, int srcW, int srcH) {
        // Source sizes are floored at 1 so the aspect-ratio divisions and fit scales below never
        // divide by zero.
        srcW = Math.max(1, srcW);
        srcH = Math.max(1, srcH);
        double w = pixels(img == null ? "auto" : img.getWidth(), screenW, screenH, true);
        double h = pixels(img == null ? "auto" : img.getHeight(), screenW, screenH, false);
        // Aspect-preserving defaults: only one side given → derive the other from the source AR.
        if (w <= 0.0D && h <= 0.0D) {
            w = srcW;
            h = srcH;
        } else if (w <= 0.0D) {
            // Only the height given: a 100x50 source with h=100 yields w=200.
            w = h * srcW / srcH;
        } else if (h <= 0.0D) {
            h = w * srcH / srcW;
        }
        // Both sides are floored at 1 px so the fit scales below are never zero.
        w = Math.max(1.0D, w);
        h = Math.max(1.0D, h);

        // A null image gets CONTAIN with auto size, so it is drawn at the source size.
        InlineImage.Fit fit = img == null ? InlineImage.Fit.CONTAIN : img.fit();
        switch (fit) {
            case STRETCH:
                // ignore AR: fill the box exactly, sample the whole texture.
                return new Placement(w, h, w, h, 0.0D, 0.0D, 0.0D, 0.0D, srcW, srcH);
            // When the source is larger than the box, the offsets go negative and the quad extends
            // past the box.
            case NATIVE:
                // draw at the source's native pixel size, centred in the box.
                return new Placement(w, h, srcW, srcH,
                        (w - srcW) / 2.0D, (h - srcH) / 2.0D, 0.0D, 0.0D, srcW, srcH);
            case COVER: {
                // fill the box, crop the source to the centred sub-rect that matches the box AR.
                double scale = Math.max(w / srcW, h / srcH);     // GUI px per source px
                double visW = Math.min(srcW, w / scale);         // source px actually shown
                double visH = Math.min(srcH, h / scale);
                double uOff = (srcW - visW) / 2.0D;
                double vOff = (srcH - visH) / 2.0D;
                return new Placement(w, h, w, h, 0.0D, 0.0D, uOff, vOff, visW, visH);
            }
            case CONTAIN:
            default: {
                // fit entirely inside the box, preserving AR; centre the remainder.
                double scale = Math.min(w / srcW, h / srcH);
                double dw = srcW * scale;
                double dh = srcH * scale;
                return new Placement(w, h, dw, dh,
                        (w - dw) / 2.0D, (h - dh) / 2.0D, 0.0D, 0.0D, srcW, srcH);
            }
        }
    }
}
