// Stand-in for Minecraft: the server's command dispatcher, a few built-in commands, and running a typed command.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.GameType;

public class Commands {
    /** Which kind of server the commands are for. */
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** A dedicated server's built-in commands: op, deop, list, say, tell, kick and gamemode. */
    public Commands() {
        dispatcher.register(literal("op").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(argument("targets", StringArgumentType.word()).executes(c -> {
                    String name = StringArgumentType.getString(c, "targets");
                    if (!c.getSource().getServer().getPlayerList().op(name)) {
                        c.getSource().sendFailure(Component.literal("Nothing changed. The player already is an operator"));
                        return 0;
                    }
                    c.getSource().sendSuccess(() -> Component.literal("Made " + name + " a server operator"), true);
                    return 1;
                })));
        dispatcher.register(literal("deop").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(argument("targets", StringArgumentType.word()).executes(c -> {
                    String name = StringArgumentType.getString(c, "targets");
                    if (!c.getSource().getServer().getPlayerList().deop(name)) {
                        c.getSource().sendFailure(Component.literal("Nothing changed. The player is not an operator"));
                        return 0;
                    }
                    c.getSource().sendSuccess(() -> Component.literal("Made " + name + " no longer a server operator"), true);
                    return 1;
                })));
        dispatcher.register(literal("list").executes(c -> {
            List<String> names = new ArrayList<>();
            for (ServerPlayer p : c.getSource().getServer().getPlayerList().getPlayers()) names.add(p.getGameProfile().name());
            c.getSource().sendSuccess(() -> Component.literal("There are " + names.size() + " of a max of "
                    + c.getSource().getServer().getMaxPlayers() + " players online: " + String.join(", ", names)), false);
            return names.size();
        }));
        dispatcher.register(literal("say").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                .then(argument("message", StringArgumentType.greedyString()).executes(c -> {
                    String text = "[" + c.getSource().getTextName() + "] " + StringArgumentType.getString(c, "message");
                    c.getSource().getServer().getPlayerList().broadcastSystemMessage(Component.literal(text), false);
                    return 1;
                })));
        dispatcher.register(literal("tell")
                .then(argument("targets", EntityArgument.player())
                        .then(argument("message", StringArgumentType.greedyString()).executes(c -> {
                            ServerPlayer to = EntityArgument.getPlayer(c, "targets");
                            String text = StringArgumentType.getString(c, "message");
                            to.sendSystemMessage(Component.literal(c.getSource().getTextName() + " whispers to you: " + text));
                            c.getSource().sendSuccess(() -> Component.literal("You whisper to "
                                    + to.getGameProfile().name() + ": " + text), false);
                            return 1;
                        }))));
        dispatcher.register(literal("kick").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                .then(argument("targets", EntityArgument.player())
                        .executes(c -> kick(c.getSource(), EntityArgument.getPlayer(c, "targets"), "Kicked by an operator"))
                        .then(argument("reason", StringArgumentType.greedyString())
                                .executes(c -> kick(c.getSource(), EntityArgument.getPlayer(c, "targets"),
                                        StringArgumentType.getString(c, "reason"))))));
        var gamemode = literal("gamemode").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
        for (GameType t : GameType.values()) {
            gamemode.then(literal(t.getName())
                    .executes(c -> setMode(c.getSource(), c.getSource().getPlayerOrException(), t))
                    .then(argument("target", EntityArgument.player())
                            .executes(c -> setMode(c.getSource(), EntityArgument.getPlayer(c, "target"), t))));
        }
        dispatcher.register(gamemode);
    }

    private static int kick(CommandSourceStack src, ServerPlayer p, String reason) {
        src.getServer().leave(p, reason);
        src.sendSuccess(() -> Component.literal("Kicked " + p.getGameProfile().name() + ": " + reason), true);
        return 1;
    }

    private static int setMode(CommandSourceStack src, ServerPlayer p, GameType t) {
        p.gameMode.changeGameModeForPlayer(t);
        String mode = Character.toUpperCase(t.getName().charAt(0)) + t.getName().substring(1) + " Mode";
        if (src.getEntity() == p) {
            src.sendSuccess(() -> Component.literal("Set own game mode to " + mode), true);
        } else {
            p.sendSystemMessage(Component.literal("Your game mode has been updated to " + mode));
            src.sendSuccess(() -> Component.literal("Set " + p.getGameProfile().name() + "'s game mode to " + mode), true);
        }
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a typed command, with or without its leading slash; problems are told to the source in red. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(source, command.startsWith("/") ? command.substring(1) : command);
    }

    public void performCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
