// Stand-in for Minecraft 1.20.1's FontSet: only what cinematic_subtitles calls.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** A named chain of glyph providers. */
public class FontSet {
    private final ResourceLocation name;
    /** The provider chain, read reflectively by SubtitleFonts. */
    private final List<GlyphProvider> providers = new ArrayList<>();

    public FontSet(TextureManager textureManager, ResourceLocation name) {
        this.name = name;
    }

    /** Replaces the provider chain. */
    public void m_95071_(List<GlyphProvider> providers) {
        // The old providers are dropped without being closed. The real reload closes them and
        // clears its glyph caches.
        this.providers.clear();
        this.providers.addAll(providers);
    }

    @Override
    public String toString() {
        return "FontSet " + name + " " + providers.size() + " provider(s)";
    }
}
