// Stand-in for Forge 47's IEventBus: only what cinematic_subtitles calls, and post for the launcher.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches each posted event to the {@link SubscribeEvent} methods whose parameter type it is:
 * the static methods of a registered class, the instance methods of a registered object, in the
 * order they were registered. A listener's exception reaches the poster.
 */
public class IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Registers a class (its static listeners) or an object (its instance listeners). */
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> owner = isClass ? (Class<?>) target : target.getClass();
        for (Class<?> type = owner; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Skips a marked method with a wrong parameter list, where Forge's bus throws
                // IllegalArgumentException.
                if (!method.isAnnotationPresent(SubscribeEvent.class)
                        || Modifier.isStatic(method.getModifiers()) != isClass
                        || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                // Listeners run in registration order; Forge's bus sorts them by priority, which
                // this annotation lacks.
                listeners.add(new Listener(isClass ? null : target, method));
            }
        }
    }

    /** Calls every listener that takes this event. */
    public void post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                listener.method.invoke(listener.target, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException("Listener " + listener.method + " failed", cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record Listener(Object target, Method method) {
    }
}
