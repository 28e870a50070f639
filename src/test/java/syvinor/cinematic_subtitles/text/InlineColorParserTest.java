/*
 * Parses subtitle text with InlineColorParser into RichText runs of text, ARGB colour and format
 * flags. describe flattens the runs into [text|colour|flags] strings so whole results can be
 * compared. ColorTagRegistry is global, so each test instance snapshots it on creation and the
 * after-each hook restores that snapshot.
 */
package syvinor.cinematic_subtitles.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.config.ColorTagRegistry;
import syvinor.cinematic_subtitles.config.IdleAnimationConfig;
import syvinor.cinematic_subtitles.config.InlineImage;

class InlineColorParserTest {
    private static final int DEFAULT = 0xFF101010;

    private final Map<String, Integer> gameTags = ColorTagRegistry.snapshot();

    @AfterEach
    void restoreRegistry() {
        ColorTagRegistry.clear();
        ColorTagRegistry.putAll(gameTags);
    }

    private static String describe(RichText rich) {
        StringBuilder sb = new StringBuilder();
        for (RichText.Run r : rich.runs()) {
            sb.append('[').append(r.text).append('|').append(Integer.toHexString(r.argb).toUpperCase())
                    .append('|').append(r.flags).append(']');
        }
        return sb.toString();
    }

    @Test
    void colourTagsNestAndStyleMapWinsOverRegistry() {
        ColorTagRegistry.register("red", 0xFFAA0000);
        ColorTagRegistry.register("blue", 0xFF0000AA);
        Map<String, Integer> style = Map.of("red", 0xFFFF0000);
        // Trace: <RED> matches red regardless of case, and the style map's value wins over the
        // registry's. </blue> returns to red, and </> pops back to the default. A second </> with
        // nothing open still ends the run, splitting e from f. The hex tag with 80 alpha applies,
        // while the unknown <nope> and the too-short <#12> stay as literal text.
        RichText rich = InlineColorParser.parse(
                "a<RED>b<blue>c</blue>d</>e</>f<#80FFFFFF>g<nope>h<#12>", DEFAULT, style);
        assertEquals("[a|FF101010|0][b|FFFF0000|0][c|FF0000AA|0][d|FFFF0000|0][e|FF101010|0]"
                + "[f|FF101010|0][g<nope>h<#12>|80FFFFFF|0]", describe(rich));
        assertEquals(0xFFAA0000, InlineColorParser.parse("<red>x", DEFAULT, null).runs().get(0).argb);
    }

    @Test
    void sectionCodesSetColoursFormatsAndReset() {
        RichText rich = InlineColorParser.parse("§cA§lB§oC§9D§rE§Ff§k§m§nG§zH", DEFAULT, null);
        int all = RichText.OBFUSCATED | RichText.STRIKETHROUGH | RichText.UNDERLINE;
        // Trace: §c sets FF5555, §l gives flag 2 and §o adds 16 for a total of 18, and the colour
        // code §9 clears the flags. §r returns to the default colour, and uppercase §F works. §k,
        // §m and §n combine into the three flags, and the unknown §z stays as text.
        assertEquals("[A|FFFF5555|0][B|FFFF5555|2][C|FFFF5555|18][D|FF5555FF|0][E|FF101010|0]"
                + "[f|FFFFFFFF|0][G§zH|FFFFFFFF|" + all + "]", describe(rich));
        assertEquals(0xFFFF5555, IdleAnimationConfig.parseAnyColor("§c"));
        assertEquals(0xFF000000, IdleAnimationConfig.parseAnyColor("§0"));
        assertEquals(0xFFFFFFFF, IdleAnimationConfig.parseAnyColor("§F"));
        // A character that is not a colour code gives -1.
        assertEquals(-1, LegacyFormat.colorOf('g'));
    }

    @Test
    void imageAnchorsFollowVisibleTextThroughSlicing() {
        RichText rich = InlineColorParser.parse("a\uD83D\uDE00<img:icon.png|16|0.5|file|0@;1@0,-4>cd<img:>\ne<img:x.png>",
                DEFAULT, null);
        assertEquals("a\uD83D\uDE00cd\ne", rich.plain());
        List<ImageAnchor> images = rich.images();
        assertEquals(2, images.size());
        ImageAnchor first = images.get(0);
        // The index counts UTF-16 units, so "a" plus the two units of the emoji put the image at
        // 2; the empty <img:> tag yields no anchor.
        assertEquals(2, first.charIndex);
        assertEquals("icon.png", first.image.getPath());
        assertEquals("16", first.image.getWidth());
        assertEquals("0.5", first.image.getHeight());
        assertEquals(InlineImage.Source.FILE, first.image.getSource());
        // After the path come width, height, source and keyframes, and keyframe 1 carries the 0,-4
        // offset, read back as dy -4.
        assertEquals(-4f, first.image.getKeyframes().sample(1).dy);
        assertEquals("auto", images.get(1).image.getWidth());

        // Slicing shifts anchors by the slice start, so 2 becomes 1, and a slice ending at index 2
        // leaves that anchor out.
        assertEquals(1, rich.slice(1, 4).images().get(0).charIndex);
        assertTrue(rich.slice(0, 2).images().isEmpty());
        List<RichText> lines = rich.splitLines();
        assertEquals(2, lines.get(0).images().get(0).charIndex);
        // Line splitting restarts indexes on each line, so the x.png anchor after "e" sits at 1.
        assertEquals(1, lines.get(1).images().get(0).charIndex);
    }

    @Test
    void stripMarkersKeepsVisibleTextAndEscapes() {
        ColorTagRegistry.register("gold", "#FFAA00");
        assertEquals("Hi there\\Nx <who> y", InlineColorParser.stripMarkers(
                "<gold>Hi</> §lthere§r\\N<img:a.png>x <who> <#FF0000>y</>"));
        assertEquals("", InlineColorParser.stripMarkers(null));
    }
}
