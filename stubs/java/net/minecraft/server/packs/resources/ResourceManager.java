// Stand-in for Minecraft 1.20.1's ResourceManager: only what cinematic_subtitles calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Serves assets/namespace/path from the classpath. */
public class ResourceManager {

    /** The resource at a location, if there is one. */
    public Optional<Resource> m_213713_(ResourceLocation location) {
        // Reads only the classpath, unlike Minecraft, which searches the loaded resource packs.
        URL url = ResourceManager.class.getClassLoader()
                .getResource("assets/" + location.namespace() + "/" + location.m_135815_());
        return Optional.ofNullable(url).map(Resource::new);
    }
}
