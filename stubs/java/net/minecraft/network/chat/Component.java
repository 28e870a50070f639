// Stand-in for Minecraft 1.20.1's Component: only what cinematic_subtitles calls.
package net.minecraft.network.chat;

/** A chat text: a literal, or a translation key with its arguments. */
public interface Component {

    /** The text, with a translation key resolved through the language file. */
    String getString();

    /** A literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** A translated text; %s and %1$s in the translation take the arguments. */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
