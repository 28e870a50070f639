/*
 * Advances all subtitles once per client tick through the shared SubtitleManager.
 */
package syvinor.cinematic_subtitles.event;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import syvinor.cinematic_subtitles.subtitle.SubtitleManager;

public class SubtitleTickHandler {

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires in both START and END phases, so filtering to END keeps tickAll to one
        // call per tick.
        if (event.phase == TickEvent.Phase.END) {
            SubtitleManager.get().tickAll();
        }
    }
}
