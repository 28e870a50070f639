// Stand-in for Forge 47's ClientPlayerNetworkEvent: only what cinematic_subtitles calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * Carries no player, connection or game mode, unlike Forge's event.
 */
public class ClientPlayerNetworkEvent extends Event {

    /** The player leaves a world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
