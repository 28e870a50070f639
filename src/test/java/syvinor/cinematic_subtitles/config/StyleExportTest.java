/*
 * Registers a style whose JSON carries an unrecognised key and exports it through the subtitles
 * command. It then reads the written file back from the styles folder and checks that the key
 * survives as a custom param.
 */
package syvinor.cinematic_subtitles.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static syvinor.cinematic_subtitles.client.LaunchedGame.run;

import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.api.SubtitleAPI;
import syvinor.cinematic_subtitles.client.LaunchedGame;

class StyleExportTest {

    @Test
    void exportedStyleLoadsBackWithItsCustomParams() throws Exception {
        LaunchedGame.start();
        SubtitleAPI.registerStyle("calm_style", "{\"mood\": \"calm\"}");
        run("/subtitles export style calm_style");
        SubtitleStyleConfig loaded = StyleConfigLoader.loadFile(StyleConfigLoader.stylesDir().resolve("calm_style.json"));
        assertEquals("calm", loaded.getCustomParams().get("mood"));
        // The key sits directly in the loaded map, and the round trip adds no wrapping "custom"
        // entry around it.
        assertFalse(loaded.getCustomParams().containsKey("custom"));
    }
}
