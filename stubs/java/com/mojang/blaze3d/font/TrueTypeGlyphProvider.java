// Stand-in for Blaze3D's TrueTypeGlyphProvider (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.nio.ByteBuffer;

import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

/**
 * Glyphs of a TrueType font, looked up with STB; nothing is rasterized. The size, oversample and
 * shifts are not used.
 */
public class TrueTypeGlyphProvider implements GlyphProvider {
    private final ByteBuffer fontData;
    private final STBTTFontinfo info;
    private final String skip;

    public TrueTypeGlyphProvider(ByteBuffer fontData, STBTTFontinfo info, float size, float oversample,
                                 float shiftX, float shiftY, String skip) {
        this.fontData = fontData;
        this.info = info;
        this.skip = skip;
    }

    @Override
    public GlyphInfo m_214022_(int codepoint) {
        if (skip.indexOf(codepoint) >= 0 || STBTruetype.stbtt_FindGlyphIndex(info, codepoint) == 0) {
            return null;
        }
        // The glyph carries no metrics or bitmap, unlike Blaze3D's, which measures and renders it
        // with the size and oversample.
        return new Glyph(codepoint);
    }

    @Override
    public IntSet m_6990_() {
        IntSet all = new IntOpenHashSet();
        for (int codepoint = 0; codepoint <= Character.MAX_CODE_POINT; codepoint++) {
            if (skip.indexOf(codepoint) < 0 && STBTruetype.stbtt_FindGlyphIndex(info, codepoint) != 0) {
                all.add(codepoint);
            }
        }
        return all;
    }

    private record Glyph(int codepoint) implements GlyphInfo {
    }
}
