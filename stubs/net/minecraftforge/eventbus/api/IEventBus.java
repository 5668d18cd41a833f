// Stand-in for the host (Forge 47): an event bus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    /** Listens for the event type that the consumer takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** An instance: its @SubscribeEvent methods; a Class: its static ones. */
    void register(Object target);

    /** Calls the listeners that take this event's type. */
    boolean post(Event event);
}
