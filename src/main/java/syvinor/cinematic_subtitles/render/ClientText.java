/*
 * Reads the client's selected language and its translations. resolve turns a SubtitleText into
 * display text: it translates a translatable text or takes the literal one, then expands language
 * tags through LangTagExpander. Each step falls back instead of returning null. A missing client
 * or language manager gives en_us, and a null text or a null expansion gives an empty string.
 */
package syvinor.cinematic_subtitles.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.locale.Language;

import syvinor.cinematic_subtitles.subtitle.SubtitleText;
import syvinor.cinematic_subtitles.text.LangTagExpander;

/**
 * The client's language: the selected language code, and translations from the client's language
 * tables.
 */
public final class ClientText {

    /** The language reported while the client has none selected yet. */
    private static final String DEFAULT_LANGUAGE = "en_us";

    private ClientText() {
    }

    /** The selected language code, such as "en_us"; {@code en_us} while none is set. */
    public static String currentLanguage() {
        // Each link is checked for null, so this works before the client or its language manager
        // exists.
        Minecraft mc = Minecraft.m_91087_();
        LanguageManager languages = mc == null ? null : mc.m_91102_();
        String code = languages == null ? null : languages.m_264236_();
        return code == null || code.isBlank() ? DEFAULT_LANGUAGE : code;
    }

    /** The translation of {@code key} in the client's language, or the key itself when missing. */
    public static String translate(String key) {
        return Language.m_128107_().m_6834_(key);
    }

    /**
     * The text to show for a subtitle line: a translatable text is translated, a literal is kept,
     * then language tags are expanded. Markers and escaped newlines are left for the renderer.
     * Never null.
     */
    public static String resolve(SubtitleText text) {
        if (text == null) {
            return "";
        }
        // A translatable text goes through translate, so a missing key shows as the key itself,
        // not as an empty string.
        String raw = text.isTranslatable() ? translate(text.getTranslationKey()) : text.getLiteral();
        String expanded = LangTagExpander.expand(raw);
        return expanded == null ? "" : expanded;
    }
}
