// Stand-in for the Bukkit API: the plugins, and the listeners they registered, called by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler how) {}

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    /** Stand-in only: a plugin the loader made. */
    public void addPlugin(Plugin p) { plugins.add(p); }

    /** Every method marked @EventHandler taking one event, in the listener's class and its superclasses. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler how = m.getAnnotation(EventHandler.class);
                if (how == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, how));
            }
        }
    }

    /** Hands the event to each handler of its type, LOWEST priority first and MONITOR last. */
    public void callEvent(Event event) {
        // No thread check here; Bukkit throws when a synchronous event is called off the main
        // thread.
        List<Handler> todo = new ArrayList<>();
        // Any handler whose parameter type the event is an instance of receives it; Bukkit
        // dispatches through each event class's HandlerList instead.
        for (Handler h : handlers) if (h.method().getParameterTypes()[0].isInstance(event)) todo.add(h);
        todo.sort(Comparator.comparing(h -> h.how().priority()));
        for (Handler h : todo) {
            if (!h.plugin().isEnabled()) continue;
            if (h.how().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getName() + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stand-in only: forgets a disabled plugin's listeners. */
    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }
}
