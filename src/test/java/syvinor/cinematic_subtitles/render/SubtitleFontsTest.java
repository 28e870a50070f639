/*
 * Copies a TrueType file into the fonts folder and registers a style whose font points at it, then
 * checks that frames draw the text. SubtitleFonts.resolve must return a font other than the one in
 * the client's f_91062_ field and cache it. After the host's reload event it must build a new one.
 */
package syvinor.cinematic_subtitles.render;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static syvinor.cinematic_subtitles.client.LaunchedGame.run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.api.SubtitleAPI;
import syvinor.cinematic_subtitles.client.LaunchedGame;
import syvinor.cinematic_subtitles.config.FontConfig;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;

/** Subtitle fonts from TTF files, as the frames resolve them and a resource reload drops them. */
class SubtitleFontsTest {

    @Test
    void externalFontsLoadThroughStbAndAResourceReloadDropsThem() throws Exception {
        LaunchedGame.start();
        // Debian's fonts-dejavu-core, which the CI script installs
        Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), StyleConfigLoader.fontsDir().resolve("subtitle_sans.ttf"),
                StandardCopyOption.REPLACE_EXISTING);
        SubtitleAPI.registerStyle("fonts_external", "{\"font\": {\"source\": \"external\", \"path\": \"subtitle_sans.ttf\"}}");
        SubtitleAPI.trigger("fonts_external", SubtitleTable.createSimple("Own font", 5, "fonts_external"));
        try {
            assertTrue(run("tick 4").contains("text \"Own font\""));
            FontConfig config = SubtitleAPI.getStyle("fonts_external").getFont();
            Font font = SubtitleFonts.resolve(config);
            assertNotSame(Minecraft.m_91087_().f_91062_, font, "the TTF is read by STB, not replaced by the game's font");
            assertSame(font, SubtitleFonts.resolve(config), "cached until a reload");
            // This is the host resource reload event, not the subtitles reload command.
            run("reload");
            assertNotSame(font, SubtitleFonts.resolve(config), "the reload dropped the cached font");
        } finally {
            // The subtitle is ended even on failure so it does not keep drawing in later frame
            // tests; the style itself stays registered.
            SubtitleAPI.terminate("fonts_external");
        }
    }
}
