// Stand-in for the Bukkit API: tasks run on the main thread at their tick (20 a second), or on a pool for the async ones.
// Tasks may be scheduled from any thread; a disabled plugin cannot schedule.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long delay, long period) {
            this.plugin = plugin;
            this.run = run;
            this.period = period;
            this.due = tick.get() + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }

        @Override public void cancel() { cancelled = true; }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicLong tick = new AtomicLong();
    private final ConcurrentLinkedQueue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Task> all = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });

    private Task add(Plugin plugin, Runnable run, long delay, long period) {
        // A null plugin is accepted here as the server's own task; Bukkit throws
        // IllegalArgumentException for a null plugin.
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(plugin, run, delay, period);
        all.add(t);
        added.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable run) { return add(plugin, run, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable run, long delay) { return add(plugin, run, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable run, long delay, long period) {
        // A negative period repeats every tick here; Bukkit runs such a task only once.
        return add(plugin, run, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable run) {
        if (plugin != null && !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        // Async tasks never enter the all list, so cancelTask and cancelTasks miss them here;
        // Bukkit can cancel a pending async task.
        Task t = new Task(plugin, run, 0, -1);
        async.execute(() -> { if (!t.cancelled) guarded(t); });
        return t;
    }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        FutureTask<T> f = new FutureTask<>(call);
        runTask(plugin, f);
        return f;
    }

    public void cancelTask(int id) { for (Task t : all) if (t.id == id) t.cancel(); }

    public void cancelTasks(Plugin plugin) { for (Task t : all) if (t.plugin == plugin) t.cancel(); }

    /** Stand-in only: one tick of the main thread, running every task that is due now. */
    public void mainThreadHeartbeat() {
        long now = tick.incrementAndGet();
        for (Task t; (t = added.poll()) != null; ) tasks.add(t);
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled) continue;
            if (t.due > now) continue;
            guarded(t);
            if (t.period > 0) t.due = now + t.period;
            else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
        all.removeIf(t -> t.cancelled);
    }

    private void guarded(Task t) {
        try {
            t.run.run();
        } catch (RuntimeException | LinkageError e) {
            Bukkit.getLogger().log(Level.WARNING, "Task #" + t.id + " for "
                    + (t.plugin == null ? "the server" : t.plugin.getName()) + " generated an exception: " + e, e);
        }
    }

    /** Stand-in only: the async pool stops taking work. */
    public void shutdown() { async.shutdownNow(); }
}
