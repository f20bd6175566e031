/** Stand-in for Forge's ParallelDispatchEvent (not the real program): a setup event whose queued work runs after it. */
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public abstract class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    /** Queues work for the main thread, which runs it once every listener saw the event. */
    public void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    /** Loader side: runs the queued work in order. */
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
