package syvinor.cinematic_subtitles.subtitle;

/** A subtitle line's text: either a literal string or a translation key. */
public final class SubtitleText {
    /**
     * Exactly one of literal and translationKey is non-null; that one decides isTranslatable().
     */
    private final String literal;
    private final String translationKey;

    private SubtitleText(String literal, String translationKey) {
        this.literal = literal;
        this.translationKey = translationKey;
    }

    public static SubtitleText literal(String text) {
        return new SubtitleText(text == null ? "" : text, null);
    }

    public static SubtitleText translatable(String key) {
        // A null key still gives a translatable text, with key "".
        return new SubtitleText(null, key == null ? "" : key);
    }

    public boolean isTranslatable() { return translationKey != null; }

    /**
     * Returns "" for translatable texts instead of null.
     */
    public String getLiteral() { return literal == null ? "" : literal; }

    public String getTranslationKey() { return translationKey == null ? "" : translationKey; }

    /** The untranslated source: literal text, or the key itself for translatable entries. */
    public String raw() { return isTranslatable() ? getTranslationKey() : getLiteral(); }

    @Override
    public String toString() { return raw(); }
}
