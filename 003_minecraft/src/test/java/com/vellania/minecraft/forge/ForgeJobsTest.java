/*
 * Runs the shared server job tests on a server that ForgeServer starts, then checks the
 * voice-range payload round trip and the mod's error for an event class without BUS. That second
 * check compiles a bare ServerStartedEvent, then loads it and a second copy of the mod through a
 * child-first loader, so only that copy sees it. Mc.sender is restored around that check as well.
 */
package com.vellania.minecraft.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellania.minecraft.ServerJobsTest;
import com.vellania.minecraft.mojang.Mc;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import javax.tools.ToolProvider;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.standin.ForgeServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server jobs through VellaNiaLinkForge as the Forge launcher loads it, plus Forge's own wiring. */
class ForgeJobsTest extends ServerJobsTest {
    // The entry replaces Mc's sender, which other loaders' tests in this JVM share: put back afterwards.
    private final BiConsumer<ServerPlayer, CustomPacketPayload> before = Mc.sender;

    @AfterAll
    void restoreSender() {
        Mc.sender = before;
    }

    @Override
    protected Server start(Path dir) throws Exception {
        return started(ForgeServer.start(dir));
    }

    @Test
    void voiceRangeComesInAndVoiceGoesOutAsOneStringEach() throws Exception {
        run("join Wes", "payload Wes vellania:voice_range whisper");
        // The voice payload must carry Wes's UUID mapped to the range he picked, as one JSON pair.
        String picked = "\"" + uuid("Wes") + "\":\"whisper\"";
        // Polls every 50 ms until that line shows up; once 15 seconds have passed, the assertion
        // inside the loop fails the test.
        for (long end = System.currentTimeMillis() + 15_000; server.output().stream()
                .noneMatch(l -> l.startsWith("Wes <- payload vellania:voice {") && l.contains(picked)); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "no voice payload with " + picked);
        }
        // Longer than the 16 characters a range may have: dropped, not marked handled.
        assertTrue(run("payload Wes vellania:voice_range whisper-whisper-whisper")
                .contains("[server] [Forge] payload on vellania:voice_range from Wes was not handled"));
    }

    @Test
    void anEventClassWithoutBusStopsTheModFromConstructing(@TempDir Path tmp) throws Exception {
        // A ServerStartedEvent with no BUS field, seen only by a fresh copy of the mod's class.
        Path src = tmp.resolve("ServerStartedEvent.java");
        Files.writeString(src, "package net.minecraftforge.event.server; public final class ServerStartedEvent {}");
        // 0 is the compiler's success code. The class file lands in tmp under its package folders,
        // where the child loader below finds it.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.toString(), src.toString()));
        // The directory or jar the mod's own classes came from, so the child loader can define a
        // second copy of them.
        URL classes = VellaNiaLinkForge.class.getProtectionDomain().getCodeSource().getLocation();
        BiConsumer<ServerPlayer, CustomPacketPayload> sender = Mc.sender;
        try (URLClassLoader cl = new URLClassLoader(new URL[] {tmp.toUri().toURL(), classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // All other names go to the parent as usual, so Forge and Minecraft types stay
                // shared with the test. Only the event and the mod's classes, nested ones included
                // through the name prefix, are defined here.
                if (!name.equals(ServerStartedEvent.class.getName()) && !name.startsWith(VellaNiaLinkForge.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    // There is no parent lookup here: findClass searches tmp first, so the event
                    // without BUS wins over the real one.
                    return c != null ? c : findClass(name);
                }
            }
        }) {
            Class<?> mod = cl.loadClass(VellaNiaLinkForge.class.getName());
            // The constructor gets a null context. The reflective call wraps whatever it throws,
            // so the message is read from the cause.
            InvocationTargetException e = assertThrows(InvocationTargetException.class,
                    () -> mod.getConstructor(FMLJavaModLoadingContext.class).newInstance((Object) null));
            assertEquals("Forge event " + ServerStartedEvent.class.getName() + " has no BUS", e.getCause().getMessage());
        } finally {
            Mc.sender = sender;
        }
    }
}
