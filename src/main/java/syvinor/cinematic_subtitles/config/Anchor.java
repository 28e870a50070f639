/*
 * Enumerates nine anchor positions, maps loosely written names onto them, and sorts each value by
 * column or row through four predicates.
 */
package syvinor.cinematic_subtitles.config;

import java.util.Locale;

/**
 * Nine-cell anchor grid for placing the subtitle plate on the screen,
 * e.g. {@code TOP_LEFT}, {@code CENTER} or {@code BOTTOM_CENTER}.
 */
public enum Anchor {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    CENTER,
    CENTER_LEFT,
    CENTER_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT;

    /**
     * Matching trims and lower-cases the input, accepts both word orders (for example "left_top"),
     * and accepts one-word aliases, so " Bottom " becomes "bottom" and maps to BOTTOM_CENTER; null
     * or unknown text returns the fallback as given, even when it is null.
     */
    public static Anchor from(String raw, Anchor fallback) {
        if (raw == null) {
            return fallback;
        }
        String key = raw.trim().toLowerCase(Locale.ROOT);
        switch (key) {
            case "top_left": case "left_top":
                return TOP_LEFT;
            case "top_center": case "top": case "center_top":
                return TOP_CENTER;
            case "top_right": case "right_top":
                return TOP_RIGHT;
            case "center": case "center_center": case "middle":
                return CENTER;
            case "center_left": case "left_center": case "left":
                return CENTER_LEFT;
            case "center_right": case "right_center": case "right":
                return CENTER_RIGHT;
            case "bottom_left": case "left_bottom":
                return BOTTOM_LEFT;
            case "bottom_center": case "bottom": case "center_bottom":
                return BOTTOM_CENTER;
            case "bottom_right": case "right_bottom":
                return BOTTOM_RIGHT;
            default:
                return fallback;
        }
    }

    /**
     * Anchors in the middle column (TOP_CENTER, CENTER, BOTTOM_CENTER) return false here and from
     * isRight.
     */
    public boolean isLeft() {
        return this == TOP_LEFT || this == CENTER_LEFT || this == BOTTOM_LEFT;
    }

    public boolean isRight() {
        return this == TOP_RIGHT || this == CENTER_RIGHT || this == BOTTOM_RIGHT;
    }

    /**
     * Anchors in the middle row (CENTER_LEFT, CENTER, CENTER_RIGHT) return false here and from
     * isBottom.
     */
    public boolean isTop() {
        return this == TOP_LEFT || this == TOP_CENTER || this == TOP_RIGHT;
    }

    public boolean isBottom() {
        return this == BOTTOM_LEFT || this == BOTTOM_CENTER || this == BOTTOM_RIGHT;
    }
}
