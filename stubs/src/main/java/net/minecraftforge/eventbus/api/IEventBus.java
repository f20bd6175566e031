/** Stand-in for Forge's IEventBus (not the real program): listeners receive the events posted to the bus. */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    /** Delivers the event to every listener of its type, in registration order; true when cancelled. */
    boolean post(Event event);
}
