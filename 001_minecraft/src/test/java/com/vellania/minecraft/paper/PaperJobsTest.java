/*
 * Runs the Paper plugin on the in-process Server from PaperRun, one scenario per job. Console
 * lines such as join, advance, die, cmd, payload, click and move play the game. Each test checks
 * what the local service received (reports, command and query results, heads, tiles, icons, camera
 * renders) and what the server printed to players and the console. Replies the plugin must see at
 * startup are queued before start(), because the plugin reports and polls as soon as it is
 * enabled. Config edits passed to start switch features such as remote admin, voice, render radius
 * and asset download.
 */
package com.vellania.minecraft.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellania.minecraft.FakeVellaNia;
import com.vellania.minecraft.HeadUploader;
import com.vellania.minecraft.LinkConfig;
import com.vellania.minecraft.LocalSkins;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Each Paper job through VellaNiaLinkPlugin on the stand-in server, against a local VellaNia. */
class PaperJobsTest extends PaperRun {

    /**
     * A 64x64 PNG of one colour. As a skin, its face is therefore that colour, and as an item
     * texture it only needs to decode.
     */
    static byte[] png(int argb) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    void joinsDeathsAdvancementsAndQuitsAreReportedWithTheServer() throws Exception {
        start();
        // One advancement is a story advancement and one a recipe. After the quit, a second player
        // joins, so the report lists a player other than the one who left.
        run("join Alex", "advance Alex story/mine_stone", "advance Alex recipes/misc/stick", "die Alex", "quit Alex",
                "join Steve");
        // Skips earlier reports until one holds the death event, and checks the server info sent
        // with that same report.
        String r = report("\"death\"");
        assertTrue(r.contains("\"software\":\"Bukkit stand-in\"") && r.contains("\"loader\":\"paper\""), r);
        // The story advancement key becomes the title "Mine Stone", and the recipe advancement is
        // left out entirely.
        assertTrue(r.contains("\"title\":\"Mine Stone\"") && !r.contains("Stick"), r);
        assertTrue(r.contains("\"type\":\"quit\"") && r.contains("\"message\":\"Alex died\""), r);
        // The whole player entry is matched as one string, so this depends on the key order name,
        // edition, world, dim.
        assertTrue(r.contains("\"name\":\"Steve\",\"edition\":\"java\",\"world\":\"world\",\"dim\":\"overworld\""), r);
    }

    @Test
    void statusIsForOperatorsAndSaysWhenConnected() throws Exception {
        start();
        run("join Alex", "cmd Alex gamevoxlink");
        // The status command is refused for a player who is not an operator.
        server.await("Alex <- I'm sorry, but you do not have permission");
        // Waits until a first report has gone out before asking for status.
        report("\"v\":1");
        // Re-runs the status command every 0.1 s, up to 50 times, until the console line says
        // connected, because that state is reached some time after the report.
        for (int i = 0; i < 50 && server.output().stream().noneMatch(l -> l.startsWith("console <- VellaNia Link: connected")); i++) {
            run("cmd console gamevoxlink", "wait 0.1");
        }
        server.await("console <- VellaNia Link: connected. Last report");
        // The default config has remote admin off, and status says so.
        server.await("console <- Remote admin from VellaNia: off");
    }

    @Test
    void renderDrawsTheMapAroundTheSenderAndUploadsTiles() throws Exception {
        // The radius is lowered from 6 to 1 in config.yml. A render of radius 1 covers a 3 by 3
        // square, the 9 chunks the message names.
        start("radius-chunks: 6", "radius-chunks: 1");
        run("join Alex", "cmd console op Alex", "cmd Alex gamevoxlink render 1");
        server.await("Alex <- Rendering 9 chunks around 0, 0 in overworld");
        server.await("Alex <- Map render finished (9 chunks).");
        FakeVellaNia.Request tile = vellania.await("/ingest/v1/tile");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(tile.body()));
        // The expected pixel is grass shaded by 220/255, the same value PaperRulesTest gets for a
        // column level with its north neighbour. The loop looks for it anywhere in the tile.
        int grass = 0xFF000000 | ChunkRenderer.scale(0x7FB238, 220.0 / 255);
        boolean found = false;
        for (int y = 0; y < img.getHeight() && !found; y++) for (int x = 0; x < img.getWidth(); x++) found |= img.getRGB(x, y) == grass;
        assertTrue(found, tile.query());
    }

    @Test
    void aJoiningPlayersHeadIsCutFromTheirSkinAndUploaded() throws Exception {
        start();
        VellaNiaLinkPlugin plugin = (VellaNiaLinkPlugin) server.getPluginManager().getPlugin("VellaNiaLink");
        // The plugin's private heads field is swapped by reflection for an uploader whose skin is
        // the one-colour PNG. The old uploader is closed first so only the new one works.
        java.lang.reflect.Field f = VellaNiaLinkPlugin.class.getDeclaredField("heads");
        f.setAccessible(true);
        HeadUploader heads = LocalSkins.uploader(new LinkConfig(vellania.endpoint(), "T", 10), png(0xFFAA5500));
        ((HeadUploader) f.get(plugin)).close();
        f.set(plugin, heads);
        run("join Alex");
        // The swapped uploader is ticked directly, because the test holds it and the upload is
        // sent on tick.
        heads.tick();
        FakeVellaNia.Request r = vellania.await("/ingest/v1/head");
        // The player is sent as the offline-mode UUID that PaperRun.uuid derives from the name.
        assertEquals("uuid=" + uuid("Alex"), r.query());
        assertEquals(0xFFAA5500, ImageIO.read(new ByteArrayInputStream(r.body())).getRGB(0, 0));
        heads.close();
    }

    @Test
    void remoteAdminRunsAllowedCommandsAndPostsWhatTheySaid() throws Exception {
        vellania.reply("/ingest/v1/commands", 200, "{\"commands\":[{\"id\":\"c1\",\"action\":\"broadcast\",\"args\":"
                + "{\"message\":\"Hi all\"},\"by\":\"Sam\"},{\"id\":\"c2\",\"action\":\"kick\",\"args\":{\"player\":\"Nobody\"},\"by\":\"Sam\"}]}");
        // Remote admin is turned on with kick and broadcast allowed, so both commands run and the
        // outcome depends only on each command itself.
        start("admin:\n  enabled: false\n  allow: []", "admin:\n  enabled: true\n  allow: [kick, broadcast]");
        Map<String, String> results = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            String r = vellania.await("/ingest/v1/command-result").text();
            // The result body begins {"id":"c1", so characters 7 and 8 are the two-character id.
            // Results are keyed by it because their arrival order is not relied on.
            results.put(r.substring(7, 9), r);
        }
        server.await("everyone <- [Server] Hi all");
        assertTrue(results.get("c1").contains("\"ok\":true"), results.get("c1"));
        // Kicking a player who is not online fails, and the server's own message is passed back in
        // the result.
        assertTrue(results.get("c2").contains("\"ok\":false") && results.get("c2").contains("No player was found"), results.get("c2"));
    }

    @Test
    void queriesAreAnsweredAndSettingsChangeLive() throws Exception {
        start();
        run("join Alex", "join Steve", "die Alex");
        // One reply carries six queries: mods, recipes for iron ingot, a catalog search, a live
        // setting change, a profile and the settings list.
        vellania.reply("/ingest/v1/queries", 200, "{\"queries\":[{\"id\":\"q1\",\"kind\":\"mods\"},"
                + "{\"id\":\"q2\",\"kind\":\"recipes\",\"args\":{\"item\":\"minecraft:iron_ingot\"}},"
                + "{\"id\":\"q3\",\"kind\":\"catalog\",\"args\":{\"q\":\"stick\"}},"
                + "{\"id\":\"q4\",\"kind\":\"setting\",\"args\":{\"key\":\"trade.enabled\",\"value\":false}},"
                + "{\"id\":\"q5\",\"kind\":\"profile\",\"args\":{\"uuid\":\"" + uuid("Alex") + "\"}},{\"id\":\"q6\",\"kind\":\"settings\"}]}");
        Map<String, String> results = new HashMap<>();
        for (int i = 0; i < 6; i++) {
            String r = vellania.await("/ingest/v1/query-result").text();
            // Keyed by id as in the command test. This needs every id to be two characters and the
            // first key.
            results.put(r.substring(7, 9), r);
        }
        assertTrue(results.get("q1").contains("\"id\":\"VellaNiaLink\""), results.get("q1"));
        assertTrue(results.get("q2").contains("\"type\":\"blasting\"") && results.get("q2").contains("\"type\":\"smelting\""), results.get("q2"));
        assertTrue(results.get("q3").contains("{\"id\":\"minecraft:stick\",\"name\":\"Stick\"}"), results.get("q3"));
        // One die command earlier shows up as one death in the profile.
        assertTrue(results.get("q5").contains("\"deaths\":1"), results.get("q5"));
        // Passes whichever way remote admin is configured: the settings answer lists the allowed
        // commands or says remote admin is off.
        assertTrue(results.get("q6").contains("kick") || results.get("q6").contains("remote admin is off"), results.get("q6"));
        // q4 turned trade.enabled off, and a trade now is refused without a restart, so the
        // setting took effect live.
        run("cmd Alex trade Steve");
        server.await("Alex <- [Trade] Trading is turned off on this server.");
    }

    @Test
    void chatGoesToVellaNiaAndComesBack() throws Exception {
        // The report reply turns on forwarding of server chat, and the queries reply carries one
        // chat message from the service to show in game.
        vellania.reply("/ingest/v1/report", 200, "{\"chat_out\":true}");
        vellania.reply("/ingest/v1/queries", 200, "{\"queries\":[{\"id\":\"q1\",\"kind\":\"chat\",\"args\":{\"author\":\"Sam\",\"text\":\"hi gamers\"}}]}");
        start();
        run("join Alex");
        server.await("Alex <- [VellaNia] Sam: hi gamers");
        // The console is told that chat forwarding was asked for.
        server.await("A VellaNia channel asked for this server's chat");
        run("chat Alex hello there");
        // The chat line is reported together with the speaking player's name.
        assertTrue(report("hello there").contains("\"name\":\"Alex\""));
    }

    @Test
    void vellaniaLinkRedeemsTheCodeForThePlayer() throws Exception {
        vellania.reply("/ingest/v1/link-code", 200, "{\"display_name\":\"Sam\"}");
        start();
        run("join Steve", "cmd Steve vellania link ABCD-EFGH");
        server.await("Steve <- [VellaNia] Linked to Sam in VellaNia.");
        String sent = vellania.await("/ingest/v1/link-code").text();
        // The body holds the player's id and the code as typed, with its hyphen in place.
        assertTrue(sent.contains(uuid("Steve")) && sent.contains("ABCD"), sent);
        // Only players can link, so the console is refused with a message.
        run("cmd console vellania link ABCD");
        server.await("console <- Only players can link themselves to VellaNia.");
    }

    @Test
    void privacyHideLeavesThePlayerOutOfReports() throws Exception {
        start();
        // The move puts the player at coordinates no other line uses, so their absence from the
        // report after hiding shows the position was left out.
        run("join Alex", "move Alex 100 64 100", "cmd Alex gvprivacy hide", "cmd Alex gvprivacy");
        server.await("Alex <- You are hidden");
        String r = report("\"players\":[{");
        // The player entry stays in the report but is marked hidden and carries no position.
        assertTrue(r.contains("\"hidden\":true") && !r.contains("100.0"), r);
    }

    @Test
    void voiceCommandAndPayloadsReachTheClientMod() throws Exception {
        // Voice is off in the default config and enabled here before start.
        start("voice:\n  enabled: false", "voice:\n  enabled: true");
        // The range payload is sent before voice is turned on, and the later voice payload still
        // carries it.
        run("join Alex", "payload Alex vellania:voice_range shout", "cmd Alex gvvoice on");
        server.await("Alex <- Proximity voice is on for you");
        String sent = server.await("Alex <- payload vellania:voice ");
        // The voice payload has on set to true and maps the player's id to the chosen "shout"
        // range.
        assertTrue(sent.contains("\"on\":true") && sent.contains("\"" + uuid("Alex") + "\":\"shout\""), sent);
        run("cmd console gvvoice");
        server.await("console <- Only players can turn proximity voice on or off for themselves.");
    }

    @Test
    void aTradeSwapsTheOffersAndIsReported() throws Exception {
        start();
        // Clicking slot 54 with shift offers the stack, slot 53 marks a side Ready, and the 0.2 s
        // wait separates offering from marking Ready.
        run("join Alex", "join Steve", "give Alex diamond 5", "give Steve stick 3", "cmd Alex trade Steve",
                "cmd Steve trade accept", "click Alex 54 shift", "click Steve 54 shift", "wait 0.2",
                "click Alex 53", "click Steve 53");
        server.await("Alex <- [Trade] Trade complete.");
        // After the swap, each player holds the other's stack in slot 0.
        assertEquals("stick x3", server.getPlayerExact("Alex").getInventory().getItem(0).toString());
        assertEquals("diamond x5", server.getPlayerExact("Steve").getInventory().getItem(0).toString());
        // The server is stopped before the trade report is looked for.
        run("stop");
        String r = report("\"type\":\"trade\"");
        assertTrue(r.contains("minecraft:diamond") && r.contains("minecraft:stick"), r);
    }

    @Test
    void itemIconsAreDrawnFromTheCachedGameJar() throws Exception {
        Path cache = Files.createDirectories(dir.resolve("plugins/VellaNiaLink/cache"));
        // A cached client jar with a stick model and texture is put where the plugin looks for it.
        // Downloads are turned off, so icons can only come from this jar.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(cache.resolve("client-1.21.4.jar")))) {
            z.putNextEntry(new ZipEntry("assets/minecraft/models/item/stick.json"));
            z.write("{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"minecraft:item/stick\"}}".getBytes());
            z.putNextEntry(new ZipEntry("assets/minecraft/textures/item/stick.png"));
            z.write(png(0xFF8B5A2B));
        }
        // A catalog search for stick leads the plugin to upload that item's icon.
        vellania.reply("/ingest/v1/queries", 200, "{\"queries\":[{\"id\":\"q1\",\"kind\":\"catalog\",\"args\":{\"q\":\"stick\"}}]}");
        start("download-vanilla-assets: true", "download-vanilla-assets: false");
        FakeVellaNia.Request r = vellania.await("/ingest/v1/icon");
        assertEquals("id=minecraft%3Astick", r.query());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(r.body())));
    }

    @Test
    void aCameraViewIsDrawnFromTheWorldAndUploaded() throws Exception {
        // The report reply asks for one camera view at a fixed spot and angle, which the plugin
        // draws from the world and uploads.
        vellania.reply("/ingest/v1/report", 200, "{\"cam_render\":[{\"player\":\"server\",\"view\":\"spawn\",\"dim\":\"overworld\","
                + "\"x\":0,\"y\":70,\"z\":0,\"yaw\":-45,\"pitch\":20}]}");
        start();
        FakeVellaNia.Request r = vellania.await("/ingest/v1/cam-render");
        // The upload names the view in its query, and the console logs the drawing.
        assertTrue(r.query().contains("view=spawn"), r.query());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(r.body())));
        server.await("Drew camera view 'spawn'");
    }

    @Test
    void linkOffersGuildAndCameraRefreshReachPlayersWithTheMod() throws Exception {
        String alex = uuid("Alex");
        // The report reply carries a guild, a link offer and a camera refresh, all for the first
        // player. The nonce is 43 repeated characters.
        vellania.reply("/ingest/v1/report", 200, "{\"guild\":\"G1\",\"link_offers\":[{\"player\":\"" + alex + "\",\"nonce\":\""
                + "N".repeat(43) + "\",\"guild\":\"G1\"}],\"cam_refresh\":[{\"player\":\"" + alex + "\",\"view\":\"home\"}]}");
        start();
        // Only the first player sends the hello payload asking for offers, so only they count as
        // having the mod.
        run("join Alex", "payload Alex vellania:hello {\"v\":1,\"mod\":\"1.0.0\",\"ask\":true}", "join Steve");
        // Guild, link offer and camera refresh reach that player as payloads on their own
        // channels.
        server.await("Alex <- payload vellania:server {\"v\":1,\"guild\":\"G1\"}");
        assertTrue(server.await("Alex <- payload vellania:link ").contains("N".repeat(43)));
        server.await("Alex <- payload vellania:cam_shoot home");
        assertTrue(report("\"players\"").contains("\"has_mod\":true"));
        // The second player never sent hello and receives no payload at all.
        assertFalse(server.output().stream().anyMatch(l -> l.startsWith("Steve <- payload")));
    }

    @Test
    void playersWithoutTheModAreToldWhereToGetIt() throws Exception {
        start();
        // The second player sends a cam payload before any hint is shown, so only the first player
        // is told where to get the mod.
        run("join Alex", "join Steve", "payload Steve vellania:cam x");
        assertTrue(server.await("Alex <- [VellaNia] Want screenshots").endsWith("<https://vellania.com/integrations/minecraft/>"));
        assertFalse(server.output().stream().anyMatch(l -> l.startsWith("Steve <- [VellaNia] Want")));
    }

    @Test
    void operatorsAreToldOfAnUpdateWhenTheyJoin() throws Exception {
        // The update offer comes back from the first report, and the console logs it.
        vellania.reply("/ingest/v1/report", 200, "{\"update\":{\"version\":\"9.9.9\",\"url\":\"https://releases.example/v.jar\"}}");
        start();
        // The op grant is given to a player who has not joined yet, and the player who is online
        // is not an op.
        run("join Steve", "cmd console op Alex");
        server.await("[VellaNiaLink] VellaNia Link 9.9.9 is available");
        run("join Alex");
        server.await("Alex <- VellaNia Link 9.9.9 is available");
        // The non-op who was online is never told about the update.
        assertFalse(server.output().stream().anyMatch(l -> l.startsWith("Steve <- VellaNia Link 9.9.9")));
    }
}
