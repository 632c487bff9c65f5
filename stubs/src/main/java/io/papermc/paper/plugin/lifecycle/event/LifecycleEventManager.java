// Stand-in for the Paper API: a plugin's lifecycle event handlers.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class LifecycleEventManager {

    private final List<Map.Entry<LifecycleEvents.Type<?>, Consumer<?>>> handlers = new CopyOnWriteArrayList<>();

    public <E> void registerEventHandler(LifecycleEvents.Type<E> type, Consumer<E> handler) {
        handlers.add(Map.entry(type, handler));
    }

    /** Stand-in host: runs the handlers of one event type. */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEvents.Type<E> type, E event) {
        for (Map.Entry<LifecycleEvents.Type<?>, Consumer<?>> handler : handlers) {
            if (handler.getKey() == type) {
                ((Consumer<E>) handler.getValue()).accept(event);
            }
        }
    }
}
