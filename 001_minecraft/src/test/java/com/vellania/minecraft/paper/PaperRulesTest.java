/*
 * Checks trade rules on the running plugin, and two pure functions: ChunkRenderer's shading and
 * colours, and VellaNiaLinkPlugin.humanize for advancement titles. The trade tests share offers(),
 * which leaves both players with goods offered on an open trade screen. Each test then breaks the
 * trade by quitting, dying, changing the offer or closing. The render test reads chunks from the
 * Server's worlds and compares single pixels with colours built by ChunkRenderer.scale.
 */
package com.vellania.minecraft.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** Trade rules on the running plugin, the map's chunk colours and advancement titles. */
class PaperRulesTest extends PaperRun {

    /** Alex offers five diamonds and Steve three sticks on an open trade screen. */
    void offers() throws Exception {
        start();
        run("join Alex", "join Steve", "give Alex diamond 5", "give Steve stick 3", "cmd Alex trade Steve",
                "cmd Steve trade accept", "click Alex 54 shift", "click Steve 54 shift", "wait 0.2");
    }

    @Test
    void leavingCancelsTheTradeAndHandsTheOfferBack() throws Exception {
        offers();
        run("quit Steve");
        server.await("Alex <- [Trade] Steve left the game.");
        assertEquals("diamond x5", server.getPlayerExact("Alex").getInventory().getItem(0).toString());
        assertEquals(0, server.getPlayerExact("Alex").getOpenInventory().getTopInventory().getSize()); // screen closed
    }

    @Test
    void dyingDropsTheOfferAndCancelsTheTrade() throws Exception {
        offers();
        run("die Alex");
        // A dying trader's offer is dropped into the world, not handed back, while the other side
        // gets their sticks back.
        server.await("[world] dropped diamond x5");
        server.await("Steve <- [Trade] Alex died. The trade was cancelled.");
        assertEquals("stick x3", server.getPlayerExact("Steve").getInventory().getItem(0).toString());
        assertNull(server.getPlayerExact("Alex").getInventory().getItem(0));
    }

    @Test
    void changingTheOfferResetsBothReadyMarks() throws Exception {
        offers();
        // Both sides mark Ready, then the second player clicks their own slot 0 and changes the
        // offer. The 3.5 s wait gives a completion time to happen, and the next assertion shows it
        // never does.
        run("click Alex 53", "click Steve 53", "click Steve 0", "wait 3.5");
        server.await("Alex <- [Trade] The offer changed, so both Ready buttons were reset.");
        assertFalse(server.output().stream().anyMatch(l -> l.contains("Trade complete")));
        // Closing the screen cancels the trade and returns both offers to their owners.
        run("close Alex");
        server.await("Steve <- [Trade] Alex closed the trade.");
        assertEquals("diamond x5", server.getPlayerExact("Alex").getInventory().getItem(0).toString());
        assertEquals("stick x3", server.getPlayerExact("Steve").getInventory().getItem(0).toString());
    }

    @Test
    void chunksAreShadedAgainstTheirNorthAndWaterDarkensWithDepth() {
        Server s = new Server(dir, new PrintStream(OutputStream.nullOutputStream()));
        World world = s.getWorlds().get(0);
        int[] north = new int[16];
        // Every column of the northern neighbour is treated as height 63 for shading the chunk's
        // first row.
        Arrays.fill(north, 63);
        int[] px = new int[256];
        // Renders the overworld chunk with -64 as the lowest y and false as the last flag. The
        // nether below passes 0 and true.
        ChunkRenderer.render(world.getChunkAt(0, 0).getChunkSnapshot(true, false, false), north, -64, false, px);
        assertEquals(0xFF000000 | ChunkRenderer.scale(0x7FB238, 220.0 / 255), px[0]); // level with the north
        assertEquals(0xFF007C00, px[4 * 16 + 6]); // the oak's leaves stand above the grass north of them
        // 180/255 is darker than the level 220/255, because this grass lies just south of the
        // taller leaves.
        assertEquals(0xFF000000 | ChunkRenderer.scale(0x7FB238, 180.0 / 255), px[9 * 16 + 6]); // in the leaves' lee
        ChunkSnapshot pond = world.getChunkAt(1, 1).getChunkSnapshot(true, false, false);
        ChunkRenderer.render(pond, north, -64, false, px);
        // Six blocks of water, kelp and seagrass over sand.
        assertEquals(0xFF000000 | ChunkRenderer.scale(0x4040FF, 1.0 - 0.55 * 6 / 12), px[8 * 16 + 8]);
        World nether = s.getWorlds().get(1);
        ChunkRenderer.render(nether.getChunkAt(0, 0).getChunkSnapshot(true, false, false), north, 0, true, px);
        // Under the roof: the floor, lit as if level.
        assertEquals(0xFF000000 | ChunkRenderer.scale(0x700200, 220.0 / 255), px[0]);
    }

    @Test
    void advancementKeysBecomeTitles() {
        // The path before the slash is dropped and each underscore-separated word is capitalised.
        assertEquals("Mine Diamond", VellaNiaLinkPlugin.humanize("story/mine_diamond"));
        assertEquals("Kill A Mob", VellaNiaLinkPlugin.humanize("adventure/kill_a_mob"));
        // "a__b" gives "A B", so the empty piece between the two underscores is dropped, and empty
        // input stays empty.
        assertEquals("A B", VellaNiaLinkPlugin.humanize("a__b"));
        assertEquals("", VellaNiaLinkPlugin.humanize(""));
    }
}
