/*
 * Checks the replies of the privacy and voice commands and of MojangRunner on a Rig server. The
 * first test keeps only the console's lines to show that both commands refuse non-players. It then
 * reads the player's state back from runtime.privacy(). The second test runs console commands
 * through MojangRunner and compares the Result each future completes with.
 */
package com.vellania.minecraft.mojang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellania.minecraft.CommandPoller;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandRepliesTest {
    @Test
    void privacyAndVoiceAreForPlayersAndTellTheirState(@TempDir Path dir) {
        try (Rig rig = new Rig(dir)) {
            rig.run("join Alex");
            // run returns every line printed meanwhile, so the filter keeps only the replies sent
            // to the console.
            assertEquals(List.of("console <- Only players can set their own privacy.",
                            "console <- Only players can turn proximity voice on or off for themselves."),
                    rig.run("cmd console gvprivacy hide", "cmd console gvvoice").stream()
                            .filter(l -> l.startsWith("console")).toList());
            rig.run("cmd Alex gvprivacy hide");
            assertTrue(rig.run("cmd Alex gvprivacy").contains("Alex <- You are hidden: VellaNia does not show where you"
                    + " are or your profile. /gvprivacy show to be shown."));
            // The effect is checked in the runtime itself, keyed by the player's UUID string, not
            // only in the reply.
            assertTrue(rig.runtime.privacy().isHidden(rig.player("Alex").getUUID().toString()));
            rig.run("cmd Alex gvprivacy show");
            assertFalse(rig.runtime.privacy().isHidden(rig.player("Alex").getUUID().toString()));

            rig.run("cmd Alex gvvoice off");
            List<String> out = rig.run("cmd Alex gvvoice");
            assertTrue(out.contains("Alex <- Proximity voice on this server: off."), out::toString);
            assertTrue(out.contains("Alex <- For you: off. /gvvoice on turns it on."), out::toString);
        }
    }

    @Test
    void remoteAdminRunnerCapturesOutputAndRedMeansFailure(@TempDir Path dir) throws Exception {
        try (Rig rig = new Rig(dir)) {
            MojangRunner runner = new MojangRunner(rig.server);
            rig.run("join Alex");
            assertEquals(new CommandPoller.Result(true, "There are 1 of a max of 20 players online: Alex"),
                    runner.run("list").get(5, TimeUnit.SECONDS));
            // Nothing said back counts as done.
            assertEquals(new CommandPoller.Result(true, "Done."), runner.run("say hello").get(5, TimeUnit.SECONDS));
            // gamemode with no target needs a player as source. Its error makes the Result fail
            // and carries the error text.
            CommandPoller.Result r = runner.run("gamemode creative").get(5, TimeUnit.SECONDS);
            assertFalse(r.ok());
            assertEquals("A player is required to run this command here", r.message());
            assertFalse(runner.run("no_such_command").get(5, TimeUnit.SECONDS).ok());
            // Run last, since the server is stopping after it.
            assertEquals(new CommandPoller.Result(true, "Stopping the server."), runner.run("stop").get(5, TimeUnit.SECONDS));
        }
    }
}
