/*
 * Boots a test MinecraftServer whose hooks wire MojangTrade, MojangScenes and the privacy and
 * voice commands, then lets tests drive it with console lines. The commands get suppliers rather
 * than the objects, so they see whatever started later puts in the runtime and trade fields. tick,
 * quit and stopping use those fields and need started to have run. run and await read the server's
 * output list, and on does reads on the server thread.
 */
package com.vellania.minecraft.mojang;

import com.mojang.brigadier.CommandDispatcher;
import com.vellania.minecraft.LinkRuntime;
import com.vellania.minecraft.Settings;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInHooks;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in server with the mojang/ parts wired the way the loader entries wire them (no VellaNia link). */
final class Rig implements StandInHooks, AutoCloseable {
    final MinecraftServer server;
    LinkRuntime runtime;
    MojangTrade trade;
    MojangScenes scenes;
    private int ticks;

    Rig(Path dir) {
        server = new MinecraftServer(dir, this);
        server.start();
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        d.register(MojangTrade.command(() -> trade));
        d.register(MojangPrivacy.command(() -> runtime));
        d.register(MojangVoice.command(() -> runtime));
    }

    @Override
    public void started(MinecraftServer s) {
        Path cfg = s.getServerDirectory().resolve("config");
        // Messages the settings loader and the runtime pass to these no-op consumers are dropped.
        Settings settings = Settings.load(cfg.resolve("gamevoxlink.properties"), w -> { });
        runtime = new LinkRuntime(settings, new MojangBridge(s, "Test", "Test", List::of), new MojangRunner(s),
                cfg.resolve("gamevoxlink"), i -> { }, w -> { });
        trade = new MojangTrade(s, runtime);
        scenes = new MojangScenes(s);
    }

    @Override
    public void tick(MinecraftServer s) {
        scenes.tick();
        // Scenes tick on every server tick and trade on every fifth: ticks 5, 10, 15 and so on.
        if (++ticks % 5 == 0) trade.tick();
    }

    @Override
    public void quit(ServerPlayer p) { trade.onLogout(p); }

    @Override
    public void stopping(MinecraftServer s) {
        trade.close();
        scenes.close();
        runtime.shutdown();
    }

    /** Runs console lines and returns what was printed meanwhile. */
    List<String> run(String... lines) {
        // Lines printed before the call are skipped by their count, so only this call's lines come
        // back.
        int from = server.output().size();
        for (String l : lines) server.execute(l);
        List<String> out = server.output();
        return out.subList(from, out.size());
    }

    /** Waits (at most 6 s) until {@code line} is printed. */
    boolean await(String line) throws InterruptedException {
        // Checks every 50 ms; the last check falls just before the 6 s mark.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (server.output().contains(line)) return true;
        }
        return false;
    }

    /** Reads server state on the server thread. */
    <T> T on(Supplier<T> read) { return server.submit(read).join(); }

    ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    @Override
    public void close() { server.halt(true); }
}
