/*
 * Keeps a process-wide, thread-safe set of reconnect listeners. reconnectAll calls each registered
 * listener in turn, and a listener that throws does not stop the rest. Null listeners are ignored
 * on add and remove.
 */
package com.lanterel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionManager {

    public interface ReconnectListener {
        void reconnect();
    }

    private static final Set<ReconnectListener> listeners =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static void addListener(ReconnectListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public static void removeListener(ReconnectListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    public static void reconnectAll() {
        // Iterating over a copy lets a listener add or remove listeners during its own callback
        // without disturbing this loop.
        for (ReconnectListener listener : new ArrayList<>(listeners)) {
            try {
                listener.reconnect();
            } catch (Throwable ignored) {
            }
        }
    }

}
