// Stand-in for Forge's MinecraftForge: the game's event bus.
package net.minecraftforge.common;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps a single list of listeners and calls every matching one in the order they were added, with
 * no priorities or cancellation checks, unlike Forge's bus.
 */
public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new IEventBus() {
        private final List<Listener> listeners = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(Consumer<T> listener) {
            listeners.add(new Listener(TypeResolver.resolveRawArgument(Consumer.class, listener.getClass()), (Consumer<Event>) listener));
        }

        @Override
        public void register(Class<?> type) {
            for (var method : type.getMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers())) continue;
                listeners.add(new Listener(method.getParameterTypes()[0], event -> {
                    try {
                        method.invoke(null, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }));
            }
        }

        @Override
        public void post(Event event) {
            for (var listener : listeners) if (listener.type.isInstance(event)) listener.consumer.accept(event);
        }
    };

    private record Listener(Class<?> type, Consumer<Event> consumer) {}
}
