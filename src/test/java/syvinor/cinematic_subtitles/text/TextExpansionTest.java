/*
 * Checks LangTagExpander's lang-tag expansion through its process-wide default translator, and
 * TextEscapes' conversion between escaped and real newlines; the translator is shared static
 * state, so the field keeps the game's one and the after-each hook puts it back.
 */
package syvinor.cinematic_subtitles.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TextExpansionTest {

    private final Function<String, String> gameTranslator = LangTagExpander.defaultTranslator();

    @AfterEach
    void restoreTranslator() {
        LangTagExpander.setDefaultTranslator(gameTranslator);
    }

    @Test
    void langTagsUseTheTranslatorOrKeepTheKey() {
        String text = "Go <lang:menu.play>, <lang:missing> <lang:open";
        LangTagExpander.setDefaultTranslator(null);
        assertEquals("Go menu.play, missing <lang:open", LangTagExpander.expand(text));
        // Map.get gives null for "missing", and that tag still falls back to its key.
        LangTagExpander.setDefaultTranslator(Map.of("menu.play", "Play")::get);
        assertEquals("Go Play, missing <lang:open", LangTagExpander.expand(text));
        String plain = "no tags <b>";
        // Text with no lang tag comes back as the same instance.
        assertSame(plain, LangTagExpander.expand(plain));
    }

    @Test
    void newlineEscapesDecodeAndEncode() {
        assertEquals("a\nb\nc", TextEscapes.decodeNewlines("a\\Nb\\nc"));
        assertEquals("", TextEscapes.decodeNewlines(null));
        assertEquals("a\\Nb\\Nc", TextEscapes.encodeNewlines("a\r\nb\nc", "\\N"));
    }
}
