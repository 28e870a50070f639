// Stand-in for Forge 47's RegisterClientReloadListenersEvent: only what cinematic_subtitles calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Collects the listeners that each resource load runs; the launcher runs them. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    /**
     * Accepts only ResourceManagerReloadListener, where Forge's takes any
     * PreparableReloadListener.
     */
    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /** The registered listeners, in order. */
    public List<ResourceManagerReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
