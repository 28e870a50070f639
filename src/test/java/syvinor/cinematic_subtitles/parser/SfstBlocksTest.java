/*
 * Feeds SfstBlocks.parse two text layouts and checks the times, text and fields each block yields.
 * One layout uses brace-delimited field blocks; the other is the legacy form with a type line
 * above each time range.
 */
package syvinor.cinematic_subtitles.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SfstBlocksTest {

    @Test
    void fieldBlocksCarryTimesStyleFontEffectAndPosition() {
        // The input opens with a byte order mark, and its middle block has no time field, so it is
        // dropped and the open-ended block comes second.
        List<SfstBlocks.Block> blocks = SfstBlocks.parse("\uFEFF{\n  style: cinematic\n  time: [00:01.5] --> 2.5\n"
                + "  fx: glitch\n  fx_only: yes\n  pos: 10, -4\n  screen: [a; b, a]\n  text: \"Hi \\\"you\\\"\"\n}\n"
                + "{ text: no timeline }\n{\n  time: 3 ->\n  text: open end\n}\n");
        assertEquals(2, blocks.size());
        SfstBlocks.Block b = blocks.get(0);
        assertEquals("cinematic", b.type);
        // The bracketed start [00:01.5] reads as minutes and seconds, giving 1.5 s, while the end
        // is given as plain seconds.
        assertEquals(1.5, b.startSeconds, 1e-9);
        assertEquals(2.5, b.endSeconds, 1e-9);
        assertEquals("Hi \"you\"", b.text);
        assertEquals("glitch", b.fontFx);
        assertTrue(b.fxOnly);
        assertArrayEquals(new int[]{10, -4}, b.pos);
        // Both ";" and "," separate screens, and the repeated "a" appears only once.
        assertEquals(List.of("a", "b"), b.screens);
        assertEquals(-1.0, blocks.get(1).endSeconds, 1e-9);
    }

    @Test
    void legacyFilesTakeTheTypeFromTheLineAboveEachRange() {
        // The "# note" line is left out of the text, and the blank line closes the first cue. The
        // bare "outro" line above the next range becomes that cue's type.
        List<SfstBlocks.Block> blocks = SfstBlocks.parse("type: intro\n0:01 --> 0:02\nfirst\n# note\nsecond\n\n"
                + "outro\n0:03,5 - 0:04\nlast\n");
        assertEquals(2, blocks.size());
        assertEquals("intro", blocks.get(0).type);
        assertEquals("first\nsecond", blocks.get(0).text);
        assertEquals("outro", blocks.get(1).type);
        // "0:03,5 - 0:04" takes a comma as the decimal mark and a single dash as the separator,
        // giving 3.5 s.
        assertEquals(3.5, blocks.get(1).startSeconds, 1e-9);
        assertNull(blocks.get(1).screens);
    }
}
