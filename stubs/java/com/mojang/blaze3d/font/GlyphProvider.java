// Stand-in for Blaze3D's GlyphProvider (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntSet;

/** A source of glyphs by code point. */
public interface GlyphProvider extends AutoCloseable {

    /** The glyph of a code point, or null when this provider has none. */
    GlyphInfo m_214022_(int codepoint);

    /** Every code point this provider has. */
    IntSet m_6990_();

    @Override
    default void close() {
    }
}
