/*
 * Turns subtitle file content into a SubtitleTable. The stream and three-argument overloads both
 * pass language "default" to the four-argument form. That form runs SfstBlocks.parse and copies
 * each block's timing, text and display fields into a SubtitleTable builder.
 */
package syvinor.cinematic_subtitles.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import syvinor.cinematic_subtitles.CinematicSubtitles;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;
import syvinor.cinematic_subtitles.subtitle.SubtitleText;

public final class SfstParser {

    private SfstParser() {}

    public static SubtitleTable parse(String tableId, String subtitleType, InputStream is) throws IOException {
        // Stream input is parsed under the default language.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops both LF and CRLF endings, and each line gets a plain '\n' back.
            // Closing the reader also closes the caller's stream.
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
        List<SfstBlocks.Block> blocks = SfstBlocks.parse(content);
        SubtitleTable.Builder builder = SubtitleTable.builder()
                .id(tableId)
                .type(subtitleType)
                .language(language);
        for (SfstBlocks.Block b : blocks) {
            // A block given no end time carries an end of -1.0, which is passed on unchanged. Its
            // text is wrapped as a literal.
            builder.add(b.startSeconds, b.endSeconds, SubtitleText.literal(b.text),
                    b.type, b.animation, b.screens, b.fontFx, b.fxOnly, b.pos);
        }

        // Empty input only logs a warning; an empty table is still built and returned.
        if (blocks.isEmpty()) {
            CinematicSubtitles.LOGGER.warn("[SfstParser] No valid entries found for table '{}'", tableId);
        }
        return builder.build();
    }
}
