// Stand-in for Minecraft 1.20.1's Font: only what cinematic_subtitles calls.
package net.minecraft.client.gui;

import java.util.function.Function;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Measures text by a fixed advance per character. */
public class Font {
    /** Advance of every character, in GUI units. */
    public static final int ADVANCE = 6;

    /** Font set lookup; the first Function field, read reflectively by SubtitleFonts. */
    private final Function<ResourceLocation, FontSet> fonts;

    public Font(Function<ResourceLocation, FontSet> fonts, boolean flag) {
        this.fonts = fonts;
    }

    /** Width of a string. */
    public int m_92895_(String text) {
        // Every code point counts 6 units here. The real font adds up each glyph's own advance and
        // skips formatting codes.
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    /** Width of a component's text. */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }
}
