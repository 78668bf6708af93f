/*
 * Runs the shared server job tests on a server that KnotServer boots, and adds one check on which
 * granted advancements end up in a report.
 */
package com.vellania.minecraft.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.vellania.minecraft.ServerJobsTest;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server jobs through VellaNiaLinkFabric, loaded by the Fabric launcher with its mixin applied. */
class FabricJobsTest extends ServerJobsTest {
    @Override
    protected Server start(Path dir) throws Exception {
        // Whatever context loader KnotServer.start leaves on this thread is put back in finally,
        // even when start throws.
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        try {
            return started(KnotServer.start(dir));
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    @BeforeAll
    void advancements() {
        // Root and the stick recipe are granted as well, so the test can show that both stay out
        // of the report.
        run("join Flo", "advance Flo story/root", "advance Flo recipes/misc/stick", "advance Flo story/smelt_iron");
    }

    @Test
    void theMixinReportsOnlyAnnouncedAdvancementsThatAreNotRecipes() throws Exception {
        String sent = awaitSent("/ingest/v1/report", "\"title\":\"Smelt Iron\"");
        assertFalse(sent.contains("\"title\":\"Root\"") || sent.contains("\"title\":\"Stick\""), sent);
    }
}
