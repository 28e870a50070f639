package syvinor.cinematic_subtitles.fontfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class FontFxLoaderTest {

    @Test
    void customBlockReachesCustomParams() {
        FontEffect fx = FontFxLoader.parse(JsonParser.parseString(
                "{\"kind\": \"glitch_shift\", \"custom\": {\"tint\": \"gold\", \"rate\": 2}}").getAsJsonObject(), "gold_glitch");
        assertEquals("gold", fx.customParams().get("tint"));
        assertEquals(2.0, new FontEffect.Context(0, 0, 0, fx.customParams(), 1, -1).param("rate", 0.0));
    }
}
