/*
 * Replaces each `<lang:key>` tag in a text with the translation of its trimmed key. The translator
 * is one function shared through a volatile static field that setup code installs with
 * setDefaultTranslator. expand reads that field once per call, so swapping the translator during a
 * call does not change the rest of that text.
 */
package syvinor.cinematic_subtitles.text;

import java.util.function.Function;

/**
 * Expands language tags: each {@code <lang:key>} in a text is replaced by the translation of
 * {@code key}.
 */
public final class LangTagExpander {
    private static final String OPEN = "<lang:";

    /** Translates a key; null until client setup installs one. */
    private static volatile Function<String, String> defaultTranslator;

    private LangTagExpander() {}

    public static void setDefaultTranslator(Function<String, String> translator) {
        defaultTranslator = translator;
    }

    public static Function<String, String> defaultTranslator() {
        return defaultTranslator;
    }

    /**
     * Replaces each language tag by the translation of its key. Without a translator, or when
     * it gives {@code null}, the key itself is written.
     *
     * @param text text that may hold language tags
     * @return the expanded text; a text without tags (or {@code null}) comes back unchanged
     */
    public static String expand(String text) {
        // The contains check lets a text with no tag come back as the same object without building
        // a copy.
        if (text == null || !text.contains(OPEN)) return text;
        Function<String, String> translator = defaultTranslator;
        StringBuilder out = new StringBuilder(text.length());
        int from = 0;
        int open;
        while ((open = text.indexOf(OPEN, from)) >= 0) {
            int close = text.indexOf('>', open + OPEN.length());
            // An opening tag with no closing '>' ends the loop, and the final append copies that
            // tag and everything after it unchanged. For example, "a<lang:x" comes back as
            // "a<lang:x".
            if (close < 0) break;
            String key = text.substring(open + OPEN.length(), close).trim();
            String translated = translator == null ? null : translator.apply(key);
            out.append(text, from, open).append(translated == null ? key : translated);
            // Scanning resumes after the '>' in the source text, not in the output, so a
            // translation that itself holds `<lang:` is never expanded again.
            from = close + 1;
        }
        return out.append(text, from, text.length()).toString();
    }
}
