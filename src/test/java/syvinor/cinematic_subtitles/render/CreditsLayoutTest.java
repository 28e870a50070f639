package syvinor.cinematic_subtitles.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.config.CreditsConfig;
import syvinor.cinematic_subtitles.config.CreditsGroup;
import syvinor.cinematic_subtitles.config.CreditsSection;
import syvinor.cinematic_subtitles.config.InlineImage;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;

class CreditsLayoutTest {

    private final CreditsConfig credits = new CreditsConfig();
    private final SubtitleStyleConfig named = new SubtitleStyleConfig();

    /** Titles 30 px high, other lines 10 px; every image source is 20x10. */
    private List<CreditsLayout.Item> build(double scale) {
        // Title height is chosen by identity with the credits' own title style, and the last
        // function wraps each title in brackets, which is how titles appear in describe.
        return CreditsLayout.build(credits, 640, 480,
                style -> style == credits.getTitleStyle() ? 30 : 10,
                path -> new int[]{20, 10},
                name -> name.equals("named") ? named : null,
                scale, title -> "[" + title + "]");
    }

    private static String describe(List<CreditsLayout.Item> items) {
        return items.stream().map(i -> (i.isImage() ? i.image.getPath() : i.text) + "@" + i.y + "+" + i.height)
                .collect(Collectors.joining(" "));
    }

    @Test
    void groupsStackTitlesMembersAndImagesWithScaledSpacing() {
        InlineImage above = new InlineImage();
        above.setPath("above.png");
        above.setPosition(InlineImage.Position.BEFORE);
        above.setSpacingAbove(5);
        above.setSpacingBelow(3);
        InlineImage below = new InlineImage();
        below.setPath("below.png");
        CreditsGroup cast = new CreditsGroup();
        cast.setTitle("Cast");
        cast.addMember("Alice", above);
        cast.addMember("Bob", below);
        CreditsGroup crew = new CreditsGroup("Crew", List.of("Carol"));
        SubtitleStyleConfig override = new SubtitleStyleConfig();
        crew.setBodyStyleOverride(override);
        credits.setGroups(List.of(cast, crew));

        // Scale 2: line spacing 24, group spacing 80, images 40x20, image spacing 10 and 6.
        List<CreditsLayout.Item> items = build(2.0);
        // Trace: [Cast] ends at 30. The BEFORE image starts 10 lower at 40 and ends at 60, and
        // Alice comes 6 below it at 66. Bob follows at 76+24=100. The trailing image starts at
        // 110+24=134 and ends at 154, the 80 px group gap puts [Crew] at 234, and Carol lands at
        // 264+24=288.
        assertEquals("[Cast]@0.0+30.0 above.png@40.0+20.0 Alice@66.0+10.0 Bob@100.0+10.0"
                + " below.png@134.0+20.0 [Crew]@234.0+30.0 Carol@288.0+10.0", describe(items));
        assertSame(credits.getTitleStyle(), items.get(0).style);
        assertSame(credits.getBodyStyle(), items.get(2).style);
        // Carol, the seventh item, takes the crew's body override instead of the credits body
        // style.
        assertSame(override, items.get(6).style);
        // The placement box is scaled to 40 wide, while srcW keeps the source's 20 pixels.
        assertEquals(40.0, items.get(1).placement.boxW, 1e-9);
        assertEquals(20, items.get(1).srcW);
    }

    @Test
    void nestedSectionsKeepOrderAndInheritTheirParentsStyle() {
        SubtitleStyleConfig own = new SubtitleStyleConfig();
        CreditsSection inner = new CreditsSection();
        inner.setStyleOverride(own);
        inner.addText("c");
        CreditsSection child = new CreditsSection();
        child.setTitle("Sub");
        child.addText("b");
        child.addSection(inner);
        CreditsSection story = new CreditsSection();
        story.setTitle("Story");
        story.setStyleName("named");
        story.addText("a");
        story.addSection(child);
        story.addText("d");
        CreditsSection plain = new CreditsSection();
        plain.addText("e");
        credits.getSections().add(story);
        credits.getSections().add(plain);

        // Scale 1: line spacing 12 within a section, group spacing 40 between top-level ones.
        List<CreditsLayout.Item> items = build(1.0);
        // Trace: [Story] ends at 30, then a sits at 42, [Sub] at 64, b at 106, c at 128 and d at
        // 150, each 12 px after the previous line ends. So nested sections use line spacing, and
        // the untitled inner section adds no line of its own. Only the top-level plain section
        // gets the 40 px gap, which puts e at 160+40=200.
        assertEquals("[Story]@0.0+30.0 a@42.0+10.0 [Sub]@64.0+30.0 b@106.0+10.0 c@128.0+10.0"
                + " d@150.0+10.0 e@200.0+10.0", describe(items));
        // The nested title uses the credits title style rather than the parent's named style. Body
        // lines b and d inherit named, while c takes its own override.
        assertSame(credits.getTitleStyle(), items.get(2).style);
        assertSame(named, items.get(3).style);
        assertSame(own, items.get(4).style);
        assertSame(named, items.get(5).style);
        assertSame(credits.getBodyStyle(), items.get(6).style);
    }
}
