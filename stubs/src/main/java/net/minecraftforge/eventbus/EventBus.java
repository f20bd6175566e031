/** Stand-in for Forge's EventBus (not the real program): delivers posted events to typed and erased listeners. */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /** A listener; type is null for addListener lambdas, whose event type is erased. */
    private record Listener(Class<?> type, Consumer<Event> action, Set<Class<?>> rejected) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Unlike Forge, which works out a lambda's event type when it is added, this stub stores
        // it untyped and, while events are posted, records which event classes it rejects.
        listeners.add(new Listener(null, (Consumer<Event>) listener, ConcurrentHashMap.newKeySet()));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method must take one Event: " + method);
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            found.add(new Listener(method.getParameterTypes()[0], event -> invoke(method, receiver, event), null));
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("No @SubscribeEvent methods in " + type.getName());
        }
        listeners.addAll(found);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            // Once an event is cancelled, no later listener runs here, while Forge still delivers
            // it to listeners registered to receive cancelled events.
            if (event.isCanceled()) {
                break;
            }
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) {
                    listener.action().accept(event);
                }
            } else if (!listener.rejected().contains(event.getClass())) {
                try {
                    callErased(listener.action(), event);
                } catch (ClassCastException e) {
                    // The lambda's own frame is hidden, so a cast failing at its boundary shows this
                    // bus's dispatch method on top: the event is not of the listener's type.
                    StackTraceElement[] trace = e.getStackTrace();
                    if (trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())
                            || !trace[0].getMethodName().equals("callErased")) {
                        throw e;
                    }
                    listener.rejected().add(event.getClass());
                }
            }
        }
        return event.isCanceled();
    }

    private static void callErased(Consumer<Event> action, Event event) {
        action.accept(event);
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
