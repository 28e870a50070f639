package syvinor.cinematic_subtitles.subtitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import syvinor.cinematic_subtitles.config.SubtitleFormat;

/**
 * Shared, thread-safe registry of subtitle content for every available format, plus the
 * cross-format preference machinery:
 *
 * <ul>
 *   <li>variant storage - the raw text content of the file formats per subtitle ID, and the
 *       embedded table for {@link SubtitleFormat#INLINE inline} tables;</li>
 *   <li>preference machinery - a per-entry preferred format plus a default format per source
 *       rung;</li>
 *   <li>resolution - given a subtitle ID, the preferred format that actually exists, else the
 *       first existing one in {@linkplain SubtitleFormat#FALLBACK_ORDER fallback order}.</li>
 * </ul>
 *
 * <h3>Preference layering</h3>
 * Five rungs, highest wins. For the <b>preferred format</b> of a specific ID the per-ID
 * lookups cascade first, then the per-source defaults cascade; a source's <b>default
 * format</b> applies to all entries that have no per-ID preference anywhere.
 * {@link PreferenceSource#BUILTIN} always provides a final default ({@code srt}), so a
 * preferred format is never null.
 */
public final class SubtitleLibrary {

    private SubtitleLibrary() {}

    /** The preference rungs, lowest priority first. */
    public enum PreferenceSource {
        BUILTIN,
        API_GLOBAL,
        GROUP_ROOT,
        RESOURCE_PACK,
        PLAYER
    }

    /** All rungs, highest priority first ({@link PreferenceSource#BUILTIN} is the fallback tail). */
    private static final PreferenceSource[] SOURCES_HIGH_TO_LOW = {
            PreferenceSource.PLAYER, PreferenceSource.RESOURCE_PACK,
            PreferenceSource.GROUP_ROOT, PreferenceSource.API_GLOBAL,
            PreferenceSource.BUILTIN};

    /**
     * Keyed by the normalized ID. Inner maps only ever hold file formats, because registerContent
     * rejects the others. An inner map emptied by removals keeps its key, so the ID stays known to
     * has() and size() but has no variants.
     */
    private static final Map<String, Map<SubtitleFormat, String>> CONTENTS = new ConcurrentHashMap<>();
    private static final Map<String, Object> EMBEDDED = new ConcurrentHashMap<>();
    /** Normalized key -> display ID as first registered (trimmed, original case). */
    private static final Map<String, String> DISPLAY_IDS = new ConcurrentHashMap<>();

    /**
     * Every rung gets its own inner map in the static block, so PER_ID.get(src) never returns null
     * for a real rung.
     */
    private static final Map<PreferenceSource, Map<String, SubtitleFormat>> PER_ID =
            new EnumMap<>(PreferenceSource.class);
    private static final Map<PreferenceSource, SubtitleFormat> DEFAULTS =
            new EnumMap<>(PreferenceSource.class);

    static {
        for (PreferenceSource src : PreferenceSource.values()) {
            PER_ID.put(src, new ConcurrentHashMap<>());
        }
        // The BUILTIN default is seeded here and again in clear(). setDefaultFormat and
        // clearSource refuse BUILTIN, so this entry is never removed by them.
        DEFAULTS.put(PreferenceSource.BUILTIN, SubtitleFormat.SRT);
    }

    // ==================== Content storage ====================

    /**
     * Stores a file variant's raw text. {@code content == null} removes the variant. Calls with
     * a blank ID or a non-file format are ignored.
     */
    public static void registerContent(String id, SubtitleFormat format, String content) {
        if (id == null || id.isBlank()) {
            return;
        }
        if (format == null || !format.isFileFormat()) {
            return;
        }
        String key = normalize(id);
        // Only the first registered spelling is kept. After "Intro/Scene1", a later "intro/SCENE1"
        // hits the same key and the display ID stays "Intro/Scene1".
        DISPLAY_IDS.computeIfAbsent(key, k -> id.trim());
        Map<SubtitleFormat, String> variants = CONTENTS.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        if (content == null) {
            variants.remove(format);
        } else {
            variants.put(format, content);
        }
    }

    /** Stores an inline table reference under the ID. */
    public static void registerEmbedded(String id, Object table) {
        if (id == null || id.isBlank() || table == null) {
            return;
        }
        String key = normalize(id);
        DISPLAY_IDS.computeIfAbsent(key, k -> id.trim());
        EMBEDDED.put(key, table);
    }

    public static void removeEmbedded(String id) {
        if (id != null) {
            EMBEDDED.remove(normalize(id));
        }
    }

    /** Formats this entry has content for (empty set for unknown IDs). */
    public static Set<SubtitleFormat> availableFormats(String id) {
        String key = findKey(id);
        Set<SubtitleFormat> out = new LinkedHashSet<>();
        if (key != null) {
            Map<SubtitleFormat, String> variants = CONTENTS.get(key);
            if (variants != null) {
                // The set follows fallback order, not registration order. INLINE is appended after
                // the file formats.
                for (SubtitleFormat f : SubtitleFormat.FALLBACK_ORDER) {
                    if (variants.containsKey(f)) {
                        out.add(f);
                    }
                }
            }
            if (EMBEDDED.containsKey(key)) {
                out.add(SubtitleFormat.INLINE);
            }
        }
        return out;
    }

    public static boolean has(String id) {
        return findKey(id) != null;
    }

    // ==================== Preferences ====================

    /** Sets (or with {@code null} clears) the <b>per-ID</b> preferred format at a rung. */
    public static void setPreferred(String id, PreferenceSource source, SubtitleFormat format) {
        if (id == null || id.isBlank() || source == null) {
            return;
        }
        String key = normalize(id);
        // A preference can be set for an ID with no content. Such a key is absent from CONTENTS
        // and EMBEDDED, so has(), size() and snapshot() ignore it.
        DISPLAY_IDS.computeIfAbsent(key, k -> id.trim());
        if (format == null) {
            PER_ID.get(source).remove(key);
        } else {
            PER_ID.get(source).put(key, format);
        }
    }

    /**
     * Sets (or with {@code null} clears) the <b>default</b> format of a rung - applies to every
     * entry without a per-ID preference anywhere. {@link PreferenceSource#BUILTIN} is fixed to
     * {@code srt} and ignores calls.
     */
    public static void setDefaultFormat(PreferenceSource source, SubtitleFormat format) {
        if (source == null || source == PreferenceSource.BUILTIN) {
            return;
        }
        if (format == null) {
            DEFAULTS.remove(source);
        } else {
            DEFAULTS.put(source, format);
        }
    }

    /** The rung's default format, or {@code null} if unset. */
    public static SubtitleFormat defaultFormat(PreferenceSource source) {
        return source == null ? null : DEFAULTS.get(source);
    }

    /** Clears all per-ID entries and the default of a rung (BUILTIN is ignored). */
    public static void clearSource(PreferenceSource source) {
        if (source == null || source == PreferenceSource.BUILTIN) {
            return;
        }
        PER_ID.get(source).clear();
        DEFAULTS.remove(source);
    }

    /** Drops all file variants (content), keeping embedded tables and preferences. */
    public static void clearFileVariants() {
        CONTENTS.clear();
        // Display IDs still backing an embedded table survive. Ones recorded only by setPreferred
        // are dropped, even though their preferences remain.
        DISPLAY_IDS.keySet().removeIf(k -> !EMBEDDED.containsKey(k));
    }

    /** Drops everything: content, embedded tables, all preference rungs. */
    public static void clear() {
        CONTENTS.clear();
        EMBEDDED.clear();
        DISPLAY_IDS.clear();
        for (PreferenceSource src : PreferenceSource.values()) {
            PER_ID.get(src).clear();
        }
        DEFAULTS.clear();
        DEFAULTS.put(PreferenceSource.BUILTIN, SubtitleFormat.SRT);
    }

    // ==================== Resolution ====================

    /**
     * The preferred format for an ID: the first rung (highest priority first) with a per-ID
     * preference, else the first rung with a default. Never null (BUILTIN default is srt).
     */
    public static SubtitleFormat preferredFormat(String id) {
        // This uses the plain normalized ID, not findKey, so there is no extension stripping or
        // suffix matching here. resolve passes an already-matched key.
        String key = id == null ? null : normalize(id);
        if (key != null) {
            for (PreferenceSource src : SOURCES_HIGH_TO_LOW) {
                SubtitleFormat f = PER_ID.get(src).get(key);
                if (f != null) {
                    return f;
                }
            }
        }
        // Rung defaults are consulted only when no rung has a per-ID preference. A per-ID choice
        // at API_GLOBAL therefore beats a PLAYER default.
        for (PreferenceSource src : SOURCES_HIGH_TO_LOW) {
            SubtitleFormat f = DEFAULTS.get(src);
            if (f != null) {
                return f;
            }
        }
        return SubtitleFormat.SRT;
    }

    /** The rung that set the per-ID preference, or {@code null}. */
    public static PreferenceSource explicitSource(String id) {
        String key = id == null ? null : normalize(id);
        if (key == null) {
            return null;
        }
        for (PreferenceSource src : SOURCES_HIGH_TO_LOW) {
            if (PER_ID.get(src).containsKey(key)) {
                return src;
            }
        }
        return null;
    }

    /**
     * Resolves an ID to its content for runtime loading: the preferred format if it exists,
     * else the first existing format in {@linkplain SubtitleFormat#FALLBACK_ORDER fallback
     * order}. Returns {@code null} if the ID isn't known at all (or the match is ambiguous).
     */
    public static Resolution resolve(String id) {
        String key = findKey(id);
        if (key == null) {
            return null;
        }
        SubtitleFormat preferred = preferredFormat(key);
        // Entries holding only an embedded table have no inner map. An empty map lets
        // variantExists and get work without null checks.
        Map<SubtitleFormat, String> variants = CONTENTS.getOrDefault(key, Map.of());
        Object embedded = EMBEDDED.get(key);
        // The preferred format may be INLINE, so existence goes through variantExists rather than
        // a plain containsKey.
        SubtitleFormat chosen = variantExists(preferred, variants, embedded) ? preferred : null;
        boolean fromFallback = false;
        if (chosen == null) {
            for (SubtitleFormat f : SubtitleFormat.FALLBACK_ORDER) {
                if (variantExists(f, variants, embedded)) {
                    chosen = f;
                    // This is set whenever the preferred format is missing, even if the fallback
                    // comes from the highest-priority rung.
                    fromFallback = true;
                    break;
                }
            }
        }
        if (chosen == null) {
            // This is reached when the key is known but has no usable variant, for example after
            // every file variant was removed.
            return null;
        }
        // This is null for INLINE, because CONTENTS never stores that format.
        String content = variants.get(chosen);
        return new Resolution(DISPLAY_IDS.getOrDefault(key, key), chosen, content,
                chosen == SubtitleFormat.INLINE ? embedded : null, fromFallback);
    }

    private static boolean variantExists(SubtitleFormat format, Map<SubtitleFormat, String> variants, Object embedded) {
        return format == SubtitleFormat.INLINE ? embedded != null : variants.containsKey(format);
    }

    // ==================== Settings-UI view ====================

    /** All known entries, sorted case-insensitively by display ID. */
    public static List<Entry> snapshot() {
        // This is the union of file and embedded keys, so an ID with both appears once. IDs with
        // only preferences are left out.
        Set<String> keys = new LinkedHashSet<>(CONTENTS.keySet());
        keys.addAll(EMBEDDED.keySet());
        List<Entry> out = new ArrayList<>();
        for (String key : keys) {
            String display = DISPLAY_IDS.getOrDefault(key, key);
            out.add(new Entry(display, Collections.unmodifiableSet(availableFormats(key)),
                    preferredFormat(key), explicitSource(key)));
        }
        // Sorting is by display ID, not normalized key. List.sort is stable, so IDs that compare
        // equal keep their set order.
        out.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
        return out;
    }

    public static int size() {
        Set<String> keys = new LinkedHashSet<>(CONTENTS.keySet());
        keys.addAll(EMBEDDED.keySet());
        return keys.size();
    }

    // ==================== Reference matching ====================

    /**
     * Resolves a reference to a known key: exact (normalized, as it is, then with an extension in
     * the last path segment stripped), else a single key that ends with {@code /key}
     * (ambiguity = unresolved).
     */
    private static String findKey(String reference) {
        if (reference == null || reference.isBlank()) {
            return null;
        }
        String raw = normalize(reference);
        // A key whose last segment holds a dot, such as "act1.v2", is matched before stripping.
        if (CONTENTS.containsKey(raw) || EMBEDDED.containsKey(raw)) {
            return raw;
        }
        // For "Cutscenes/Intro.SRT" the key becomes "cutscenes/intro". In "pack.v1/intro" the dot
        // (index 4) precedes the last slash (index 7), so nothing is stripped.
        int dot = raw.lastIndexOf('.');
        // Only strip a dot that lies in the last path segment
        if (dot > raw.lastIndexOf('/')) {
            raw = raw.substring(0, dot);
        }
        if (CONTENTS.containsKey(raw) || EMBEDDED.containsKey(raw)) {
            return raw;
        }
        // The leading slash limits matches to whole path segments: "intro" matches "a/intro" but
        // not "a/bigintro".
        String suffix = "/" + raw;
        String match = null;
        Set<String> keys = new LinkedHashSet<>(CONTENTS.keySet());
        keys.addAll(EMBEDDED.keySet());
        for (String key : keys) {
            if (key.equals(raw)) {
                return key;
            }
            if (key.endsWith(suffix)) {
                // With keys "a/intro" and "b/intro", the reference "intro" resolves to nothing
                // rather than picking one.
                if (match != null) {
                    return null; // ambiguous suffix
                }
                match = key;
            }
        }
        return match;
    }

    /** Normalizes an ID: trimmed, lowercase, {@code /} separators, no leading/trailing slashes. */
    public static String normalize(String id) {
        if (id == null) {
            return "";
        }
        // Locale.ROOT keeps lowercasing independent of the JVM default locale. Example: "
        // \Cutscenes\Intro/ " becomes "cutscenes/intro" once the edge slashes are stripped below.
        String s = id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    // ==================== Value types ====================

    /** The outcome of {@link #resolve}: what to load and in which format. */
    public static final class Resolution {
        /** Display ID as first registered. */
        public final String id;
        public final SubtitleFormat format;
        /** Raw content of a file format; {@code null} for inline. */
        public final String content;
        /** The embedded table for inline; {@code null} for files. */
        public final Object embeddedTable;
        /** {@code true} if the preferred format didn't exist and a fallback was used. */
        public final boolean fromFallback;

        Resolution(String id, SubtitleFormat format, String content, Object embeddedTable, boolean fromFallback) {
            this.id = id;
            this.format = format;
            this.content = content;
            this.embeddedTable = embeddedTable;
            this.fromFallback = fromFallback;
        }
    }

    /** One row of {@link #snapshot()}: the preference state of one subtitle entry. */
    public static final class Entry {
        public final String id;
        public final Set<SubtitleFormat> formats;
        public final SubtitleFormat preferred;
        /** Rung with the per-ID preference, or {@code null} (default/fallback applies). */
        public final PreferenceSource source;

        Entry(String id, Set<SubtitleFormat> formats, SubtitleFormat preferred, PreferenceSource source) {
            this.id = id;
            this.formats = formats;
            this.preferred = preferred;
            this.source = source;
        }
    }
}
