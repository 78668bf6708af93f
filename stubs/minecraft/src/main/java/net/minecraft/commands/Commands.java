// Stand-in for Minecraft: the server's command dispatcher, the built-in commands remote admin sends, and running
// a typed command.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.GameType;

public class Commands {
    /** Which kind of server the commands are for. */
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * A dedicated server's built-in commands: op, deop, list, say, tell, kick, gamemode, ban, pardon, whitelist,
     * tp, time set, weather, difficulty, save-all and stop.
     */
    public Commands() {
        // Minecraft's constructor takes a CommandSelection and a CommandBuildContext and registers
        // many more commands; this one takes neither. Here op takes one plain word, while
        // Minecraft's op takes game profiles, which can name several players.
        dispatcher.register(literal("op").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(argument("targets", StringArgumentType.word()).executes(c -> {
                    String name = StringArgumentType.getString(c, "targets");
                    return changed(c.getSource(), c.getSource().getServer().getPlayerList().op(name),
                            "Nothing changed. The player already is an operator", "Made " + name + " a server operator");
                })));
        dispatcher.register(literal("deop").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(argument("targets", StringArgumentType.word()).executes(c -> {
                    String name = StringArgumentType.getString(c, "targets");
                    return changed(c.getSource(), c.getSource().getServer().getPlayerList().deop(name),
                            "Nothing changed. The player is not an operator", "Made " + name + " no longer a server operator");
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
        // Takes one player and sends a plain message, while Minecraft's tell takes a selector for
        // several players and sends the text as a chat message.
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
        // Kicks one player, while Minecraft's kick takes a selector for several.
        dispatcher.register(literal("kick").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                .then(argument("targets", EntityArgument.player())
                        .executes(c -> kick(c.getSource(), EntityArgument.getPlayer(c, "targets"), "Kicked by an operator"))
                        .then(argument("reason", StringArgumentType.greedyString())
                                .executes(c -> kick(c.getSource(), EntityArgument.getPlayer(c, "targets"),
                                        StringArgumentType.getString(c, "reason"))))));
        var gamemode = literal("gamemode").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
        for (GameType t : GameType.values()) {
            // Each mode targets one player, while Minecraft's gamemode takes a selector for
            // several.
            gamemode.then(literal(t.getName())
                    .executes(c -> setMode(c.getSource(), c.getSource().getPlayerOrException(), t))
                    .then(argument("target", EntityArgument.player())
                            .executes(c -> setMode(c.getSource(), EntityArgument.getPlayer(c, "target"), t))));
        }
        dispatcher.register(gamemode);
        // Takes one word as the name, while Minecraft's ban takes game profiles.
        dispatcher.register(literal("ban").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(argument("targets", StringArgumentType.word())
                        .executes(c -> ban(c.getSource(), StringArgumentType.getString(c, "targets"), "Banned by an operator."))
                        .then(argument("reason", StringArgumentType.greedyString())
                                .executes(c -> ban(c.getSource(), StringArgumentType.getString(c, "targets"),
                                        StringArgumentType.getString(c, "reason"))))));
        dispatcher.register(literal("pardon").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(argument("targets", StringArgumentType.word()).executes(c -> {
                    String name = StringArgumentType.getString(c, "targets");
                    return changed(c.getSource(), c.getSource().getServer().getPlayerList().banned.remove(name.toLowerCase(Locale.ROOT)),
                            "Nothing changed. The player isn't banned", "Unbanned " + name);
                })));
        dispatcher.register(literal("whitelist").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(literal("on").executes(c -> whitelist(c.getSource(), true)))
                .then(literal("off").executes(c -> whitelist(c.getSource(), false)))
                .then(literal("list").executes(c -> {
                    List<String> names = new ArrayList<>(new TreeSet<>(c.getSource().getServer().getPlayerList().whitelist));
                    c.getSource().sendSuccess(() -> Component.literal(names.isEmpty() ? "There are no whitelisted players"
                            : "There are " + names.size() + " whitelisted player(s): " + String.join(", ", names)), false);
                    return names.size();
                }))
                .then(literal("add").then(argument("targets", StringArgumentType.word()).executes(c -> {
                    String name = StringArgumentType.getString(c, "targets");
                    return changed(c.getSource(), c.getSource().getServer().getPlayerList().whitelist.add(name.toLowerCase(Locale.ROOT)),
                            "Player is already whitelisted", "Added " + name + " to the whitelist");
                })))
                .then(literal("remove").then(argument("targets", StringArgumentType.word()).executes(c -> {
                    String name = StringArgumentType.getString(c, "targets");
                    return changed(c.getSource(), c.getSource().getServer().getPlayerList().whitelist.remove(name.toLowerCase(Locale.ROOT)),
                            "Player is not whitelisted", "Removed " + name + " from the whitelist");
                }))));
        dispatcher.register(literal("tp").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(argument("targets", EntityArgument.player())
                        .then(argument("destination", EntityArgument.player()).executes(c -> {
                            // Moves only players onto players, while Minecraft's tp moves any
                            // entities and also takes rotations.
                            ServerPlayer p = EntityArgument.getPlayer(c, "targets"), to = EntityArgument.getPlayer(c, "destination");
                            c.getSource().getServer().moveTo(p, to.level(), to.getX(), to.getY(), to.getZ());
                            c.getSource().sendSuccess(() -> Component.literal("Teleported " + p.getGameProfile().name()
                                    + " to " + to.getGameProfile().name()), true);
                            return 1;
                        }))
                        .then(argument("x", StringArgumentType.word()).then(argument("y", StringArgumentType.word())
                                .then(argument("z", StringArgumentType.word()).executes(c -> {
                                    ServerPlayer p = EntityArgument.getPlayer(c, "targets");
                                    // Takes only plain numbers. A "~" or "^" coordinate, which
                                    // Minecraft's tp accepts, fails here with "Expected a number".
                                    double x = coordinate(StringArgumentType.getString(c, "x")),
                                            y = coordinate(StringArgumentType.getString(c, "y")),
                                            z = coordinate(StringArgumentType.getString(c, "z"));
                                    c.getSource().getServer().moveTo(p, p.level(), x, y, z);
                                    c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                                            "Teleported %s to %f, %f, %f", p.getGameProfile().name(), x, y, z)), true);
                                    return 1;
                                }))))));
        var set = literal("set");
        for (var e : Map.of("day", 1000, "noon", 6000, "night", 13000, "midnight", 18000).entrySet()) {
            set.then(literal(e.getKey()).executes(c -> setTime(c.getSource(), e.getValue())));
        }
        // Takes only whole ticks, while Minecraft's time argument also takes d, s and t units.
        // Minecraft also has "time add" and "time query", which are not registered here.
        set.then(argument("time", IntegerArgumentType.integer(0))
                .executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time"))));
        dispatcher.register(literal("time").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)).then(set));
        var weather = literal("weather").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
        for (String w : List.of("clear", "rain", "thunder")) {
            // Records only the weather name, while Minecraft also sets rain and thunder timers and
            // takes an optional duration.
            weather.then(literal(w).executes(c -> {
                c.getSource().getServer().overworld().weather = w;
                c.getSource().sendSuccess(() -> Component.literal("Set the weather to "
                        + (w.equals("thunder") ? "rain & thunder" : w)), true);
                return 1;
            }));
        }
        dispatcher.register(weather);
        // No bare "difficulty" is registered, while in Minecraft it reports the current
        // difficulty.
        var difficulty = literal("difficulty").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
        for (String d : List.of("peaceful", "easy", "normal", "hard")) {
            difficulty.then(literal(d).executes(c -> {
                String name = Character.toUpperCase(d.charAt(0)) + d.substring(1);
                boolean changed = !d.equals(c.getSource().getServer().difficulty);
                c.getSource().getServer().difficulty = d;
                return changed(c.getSource(), changed, "The difficulty did not change; it is already set to " + name,
                        "The difficulty has been set to " + name);
            }));
        }
        dispatcher.register(difficulty);
        dispatcher.register(literal("save-all").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_OWNER))
                .executes(Commands::saveAll).then(literal("flush").executes(Commands::saveAll)));
        dispatcher.register(literal("stop").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_OWNER))
                .executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
                    c.getSource().getServer().halt(false);
                    return 1;
                }));
    }

    private static int ban(CommandSourceStack src, String name, String reason) {
        PlayerList list = src.getServer().getPlayerList();
        // Keeps only the lowercased name, so the reason shows up only in the feedback. Minecraft
        // stores a ban entry with its source and reason.
        boolean changed = list.banned.add(name.toLowerCase(Locale.ROOT));
        ServerPlayer online = changed ? list.getPlayerByName(name) : null;
        if (online != null) src.getServer().leave(online, "You are banned from this server.");
        return changed(src, changed, "Nothing changed. The player is already banned", "Banned " + name + ": " + reason);
    }

    private static int whitelist(CommandSourceStack src, boolean on) {
        PlayerList list = src.getServer().getPlayerList();
        String state = on ? "on" : "off";
        boolean changed = list.whitelistOn != on;
        list.whitelistOn = on;
        return changed(src, changed, "Whitelist is already turned " + state, "Whitelist is now turned " + state);
    }

    /** Answers a command that changes a list or a state: the failure when nothing changed, else the success. */
    private static int changed(CommandSourceStack src, boolean changed, String failure, String success) {
        if (!changed) {
            src.sendFailure(Component.literal(failure));
            return 0;
        }
        src.sendSuccess(() -> Component.literal(success), true);
        return 1;
    }

    private static double coordinate(String s) throws CommandSyntaxException {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number, found " + s);
        }
    }

    private static int setTime(CommandSourceStack src, int time) {
        for (ServerLevel l : src.getServer().getAllLevels()) l.setDayTime(time);
        src.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return 1;
    }

    private static int saveAll(CommandContext<CommandSourceStack> c) {
        c.getSource().sendSuccess(() -> Component.literal("Saving the game (this may take a moment!)"), false);
        c.getSource().getServer().saveAll();
        c.getSource().sendSuccess(() -> Component.literal("Saved the game"), true);
        return 1;
    }

    private static int kick(CommandSourceStack src, ServerPlayer p, String reason) {
        src.getServer().leave(p, reason);
        src.sendSuccess(() -> Component.literal("Kicked " + p.getGameProfile().name() + ": " + reason), true);
        return 1;
    }

    private static int setMode(CommandSourceStack src, ServerPlayer p, GameType t) {
        // Reports success even when the player already had this mode, while Minecraft counts only
        // players whose mode changed and returns that count.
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
            // Sends only the exception message, while Minecraft also shows the input near the
            // error with a "here" marker.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            // Adds the exception text to the message, while Minecraft shows it in a hover tooltip.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
