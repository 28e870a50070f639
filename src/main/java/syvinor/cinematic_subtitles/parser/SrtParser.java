/*
 * Parses SubRip text into a SubtitleTable. parse normalises line endings, splits the content into
 * blank-line-separated blocks and passes each block to parseCue. parseCue finds the timing line,
 * converts both times through seconds and adds the joined text lines to the shared builder. A
 * malformed block is skipped with a debug log instead of stopping the parse. The count of accepted
 * cues only decides whether a warning is logged.
 */
package syvinor.cinematic_subtitles.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syvinor.cinematic_subtitles.CinematicSubtitles;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;
import syvinor.cinematic_subtitles.subtitle.SubtitleText;

/**
 * SubRip (.srt) parser for subtitle resources.
 *
 * <p>Cues are separated by blank lines; each is an optional index line, a timing line
 * {@code HH:MM:SS,mmm --> HH:MM:SS,mmm} and the text lines, which are joined with line breaks.
 * The decimal mark may also be {@code .}, hours may have more digits, and anything after the end
 * time (position hints) is ignored.</p>
 */
public final class SrtParser {
    /**
     * The fraction is scaled by its own length, so ",5" is 0.5 s and ",500" is 0.5 s as well.
     */
    private static final Pattern TIMING = Pattern.compile(
            "^\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    private SrtParser() {}

    /**
     * Gives the table the language "default".
     */
    public static SubtitleTable parse(String tableId, String subtitleType, String content) {
        return parse(tableId, subtitleType, "default", content);
    }

    public static SubtitleTable parse(String tableId, String subtitleType, String language, String content) {
        SubtitleTable.Builder builder = SubtitleTable.builder().id(tableId).type(subtitleType).language(language);
        int count = 0;
        if (content != null) {
            // Strip a leading UTF-8 BOM so it does not hide the first index or timing line.
            String cleaned = content.startsWith("\uFEFF") ? content.substring(1) : content;
            // CRLF is folded before lone CR, so a CRLF pair becomes one break and not two. The
            // split pattern also treats lines that hold only whitespace, and runs of several blank
            // lines, as one separator.
            for (String block : cleaned.replace("\r\n", "\n").replace('\r', '\n').split("\\n\\s*\\n")) {
                if (parseCue(block, tableId, builder)) count++;
            }
        }
        // An empty table is still built and returned; this warning is the only sign that nothing
        // parsed.
        if (count == 0) {
            CinematicSubtitles.LOGGER.warn("[SrtParser] No valid entries found for table '{}'", tableId);
        }
        return builder.build();
    }

    /** Adds one cue block to the builder; false when the block has no timing line where one belongs. */
    private static boolean parseCue(String block, String tableId, SubtitleTable.Builder builder) {
        String[] lines = block.strip().split("\\n");
        // Empty content, or a block that is whitespace only, strips to a single blank line and is
        // rejected here without a log entry.
        if (lines.length == 0 || lines[0].isBlank()) return false;
        // The timing line is the first line, or the second after an index line.
        int timing = TIMING.matcher(lines[0]).find() ? 0 : 1;
        Matcher m = timing < lines.length ? TIMING.matcher(lines[timing]) : null;
        if (m == null || !m.find() || (timing == 1 && !lines[0].trim().matches("\\d+"))) {
            CinematicSubtitles.LOGGER.debug("[SrtParser] Skip cue without timing in table '{}': {}", tableId, block);
            return false;
        }
        double start;
        double end;
        try {
            // Worked example: "00:01:02,5" gives 0*3600 + 1*60 + 2 + 5/10 = 62.5 seconds.
            start = seconds(m.group(1), m.group(2), m.group(3), m.group(4));
            end = seconds(m.group(5), m.group(6), m.group(7), m.group(8));
        } catch (NumberFormatException ex) {
            // Only an hour count too long for a long gets here.
            CinematicSubtitles.LOGGER.debug("[SrtParser] Skip invalid timing in table '{}': {}", tableId, lines[timing]);
            return false;
        }
        StringBuilder text = new StringBuilder();
        // A cue with a timing line but no text lines is still added, with empty text.
        for (int i = timing + 1; i < lines.length; i++) {
            if (text.length() > 0) text.append('\n');
            text.append(lines[i]);
        }
        builder.add(start, end, SubtitleText.literal(text.toString()));
        return true;
    }

    private static double seconds(String hours, String minutes, String secs, String fraction) {
        // Hours are parsed as a long because the pattern allows any number of hour digits. Minutes
        // and seconds have at most two digits, so parsing them cannot fail, but their range is not
        // checked, so "00:75:00,0" reads as 4500 s. A fraction of "007" adds 7/1000 = 0.007 s.
        return Long.parseLong(hours) * 3600.0D + Integer.parseInt(minutes) * 60.0D + Integer.parseInt(secs)
                + Integer.parseInt(fraction) / Math.pow(10.0D, fraction.length());
    }
}
