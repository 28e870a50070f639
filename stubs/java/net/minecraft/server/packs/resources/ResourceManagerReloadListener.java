// Stand-in for Minecraft 1.20.1's ResourceManagerReloadListener: only what cinematic_subtitles calls.
package net.minecraft.server.packs.resources;

/** Told when resources are (re)loaded. */
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
