/*
 * Drives two players through the trade window with console commands and clicks on a Rig server,
 * then checks inventories and the lines sent to each player. Slot numbers refer to the six-row
 * chest window. 53 is the Ready button and 5 is the first slot on the other side. 81 is the first
 * hotbar slot, so a shift-click there moves that stack into the offer. items lists a player's
 * non-empty main inventory stacks, read on the server thread.
 */
package com.vellania.minecraft.mojang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeTest {
    // In a six-row chest window the player's hotbar slot 0 is window slot 81.
    private static final String HOTBAR0 = "81";

    /**
     * Each stack is followed by ';', so an empty inventory compares as "".
     */
    private static String items(Rig rig, ServerPlayer p) {
        return rig.on(() -> {
            StringBuilder sb = new StringBuilder();
            Mc.mainItems(p).stream().filter(s -> !s.isEmpty()).forEach(s -> sb.append(AbstractContainerMenu.describe(s)).append(';'));
            return sb.toString();
        });
    }

    @Test
    void offersShowOnTheOtherSideAndBothReadySwapsThem(@TempDir Path dir) throws Exception {
        try (Rig rig = new Rig(dir)) {
            rig.run("join Alex", "join Bob", "give Alex stone 10", "give Bob diamond 2");
            assertTrue(rig.run("cmd Alex trade Bob").contains(
                    "Bob <- [Trade] Alex wants to trade with you. Type /trade accept or /trade deny."));
            rig.run("cmd Bob trade accept", "click Alex " + HOTBAR0 + " shift");
            ServerPlayer alex = rig.player("Alex"), bob = rig.player("Bob");
            // Alex's offer slot 0 shows as Bob's first right-hand slot.
            assertEquals("stone x10", rig.on(() -> AbstractContainerMenu.describe(bob.containerMenu.slots.get(5).getItem())));
            // The other player's side cannot be taken from.
            rig.run("click Alex 5 left");
            assertTrue(rig.on(() -> alex.containerMenu.getCarried().isEmpty()));

            // Alex readies first. Bob then changing his offer clears both Ready marks.
            rig.run("click Alex 53 left");
            List<String> out = rig.run("click Bob " + HOTBAR0 + " shift");
            assertTrue(out.contains("Alex <- [Trade] The offer changed, so both Ready buttons were reset."), out::toString);
            rig.run("click Alex 53 left");
            assertTrue(rig.run("click Bob 53 left").contains(
                    "Bob <- [Trade] Both ready. The trade happens in 3 seconds unless something changes."));
            // The swap waits 3 seconds, and await polls for up to 6.
            assertTrue(rig.await("Alex <- [Trade] Trade complete."));
            assertEquals("diamond x2;", items(rig, alex));
            assertEquals("stone x10;", items(rig, bob));
            // The window is closed for both players: each is back in their own inventory menu.
            assertTrue(rig.on(() -> alex.containerMenu == alex.inventoryMenu && bob.containerMenu == bob.inventoryMenu));
        }
    }

    @Test
    void readyNeedsAnOfferAndClosingCancelsWithItemsBack(@TempDir Path dir) {
        try (Rig rig = new Rig(dir)) {
            rig.run("join Alex", "join Bob", "give Alex stone 10", "cmd console gamemode creative Bob");
            // A target in creative mode is refused. Once switched back to survival, the same
            // request goes through.
            assertTrue(rig.run("cmd Alex trade Bob").contains("Alex <- [Trade] Bob cannot trade right now."));
            rig.run("cmd console gamemode survival Bob", "cmd Alex trade Bob", "cmd Bob trade accept");
            assertTrue(rig.run("click Alex 53 left").contains(
                    "Alex <- [Trade] Put something in first. Neither side has anything yet."));
            rig.run("click Alex " + HOTBAR0 + " shift");
            ServerPlayer alex = rig.player("Alex");
            // The shift-click moved all ten stone out of Alex's inventory and into the offer.
            assertEquals("", items(rig, alex));
            List<String> out = rig.run("close Bob");
            // Closing by either side cancels the trade, and the offered stone goes back to Alex.
            assertTrue(out.contains("Alex <- [Trade] Bob closed the trade."), out::toString);
            assertEquals("stone x10;", items(rig, alex));
            assertTrue(rig.on(() -> alex.containerMenu == alex.inventoryMenu));
            // After the cancel there is no trade left, so cancel has nothing to act on.
            assertTrue(rig.run("cmd Alex trade cancel").contains("Alex <- [Trade] You have nothing to cancel."));
        }
    }
}
