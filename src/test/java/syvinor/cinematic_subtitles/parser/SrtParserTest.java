/*
 * Round-trips a table through toSrt and SrtParser.parse, then feeds the parser loose input to see
 * which cues survive.
 */
package syvinor.cinematic_subtitles.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.subtitle.SubtitleEntry;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;
import syvinor.cinematic_subtitles.text.LangTagExpander;

class SrtParserTest {

    /**
     * The default translator is static, so it is cleared after each test to keep the lang lookup
     * from reaching other tests.
     */
    @AfterEach
    void clearTranslator() {
        LangTagExpander.setDefaultTranslator(null);
    }

    @Test
    void exportedSrtLoadsBackWithTheSameCues() {
        LangTagExpander.setDefaultTranslator(key -> key.equals("hello") ? "Hello" : null);
        SubtitleTable table = SubtitleTable.builder().id("intro")
                .add(1.25, 2.5, "<#FF0000>Red</> §lline\\Ntwo")
                .add(3.0, 4.0, "Say <lang:hello>\nthere")
                .addTranslation(360000.0, 360001.999, "hello")
                .build();
        String srt = table.toSrt();
        // Export strips the colour tag and the § format code but keeps the literal \N marker as
        // written.
        assertTrue(srt.startsWith("1\n00:00:01,250 --> 00:00:02,500\nRed line\\Ntwo\n\n"), srt);

        SubtitleTable back = SrtParser.parse("intro", "normal", srt);
        List<SubtitleEntry> entries = back.primaryEntries();
        assertEquals(3, entries.size());
        assertEquals(1.25, entries.get(0).getStart(), 1e-9);
        assertEquals(2.5, entries.get(0).getEnd(), 1e-9);
        // The lang tag was expanded on export, and the real newline came back as a literal \N
        // marker. So the export writes a line break as \N rather than as a second text line.
        assertEquals("Say Hello\\Nthere", entries.get(1).getText().raw());
        // 360001.999 s is 100 h plus 1.999 s, so the hour field grows past two digits and the
        // milliseconds still survive the trip.
        assertEquals(360001.999, entries.get(2).getEnd(), 1e-9);
        assertEquals(srt, back.toSrt());
    }

    @Test
    void variantsParseAndBadCuesAreSkipped() {
        String content = "\uFEFF1\r\n00:00:01.5 --> 00:00:02,000 X1:10\r\nfirst\r\nline\r\n\r\n"
                + "00:00:03,000 --> 00:00:04,000\nno index\n\n"
                + "7\nnot a timing\ntext\n\n"
                + "just text\n00:00:05,000 --> 00:00:06,000\n\n\n\n"
                + "9\n00:00:07,000 --> 00:00:08,000\n";
        // The locale is passed as en_US and looked up again as en_us.
        List<SubtitleEntry> entries = SrtParser.parse("t", "normal", "en_US", content).entriesFor("en_us");
        // Five blocks give three cues. The block with a bad timing line and the one that opens
        // with plain text are dropped. A cue with no index is kept, and so is the last cue, which
        // has no text and no closing blank line.
        assertEquals(3, entries.size());
        assertEquals(1.5, entries.get(0).getStart(), 1e-9);
        assertEquals("first\nline", entries.get(0).getText().raw());
        assertEquals("no index", entries.get(1).getText().raw());
        assertEquals(7.0, entries.get(2).getStart(), 1e-9);
        assertEquals("", entries.get(2).getText().raw());

        // Input with no valid timing yields an empty table rather than an error.
        SubtitleTable empty = SrtParser.parse("t", "normal", "garbage\n\n12\n");
        assertEquals(0, empty.getLineCount());
    }
}
