/*
 * Holds one subtitle track per language in an unmodifiable, insertion-ordered map, picks a track
 * for a requested language through a fallback chain, and derives totals, retimed copies and SRT
 * output from those tracks. The Builder gathers entries into per-language lists keyed by
 * normalized language, then build() sorts each list by start time and fills in negative end times
 * before constructing the table. fromLocalization and of go through the Builder, while
 * createSimple calls the constructor directly and so skips end resolution. exportSrt writes the
 * text from toSrt, which only ever renders the track chosen by primaryEntries.
 */
package syvinor.cinematic_subtitles.subtitle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import syvinor.cinematic_subtitles.config.CreditsConfig;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.text.InlineColorParser;
import syvinor.cinematic_subtitles.text.LangTagExpander;
import syvinor.cinematic_subtitles.text.TextEscapes;

/** A multi-language subtitle track, addressable by table id and exportable to .srt. */
public class SubtitleTable {
    /**
     * Used as the end offset for the last entry of a track whose end is negative, and as the
     * per-line length in the short fromLocalization overload.
     */
    public static final double DEFAULT_STAY_SECONDS = 3.0;

    private final String tableId;
    private final String defaultType;
    private final Map<String, List<SubtitleEntry>> tracks; //keyed by language, immutable, insertion order
    private final CreditsConfig credits; //non-null for credits tables
    private final String source; //origin of the table; "inline" for builder-made tables

    public SubtitleTable(String tableId, String defaultType, Map<String, List<SubtitleEntry>> tracks) {
        // Passes null credits, so isCreditsTable is false for tables made this way.
        this(tableId, defaultType, tracks, null, "inline");
    }

    public SubtitleTable(String tableId, String defaultType, Map<String, List<SubtitleEntry>> tracks,
                         CreditsConfig credits, String source) {
        this.tableId = tableId;
        this.defaultType = defaultType;
        // The outer map is copied before wrapping, so later changes to the caller's map are not
        // seen, but the lists inside are the caller's own list objects.
        this.tracks = Collections.unmodifiableMap(new LinkedHashMap<>(tracks));
        this.credits = credits;
        this.source = source;
    }

    public String getTableId() { return tableId; }

    public String getDefaultType() { return defaultType; }

    public String getSource() { return source; }

    /** The credits config, or null for a normal subtitle table. */
    public CreditsConfig getCredits() { return credits; }

    public boolean isCreditsTable() { return credits != null; }

    public Map<String, List<SubtitleEntry>> getTracks() { return tracks; }

    /** Entries for language: exact track, else "default", else base-language match, else first track, else empty. */
    public List<SubtitleEntry> entriesFor(String language) {
        // Without this early return an empty map would make iterator().next() at the end throw.
        if (tracks.isEmpty()) return List.of();
        // A null or empty language becomes "default", so entriesFor(null) resolves to the default
        // track directly.
        String lang = normalize(language);

        // Keys passed to the constructor are not normalized, so this exact lookup only hits keys
        // already in normalized form, as Builder keys are.
        List<SubtitleEntry> direct = tracks.get(lang);
        if (direct != null) return direct;

        // A "default" track wins over any base-language match, so the loop below runs only for
        // tables without one.
        List<SubtitleEntry> fallback = tracks.get("default");
        if (fallback != null) return fallback;

        // For "en-US" the normalized form is "en_us" and the base is "en", which matches a track
        // keyed "en" or "en_gb"; a language with no underscore, such as "en", also matches
        // "en_us".
        String base = lang.contains("_") ? lang.substring(0, lang.indexOf('_')) : lang;
        for (Map.Entry<String, List<SubtitleEntry>> e : tracks.entrySet()) {
            String key = normalize(e.getKey());
            if (key.equals(base) || key.startsWith(base + "_")) {
                return e.getValue();
            }
        }
        // Last resort is the first track in insertion order.
        return tracks.values().iterator().next();
    }

    /** The canonical (default) entries, or the first track as fallback; used for export. */
    public List<SubtitleEntry> primaryEntries() {
        if (tracks.isEmpty()) return List.of();
        // Same "default", then first-track order as entriesFor uses when no language matches.
        List<SubtitleEntry> def = tracks.get("default");
        return def != null ? def : tracks.values().iterator().next();
    }

    public boolean hasLanguage(String language) {
        // Only an exact match on the normalized key counts; the base-language fallback of
        // entriesFor is not applied here.
        return tracks.containsKey(normalize(language));
    }

    /** Total duration in seconds: the latest end time over all tracks. */
    public double getDuration() {
        // Starting at zero means an empty table, or one whose ends are all negative, reports 0.0.
        double max = 0.0;
        for (List<SubtitleEntry> list : tracks.values()) {
            for (SubtitleEntry e : list) {
                if (e.getEnd() > max) max = e.getEnd();
            }
        }
        return max;
    }

    public int getLineCount() {
        int count = 0;
        // Counts entries over every language, so one line present in two languages is counted
        // twice.
        for (List<SubtitleEntry> list : tracks.values()) count += list.size();
        return count;
    }

    /**
     * Copy of the table where every line stays on screen for {@code millis} ms, cut short at the next
     * line start; the original table is left untouched.
     */
    public SubtitleTable withPerLineDuration(int millis) {
        // Zero or negative returns this same instance rather than a copy.
        if (millis <= 0) return this;
        // For 1500 ms the duration is 1.5 s: an entry starting at 2.0 whose next entry starts at
        // 3.0 gets end min(3.5, 3.0) = 3.0.
        double duration = millis / 1000.0;
        Map<String, List<SubtitleEntry>> remapped = new LinkedHashMap<>();
        for (Map.Entry<String, List<SubtitleEntry>> track : tracks.entrySet()) {
            List<SubtitleEntry> list = track.getValue();
            List<SubtitleEntry> out = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                SubtitleEntry entry = list.get(i);
                double end = entry.getStart() + duration;
                //never overlap the next line's start
                if (i + 1 < list.size()) end = Math.min(end, list.get(i + 1).getStart());
                // Math.max keeps the end at or after the start when the next entry starts earlier,
                // as can happen in an unsorted list; the last entry is never capped.
                out.add(entry.withRange(entry.getStart(), Math.max(entry.getStart(), end)));
            }
            remapped.put(track.getKey(), List.copyOf(out));
        }
        // Id, type, credits and source carry over unchanged, so the copy stays a credits table if
        // the original was one.
        return new SubtitleTable(tableId, defaultType, remapped, credits, source);
    }

    /** Single-line table with an explicit end. */
    public static SubtitleTable createSimple(String text, double durationSeconds, String type) {
        // The entry starts at 0.0 and durationSeconds is taken as its end as given, since no
        // Builder resolution runs.
        SubtitleEntry entry = new SubtitleEntry(0.0, durationSeconds, text);
        Map<String, List<SubtitleEntry>> tracks = new LinkedHashMap<>();
        tracks.put("default", List.of(entry));
        return new SubtitleTable("inline_" + type, type, tracks, null, "inline");
    }

    /** Subtitle track built from lang keys: each shown for {@link #DEFAULT_STAY_SECONDS}, in order. */
    public static SubtitleTable fromLocalization(String type, String... translationKeys) {
        return fromLocalization(type, DEFAULT_STAY_SECONDS, translationKeys);
    }

    /** Subtitle track built from lang keys, each shown for perLineSeconds, in order. */
    public static SubtitleTable fromLocalization(String type, double perLineSeconds, String... translationKeys) {
        // type() ignores null or blank, leaving the type "normal", while the id is still built by
        // concatenating the type argument as passed.
        Builder builder = builder().type(type).id("localization_" + type);
        // With perLineSeconds 2.0 and three keys, the entries cover 0 to 2, 2 to 4 and 4 to 6.
        double t = 0.0;
        for (String key : translationKeys) {
            builder.add(t, t + perLineSeconds, SubtitleText.translatable(key));
            t += perLineSeconds;
        }
        return builder.build();
    }

    /** Single-language table over pre-built entries. */
    public static SubtitleTable of(String tableId, String type, List<SubtitleEntry> entries) {
        Builder builder = builder().id(tableId).type(type);
        for (SubtitleEntry entry : entries) {
            // Every per-entry setting is passed on. Entries are re-sorted and negative ends
            // resolved by build().
            builder.add(entry.getStart(), entry.getEnd(), entry.getText(),
                    entry.getTypeOverride(), entry.getAnimationOverride(), entry.getScreenBind(),
                    entry.getFontFxOverride(), entry.isFxOnly(), entry.getPos());
        }
        return builder.build();
    }

    /** Fluent builder with per-language tracks and sequential end-time resolution. */
    public static Builder builder() {
        return new Builder();
    }

    /** Export this table (default language only) to exports/{tableId}.srt. */
    public Path exportSrt() {
        // The name is relative, so the file is written under the exports directory.
        return exportSrt(tableId + ".srt");
    }

    /** Export to exports/{relativePath} (relative) or to an absolute path. */
    public Path exportSrt(String path) {
        Path raw = Path.of(path);
        // Only relative paths are resolved against StyleConfigLoader.exportsDir(); absolute paths
        // are used unchanged.
        Path target = raw.isAbsolute() ? raw : StyleConfigLoader.exportsDir().resolve(path);
        try {
            // Parent directories are created first so nested relative paths such as "a/b.srt" can
            // be written.
            if (target.getParent() != null) Files.createDirectories(target.getParent());
            // With the default open options, an existing file at the target is truncated and
            // replaced.
            Files.writeString(target, toSrt(), StandardCharsets.UTF_8);
            return target;
        } catch (IOException ex) {
            // The checked IOException is wrapped unchecked, with the target path in the message.
            throw new IllegalStateException("Failed to export srt to " + target, ex);
        }
    }

    /** Render the default-language track as SRT text. */
    public String toSrt() {
        // Only one track is rendered, either "default" or the first track, so other languages
        // never reach the SRT.
        List<SubtitleEntry> list = primaryEntries();
        StringBuilder sb = new StringBuilder();
        // SRT cue numbers start at 1 and rise by one per entry in list order.
        int index = 1;
        for (SubtitleEntry entry : list) {
            sb.append(index++).append('\n');
            sb.append(formatSrtTime(entry.getStart())).append(" --> ").append(formatSrtTime(entry.getEnd())).append('\n');
            //resolve to plain text: expand lang tags, strip inline color markers for SRT output
            String raw = entry.getText().raw();
            // A translatable entry's raw text is its key; when no default translator exists or it
            // returns null, the key itself is written as the text.
            if (entry.getText().isTranslatable()) {
                Function<String, String> translator = LangTagExpander.defaultTranslator();
                if (translator != null) {
                    String translated = translator.apply(raw);
                    if (translated != null) raw = translated;
                }
            }
            // Order matters: lang tags are expanded first, inline color markers are stripped from
            // the expanded text, and only then are newlines decoded.
            String line = TextEscapes
                    .decodeNewlines(InlineColorParser.stripMarkers(
                            LangTagExpander.expand(raw)));
            // Line breaks are encoded with the "\N" marker so each cue's text stays on one line,
            // and the blank line after it separates SRT blocks.
            sb.append(TextEscapes.encodeNewlines(line, "\\N")).append("\n\n");
        }
        return sb.toString();
    }

    /** SRT timestamp "HH:MM:SS,mmm" from seconds. */
    public static String formatSrtTime(double seconds) {
        // Negative times clamp to zero; 3725.4567 s rounds to 3725457 ms, which gives 1 h, 2 min,
        // 5 s and 457 ms, so "01:02:05,457".
        long totalMillis = Math.max(0L, Math.round(seconds * 1000.0));
        long hours = totalMillis / 3_600_000L;
        long minutes = (totalMillis % 3_600_000L) / 60_000L;
        long secs = (totalMillis % 60_000L) / 1000L;
        long millis = totalMillis % 1000L;
        // Locale.ROOT keeps the digits ASCII, and %02d widens rather than truncates hours above
        // 99.
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d", hours, minutes, secs, millis);
    }

    public static String normalize(String language) {
        // Only null or "" map to "default"; a whitespace-only string trims to "", and "  pt-BR "
        // becomes "pt_br".
        if (language == null || language.isEmpty()) return "default";
        return language.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /** Fluent table builder; {@link #language(String)} switches the current track. */
    public static class Builder {
        /**
         * One list per normalized language, in the order each language first received an entry.
         */
        private final Map<String, List<SubtitleEntry>> tracks = new LinkedHashMap<>();
        private String tableId = "inline";
        private String subtitleType = "normal";
        /**
         * Entries go to "default" until language() is called.
         */
        private String currentTrack = "default";
        private CreditsConfig credits;

        /**
         * A null or blank id is ignored and the previous id is kept.
         */
        public Builder id(String id) { if (id != null && !id.isBlank()) this.tableId = id; return this; }

        public Builder type(String type) { if (type != null && !type.isBlank()) this.subtitleType = type; return this; }

        /**
         * Normalizes the way lookups do, so language(null) switches back to "default".
         */
        public Builder language(String language) { this.currentTrack = normalize(language); return this; }

        private List<SubtitleEntry> track() {
            // Tracks are created lazily, so switching to a language without adding anything leaves
            // no track for it.
            return tracks.computeIfAbsent(currentTrack, k -> new ArrayList<>());
        }

        /**
         * An end of -1.0 marks the end for resolution in build().
         */
        public Builder add(double t, String text) { return add(t, -1.0, SubtitleText.literal(text), null); }

        public Builder add(double start, double end, String text) {
            return add(start, end, SubtitleText.literal(text), null);
        }

        public Builder add(double t, SubtitleText text) { return add(t, -1.0, text, null); }

        public Builder add(double start, double end, SubtitleText text) { return add(start, end, text, null); }

        public Builder addTranslation(double t, String key) {
            return add(t, -1.0, SubtitleText.translatable(key), null);
        }

        public Builder addTranslation(double start, double end, String key) {
            return add(start, end, SubtitleText.translatable(key), null);
        }

        public Builder add(double start, double end, SubtitleText text, String typeOverride) {
            return add(start, end, text, typeOverride, null);
        }

        public Builder add(double start, double end, SubtitleText text, String typeOverride, String animationOverride) {
            track().add(new SubtitleEntry(start, end, text, typeOverride, animationOverride));
            return this;
        }

        /** Full entry setter including screen binding and font fx override. */
        public Builder add(double start, double end, SubtitleText text, String typeOverride,
                           String animationOverride, java.util.List<String> screenBind, String fontFxOverride) {
            track().add(new SubtitleEntry(start, end, text, typeOverride, animationOverride, screenBind, fontFxOverride));
            return this;
        }

        /** Full entry setter incl. fxOnly + position override. */
        public Builder add(double start, double end, SubtitleText text, String typeOverride,
                           String animationOverride, java.util.List<String> screenBind, String fontFxOverride,
                           boolean fxOnly, int[] pos) {
            track().add(new SubtitleEntry(start, end, text, typeOverride, animationOverride, screenBind,
                    fontFxOverride, fxOnly, pos));
            return this;
        }

        public Builder credits(CreditsConfig credits) { this.credits = credits; return this; }

        /** Resolve end times (end < 0 -> next start, else start +3s) and build immutable tracks. */
        public SubtitleTable build() {
            Map<String, List<SubtitleEntry>> resolved = new LinkedHashMap<>();
            for (Map.Entry<String, List<SubtitleEntry>> entry : tracks.entrySet()) {
                resolved.put(entry.getKey(), resolve(entry.getValue()));
            }
            // An empty builder still yields a "default" track with no entries.
            if (resolved.isEmpty()) resolved.put("default", List.of());
            // Source is always "inline", since the builder has no way to set it.
            return new SubtitleTable(tableId, subtitleType, resolved, credits, "inline");
        }

        private static List<SubtitleEntry> resolve(List<SubtitleEntry> raw) {
            List<SubtitleEntry> sorted = new ArrayList<>(raw);
            // List.sort is stable, so entries with equal starts keep their insertion order.
            sorted.sort((a, b) -> Double.compare(a.getStart(), b.getStart()));
            List<SubtitleEntry> out = new ArrayList<>(sorted.size());
            for (int i = 0; i < sorted.size(); i++) {
                SubtitleEntry e = sorted.get(i);
                double end = e.getEnd();
                if (end < 0.0) {
                    // With starts 0, 2 and 5 and every end negative, the ends become 2, 5 and 8,
                    // the last one from DEFAULT_STAY_SECONDS.
                    end = (i + 1 < sorted.size()) ? sorted.get(i + 1).getStart() : e.getStart() + DEFAULT_STAY_SECONDS;
                }
                // An end before its start collapses to a zero-length entry; explicit ends are
                // otherwise kept even if they overlap the next line.
                if (end < e.getStart()) end = e.getStart();
                out.add(new SubtitleEntry(e.getStart(), end, e.getText(), e.getTypeOverride(),
                        e.getAnimationOverride(), e.getScreenBind(), e.getFontFxOverride(),
                        e.isFxOnly(), e.getPos()));
            }
            // Each resolved track is unmodifiable, so the built table's lists cannot be changed
            // afterwards.
            return List.copyOf(out);
        }
    }
}
