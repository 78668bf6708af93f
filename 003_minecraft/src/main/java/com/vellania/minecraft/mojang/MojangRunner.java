/*
 * Runs one command line on the server thread through a capturing source. It completes a future
 * with success and the server's text, with whitespace collapsed and the length limited. The
 * command fails if any message it sent is styled red or if it throws a RuntimeException. The exact
 * line stop skips the dispatcher: its future completes at once, and a daemon thread halts the
 * server two seconds later.
 */
package com.vellania.minecraft.mojang;

import com.vellania.minecraft.CommandPoller;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;

/**
 * Runs one VellaNia command on the server thread and returns what the
 * server said about it. Red output counts as failure.
 *
 * <p>{@code stop} is answered at once and the server is halted a little
 * later.</p>
 */
public final class MojangRunner implements CommandPoller.Runner {
    /** Longest command output passed back. */
    private static final int MAX_OUTPUT = 400;

    /**
     * Compared only against each message's top-level style color.
     */
    private static final TextColor RED = TextColor.fromLegacyFormat(ChatFormatting.RED);

    private final MinecraftServer server;

    public MojangRunner(final MinecraftServer server) {
        this.server = server;
    }

    /** Collects everything the command sends its source. */
    private static final class Capture implements CommandSource {
        /**
         * Messages are joined with spaces, and run collapses the whitespace afterwards.
         */
        final StringBuilder out = new StringBuilder();
        boolean red;

        @Override
        public void sendSystemMessage(final Component c) {
            out.append(c.getString()).append(' ');
            if (Objects.equals(c.getStyle().getColor(), RED)) {
                red = true;
            }
        }

        @Override
        public boolean acceptsSuccess() {
            return true;
        }

        @Override
        public boolean acceptsFailure() {
            // Accepting failures as well as successes lets red error text reach the capture.
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            // Keeps this source's command output out of operator broadcasts.
            return false;
        }
    }

    @Override
    public CompletableFuture<CommandPoller.Result> run(final String line) {
        final CompletableFuture<CommandPoller.Result> done = new CompletableFuture<>();
        // Only an exact match. Any other spelling goes through the normal dispatcher.
        if (line.equals("stop")) {
            // Answer first, then halt the server after a short delay.
            done.complete(new CommandPoller.Result(true, "Stopping the server."));
            final Thread t = new Thread(() -> {
                try {
                    // If the thread is interrupted during the delay, the halt is cancelled.
                    Thread.sleep(2000L);
                } catch (final InterruptedException e) {
                    return;
                }
                // The halt is queued on the server thread, and false means it does not wait for
                // shutdown to finish.
                server.execute(() -> server.halt(false));
            }, "VellaNiaLink-stop");
            // A daemon thread does not keep the JVM alive on its own.
            t.setDaemon(true);
            t.start();
            return done;
        }
        server.execute(() -> {
            final Capture cap = new Capture();
            final CommandSourceStack src = Mc.ownerSource(server, cap, "VellaNia");
            try {
                // performPrefixedCommand strips a leading slash, so /say and say behave the same.
                server.getCommands().performPrefixedCommand(src, line);
                String said = cap.out.toString().replaceAll("\\s+", " ").trim();
                if (said.length() > MAX_OUTPUT) {
                    // For example, 450 characters become the first 400 plus "...", which is 403
                    // characters.
                    said = said.substring(0, MAX_OUTPUT) + "...";
                }
                final boolean ok = !cap.red;
                done.complete(new CommandPoller.Result(ok,
                        said.isEmpty() ? (ok ? "Done." : "The server did not accept that command.") : said));
            } catch (final RuntimeException e) {
                // The future is completed with a failed Result rather than exceptionally, so a
                // caller gets a Result when a RuntimeException is thrown.
                done.complete(new CommandPoller.Result(false,
                        "The command failed: " + e.getClass().getSimpleName()));
            }
        });
        // Returned before the command runs. It completes once the server thread reaches the task.
        return done;
    }
}
