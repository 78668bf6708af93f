package com.vellania.minecraft.paper;

import com.vellania.minecraft.CommandPoller;

import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Runs remote commands on the server thread with a sender whose replies are kept, and answers
 * with what the command said.
 *
 * <p>When Paper's {@code createCommandSender} is missing the console sender is used, and the
 * output is not captured.</p>
 */
final class PaperRunner implements CommandPoller.Runner {
    /** Longest reply passed back before it is cut off. */
    private static final int MAX_OUTPUT = 400;

    private final Plugin plugin;

    PaperRunner(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CompletableFuture<CommandPoller.Result> run(String line) {
        final CompletableFuture<CommandPoller.Result> done = new CompletableFuture<>();
        // Answer first, then stop the server 40 ticks later.
        if (line.equals("stop")) {
            // Answering first lets the reply go out before shutdown. 40 ticks is about two seconds
            // at 20 ticks per second.
            done.complete(new CommandPoller.Result(true, "Stopping the server."));
            Bukkit.getScheduler().runTaskLater(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "stop"), 40L);
            return done;
        }
        // Commands must be dispatched on the server thread. The future completes there.
        Bukkit.getScheduler().runTask(plugin, () -> {
            final var out = new StringBuilder();
            // A one-element array lets the sender's callback mark the failure.
            final var red = new boolean[] {false};
            final var sender = captureSender(out, red);
            try {
                // A command succeeds only if dispatch returned true and no reply was red.
                final boolean ok = Bukkit.dispatchCommand(sender, line) && !red[0];
                // Collapses whitespace, so "a\n  b " becomes "a b".
                String said = out.toString().replaceAll("\\s+", " ").trim();
                // Cut at 400 characters, so a reply is at most 403 with the "...".
                if (said.length() > MAX_OUTPUT) said = said.substring(0, MAX_OUTPUT) + "...";
                // The console sender captures nothing, so its result always falls back to one of
                // these lines.
                if (said.isEmpty()) {
                    said = ok ? "Done." : "The server did not accept that command.";
                }
                done.complete(new CommandPoller.Result(ok, said));
            } catch (RuntimeException e) {
                done.complete(new CommandPoller.Result(false, "The command failed: " + e.getClass().getSimpleName()));
            }
        });
        return done;
    }

    private static CommandSender captureSender(StringBuilder out, boolean[] red) {
        try {
            return Bukkit.createCommandSender(c -> {
                out.append(PlainTextComponentSerializer.plainText().serialize(c)).append(' ');
                // A red reply counts as a failed command.
                if (NamedTextColor.RED.equals(c.color())) red[0] = true;
            });
        } catch (NoSuchMethodError | RuntimeException e) {
            return Bukkit.getConsoleSender();
        }
    }
}
