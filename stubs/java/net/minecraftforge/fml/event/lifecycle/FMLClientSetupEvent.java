// Stand-in for Forge 47's FMLClientSetupEvent: only what cinematic_subtitles calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/** Client setup; work enqueued here runs when the launcher calls {@link #runEnqueuedWork()}. */
public class FMLClientSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    /**
     * Returns nothing, where Forge's enqueueWork returns a CompletableFuture completed once the
     * task has run.
     */
    public void enqueueWork(Runnable task) {
        work.add(task);
    }

    /** Runs the enqueued work in order, once. */
    public void runEnqueuedWork() {
        List<Runnable> tasks = new ArrayList<>(work);
        work.clear();
        tasks.forEach(Runnable::run);
    }
}
