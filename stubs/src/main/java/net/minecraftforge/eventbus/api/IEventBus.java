// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus, written from the mod's calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** register(target): the @SubscribeEvent methods of an instance (or the static ones of a class). */
    void register(Object target);

    /** addListener(consumer): the event type is the one the consumer takes. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** post(event): runs the handlers; true if the event ends cancelled. Called by the host. */
    boolean post(Event event);
}
