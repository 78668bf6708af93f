// Stand-in for Minecraft: the shared pool for blocking input/output work.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private Util() {}

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService ioPool() { return IO; }
}
