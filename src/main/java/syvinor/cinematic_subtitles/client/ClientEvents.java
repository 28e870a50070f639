/*
 * Empties the shared subtitle manager when the client player logs out, so subtitles queued in one
 * session do not carry into the next.
 */
package syvinor.cinematic_subtitles.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import syvinor.cinematic_subtitles.subtitle.SubtitleManager;

@Mod.EventBusSubscriber(modid = "cinematic_subtitles",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public class ClientEvents
{
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        // Runs on the client only, for every logout.
        SubtitleManager.get().clear();
    }
}
