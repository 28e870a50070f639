// Stand-in for Minecraft 1.20.1's TextureManager: only what cinematic_subtitles calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Keeps the registered textures by location. */
public class TextureManager {
    /** Registered textures; read reflectively by FontSmoothing. */
    private final Map<ResourceLocation, AbstractTexture> byPath = new ConcurrentHashMap<>();

    /** Registers a texture under a location, replacing any earlier one. */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        // A replaced texture is not closed here. The real register closes the one it replaces.
        byPath.put(location, texture);
    }

    /** Drops the texture registered under a location. */
    public void m_118513_(ResourceLocation location) {
        byPath.remove(location);
    }
}
