/*
 * Converts LRC lyric text into a SubtitleTable of literal, timed entries. `parseLine` finds every
 * bracketed timestamp on a line and adds one Raw per start time, all sharing the line's text and
 * any trailing end stamp. `build` sorts these by time, works out the missing end times, and passes
 * the entries to SubtitleTable.Builder. The stream overload decodes UTF-8, closes the stream, and
 * delegates to the string overloads, which use the "default" language.
 */
package syvinor.cinematic_subtitles.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syvinor.cinematic_subtitles.CinematicSubtitles;
import syvinor.cinematic_subtitles.subtitle.SubtitleEntry;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;
import syvinor.cinematic_subtitles.subtitle.SubtitleText;

/**
 * LRC parser for subtitle resources.
 *
 * Supported examples:
 * - [01:23.45] Hello, world!
 * - [00:12.10][01:23.00] Repeated line
 * - [00:12.10] Line [00:15.00]   (a trailing timestamp gives an explicit end time)
 */
public final class LrcParser {
    /**
     * Matches 1–3 digits of minutes and 1–2 digits of seconds, plus an optional fraction of 1–3
     * digits after a dot or a colon.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    private LrcParser() {}

    public static SubtitleTable parse(String tableId, String subtitleType, InputStream is) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips the line endings, and each line is rejoined with '\n' so the string
            // overloads can split it again.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return parse(tableId, subtitleType, "default", sb.toString());
        }
    }

    public static SubtitleTable parse(String tableId, String subtitleType, String content) {
        return parse(tableId, subtitleType, "default", content);
    }

    public static SubtitleTable parse(String tableId, String subtitleType, String language, String content) {
        List<Raw> raws = new ArrayList<>();
        if (content != null) {
            // Strip a leading UTF-8 BOM so it does not become part of the first timestamp or text.
            String cleaned = content.startsWith("\uFEFF") ? content.substring(1) : content;
            // Splits on LF or CRLF, and trims each line before it is matched.
            for (String line : cleaned.split("\\r?\\n")) {
                parseLine(line.trim(), tableId, raws);
            }
        }
        return build(tableId, subtitleType, language, raws);
    }

    private static void parseLine(String line, String tableId, List<Raw> out) {
        if (line.isEmpty()) return;
        // Ignore common LRC metadata/comment header lines rather than treating them as timed subtitles.
        if (line.startsWith("#") || line.startsWith("[ti:") || line.startsWith("[ar:")
                || line.startsWith("[al:") || line.startsWith("[by:") || line.startsWith("[offset:")
                || line.startsWith("[length:") || line.startsWith("[re:") || line.startsWith("[ve:")) {
            return;
        }

        Matcher matcher = TIMESTAMP.matcher(line);
        List<Stamp> stamps = new ArrayList<>();
        while (matcher.find()) {
            try {
                int minutes = Integer.parseInt(matcher.group(1));
                int seconds = Integer.parseInt(matcher.group(2));
                String frac = matcher.group(3);
                double fraction = 0.0D;
                if (frac != null && !frac.isEmpty()) {
                    // The fraction is scaled by its digit count, so "5" gives 0.5 and both "45"
                    // and "450" give 0.45. This makes [01:23.45] equal 60 + 23 + 0.45 = 83.45
                    // seconds.
                    fraction = Integer.parseInt(frac) / Math.pow(10.0D, frac.length());
                }
                // The match's character span is kept so the text can be cut out from between the
                // stamps.
                stamps.add(new Stamp(minutes * 60.0D + seconds + fraction, matcher.start(), matcher.end()));
            } catch (NumberFormatException ex) {
                CinematicSubtitles.LOGGER.debug("[LrcParser] Skip invalid timestamp in table '{}': {}", tableId, line);
            }
        }
        if (stamps.isEmpty()) {
            CinematicSubtitles.LOGGER.debug("[LrcParser] Skip line without timestamp in table '{}': {}", tableId, line);
            return;
        }

        // When there are several timestamps and nothing follows the final one, it is an explicit end time.
        boolean hasEndStamp = stamps.size() >= 2 && line.substring(stamps.get(stamps.size() - 1).end).trim().isEmpty();
        // For "[00:12.10] Line [00:15.00]", two stamps are found and nothing follows the second,
        // so the line starts at 12.1, ends at 15.0, and has the text "Line".
        int startCount = hasEndStamp ? stamps.size() - 1 : stamps.size();
        double explicitEnd = hasEndStamp ? stamps.get(stamps.size() - 1).time : -1.0D;
        // The text is taken only from after the last start stamp, so any words between earlier
        // stamps are dropped.
        int textFrom = stamps.get(startCount - 1).end;
        int textTo = hasEndStamp ? stamps.get(stamps.size() - 1).start : line.length();
        String text = line.substring(Math.min(textFrom, textTo), textTo).trim();
        // Each start stamp yields its own Raw with the same text and shared end, which is how one
        // line repeats at several times.
        for (int i = 0; i < startCount; i++) {
            out.add(new Raw(stamps.get(i).time, explicitEnd, text));
        }
    }

    private static SubtitleTable build(String tableId, String subtitleType, String language, List<Raw> raws) {
        raws.sort((a, b) -> Double.compare(a.time, b.time));
        List<SubtitleEntry> entries = new ArrayList<>();
        for (int i = 0; i < raws.size(); i++) {
            Raw current = raws.get(i);
            // Raws with empty text produce no entry, but the end search below still sees them, so
            // a bare "[00:10.00]" line ends the line before it at 10 seconds.
            if (current.text.isEmpty()) continue;
            double end = current.end;
            if (end < 0.0D) {
                for (int j = i + 1; j < raws.size(); j++) {
                    // Only a strictly later time counts, so a line whose time is repeated does not
                    // end at zero length against its twin.
                    if (raws.get(j).time > current.time) {
                        end = raws.get(j).time;
                        break;
                    }
                }
                if (end < 0.0D) end = current.time + SubtitleTable.DEFAULT_STAY_SECONDS;
            }
            // An explicit end before the start is clamped to the start.
            if (end < current.time) end = current.time;
            entries.add(new SubtitleEntry(current.time, end, SubtitleText.literal(current.text), null));
        }
        // An empty table is still built and returned after the warning.
        if (entries.isEmpty()) {
            CinematicSubtitles.LOGGER.warn("[LrcParser] No valid entries found for table '{}'", tableId);
        }
        SubtitleTable.Builder builder = SubtitleTable.builder().id(tableId).type(subtitleType).language(language);
        for (SubtitleEntry entry : entries) {
            builder.add(entry.getStart(), entry.getEnd(), entry.getText(), entry.getTypeOverride());
        }
        return builder.build();
    }

    private record Stamp(double time, int start, int end) {
    }

    private record Raw(double time, double end, String text) {
    }
}
