/*
 * Sets up each Paper test: a fresh FakeVellaNia per test, and start(...), which writes the
 * plugin's config.yml into a temp server folder, loads the plugin from target/classes and waits
 * for the server to finish starting. Tests then feed console lines through run and read reports
 * with report. Teardown stops a running server and closes the service.
 */
package com.vellania.minecraft.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellania.minecraft.FakeVellaNia;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the stand-in server runs it: enabled from its built resources, driven by console lines. */
abstract class PaperRun {
    @TempDir Path dir;
    FakeVellaNia vellania;
    Server server;

    @BeforeEach
    void service() throws Exception {
        vellania = new FakeVellaNia();
    }

    @AfterEach
    void stop() {
        // Some tests stop the server themselves, so stop is only sent when it is still running.
        if (server != null && !server.isStopped()) server.execute("stop");
        vellania.close();
    }

    /** Starts the server with the plugin; each pair of edits replaces text in the plugin's config.yml. */
    Server start(String... edits) throws Exception {
        // The built config.yml is the base, with empty endpoint and token filled in, so each test
        // uses the real defaults.
        String cfg = Files.readString(Path.of("target/classes/config.yml"))
                .replace("endpoint: \"\"", "endpoint: " + vellania.endpoint()).replace("token: \"\"", "token: T");
        for (int i = 0; i < edits.length; i += 2) {
            // Every edit must find its text, so a changed default fails the test at once instead
            // of being ignored.
            assertTrue(cfg.contains(edits[i]), edits[i]);
            cfg = cfg.replace(edits[i], edits[i + 1]);
        }
        Files.writeString(Files.createDirectories(dir.resolve("plugins/VellaNiaLink")).resolve("config.yml"), cfg);
        // Server output goes to a null stream. Tests read lines through server.output() and
        // server.await instead.
        server = new Server(dir, new PrintStream(OutputStream.nullOutputStream()));
        server.loadPlugin(Path.of("target/classes"));
        server.start();
        server.await("Done");
        return server;
    }

    void run(String... lines) {
        for (String l : lines) server.execute(l);
    }

    /** The next report whose body holds the text. */
    String report(String text) throws InterruptedException {
        while (true) {
            String r = vellania.await("/ingest/v1/report").text();
            // Skips earlier reports that lack the text and returns the first one that has it.
            if (r.contains(text)) return r;
        }
    }

    static String uuid(String name) {
        // The offline-mode player id: a name-based UUID of "OfflinePlayer:" plus the name,
        // matching what the server gives joining players.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
