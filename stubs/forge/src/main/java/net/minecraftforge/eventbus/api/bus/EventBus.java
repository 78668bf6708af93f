// Stand-in for the Forge EventBus: one bus per event class, a plain list of listeners run in order.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus<E> {
    private static final List<EventBus<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

    public EventBus() { ALL.add(this); }

    public void addListener(Consumer<E> listener) { listeners.add(listener); }

    /** Runs every listener on the event; returns whether it was cancelled (never, on this bus). */
    public boolean post(E event) {
        // Listeners run in the order added; Forge also orders them by priority, which cannot be
        // set here.
        for (Consumer<E> l : listeners) {
            l.accept(event);
        }
        return false;
    }

    /** Drops this bus's listeners. */
    protected void clear() { listeners.clear(); }

    /** Stand-in only: the launcher empties every bus before it loads mods, as a fresh game would start. */
    public static void clearAll() {
        for (EventBus<?> b : ALL) {
            b.clear();
        }
    }
}
