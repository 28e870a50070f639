package syvinor.cinematic_subtitles.config;

import java.util.Locale;

/**
 * The subtitle formats that can coexist for one subtitle id:
 *
 * <ul>
 *   <li>{@link #SRT}</li>
 *   <li>{@link #SFST}</li>
 *   <li>{@link #LRC}</li>
 *   <li>{@link #JSON}</li>
 *   <li>{@link #INLINE} — not backed by a file</li>
 * </ul>
 */
public enum SubtitleFormat {

    SRT("srt"),
    SFST("sfst"),
    LRC("lrc"),
    JSON("json"),
    INLINE("inline");

    /** Lookup key of the format; also the file extension of file formats. */
    private final String key;

    SubtitleFormat(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /** File extension used for external files, e.g. {@code "srt"}; empty for inline. */
    public String extension() {
        // INLINE keeps the key "inline" for lookup but has no file, so its extension is empty.
        return this == INLINE ? "" : key;
    }

    public boolean isFileFormat() {
        return this != INLINE;
    }

    /**
     * Parse a format from its extension, full name or alias.
     * Returns {@code null} for unknown values.
     */
    public static SubtitleFormat from(String raw) {
        if (raw == null) return null;
        // Locale.ROOT keeps the lowercasing the same under every default locale.
        String s = raw.trim().toLowerCase(Locale.ROOT);
        // Only one leading dot is removed, so ".srt" parses like "srt" but "..srt" is unknown.
        if (s.startsWith(".")) s = s.substring(1);
        return switch (s) {
            case "srt", "subrip", "sub" -> SRT;
            case "sfst", "st" -> SFST;
            case "lrc", "lyric", "lyrics" -> LRC;
            case "json", "kv", "keyvalue", "key_value", "key-value", "map" -> JSON;
            case "inline", "code", "embedded", "embed", "api" -> INLINE;
            default -> null;
        };
    }

    /** Alias of {@link #from(String)}. */
    public static SubtitleFormat fromExtension(String extension) {
        return from(extension);
    }

    /** Parse a format from a filename by its final extension (e.g. {@code id.srt}). */
    public static SubtitleFormat fromFileName(String fileName) {
        if (fileName == null) return null;
        // The last dot decides, so "intro.act1.srt" parses as SRT. A name without a dot, or ending
        // in a dot, gives null.
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? from(fileName.substring(dot + 1)) : null;
    }

    public static SubtitleFormat fromOrDefault(String raw, SubtitleFormat fallback) {
        SubtitleFormat parsed = from(raw);
        return parsed != null ? parsed : fallback;
    }

    /** Fallback order of the formats. */
    public static final SubtitleFormat[] FALLBACK_ORDER = {SRT, SFST, LRC, JSON, INLINE};
}
