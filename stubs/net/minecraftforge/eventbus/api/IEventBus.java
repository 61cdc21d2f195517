// Stand-in for Forge's IEventBus: hands each posted event to the listeners of its type.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is taken from the consumer. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Adds the class's static @SubscribeEvent methods. */
    void register(Class<?> type);

    void post(Event event);
}
