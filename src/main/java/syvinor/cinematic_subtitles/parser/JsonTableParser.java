/*
 * Turns a JSON subtitle document into a SubtitleTable tagged with the source "json". `parse` reads
 * the table id, type and optional credits, then builds language tracks. Tracks come from a
 * "tracks" object, or else from a single array that becomes the "default" track, or else an empty
 * "default" track. Each array goes through `parseTrack`, which uses `time` for timings and
 * `readText` for text, then sorts the entries and fills in missing end times.
 * `applyPerLineOverrides` runs last, so its indexes refer to the sorted, filtered entries of every
 * track.
 */
package syvinor.cinematic_subtitles.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import syvinor.cinematic_subtitles.CinematicSubtitles;
import syvinor.cinematic_subtitles.config.CreditsConfig;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.subtitle.SubtitleEntry;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;
import syvinor.cinematic_subtitles.subtitle.SubtitleText;

/**
 * Parses one JSON subtitle table.
 *
 * The parser accepts both compact and explicit field names.
 */
public final class JsonTableParser {
    private JsonTableParser() {
    }

    /**
     * Gson's parser throws on malformed JSON, and valid JSON that is not an object is rejected
     * here. `fallbackId` is used only when the root has no "id".
     */
    public static SubtitleTable parse(String json, String fallbackId) {
        JsonElement rootEl = JsonParser.parseString(json);
        if (!rootEl.isJsonObject()) {
            throw new IllegalArgumentException("Subtitle table JSON must be an object");
        }

        JsonObject root = rootEl.getAsJsonObject();
        String id = StyleConfigLoader.string(root, "id", fallbackId);
        String type = StyleConfigLoader.string(root, "type", "normal");
        CreditsConfig credits = null;
        // A nested "credits" object takes precedence; otherwise the root itself is read as credits
        // when the type is "credits" in any letter case or a "groups" key is present.
        JsonObject creditsObject = StyleConfigLoader.object(root, "credits");
        if (creditsObject != null) {
            credits = StyleConfigLoader.parseCredits(creditsObject);
        } else if ("credits".equalsIgnoreCase(type) || root.has("groups")) {
            credits = StyleConfigLoader.parseCredits(root);
        }

        Map<String, List<SubtitleEntry>> tracks = new LinkedHashMap<>();
        JsonObject trackObject = StyleConfigLoader.object(root, "tracks");
        if (trackObject != null) {
            for (String lang : trackObject.keySet()) {
                JsonElement el = trackObject.get(lang);
                if (el.isJsonArray()) {
                    // Values that are not arrays are skipped. The LinkedHashMap keeps the tracks
                    // in the order their languages appear, and if two names normalize to the same
                    // key the later one replaces the earlier.
                    tracks.put(SubtitleTable.normalize(lang), parseTrack(el.getAsJsonArray(), id));
                }
            }
        }

        // The single-array keys are tried only when no track was found, and the first present key
        // in this order wins.
        if (tracks.isEmpty()) {
            JsonArray single = StyleConfigLoader.array(root, "entries");
            if (single == null) single = StyleConfigLoader.array(root, "lines");
            if (single == null) single = StyleConfigLoader.array(root, "lang");
            if (single == null) single = StyleConfigLoader.array(root, "lang_keys");
            if (single != null) {
                tracks.put("default", parseTrack(single, id));
            }
        }

        // This guarantees the table always has at least one track, even if it is empty.
        if (tracks.isEmpty()) {
            tracks.put("default", List.of());
        }

        applyPerLineOverrides(root, tracks);

        // The warning fires only when every track is empty and there is no credits block, because
        // a table holding only credits is expected.
        if (tracks.values().stream().allMatch(List::isEmpty) && credits == null) {
            CinematicSubtitles.LOGGER.warn("[JsonTableParser] No entries parsed for table '{}'", id);
        }
        return new SubtitleTable(id, type, tracks, credits, "json");
    }

    private static List<SubtitleEntry> parseTrack(JsonArray array, String tableId) {
        List<SubtitleEntry> entries = new ArrayList<>();
        for (JsonElement el : array) {
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                String key = el.getAsString().trim();
                // A bare string is a translation key timed by its position. With two entries
                // already in the list, it starts at 2 × DEFAULT_STAY_SECONDS. Its end of -1 marks
                // it as unresolved for the loop below.
                if (!key.isEmpty()) entries.add(new SubtitleEntry(entries.size() * SubtitleTable.DEFAULT_STAY_SECONDS, -1.0, SubtitleText.translatable(key), null));
                continue;
            }
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            // "start" wins over "t", and an unparseable "start" falls back to "t". A missing or
            // unparseable "end" stays -1.
            double t = time(o.get("t"), 0.0D);
            double start = o.has("start") ? time(o.get("start"), t) : t;
            double end = o.has("end") ? time(o.get("end"), -1.0D) : -1.0D;
            SubtitleText text = readText(o);
            if (text.raw().isEmpty()) {
                CinematicSubtitles.LOGGER.debug("[JsonTableParser] Skip empty line in table '{}'", tableId);
                continue;
            }
            String override = StyleConfigLoader.string(o, "type", null);
            entries.add(new SubtitleEntry(start, end, text, override));
        }

        // List.sort is stable, so entries with equal starts keep their input order.
        entries.sort((a, b) -> Double.compare(a.getStart(), b.getStart()));
        List<SubtitleEntry> resolved = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            SubtitleEntry e = entries.get(i);
            double end = e.getEnd();
            // An open end runs to the next entry's start, and the last entry lasts
            // DEFAULT_STAY_SECONDS. For example, starts 1.0 and 4.0 with no ends become 1.0–4.0
            // and 4.0–(4.0 + stay).
            if (end < 0.0D) {
                if (i + 1 < entries.size()) {
                    end = entries.get(i + 1).getStart();
                } else {
                    end = e.getStart() + SubtitleTable.DEFAULT_STAY_SECONDS;
                }
            }
            // An end earlier than the start is clamped, so start 5 with end 2 becomes a
            // zero-length entry at 5.
            if (end < e.getStart()) end = e.getStart();
            resolved.add(new SubtitleEntry(e.getStart(), end, e.getText(), e.getTypeOverride()));
        }
        return List.copyOf(resolved);
    }

    /**
     * Text is chosen in priority order: a top-level key field, then a key inside a "text" object,
     * then that object's literal "text", then a flat "text". A flat "text" is treated as a key
     * only when a "translatable" or "translate" flag is true.
     */
    private static SubtitleText readText(JsonObject o) {
        // A boolean "translatable" is ignored here, because `firstString` accepts only string
        // values, so the same name can be either a key or a flag.
        String key = firstString(o, "lang", "lang_key", "translatable", "key", "translation", "i18n");
        if (key != null && !key.isBlank()) return SubtitleText.translatable(key);

        JsonElement textEl = o.get("text");
        if (textEl != null && textEl.isJsonObject()) {
            JsonObject textObj = textEl.getAsJsonObject();
            String nestedKey = firstString(textObj, "lang", "lang_key", "key", "translation", "i18n", "translatable");
            if (nestedKey != null && !nestedKey.isBlank()) return SubtitleText.translatable(nestedKey);
            return SubtitleText.literal(StyleConfigLoader.string(textObj, "text", ""));
        }

        String text = StyleConfigLoader.string(o, "text", "");
        if (!text.isEmpty() && (StyleConfigLoader.bool(o, "translatable", false) || StyleConfigLoader.bool(o, "translate", false))) {
            return SubtitleText.translatable(text);
        }
        return SubtitleText.literal(text);
    }

    /**
     * Returns the trimmed value of the first listed key that holds a non-blank string, or null if
     * none does.
     */
    private static String firstString(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement el = o.get(k);
            if (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                String v = el.getAsString().trim();
                if (!v.isEmpty()) return v;
            }
        }
        return null;
    }

    private static void applyPerLineOverrides(JsonObject root, Map<String, List<SubtitleEntry>> tracks) {
        JsonArray overrides = StyleConfigLoader.array(root, "per_line_override");
        if (overrides == null) return;
        // Iterates over a snapshot of the language names while each track's list is replaced with
        // an updated immutable copy.
        for (String lang : new ArrayList<>(tracks.keySet())) {
            List<SubtitleEntry> list = new ArrayList<>(tracks.get(lang));
            for (JsonElement el : overrides) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                int index = StyleConfigLoader.integer(o, "index", -1);
                String type = StyleConfigLoader.string(o, "type", null);
                // Every override is applied to every track. Out-of-range indexes and overrides
                // without a type are ignored, and a later override for the same index replaces an
                // earlier one.
                if (index >= 0 && index < list.size() && type != null) {
                    list.set(index, list.get(index).withTypeOverride(type));
                }
            }
            tracks.put(lang, List.copyOf(list));
        }
    }

    /**
     * Numbers are returned as seconds. Strings have their brackets removed and a decimal comma
     * turned into a dot, then they are read as mm:ss, hh:mm:ss or plain seconds. For example,
     * "[01:23,5]" becomes 60 + 23.5 = 83.5. Any failure, including non-primitive values, returns
     * `fallback`.
     */
    private static double time(JsonElement el, double fallback) {
        if (el == null || el.isJsonNull()) return fallback;
        try {
            if (el.getAsJsonPrimitive().isNumber()) return el.getAsDouble();
            String raw = el.getAsString().trim();
            if (raw.isEmpty()) return fallback;
            raw = raw.replace('[', ' ').replace(']', ' ').trim().replace(',', '.');
            String[] parts = raw.split(":");
            if (parts.length == 2) {
                return Double.parseDouble(parts[0]) * 60.0D + Double.parseDouble(parts[1]);
            }
            if (parts.length == 3) {
                return Double.parseDouble(parts[0]) * 3600.0D + Double.parseDouble(parts[1]) * 60.0D + Double.parseDouble(parts[2]);
            }
            return Double.parseDouble(raw);
        } catch (Exception ex) {
            return fallback;
        }
    }
}
