// Stand-in for Blaze3D's GlyphInfo (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.font;

/** A glyph a provider has; the mod only passes it on. */
public interface GlyphInfo {
}
