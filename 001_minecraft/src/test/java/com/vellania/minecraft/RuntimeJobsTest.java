/*
 * Runs the core's jobs through LinkRuntime against a local FakeVellaNia: reporting events, polling
 * and running remote commands, answering profile queries, redeeming link codes, and uploading map
 * tiles, heads and item icons. Each test queues the service's replies per path with reply, drives
 * the runtime with its public calls and tick, and then awaits the matching request to check what
 * was sent. The runtime is built by runtime(...) and kept in a field so teardown can shut it down.
 * Head and icon uploaders are built directly and need no runtime.
 */
package com.vellania.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core's jobs through LinkRuntime, as the server mods join it, against a local service. */
class RuntimeJobsTest {

    /**
     * A fixed player id used as the event subject, as the stats file name and in query arguments,
     * so each test can find it again in request bodies.
     */
    static final String UUID = "0f6b6a3e-1c2d-4e5f-8a9b-0c1d2e3f4a5b";

    @TempDir Path dir;
    FakeVellaNia vellania;
    LinkRuntime runtime;
    /**
     * Records each command line the runtime hands to its runner. It holds 10 lines, and poll
     * returns null when nothing ran, which the command test relies on.
     */
    final BlockingQueue<String> ran = new ArrayBlockingQueue<>(10);

    @BeforeEach
    void start() throws Exception {
        vellania = new FakeVellaNia();
    }

    @AfterEach
    void stop() {
        // runtime stays null in tests that never call runtime(...), such as the head and icon
        // tests, so only a started runtime is shut down.
        if (runtime != null) runtime.shutdown();
        vellania.close();
    }

    /**
     * Builds, starts and stores a runtime. The bridge reports no online players, fixed server info
     * and a stats folder inside the temp dir. The runner records every line and completes at once
     * with success, so any failed command result must come from the runtime refusing the command
     * before running it.
     */
    LinkRuntime runtime(String... extra) {
        Properties p = new Properties();
        p.setProperty("endpoint", vellania.endpoint());
        p.setProperty("token", "secret");
        // extra is read as key/value pairs, so ("admin.enabled", "false") sets that one key. An
        // odd count throws on extra[i + 1].
        for (int i = 0; i < extra.length; i += 2) p.setProperty(extra[i], extra[i + 1]);
        PlatformBridge bridge = new PlatformBridge() {
            public List<PlayerInfo> onlinePlayers() { return List.of(); }
            public ServerInfo serverInfo() { return new ServerInfo("Test", "Fabric", "1.21.11", 20, 20.0); }
            public Path statsDir() { return dir.resolve("stats"); }
        };
        runtime = new LinkRuntime(Settings.from(p, m -> {}), bridge,
                line -> { ran.add(line); return CompletableFuture.completedFuture(new CommandPoller.Result(true, "done")); },
                dir.resolve("data"), m -> {}, m -> {});
        runtime.start();
        return runtime;
    }

    @Test
    void reportIsSentAndItsReplyHandled() throws Exception {
        runtime("admin.enabled", "false");
        runtime.enableUpdates(new BuildInfo("1.0", "fabric", "1.21.11"), () -> null);
        // The reply is queued before the event and tick so the report sent by tick receives it.
        // The reply carries both a guild id and an update offer.
        vellania.reply("/ingest/v1/report", 200, "{\"guild\":\"g42\",\"update\":{\"version\":\"1.1\","
                + "\"url\":\"https://releases.updates.example/link-1.1.jar\",\"sha256\":\"00\"}}");
        runtime.event("join", UUID, "Alex", Map.of());
        runtime.tick();
        FakeVellaNia.Request r = vellania.await("/ingest/v1/report");
        assertEquals("Bearer secret", r.auth());
        assertTrue(r.text().contains("\"join\"") && r.text().contains(UUID), r.text());
        // The guild is set once the reply has been handled, after the request was seen, so this
        // polls up to 50 times 50 ms, 2.5 s in all.
        for (int i = 0; i < 50 && runtime.guild() == null; i++) Thread.sleep(50);
        assertEquals("g42", runtime.guild());
        Updater.Offer offer = runtime.updater().noticeFor(UUID);
        assertEquals("1.1", offer.version());
        // A second call for the same player returns null, so an offer is handed out once per
        // player.
        assertNull(runtime.updater().noticeFor(UUID), "an operator is told once");
    }

    @Test
    void allowedCommandsRunAndTheirResultsArePosted() throws Exception {
        // Queued before the runtime starts, because the test awaits the commands request without
        // any tick, so the first poll must find this reply waiting.
        vellania.reply("/ingest/v1/commands", 200, "{\"commands\":["
                + "{\"id\":\"c1\",\"action\":\"op\",\"by\":\"mod\",\"args\":{\"player\":\"Alex\"}},"
                + "{\"id\":\"c2\",\"action\":\"broadcast\",\"by\":\"mod\",\"args\":{\"message\":\"hi all\"}}]}");
        runtime("admin.enabled", "true", "admin.allow", "broadcast");
        // The commands poll carries the allow list in its query. Stripping everything up to
        // "allow=" leaves just the configured "broadcast".
        assertEquals("broadcast", vellania.await("/ingest/v1/commands").query().replaceAll(".*allow=", ""));
        // A broadcast with message "hi all" reaches the runner as the line "say hi all".
        assertEquals("say hi all", ran.poll(10, TimeUnit.SECONDS));
        String first = vellania.await("/ingest/v1/command-result").text();
        String second = vellania.await("/ingest/v1/command-result").text();
        // Results arrive in command order. c1 is an op, which is not in the allow list, so it is
        // reported as failed, and c2 succeeds.
        assertTrue(first.contains("c1") && first.contains("false"), first);
        assertTrue(second.contains("c2") && second.contains("true"), second);
        // After the broadcast was taken the queue is empty, which proves the op line was never
        // passed to the runner.
        assertNull(ran.poll(), "op is not allowed, so it never runs");
    }

    @Test
    void profileQueriesAnswerFromStatsAndRespectPrivacy() throws Exception {
        Files.createDirectories(dir.resolve("stats"));
        // The file sits in the bridge's stats folder and is named after the player id. Play time
        // is stored as 72000 and deaths as 3.
        Files.writeString(dir.resolve("stats").resolve(UUID + ".json"),
                "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":72000,\"minecraft:deaths\":3}}}");
        vellania.reply("/ingest/v1/queries", 200, "{\"queries\":[{\"id\":\"q1\",\"kind\":\"profile\",\"args\":{\"uuid\":\""
                + UUID + "\"}}]}");
        runtime();
        String answer = vellania.await("/ingest/v1/query-result").text();
        // 72000 play-time ticks come back as 3600 play seconds, that is 72000 / 20, and deaths
        // pass through unchanged.
        assertTrue(answer.contains("\"play_seconds\":3600") && answer.contains("\"deaths\":3"), answer);

        // Hiding the player changes the answer to the next profile query, which is queued
        // afterwards and picked up by the runtime's continued polling.
        runtime.privacy().hide(UUID);
        vellania.reply("/ingest/v1/queries", 200, "{\"queries\":[{\"id\":\"q2\",\"kind\":\"profile\",\"args\":{\"uuid\":\""
                + UUID + "\"}}]}");
        String hidden = vellania.await("/ingest/v1/query-result").text();
        assertTrue(hidden.contains("q2") && hidden.contains("\"ok\":false"), hidden);
    }

    @Test
    void linkCodeIsRedeemedAndItsOutcomeTold() throws Exception {
        runtime();
        vellania.reply("/ingest/v1/link-code", 200, "{\"display_name\":\"alex#1\"}");
        BlockingQueue<String> told = new ArrayBlockingQueue<>(2);
        // The outcome is delivered to the callback rather than returned, so the test waits on a
        // queue for up to 10 s.
        runtime.linkWithCode(UUID, "Alex", "abcd-efgh", told::add);
        assertEquals("Linked to alex#1 in VellaNia.", told.poll(10, TimeUnit.SECONDS));
        // The typed "abcd-efgh" is sent as "ABCDEFGH", upper-cased and without the hyphen.
        assertTrue(vellania.await("/ingest/v1/link-code").text().contains("\"code\":\"ABCDEFGH\""));
        // On a 400 reply, the error text from the body is passed to the player exactly as written.
        vellania.reply("/ingest/v1/link-code", 400, "{\"error\":\"That code was already used.\"}");
        runtime.linkWithCode(UUID, "Alex", "ABCDEFGH", told::add);
        assertEquals("That code was already used.", told.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void drawnChunksAreUploadedAsTiles() throws Exception {
        runtime();
        int[] argb = new int[256];
        // All 256 entries are one opaque colour, so the encoded tile only needs to be a readable
        // image.
        java.util.Arrays.fill(argb, 0xFF3366CC);
        assertTrue(runtime.chunk("overworld", 1, 2, argb));
        // chunk only accepts the pixels. The tile is counted as pending some time later, so this
        // polls up to 60 times 100 ms before tick uploads it.
        for (int i = 0; i < 60 && runtime.pendingTiles() == 0; i++) Thread.sleep(100);
        runtime.tick();
        FakeVellaNia.Request r = vellania.await("/ingest/v1/tile");
        assertEquals("PUT", r.method());
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(r.body())));
    }

    @Test
    void headsAreCutFromTheSkinAndUploaded() throws Exception {
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // Only the 8x8 block at x and y 8 to 15 is painted. The uploaded head's top-left pixel
        // having that colour shows the face is cut from that block.
        for (int y = 8; y < 16; y++) for (int x = 8; x < 16; x++) skin.setRGB(x, y, 0xFFAA5500);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(skin, "png", png);
        HeadUploader heads = new HeadUploader(new LinkConfig(vellania.endpoint(), "secret", 10),
                new JdkHttpSender(), url -> png.toByteArray(), m -> {}, System::currentTimeMillis, null);
        heads.submit(UUID, "http://textures.minecraft.net/texture/abc123");
        // tick is what sends the queued head. submit alone only queues it.
        heads.tick();
        FakeVellaNia.Request r = vellania.await("/ingest/v1/head");
        BufferedImage face = ImageIO.read(new java.io.ByteArrayInputStream(r.body()));
        assertEquals(0xFFAA5500, face.getRGB(0, 0));
        heads.close();
    }

    @Test
    void itemIconsAreDrawnFromTheGameFilesAndUploaded() throws Exception {
        Path jar = dir.resolve("client.jar");
        BufferedImage tex = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        tex.setRGB(7, 7, 0xFF8B5A2B);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tex, "png", png);
        // A minimal client jar: a stick item model whose layer0 points at the stick texture, plus
        // that texture as PNG, which is what AssetPack reads.
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(Files.newOutputStream(jar))) {
            z.putNextEntry(new java.util.zip.ZipEntry("assets/minecraft/models/item/stick.json"));
            z.write("{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"minecraft:item/stick\"}}".getBytes());
            z.putNextEntry(new java.util.zip.ZipEntry("assets/minecraft/textures/item/stick.png"));
            z.write(png.toByteArray());
        }
        com.vellania.minecraft.icons.IconUploader up = new com.vellania.minecraft.icons.IconUploader(new LinkConfig(vellania.endpoint(), "secret", 10),
                new JdkHttpSender(), () -> com.vellania.minecraft.icons.AssetPack.of(List.of(jar)), m -> {});
        up.submit("minecraft:stick");
        FakeVellaNia.Request r = vellania.await("/ingest/v1/icon");
        // The item id travels URL-encoded in the query, with ':' written as %3A.
        assertEquals("id=minecraft%3Astick", r.query());
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(r.body())));
        up.close();
    }
}
