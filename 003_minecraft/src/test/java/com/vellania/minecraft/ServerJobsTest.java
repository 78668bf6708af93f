/*
 * Drives a loader's server through console lines and checks both what it prints and what it sends
 * to a local VellaNia service. One server and one scene are set up for the whole class in
 * startServer, and most tests only wait for effects that this scene set going. Subclasses supply
 * just start. Output is read through run and awaitLine. Requests the service receives are pooled
 * per path in sent, so a request taken while one test waits stays visible to later tests.
 */
package com.vellania.minecraft;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server jobs through a loader's entry as that loader's launcher starts it, driven from the
 * stand-in console against a local VellaNia service. Each loader's test extends this and only starts the
 * stand-in server with its mod. One server serves the tests of a class; each test has its own players.
 * Reports go out at most every 5 s, so what waits on a report or its reply is set going in {@link #startServer}
 * (the scene) and only checked by its test.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class ServerJobsTest {

    /** The stand-in server as a launcher made it, perhaps in the launcher's own class loader. */
    public interface Server {
        /** Runs one console line on the main thread and waits for it. */
        void execute(String line);

        /** Every line printed so far. */
        List<String> output();

        /**
         * Halts the server; the wrapper built by started calls halt with true.
         */
        void stop();
    }

    /**
     * Has this loader's launcher load the mod for the server folder {@code dir} (config/ and mods/ are filled
     * in) and returns the server, started (e.g. through {@link #started}).
     */
    protected abstract Server start(Path dir) throws Exception;

    /**
     * The local service: replies are queued on it with reply, and the requests it received are
     * taken with await.
     */
    protected FakeVellaNia vellania;
    protected Server server;

    /**
     * Writes the config before the launcher loads the mod. Reports go out every second, remote
     * admin allows only broadcast, icons come only from local game files, and the map radius is
     * one chunk. ops.txt makes one player an operator for the update test.
     */
    @BeforeAll
    void startServer(@TempDir Path dir) throws Exception {
        vellania = new FakeVellaNia();
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/gamevoxlink.properties"), "endpoint=" + vellania.endpoint()
                + "\ntoken=secret\ninterval-seconds=1\nadmin.enabled=true\nadmin.allow=broadcast\nvoice.enabled=true"
                + "\nicons.download-vanilla-assets=false\nmap.radius-chunks=1\n");
        Files.writeString(dir.resolve("ops.txt"), "Olivia\n");
        // Without this jar the icon test has no stick model or texture to draw from.
        assetJar(dir.resolve("mods").resolve("assets.jar"));
        server = start(dir);
        // Hinty gets the cam hint 10 s in. Ann's events, Pia's hiding, Val's voice and Tom's trade show in reports.
        run("join Hinty", "join Ann", "move Ann 12 70 -5", "advance Ann story/mine_stone", "die Ann", "quit Ann",
                "join Pia", "cmd Pia gvprivacy hide",
                "join Val", "join Vic", "payload Val vellania:hello {\"v\":1}", "payload Vic vellania:hello {\"v\":1}",
                "cmd Val gvvoice off",
                "join Tom", "join Tia", "give Tom stone 10", "give Tia diamond 2", "cmd Tom trade Tia",
                "cmd Tia trade accept", "click Tom 81 shift", "click Tia 81 shift", "click Tom 53 left", "click Tia 53 left",
                "join Rex", "payload Rex vellania:cam", "join Ada", "payload Ada vellania:hello {\"v\":1,\"mod\":\"1.0.0\"}");
        // One reply with what VellaNia hands out: a wish for chat, a guild, a link offer for Ada, a camera refresh for Rex, a
        // camera render and an update.
        vellania.reply("/ingest/v1/report", 200, "{\"chat_out\":true,\"guild\":\"g-1\",\"link_offers\":[{\"player\":\"" + uuid("Ada")
                + "\",\"nonce\":\"" + NONCE + "\",\"guild\":\"g-1\"}],"
                + "\"cam_refresh\":[{\"player\":\"" + uuid("Rex") + "\",\"view\":\"home\"}],"
                + "\"cam_render\":[{\"player\":\"server\",\"view\":\"spawn\",\"dim\":\"overworld\",\"x\":0.5,\"y\":75,"
                + "\"z\":0.5,\"yaw\":45,\"pitch\":30}],"
                + "\"update\":{\"version\":\"9.9.9\",\"url\":\"http://127.0.0.1:9/link-9.9.9.jar\",\"sha256\":\"00\"}}");
    }

    /**
     * Forty-three characters, passed out in the report reply and matched again by the account-link
     * test.
     */
    private static final String NONCE = "n".repeat(43);

    @AfterAll
    void stopServer() {
        // The null checks cover a start that failed before a field was set.
        if (server != null) server.stop();
        if (vellania != null) vellania.close();
    }

    /** Wraps a stand-in {@code net.minecraft.server.MinecraftServer} (from any class loader) and starts it. */
    protected static Server started(Object minecraftServer) throws ReflectiveOperationException {
        // Reflection is used instead of a cast, because the server's class may come from another
        // class loader than the one this test uses.
        Class<?> c = minecraftServer.getClass();
        c.getMethod("start").invoke(minecraftServer);
        return new Server() {
            @Override public void execute(String line) { call("execute", line); }

            @SuppressWarnings("unchecked")
            @Override public List<String> output() { return (List<String>) call("output"); }

            @Override public void stop() { call("halt", true); }

            private Object call(String name, Object... args) {
                try {
                    for (var m : c.getMethods()) {
                        // The first public method with the right name and argument count wins. One
                        // whose first parameter is a Runnable is skipped, so a console line never
                        // reaches an execute overload that takes a task.
                        if (m.getName().equals(name) && m.getParameterCount() == args.length
                                && (args.length == 0 || !m.getParameterTypes()[0].equals(Runnable.class))) {
                            return m.invoke(minecraftServer, args);
                        }
                    }
                    throw new NoSuchMethodException(name);
                } catch (ReflectiveOperationException e) {
                    // Reflective failures, including a missing method, surface unchecked, so the
                    // interface methods need no throws clause.
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** Runs console lines; returns what they printed. */
    protected List<String> run(String... lines) {
        // Taking the size before the lines run means the returned slice holds only what these
        // lines printed.
        int from = server.output().size();
        for (String l : lines) server.execute(l);
        List<String> out = server.output();
        return out.subList(from, out.size());
    }

    /** Waits (15 s at most) for a printed line starting with {@code start}. */
    protected String awaitLine(String start) throws InterruptedException {
        // Polls every 50 ms and rescans all output from the start, so a line printed during
        // startServer or in an earlier test also matches.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (String l : server.output()) if (l.startsWith(start)) return l;
        }
        throw new AssertionError("nothing printed starting with " + start + " in " + server.output());
    }

    /** What each path got so far, kept for every test. */
    private final Map<String, StringBuilder> sent = new HashMap<>();

    /** Waits (15 s at most) until the requests to {@code path}, together, hold every part; returns their text. */
    protected synchronized String awaitSent(String path, String... parts) throws InterruptedException {
        // The pooled text for a path lasts across calls and tests, so a part seen during an
        // earlier wait still counts.
        StringBuilder seen = sent.computeIfAbsent(path, k -> new StringBuilder());
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end;) {
            // Checks before taking another request, so parts that are already pooled return at
            // once without touching the service.
            if (List.of(parts).stream().allMatch(p -> seen.indexOf(p) >= 0)) return seen.toString();
            try {
                // Each request the service hands over is appended with a newline, so text from two
                // requests never runs together into a false match.
                seen.append(vellania.await(path).text()).append('\n');
            } catch (AssertionError none) {
                // Nothing yet: look again until the end.
            }
        }
        throw new AssertionError(path + " never got all of " + List.of(parts) + ": " + seen);
    }

    protected static String uuid(String name) {
        // Builds the name-based UUID from "OfflinePlayer:" plus the name, the id an offline-mode
        // server gives that player, so tests can match players without asking the server.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A small game jar in mods/: the stick's item model and texture, for item icons. */
    private static void assetJar(Path jar) throws IOException {
        Files.createDirectories(jar.getParent());
        BufferedImage tex = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Draws a ten-pixel diagonal from (3,12) up to (12,3), so the texture has visible pixels
        // to render.
        for (int i = 3; i < 13; i++) tex.setRGB(i, 15 - i, 0xFF8B5A2B);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tex, "png", png);
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(jar))) {
            // The model's layer0 names minecraft:item/stick, which resolves to the texture entry
            // written next in the same jar.
            z.putNextEntry(new ZipEntry("assets/minecraft/models/item/stick.json"));
            z.write("{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"minecraft:item/stick\"}}"
                    .getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("assets/minecraft/textures/item/stick.png"));
            z.write(png.toByteArray());
        }
    }

    @Test
    void presenceReportsServerPlayersAndTheirEvents() throws Exception {
        // The scene's join, advancement, death and quit events must each carry this player's uuid
        // and name.
        String ann = "\"uuid\":\"" + uuid("Ann") + "\",\"name\":\"Ann\"";
        awaitSent("/ingest/v1/report", "\"max_players\":20", "\"name\":\"Hinty\",\"edition\":\"java\"",
                "\"type\":\"join\"," + ann, "\"type\":\"advancement\"," + ann + ",\"data\":{\"title\":\"Mine Stone\"}",
                "\"type\":\"death\"," + ann, "\"type\":\"quit\"," + ann);
    }

    @Test
    void statusCommandTellsTheLinkState() throws Exception {
        // Waits for a first report, so contact has been made before the status is read.
        awaitSent("/ingest/v1/report");
        List<String> out = run("cmd console gamevoxlink");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("console <- VellaNia Link: connected.")), out::toString);
        assertTrue(out.contains("console <- Remote admin from VellaNia: on for broadcast."), out::toString);
    }

    @Test
    void renderDrawsTilesAndUploadsThem() throws Exception {
        List<String> out = run("cmd console gamevoxlink render 1");
        // The render command must print more than a single line.
        assertTrue(out.size() > 1, out::toString);
        FakeVellaNia.Request tile = vellania.await("/ingest/v1/tile");
        assertNotNull(ImageIO.read(new ByteArrayInputStream(tile.body())));
    }

    @Test
    void remoteAdminRunsAllowedActionsAndPostsResults() throws Exception {
        // The op action is not in admin.allow, which lists only broadcast, so c2 must fail while
        // c1 runs and reaches online players.
        vellania.reply("/ingest/v1/commands", 200, "{\"commands\":[{\"id\":\"c1\",\"action\":\"broadcast\","
                + "\"by\":\"Ann\",\"args\":{\"message\":\"hello from VellaNia\"}},"
                + "{\"id\":\"c2\",\"action\":\"op\",\"by\":\"Ann\",\"args\":{\"player\":\"Ann\"}}]}");
        awaitSent("/ingest/v1/command-result", "\"id\":\"c1\",\"ok\":true", "\"id\":\"c2\",\"ok\":false");
        awaitLine("Hinty <- [VellaNia] hello from VellaNia");
    }

    @Test
    void queriesAreAnswered() throws Exception {
        // Gives the server a known player, whose uuid the q6 profile query asks about.
        run("join Quinn", "move Quinn 5 64 5", "quit Quinn");
        vellania.reply("/ingest/v1/queries", 200, "{\"queries\":[{\"id\":\"q1\",\"kind\":\"mods\"},"
                + "{\"id\":\"q2\",\"kind\":\"settings\"},"
                + "{\"id\":\"q3\",\"kind\":\"setting\",\"args\":{\"key\":\"trade.max-distance\",\"value\":30}},"
                + "{\"id\":\"q4\",\"kind\":\"catalog\",\"args\":{\"q\":\"stick\"}},"
                + "{\"id\":\"q5\",\"kind\":\"recipes\",\"args\":{\"item\":\"minecraft:stick\"}},"
                + "{\"id\":\"q6\",\"kind\":\"profile\",\"args\":{\"uuid\":\"" + uuid("Quinn") + "\"}}]}");
        String answers = awaitSent("/ingest/v1/query-result", "\"q1\"", "\"q2\"", "\"q3\"", "\"q4\"", "\"q5\"", "\"q6\"");
        // No "ok":false anywhere means all six queries succeeded, the setting change among them.
        assertTrue(answers.contains("\"gamevoxlink\"") && answers.contains("\"minecraft:stick\"")
                && answers.contains("trade.max-distance") && !answers.contains("\"ok\":false"), answers);
    }

    @Test
    void chatGoesBothWays() throws Exception {
        run("join Cleo");
        // VellaNia asks for chat in each reply while a channel wants it.
        vellania.reply("/ingest/v1/report", 200, "{\"chat_out\":true}");
        vellania.reply("/ingest/v1/report", 200, "{\"chat_out\":true}");
        // Polls the status until a channel gets chat, so the chat line is not sent before
        // forwarding is on.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (run("cmd console gamevoxlink").stream().anyMatch(l -> l.contains("a VellaNia channel gets"))) break;
        }
        run("chat Cleo hello everyone");
        awaitSent("/ingest/v1/report", "hello everyone");
        vellania.reply("/ingest/v1/queries", 200,
                "{\"queries\":[{\"kind\":\"chat\",\"args\":{\"author\":\"Vera\",\"text\":\"hi from VellaNia\"}}]}");
        awaitLine("Cleo <- [VellaNia] Vera: hi from VellaNia");
    }

    @Test
    void linkCommandRedeemsTheCode() throws Exception {
        run("join Lena");
        vellania.reply("/ingest/v1/link-code", 200, "{\"display_name\":\"lena#1\"}");
        // The code is typed in lowercase with a hyphen; the request must carry it in capitals
        // without the hyphen, together with the player's uuid.
        run("cmd Lena vellania link abcd-efgh");
        awaitLine("Lena <- [VellaNia] Linked to lena#1 in VellaNia.");
        awaitSent("/ingest/v1/link-code", "ABCDEFGH", uuid("Lena"));
    }

    @Test
    void privacyHidesThePlayerFromReports() throws Exception {
        // Read straight from the output, since the scene's hide command ran before any test.
        assertTrue(server.output().contains("Pia <- VellaNia no longer shows where you are or your profile,"
                + " and the data kept about you here was deleted. /gvprivacy show undoes it."));
        // A hidden player is still listed, but with an empty world and dim.
        awaitSent("/ingest/v1/report", "\"name\":\"Pia\",\"edition\":\"java\",\"world\":\"\",\"dim\":\"\"");
    }

    @Test
    void voiceCommandAndPositionsToClients() throws Exception {
        // The player who kept voice on gets the ranges, and the one who turned it off gets an
        // opted-out message.
        awaitLine("Vic <- payload vellania:voice {\"v\":1,\"on\":true,\"ranges\":{\"whisper\":4,\"normal\":16,\"shout\":32}");
        awaitLine("Val <- payload vellania:voice {\"v\":1,\"on\":false,\"opted_out\":true}");
        List<String> out = server.output();
        assertTrue(out.contains("Val <- Proximity voice is off for you: in VellaNia you hear everyone, and they hear you,"
                + " as usual. /gvvoice on turns it back on."), out::toString);
        awaitSent("/ingest/v1/report", "\"voice_off\":true");
    }

    @Test
    void tradeSwapsOffersAndIsReported() throws Exception {
        // The scene's clicks place offers and confirm on both sides, and the player who opened the
        // trade is told it completed.
        awaitLine("Tom <- [Trade] Trade complete.");
        awaitSent("/ingest/v1/report", "\"type\":\"trade\"");
    }

    @Test
    void itemIconsAreDrawnFromTheGameFilesAndUploaded() throws Exception {
        vellania.reply("/ingest/v1/queries", 200,
                "{\"queries\":[{\"id\":\"i1\",\"kind\":\"catalog\",\"args\":{\"q\":\"stick\"}}]}");
        FakeVellaNia.Request icon = vellania.await("/ingest/v1/icon");
        // The colon in the item id is percent-encoded in the query.
        assertTrue(icon.query().equals("id=minecraft%3Astick"), icon.query());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(icon.body())));
    }

    @Test
    void camRendersAreDrawnAndUploaded() throws Exception {
        FakeVellaNia.Request pic = vellania.await("/ingest/v1/cam-render");
        // The query repeats the render request from the scene's reply: player server and view
        // spawn.
        assertTrue(pic.query().equals("player=server&view=spawn"), pic.query());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(pic.body())));
    }

    @Test
    void camRefreshAsksPlayersWithTheMod() throws Exception {
        // The scene's reply asked for view home to be refreshed for the player who sent the cam
        // payload.
        awaitLine("Rex <- payload vellania:cam_shoot home");
    }

    @Test
    void camHintForPlayersWithoutTheMod() throws Exception {
        // The scene's first joiner sent no payload at all, so it is the one expected to get the
        // hint.
        awaitLine("Hinty <- [VellaNia] Want screenshots of this server in VellaNia? Get the mod:");
    }

    @Test
    void accountLinksGoToTheClientMod() throws Exception {
        // The scene's reply named a guild and a link offer for the player whose hello carried a
        // mod version.
        awaitLine("Ada <- payload vellania:server {\"v\":1,\"guild\":\"g-1\"}");
        awaitLine("Ada <- payload vellania:link {\"v\":1,\"guild\":\"g-1\",\"nonce\":\"" + NONCE + "\"");
        // That hello's mod field must appear in the report as has_mod together with its version.
        awaitSent("/ingest/v1/report", "\"has_mod\":true,\"mod_version\":\"1.0.0\"");
    }

    @Test
    void updateNoticeReachesOperatorsOnJoin() throws Exception {
        // Olivia (in ops.txt) rejoins until the offer has come in; Noel is no operator.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            // The notice goes out on join, and the offer may arrive after the first join, so both
            // players rejoin each round. Every round must show that the non-operator was told
            // nothing.
            List<String> out = run("join Olivia", "join Noel", "quit Olivia", "quit Noel");
            assertTrue(out.stream().noneMatch(l -> l.startsWith("Noel <- VellaNia Link")), out::toString);
            if (out.stream().anyMatch(l -> l.startsWith("Olivia <- VellaNia Link 9.9.9 is available"))) return;
        }
        throw new AssertionError("Olivia was never told of the update");
    }
}
