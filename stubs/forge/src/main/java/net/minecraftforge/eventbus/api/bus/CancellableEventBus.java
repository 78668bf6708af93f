// Stand-in for the Forge EventBus: a bus of cancellable events; monitoring listeners are told the outcome.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CancellableEventBus<E> extends EventBus<E> {
    /** A listener told whether the event was cancelled before it ran. */
    @FunctionalInterface
    public interface Monitor<E> {
        void accept(E event, boolean cancelled);
    }

    private final List<Monitor<E>> monitors = new CopyOnWriteArrayList<>();

    public void addListener(Monitor<E> monitor) { monitors.add(monitor); }

    /** Runs the plain listeners, then the monitors; no listener here cancels, so the result is false. */
    @Override
    public boolean post(E event) {
        boolean cancelled = super.post(event);
        for (Monitor<E> m : monitors) {
            m.accept(event, cancelled);
        }
        return cancelled;
    }

    @Override
    protected void clear() {
        super.clear();
        monitors.clear();
    }
}
