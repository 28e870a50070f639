package syvinor.cinematic_subtitles.config;

import java.util.Locale;

/** How the glyphs of a subtitle are laid out on screen. */
public enum LayoutMode {
    /** Left to right lines. */
    HORIZONTAL,
    /** Vertical columns, left variant. */
    VERTICAL_LEFT,
    /** Vertical columns, right variant. */
    VERTICAL_RIGHT,
    /** Lines scrolling upward. */
    SCROLL_UP;

    public static LayoutMode from(String raw, LayoutMode fallback) {
        if (raw == null) {
            return fallback;
        }
        // Only the exact enum names are accepted, with no aliases; empty or unknown text returns
        // the fallback.
        String key = raw.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "horizontal" -> HORIZONTAL;
            case "vertical_left" -> VERTICAL_LEFT;
            case "vertical_right" -> VERTICAL_RIGHT;
            case "scroll_up" -> SCROLL_UP;
            default -> fallback;
        };
    }
}
