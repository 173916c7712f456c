/*
 * Routes each event by its exact runtime class. A listener registered for a superclass or an
 * interface never receives events of a subclass.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's event bus: publish hands an event, on the caller's thread, to each listener
 * registered for the event's class.
 */
public final class EventDispatcher {
    public final Registry registry = new Registry();

    public interface Listener {
        void onEvent(Object event);
    }

    public static final class Registry {
        /**
         * The concurrent map and copy-on-write lists let register run while another thread
         * publishes. A publish in progress iterates the list as it was when the loop began.
         */
        private final Map<Class<?>, List<Listener>> listeners = new ConcurrentHashMap<>();

        public void register(Class<?> eventClass, Listener listener) {
            // There is no check for duplicates: a listener registered twice for one class is
            // called twice per event.
            listeners.computeIfAbsent(eventClass, key -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    public void publish(Object event) {
        // A null event throws NullPointerException here.
        List<Listener> listeners = registry.listeners.get(event.getClass());
        if (listeners != null) {
            for (Listener listener : listeners) {
                // If a listener throws, the remaining listeners are skipped and the exception
                // reaches the caller of publish.
                listener.onEvent(event);
            }
        }
    }
}
