/*
 * Runs the shared server job tests on a server that ServerLauncher loads, and checks two things
 * only this entry does. Chat that another listener cancels stays out of the report. Payloads go
 * only to players whose client sent on the vellania channel.
 */
package com.vellania.minecraft.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellania.minecraft.ServerJobsTest;

import java.nio.file.Path;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.ServerLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import org.junit.jupiter.api.Test;

/** The server jobs through VellaNiaLinkNeoForge as the NeoForge launcher loads it, plus what only this entry does. */
class NeoForgeJobsTest extends ServerJobsTest {
    @Override
    protected Server start(Path dir) throws Exception {
        return started(ServerLauncher.load(dir));
    }

    @Test
    void chatCancelledByAnotherModIsNotBridged() throws Exception {
        // LOW runs before the entry's LOWEST chat listener, which skips cancelled events.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, ServerChatEvent.class,
                e -> e.setCanceled(e.getRawText().startsWith("muted")));
        run("join Mia");
        // Both queued report replies set chat_out. The loop below then polls the gamevoxlink
        // command for up to 15 s, until its status mentions a VellaNia channel, before any chat is
        // sent.
        vellania.reply("/ingest/v1/report", 200, "{\"chat_out\":true}");
        vellania.reply("/ingest/v1/report", 200, "{\"chat_out\":true}");
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (run("cmd console gamevoxlink").stream().anyMatch(l -> l.contains("a VellaNia channel gets"))) break;
        }
        run("chat Mia muted words", "chat Mia open words");
        // The report carrying the open words is the one checked for the muted line.
        String sent = awaitSent("/ingest/v1/report", "open words");
        assertFalse(sent.contains("muted words"), sent);
    }

    @Test
    void payloadsOnlyGoToClientsWithTheChannel() throws Exception {
        run("join Nia", "join Nico", "payload Nico vellania:hello {\"v\":1}");
        // Only Nico sent hello, so only he should get a voice payload back. Once it shows, Nia
        // must have received no payload.
        awaitLine("Nico <- payload vellania:voice");
        assertTrue(server.output().stream().noneMatch(l -> l.startsWith("Nia <- payload")), server.output()::toString);
    }
}
