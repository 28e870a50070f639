// Stand-in for Minecraft 1.20.1's chat Style: only what cinematic_subtitles calls.
package net.minecraft.network.chat;

/** Text formatting flags; each setter returns a new style. */
public final class Style {
    public static final Style f_131099_ = new Style(false, false, false, false, false);

    public final boolean bold;
    public final boolean italic;
    public final boolean underlined;
    public final boolean strikethrough;
    public final boolean obfuscated;

    private Style(boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public Style m_131136_(Boolean value) {
        // A null value fails on unboxing here, since the fields are plain booleans. The real style
        // takes null as unset.
        return new Style(value, italic, underlined, strikethrough, obfuscated);
    }

    public Style m_131155_(Boolean value) {
        return new Style(bold, value, underlined, strikethrough, obfuscated);
    }

    public Style m_131162_(Boolean value) {
        return new Style(bold, italic, value, strikethrough, obfuscated);
    }

    public Style m_178522_(Boolean value) {
        return new Style(bold, italic, underlined, value, obfuscated);
    }

    public Style m_178524_(Boolean value) {
        return new Style(bold, italic, underlined, strikethrough, value);
    }
}
