/*
 * Covers the font effect loader in two ways. First, a single parsed JSON object must carry its
 * custom block into the effect's params. Second, preset files that form an extends chain are
 * reloaded, and every link must inherit its parent's values however the folder happens to list the
 * files.
 */
package syvinor.cinematic_subtitles.fontfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static syvinor.cinematic_subtitles.client.LaunchedGame.run;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.api.SubtitleAPI;
import syvinor.cinematic_subtitles.client.LaunchedGame;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;

class FontFxLoaderTest {

    @Test
    void customBlockReachesCustomParams() {
        FontEffect fx = FontFxLoader.parse(JsonParser.parseString(
                "{\"kind\": \"glitch_shift\", \"custom\": {\"tint\": \"gold\", \"rate\": 2}}").getAsJsonObject(), "gold_glitch");
        assertEquals("gold", fx.customParams().get("tint"));
        // The JSON integer 2 comes back through param as the double 2.0; the 0.0 default applies
        // only when the key is missing.
        assertEquals(2.0, new FontEffect.Context(0, 0, 0, fx.customParams(), 1, -1).param("rate", 0.0));
    }

    @Test
    void aPresetFileGetsItsParentsValuesWhateverTheListingOrder() throws Exception {
        LaunchedGame.start();
        Path dir = StyleConfigLoader.fontfxDir();
        // Only chain0 sets stagger, and chain1 to chain5 each extend the previous file, so chain5
        // sits five hops from the value.
        Files.writeString(dir.resolve("chain0.json"), "{\"id\": \"chain0\", \"kind\": \"per_char\", \"stagger\": 0.33}");
        for (int i = 1; i <= 5; i++) {
            Files.writeString(dir.resolve("chain" + i + ".json"),
                    "{\"id\": \"chain" + i + "\", \"kind\": \"per_char\", \"extends\": \"chain" + (i - 1) + "\"}");
        }
        try {
            run("/subtitles reload");
            assertEquals(0.33, ((PerCharFx) FontFxLoader.unwrap(SubtitleAPI.fontEffect("chain5"))).stagger());
        } finally {
            // The chain files are removed and the presets reloaded even on failure, so later tests
            // see no chain effects.
            for (int i = 0; i <= 5; i++) {
                Files.delete(dir.resolve("chain" + i + ".json"));
            }
            run("/subtitles reload");
        }
    }
}
