/*
 * Runs the client mod's scenarios, for every loader, through a Minecraft object that each
 * subclass's start returns. It is reached only by reflection on start, execute and output.
 * client(...) writes an optional gamevoxcam.json, starts the game and connects. Tests then type
 * commands, keys, ticks and payloads, and check printed lines with await, the saved config, and
 * the requests that FakeVellaNia services received. Each await clears the output, so later awaits
 * only see lines printed after the previous match. Every FakeVellaNia made through server(port) is
 * closed after the test.
 */
package com.vellania.minecraft.cam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.vellania.minecraft.FakeVellaNia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client mod's jobs, driven through the stand-in client's console as a player would. Each loader's
 * test says how its launcher starts the client; the scenarios are the same for all.
 */
public abstract class CamClientJobs {

    /** Starts the client mod with this loader in {@code gameDir}; returns the loader's stand-in Minecraft, not started. */
    protected abstract Object start(Path gameDir) throws Exception;

    @TempDir
    Path dir;
    /**
     * Typed as Object so this class needs no loader's classes. Every call goes through reflection.
     */
    private Object mc;
    private final List<FakeVellaNia> servers = new ArrayList<>();
    private static final String NONCE = "n".repeat(43);
    /**
     * The offline-mode id of the connected player, which the client puts in voice positions and
     * account-link requests.
     */
    private static final String ME =
            UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString();

    protected void client(String config) throws Exception {
        // With null the client starts without a config file. Otherwise the JSON is written where
        // the client reads gamevoxcam.json.
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/gamevoxcam.json"), config);
        }
        mc = start(dir);
        mc.getClass().getMethod("start").invoke(mc);
        run("connect 127.0.0.1");
    }

    protected void run(String line) throws Exception {
        mc.getClass().getMethod("execute", String.class).invoke(mc, line);
    }

    @SuppressWarnings("unchecked")
    private List<String> out() throws Exception {
        return (List<String>) mc.getClass().getMethod("output").invoke(mc);
    }

    /** Waits up to 10 s for a printed line containing {@code text}, then forgets everything printed so far. */
    protected void await(String text) throws Exception {
        // Polls every 20 ms for up to 10 s. Clearing on a match keeps a later await from matching
        // an older line, and a timeout fails with everything printed so far.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (out().stream().anyMatch(l -> l.contains(text))) {
                out().clear();
                return;
            }
            Thread.sleep(20);
        }
        fail("Not printed: " + text + "\n" + String.join("\n", out()));
    }

    private FakeVellaNia server(int port) throws Exception {
        FakeVellaNia s = new FakeVellaNia(port);
        servers.add(s);
        return s;
    }

    /** The VellaNia app's gateway on this computer. */
    private FakeVellaNia gateway() throws Exception {
        // Listens on the fixed port 8089 and answers /v1/hello with the gateway marker.
        FakeVellaNia g = server(8089);
        g.reply("/v1/hello", 200, "{\"vellania_gateway\":1}");
        return g;
    }

    private String config() throws Exception {
        return Files.readString(dir.resolve("config/gamevoxcam.json"));
    }

    @AfterEach
    void stop() throws Exception {
        // mc is only set once client(...) ran, so quit is sent only to a started game.
        if (mc != null) run("quit");
        servers.forEach(FakeVellaNia::close);
    }

    @Test
    void vellaniaScreenOpensFromKeyCommandAndPauseMenuAndItsButtonsWork() throws Exception {
        client(null);
        run("key open");
        run("tick 2");
        run("screen");
        await("[Connect with the VellaNia app]");
        // Pressing the badge button moves the setting from top left to top right and saves it to
        // the config at once.
        run("press Server badge: Top left");
        run("tick 1");
        run("screen");
        await("[Server badge: Top right]");
        assertTrue(config().contains("\"badge\":\"top_right\""));
        run("press Done");
        run("screen");
        await("No screen open.");
        // The same screen also opens from the pause menu's button and from the gv command.
        run("pause");
        run("press VellaNia");
        await("[screen] VellaNia");
        run("press Done");
        run("cmd gv");
        run("tick 1");
        await("[screen] VellaNia");
    }

    @Test
    void linkWithCodeAndUnlink() throws Exception {
        FakeVellaNia svc = server(0);
        // Two replies are queued for the same path and served in order: the first link attempt
        // gets the 400 error, the second a token.
        svc.reply("/client/v1/pair", 400, "{\"error\":\"That code is not valid.\"}");
        svc.reply("/client/v1/pair", 200, "{\"token\":\"T1\"}");
        client(null);
        run("cmd gvcam link " + svc.endpoint() + " WRONG123");
        await("Could not link: That code is not valid.");
        run("cmd gvcam link " + svc.endpoint() + " ABCD1234");
        await("Linked to VellaNia for 127.0.0.1.");
        // The first recorded pair request is the failed one, so it is skipped to reach the one
        // with the right code.
        svc.await("/client/v1/pair");
        assertTrue(svc.await("/client/v1/pair").text().contains("\"code\":\"ABCD1234\""));
        assertTrue(config().contains("\"token\":\"T1\""));
        run("cmd gvcam unlink");
        await("Unlinked on this computer.");
        // Unlinking blanks the saved token instead of removing the key.
        assertTrue(config().contains("\"token\":\"\""));
    }

    @Test
    void connectPairsThroughTheApp() throws Exception {
        FakeVellaNia gw = gateway();
        // Pairing starts with a 202 and a pair id, then the client polls that id until the status
        // is approved and saves its token as gateway_token.
        gw.reply("/v1/pair", 202, "{\"pair_id\":\"p1\"}");
        gw.reply("/v1/pair/p1", 200, "{\"status\":\"approved\",\"token\":\"G1\"}");
        client(null);
        run("cmd gvcam connect");
        await("Connected. Stand where you want a screenshot taken");
        String asked = gw.await("/v1/pair").text();
        assertTrue(asked.contains("\"server\":\"127.0.0.1\"") && asked.contains("\"scopes\":[\"images\"]"), asked);
        assertTrue(config().contains("\"gateway_token\":\"G1\""));
    }

    @Test
    void viewsHomeSaveRemoveListInterval() throws Exception {
        client(null);
        run("cmd gvcam home");
        await("Link this game with /gvcam link first, then screenshots are taken every 30 minutes.");
        run("cmd gvcam save tower");
        await("Saved view 'tower' here");
        run("cmd gvcam list");
        // The saved position is printed rounded to whole blocks.
        await("tower: overworld 1, 66, 1");
        run("cmd gvcam remove tower");
        await("Removed 'tower'.");
        run("cmd gvcam remove tower");
        await("No view called 'tower'.");
        run("cmd gvcam interval 60");
        await("Screenshots every 60 minutes.");
        run("cmd gvcam interval 3");
        // An interval of 3 minutes is refused with a chat error, and the saved interval stays 60.
        await("[chat error]");
        assertTrue(config().contains("\"interval_minutes\":60") && config().contains("\"home\""));
    }

    @Test
    void screenshotsFromShootServerRequestAndTimerAreUploaded() throws Exception {
        FakeVellaNia svc = server(0);
        client("{\"endpoint\":\"" + svc.endpoint() + "\",\"token\":\"T1\",\"server\":\"127.0.0.1\",\"views\":{\"home\":"
                + "{\"dim\":\"overworld\",\"x\":8.5,\"y\":70,\"z\":8.5,\"yaw\":0,\"pitch\":40}}}");
        run("cmd gvcam shoot");
        run("tick 40");
        await("Sent 'home' to VellaNia.");
        FakeVellaNia.Request shot = svc.await("/client/v1/shot");
        // The position is sent with two decimals, so 8.5 becomes 8.50 and 70 becomes 70.00, along
        // with the link token as a Bearer header.
        assertTrue(shot.query().startsWith("view=home&dim=overworld&x=8.50&y=70.00") && shot.auth().equals("Bearer T1"));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(shot.body()));
        assertEquals(854, img.getWidth());
        // A cam_shoot payload from the server asks for the home view again, and 1200 further ticks
        // with no command lead to a third upload.
        run("payload vellania:cam_shoot home");
        run("tick 40");
        svc.await("/client/v1/shot");
        run("tick 1200");
        svc.await("/client/v1/shot");
    }

    @Test
    void helloOnJoinAndAccountLinkFromTheServersOffer() throws Exception {
        FakeVellaNia gw = gateway();
        gw.reply("/v1/link", 202, "{\"link_id\":\"l1\"}");
        gw.reply("/v1/link/l1", 200, "{\"status\":\"linked\",\"prompted\":true,\"display_name\":\"Sam\",\"token\":\"G2\"}");
        client(null);
        run("tick 20");
        // On join the client says hello without asking for offers. The account command sends it
        // again with ask set to true.
        await("server <- payload vellania:hello {\"v\":1,\"mod\":\"1.0.0\",\"ask\":false}");
        run("cmd gvcam account");
        await("server <- payload vellania:hello {\"v\":1,\"mod\":\"1.0.0\",\"ask\":true}");
        // A link offer from the server makes the client ask the gateway to link this player,
        // forced, and poll l1 until linked, saving its token.
        run("payload vellania:link {\"guild\":\"g1\",\"nonce\":\"" + NONCE + "\",\"server\":\"Test\"}");
        await("Linked to Sam in VellaNia.");
        String asked = gw.await("/v1/link").text();
        assertTrue(asked.contains("\"player\":\"" + ME + "\"") && asked.contains("\"force\":true"), asked);
        assertTrue(config().contains("\"gateway_token\":\"G2\""));
    }

    @Test
    void serverBadgeAndToastFromTheServersGuild() throws Exception {
        FakeVellaNia gw = gateway();
        BufferedImage logo = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        // The guild's name comes with a base64 PNG icon.
        gw.reply("/v1/server", 200, "{\"name\":\"Test Guild\",\"icon_png\":\""
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}");
        client("{\"gateway_token\":\"G1\",\"server\":\"127.0.0.1\"}");
        // The guild payload makes the client fetch the guild's info with guild=g1 and show a toast
        // with the shortened name.
        run("payload vellania:server {\"v\":1,\"guild\":\"g1\"}");
        await("[toast] VellaNia GameLink | Connected to Test...");
        assertEquals("guild=g1", gw.await("/v1/server").query());
        run("tick 1");
        run("screen");
        // The icon is drawn at 4,4 at 16x16 under a texture id ending in the guild id.
        await("image 4,4 16x16: gamevoxcam:server_icon/g1");
        run("key open");
        run("tick 2");
        run("screen");
        await("Connected to Test Guild");
    }

    @Test
    void voicePositionsGoToTheAppAndTheRangeKeyAsksTheServer() throws Exception {
        FakeVellaNia gw = gateway();
        // The gateway grants the position scope, so turning voice on makes the client post
        // positions that carry the player's id under the gateway token.
        gw.reply("/v1/me", 200, "{\"app\":{\"scopes\":[\"images\",\"position\"]}}");
        client("{\"gateway_token\":\"G1\",\"server\":\"127.0.0.1\"}");
        run("payload vellania:voice {\"v\":1,\"on\":true}");
        FakeVellaNia.Request sent = gw.await("/v1/messages");
        assertTrue(sent.text().contains(ME) && sent.auth().equals("Bearer G1"), sent.text());
        // The voice range key sends the next range, shout, to the server.
        run("key voice_range");
        run("tick 1");
        await("server <- payload vellania:voice_range shout");
    }

    @Test
    void statusTellsTheLinkAndTheViews() throws Exception {
        // Coordinates 1.4, 65.6 and -3 are printed as 1, 66 and -3 in the status list.
        client("{\"endpoint\":\"http://127.0.0.1:9\",\"token\":\"T1\",\"server\":\"127.0.0.1\",\"views\":{\"home\":"
                + "{\"dim\":\"overworld\",\"x\":1.4,\"y\":65.6,\"z\":-3,\"yaw\":0,\"pitch\":0}}}");
        run("cmd gvcam status");
        await("Linked to http://127.0.0.1:9 for 127.0.0.1, a screenshot of each view every 30 minutes.");
        run("cmd gvcam status");
        await("home: overworld 1, 66, -3");
    }
}
