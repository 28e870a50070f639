/*
 * Each test starts the launched game, registers styles, decorations or font effects through
 * SubtitleAPI, and triggers a subtitle. It then runs ticks and inspects the printed frame, either
 * with a regex or with drawn, whose first element the tests read as y. terminateAll first clears
 * anything earlier tests left running, so the frame holds only this test's draws. Each test ends
 * its subtitle in a finally block.
 */
package syvinor.cinematic_subtitles.render;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static syvinor.cinematic_subtitles.client.LaunchedGame.drawn;
import static syvinor.cinematic_subtitles.client.LaunchedGame.run;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.api.SubtitleAPI;
import syvinor.cinematic_subtitles.client.LaunchedGame;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.fontfx.PerCharFx;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;

/** HUD frames drawn by the renderer, as the launcher prints them. */
class SubtitleRendererTest {

    @Test
    void decorationBlitsTheWholeTexture() throws Exception {
        LaunchedGame.start();
        SubtitleAPI.terminateAll();
        // An 8 by 4 transparent PNG is written into the config root so the decoration can load it
        // as a file.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB), "png",
                StyleConfigLoader.configRoot().resolve("badge.png").toFile());
        SubtitleAPI.registerDecoration("badge", "{\"resource\": \"badge.png\", \"source\": \"file\"}");
        SubtitleAPI.registerStyle("decorated", "{\"decorate_ref\": \"badge\", \"entry_animation\": {\"duration\": 0}}");
        SubtitleAPI.trigger("decorated", SubtitleTable.createSimple("Hello", 5, "decorated"));
        try {
            String frame = run("tick 1");
            // The uv 8x4 part means the blit covers the whole texture, not a sub-rectangle of it.
            assertTrue(frame.matches("(?s).*blit \\S+ at \\(.*\\) size [\\d.]+x[\\d.]+ uv 8x4 .*"), frame);
        } finally {
            SubtitleAPI.terminate("decorated");
        }
    }

    @Test
    void holdKeepsTheRolledUpCreditsOnScreen() throws Exception {
        LaunchedGame.start();
        String still = "{\"entry_animation\": {\"duration\": 0}}";
        SubtitleAPI.registerStyle("held_roll", "{\"credits\": {\"scroll_speed\": 100000, \"end_behavior\": \"hold\","
                + " \"title_style\": " + still + ", \"body_style\": " + still + ","
                + " \"groups\": [{\"title\": \"Cast\", \"members\": [\"Alice\"]}]}}");
        // The table has no cues, so the credits come from the style's groups alone.
        SubtitleAPI.trigger("held_roll", SubtitleTable.builder().id("held_roll").type("held_roll").build());
        try {
            // 0.1 s at 100000 px/s rises far past the 270 px screen
            float y = drawn(run("tick 2"), "Alice")[0];
            // Alice is still inside the 270 px screen and the subtitle is still running, so hold
            // keeps the rolled-up content in place instead of ending.
            assertTrue(y > 0 && y < 270, "at y " + y);
            assertTrue(SubtitleAPI.isRunning("held_roll"));
        } finally {
            SubtitleAPI.terminate("held_roll");
        }
    }

    @Test
    void stopRollsThroughTheTopPaddingBeforeItEnds() throws Exception {
        LaunchedGame.start();
        SubtitleAPI.registerStyle("padded_roll", "{\"credits\": {\"scroll_speed\": 2000, \"padding_top\": 1000,"
                + " \"end_behavior\": \"stop\", \"groups\": [{\"title\": \"Cast\", \"members\": [\"Alice\"]}]}}");
        SubtitleAPI.trigger("padded_roll", SubtitleTable.builder().id("padded_roll").type("padded_roll").build());
        try {
            // 0.2 s at 2000 px/s passes the content and the 270 px screen, not the 1000 px padding
            run("tick 4");
            assertTrue(SubtitleAPI.isRunning("padded_roll"), "the roll has not shown its lines yet");
        } finally {
            SubtitleAPI.terminate("padded_roll");
        }
    }

    @Test
    void scatteredGlyphsAreDrawnWhileTheyFlyApart() throws Exception {
        LaunchedGame.start();
        SubtitleAPI.terminateAll();
        // Only the SCATTER mode matters to this check; the numeric arguments are passed as they
        // stand.
        SubtitleAPI.registerFontEffect(new PerCharFx("scatter_now", PerCharFx.Mode.SCATTER, 0, 60, 0, 1, 0, 0, 0,
                0, 42, 120, null));
        SubtitleAPI.registerStyle("scatter_line", "{\"entry_animation\": {\"duration\": 0}, \"font_fx\": \"scatter_now\"}");
        run("/subtitles test scatter_line Boom");
        try {
            // Seeing "B" drawn on its own shows that the scatter draws each glyph separately, and
            // it still does so after two ticks.
            assertTrue(run("tick 2").contains("text \"B\""), "past the hold the glyphs are still drawn");
        } finally {
            SubtitleAPI.terminate("scatter_line");
            // The custom effect is removed as well as the subtitle, so no later style can pick it
            // up.
            SubtitleAPI.unregisterFontEffect("scatter_now");
        }
    }

    @Test
    void perCharacterFontEffectsMoveTheGlyphsOfEveryVerticalColumn() throws Exception {
        LaunchedGame.start();
        SubtitleAPI.terminateAll();
        SubtitleAPI.registerStyle("wave_column", "{\"layout\": {\"mode\": \"vertical_left\", \"anchor\": \"center\"},"
                + " \"entry_animation\": {\"duration\": 0}, \"font_fx\": \"glyph_wave\"}");
        // The \N marker splits the text into two vertical columns, ABCD and WXYZ.
        run("/subtitles test wave_column ABCD\\NWXYZ");
        try {
            String frame = run("tick 2");
            for (String column : new String[] {"ABCD", "WXYZ"}) {
                float[] y = new float[column.length()];
                for (int i = 0; i < y.length; i++) {
                    y[i] = drawn(frame, String.valueOf(column.charAt(i)))[0];
                }
                // on the plain grid the rows are evenly spaced; the wave moves each glyph its own way
                assertNotEquals(y[1] - y[0], y[3] - y[2], 0.01F, column + " sits on the plain grid: " + frame);
            }
        } finally {
            SubtitleAPI.terminate("wave_column");
        }
    }
}
