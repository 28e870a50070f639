/*
 * Converts between escaped newline codes and real line breaks. decodeNewlines turns both \N and \n
 * into '\n', and encodeNewlines writes every break back as one chosen code. A round trip therefore
 * turns each \n code into that code.
 */
package syvinor.cinematic_subtitles.text;

/**
 * Escaped newline codes in subtitle text.
 *
 * <p>Subtitle files keep a cue on one line and write its line breaks as the two-character codes
 * {@code \N} or {@code \n}; these are turned into real line breaks before layout, and back into a
 * code when a table is exported.</p>
 */
public final class TextEscapes {

    private TextEscapes() {}

    /**
     * Turns the escaped newline codes {@code \N} and {@code \n} into real line breaks.
     *
     * @param text text that may carry escaped newlines; {@code null} gives {@code ""}
     * @return the decoded text, never {@code null}
     */
    public static String decodeNewlines(String text) {
        if (text == null) return "";
        // With no backslash there can be no code, so the input is returned as is and both replace
        // calls are skipped.
        if (text.indexOf('\\') < 0) return text;
        return text.replace("\\N", "\n").replace("\\n", "\n");
    }

    /**
     * Writes each real line break ({@code \n} or {@code \r\n}) as {@code code}.
     *
     * @param text text with real line breaks; {@code null} gives {@code ""}
     * @param code the escape written in place of each break, e.g. {@code "\\N"}
     * @return the encoded text, never {@code null}
     */
    public static String encodeNewlines(String text, String code) {
        if (text == null) return "";
        // \r\n is normalised first so a Windows break does not leave a stray \r before the code. A
        // null code drops the breaks entirely, so "a\nb" becomes "ab".
        return text.replace("\r\n", "\n").replace("\n", code == null ? "" : code);
    }
}
