/*
 * Registers /gvprivacy, which lets a player hide from VellaNia, show again, or check which state
 * applies. Every subcommand goes through run. It needs a player source and a running LinkRuntime,
 * then acts on the player's UUID string.
 */
package com.vellania.minecraft.mojang;

import com.vellania.minecraft.LinkRuntime;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's own privacy switch, as a command: hide from VellaNia, show
 * again, or ask for the current state.
 */
public final class MojangPrivacy {
    private MojangPrivacy() {}

    /** {@code /gvprivacy [hide|show|status]}, player only. */
    public static LiteralArgumentBuilder<CommandSourceStack> command(final Supplier<LinkRuntime> runtime) {
        // With no subcommand, the command behaves like status.
        return Commands.literal("gvprivacy")
                .executes(ctx -> run(ctx.getSource(), runtime, "status"))
                .then(Commands.literal("status")
                        .executes(ctx -> run(ctx.getSource(), runtime, "status")))
                .then(Commands.literal("hide")
                        .executes(ctx -> run(ctx.getSource(), runtime, "hide")))
                .then(Commands.literal("show")
                        .executes(ctx -> run(ctx.getSource(), runtime, "show")));
    }

    private static int run(final CommandSourceStack src, final Supplier<LinkRuntime> runtime,
                           final String what) {
        // Fetched on every call, because the supplier can give null while the link is not running.
        final LinkRuntime rt = runtime.get();
        final ServerPlayer p;
        try {
            // Throws for sources that are not players, such as the console or a command block.
            p = src.getPlayerOrException();
        } catch (final CommandSyntaxException e) {
            src.sendFailure(Component.literal("Only players can set their own privacy."));
            return 0;
        }
        // Checked after the player check, so the console gets the player-only message even when
        // the runtime is down.
        if (rt == null) {
            src.sendFailure(Component.literal("VellaNia Link is not running."));
            return 0;
        }
        // The same UUID string form that MojangMap.collect passes to isHidden.
        final String id = p.getUUID().toString();
        final String text;
        switch (what) {
            case "hide":
                rt.privacy().hide(id);
                text = "VellaNia no longer shows where you are or your profile, and the data kept "
                        + "about you here was deleted. /gvprivacy show undoes it.";
                break;
            case "show":
                rt.privacy().show(id);
                text = "VellaNia can now show where you are and your profile. /gvprivacy hide turns that off.";
                break;
            // Handles status and any other value of what.
            default:
                text = rt.privacy().isHidden(id)
                        ? "You are hidden: VellaNia does not show where you are or your profile. /gvprivacy show to be shown."
                        : "You are visible in VellaNia: your location and profile can be seen by its members. /gvprivacy hide to opt out.";
                break;
        }
        // false keeps the reply from being broadcast to operators.
        src.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }
}
