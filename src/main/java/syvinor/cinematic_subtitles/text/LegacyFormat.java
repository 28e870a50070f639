/*
 * Maps a legacy § colour code character to an opaque ARGB int by indexing a sixteen-entry RGB
 * table and setting the alpha byte on the result.
 */
package syvinor.cinematic_subtitles.text;

/**
 * Minecraft's legacy {@code §} formatting codes.
 */
public final class LegacyFormat {

    /** RGB of the sixteen colour codes {@code 0}-{@code 9}, {@code a}-{@code f}, in code order. */
    private static final int[] COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private LegacyFormat() {}

    /**
     * The opaque ARGB of a colour code.
     *
     * <p>White ({@code f}) is {@code 0xFFFFFFFF}, which is {@code -1} as an int, the same value
     * returned for a character that is no colour code.</p>
     *
     * @param code the character after {@code §}; {@code 0}-{@code 9}, {@code a}-{@code f} in either case
     * @return the opaque ARGB colour, or {@code -1} for anything else
     */
    public static int colorOf(char code) {
        int index;
        // Digits map to indices 0-9 and letters in either case to 10-15, so 'C' and 'c' both give
        // index 12.
        if (code >= '0' && code <= '9') {
            index = code - '0';
        } else if (code >= 'a' && code <= 'f') {
            index = code - 'a' + 10;
        } else if (code >= 'A' && code <= 'F') {
            index = code - 'A' + 10;
        } else {
            return -1;
        }
        // OR-ing in 0xFF000000 makes the colour opaque: code 'c' gives 0xFFFF5555. Any character
        // outside the three ranges, such as 'g', has already returned -1.
        return 0xFF000000 | COLORS[index];
    }
}
