// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent, written from the mod's calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> futures = new ArrayList<>();

    /** enqueueWork(work): run on the main thread after the parallel phase. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        this.work.add(work);
        futures.add(future);
        return future;
    }

    /** Host: runs the enqueued work, in order, once the handlers are done. */
    public void hostRunWork() {
        for (int i = 0; i < work.size(); i++) {
            // A throwing task escapes; Forge's would complete its future exceptionally.
            work.get(i).run();
            futures.get(i).complete(null);
        }
        work.clear();
        futures.clear();
    }
}
