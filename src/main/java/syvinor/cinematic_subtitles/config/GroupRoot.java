package syvinor.cinematic_subtitles.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsed document of a subtitle group file.
 */
public final class GroupRoot {

    private SubtitleFormat defaultFormat = null;
    private String type = "";
    private final Map<String, SubtitleFormat> preferred = new LinkedHashMap<>();

    /** The default format section; {@code null} when absent. */
    public SubtitleFormat getDefaultFormat() { return defaultFormat; }

    public void setDefaultFormat(SubtitleFormat defaultFormat) { this.defaultFormat = defaultFormat; }

    /** The {@code type} binding, or {@code ""} when unset. */
    public String getType() { return type; }

    /**
     * A null type is stored as an empty string, so getType never returns null.
     */
    public void setType(String type) { this.type = type == null ? "" : type; }

    /** Every preferred format entry, keyed by id in insertion order. */
    public Map<String, SubtitleFormat> getPreferred() { return preferred; }

    /**
     * Entries with a null format or a blank id are dropped. The id is trimmed, so " a" and "a"
     * share one key; the later format replaces the earlier one but keeps the first entry's
     * position in the order.
     */
    public void putPreferred(String id, SubtitleFormat format) {
        if (id != null && !id.isBlank() && format != null) {
            preferred.put(id.trim(), format);
        }
    }
}
