/*
 * Stand-in for Forge's net.minecraftforge.fml.common.eventhandler.EventBus (not the real class), written
 * from BridgeLab's calls: register finds an object's public @SubscribeEvent methods; post calls those whose
 * single parameter type accepts the event.
 */
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

    /** One registered listener method and the object it belongs to. */
    private static final class Listener {
        final Object target;
        final Method method;
        final Class<?> eventType;

        Listener(Object target, Method method) {
            this.target = target;
            this.method = method;
            this.eventType = method.getParameterTypes()[0];
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Registering one object twice adds its listeners twice, so each event reaches them twice.
     * Forge ignores a second registration of the same object.
     */
    public void register(Object target) {
        Method[] methods = target.getClass().getMethods();
        // Sorted by name so listeners of one object run in a fixed order.
        Arrays.sort(methods, new Comparator<Method>() {
            @Override
            public int compare(Method a, Method b) {
                return a.getName().compareTo(b.getName());
            }
        });
        for (Method method : methods) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method
                        + " must take exactly one Event subtype");
            }
            // Listeners run in registration order with no priority, unlike Forge, which runs
            // higher EventPriority listeners first.
            listeners.add(new Listener(target, method));
        }
    }

    /** Calls every listener whose parameter type accepts the event. Returns false (nothing is cancelled). */
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.eventType.isAssignableFrom(event.getClass())) {
                continue;
            }
            try {
                listener.method.invoke(listener.target, event);
            } catch (InvocationTargetException e) {
                // The listener's own exception goes to the caller unchanged.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Forge instead returns whether a cancelable event was cancelled.
        return false;
    }
}
