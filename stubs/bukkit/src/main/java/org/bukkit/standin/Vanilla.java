// Stand-in for a Minecraft server's own commands, those remote admin sends: say, tell, kick, ban, pardon,
// whitelist, op, deop, gamemode, tp, time, weather, difficulty, save-all and stop. Operators only, but tell.
// Failures are told in red.
package org.bukkit.standin;

import java.util.Arrays;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public final class Vanilla {
    private Vanilla() {}

    private static boolean fail(CommandSender who, String text) {
        who.sendMessage(Component.text(text, NamedTextColor.RED));
        return false;
    }

    private static boolean ok(Server s, CommandSender who, String text) {
        who.sendMessage(Component.text(text));
        if (!(who instanceof ConsoleCommandSender)) s.getLogger().info("[" + who.getName() + ": " + text + "]");
        return true;
    }

    private static String from(String[] a, int i) { return String.join(" ", Arrays.copyOfRange(a, Math.min(i, a.length), a.length)); }

    /** Runs a vanilla command; null when there is no such command. */
    public static Boolean run(Server s, CommandSender who, String label, String[] a) {
        if (!Arrays.asList("say", "tell", "msg", "kick", "ban", "pardon", "whitelist", "op", "deop", "gamemode", "tp",
                "teleport", "time", "weather", "difficulty", "save-all", "stop").contains(label)) return null;
        if (!label.equals("tell") && !label.equals("msg") && !who.isOp()) {
            return fail(who, "You do not have permission to use this command.");
        }
        try {
            return command(s, who, label, a);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return fail(who, "Incorrect argument for command /" + label);
        }
    }

    private static boolean command(Server s, CommandSender who, String label, String[] a) {
        String name = a.length > 0 ? a[0] : "";
        String lower = name.toLowerCase(Locale.ROOT);
        Player target = a.length > 0 ? s.getPlayerExact(name) : null;
        switch (label) {
            case "say" -> {
                if (a.length == 0) return fail(who, "Usage: /say <message>");
                s.print("everyone <- [" + (who instanceof Player ? who.getName() : "Server") + "] " + from(a, 0));
                return true;
            }
            case "tell", "msg" -> {
                if (target == null) return fail(who, "No player was found");
                target.sendMessage(who.getName() + " whispers to you: " + from(a, 1));
                who.sendMessage("You whisper to " + target.getName() + ": " + from(a, 1));
                return true;
            }
            case "kick" -> {
                if (target == null) return fail(who, "No player was found");
                String reason = a.length > 1 ? from(a, 1) : "Kicked by an operator";
                s.kick(target, reason);
                return ok(s, who, "Kicked " + target.getName() + ": " + reason);
            }
            case "ban" -> {
                if (!s.banned.add(lower)) return fail(who, "Nothing changed. The player is already banned");
                String reason = a.length > 1 ? from(a, 1) : "Banned by an operator";
                if (target != null) s.kick(target, "You are banned from this server: " + reason);
                return ok(s, who, "Banned " + name + ": " + reason);
            }
            case "pardon" -> {
                if (!s.banned.remove(lower)) return fail(who, "Nothing changed. The player isn't banned");
                return ok(s, who, "Unbanned " + name);
            }
            case "whitelist" -> {
                switch (name) {
                    case "on", "off" -> {
                        s.whitelistOn = name.equals("on");
                        return ok(s, who, "The whitelist is now turned " + name);
                    }
                    case "list" -> {
                        return ok(s, who, "There are " + s.whitelist.size() + " whitelisted player(s): "
                                + String.join(", ", new java.util.TreeSet<>(s.whitelist)));
                    }
                    case "add", "remove" -> {
                        String who2 = a[1].toLowerCase(Locale.ROOT);
                        boolean changed = name.equals("add") ? s.whitelist.add(who2) : s.whitelist.remove(who2);
                        if (!changed) return fail(who, "Nothing changed. The player " + (name.equals("add") ? "is already" : "isn't") + " whitelisted");
                        return ok(s, who, (name.equals("add") ? "Added " : "Removed ") + a[1] + (name.equals("add") ? " to" : " from") + " the whitelist");
                    }
                    default -> {
                        return fail(who, "Usage: /whitelist <on|off|list|add|remove>");
                    }
                }
            }
            case "op", "deop" -> {
                boolean op = label.equals("op");
                if (!s.setOp(name, op)) return fail(who, "Nothing changed. The player " + (op ? "already is" : "is not") + " an operator");
                if (target != null) target.sendMessage(op ? "You are now op!" : "You are no longer op!");
                return ok(s, who, (op ? "Made " : "Made ") + name + (op ? " a server operator" : " no longer a server operator"));
            }
            case "gamemode" -> {
                GameMode mode = GameMode.valueOf(a[0].toUpperCase(Locale.ROOT));
                Player p = a.length > 1 ? s.getPlayerExact(a[1]) : who instanceof Player me ? me : null;
                if (p == null) return fail(who, "No player was found");
                p.setGameMode(mode);
                p.sendMessage("Your game mode has been updated to " + a[0].toLowerCase(Locale.ROOT));
                return ok(s, who, "Set " + p.getName() + "'s game mode to " + a[0].toLowerCase(Locale.ROOT));
            }
            // Unlike vanilla, the first argument is always the player to move. The one-argument
            // form `/tp <destination>` fails with the incorrect-argument message because a[1] is
            // missing, and `/tp 1 2 3` looks for a player named 1. Coordinates must be plain
            // numbers, since `~` makes parseDouble throw.
            case "tp", "teleport" -> {
                if (target == null) return fail(who, "No player was found");
                Location to;
                if (a.length == 2) {
                    Player dest = s.getPlayerExact(a[1]);
                    if (dest == null) return fail(who, "No player was found");
                    to = dest.getLocation();
                } else {
                    to = new Location(target.getWorld(), Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                }
                target.teleport(to);
                s.keepChunksLoaded();
                return ok(s, who, "Teleported " + target.getName() + " to " + to);
            }
            // Only `time set` is handled; vanilla's `time add` and `time query` get the usage
            // message here.
            case "time" -> {
                if (!name.equals("set")) return fail(who, "Usage: /time set <value>");
                long t = switch (a[1]) {
                    case "day" -> 1000;
                    case "noon" -> 6000;
                    case "night" -> 13000;
                    case "midnight" -> 18000;
                    default -> Long.parseLong(a[1]);
                };
                for (World w : s.getWorlds()) w.setTime(t);
                return ok(s, who, "Set the time to " + t);
            }
            case "weather" -> {
                if (!Arrays.asList("clear", "rain", "thunder").contains(name)) return fail(who, "Usage: /weather <clear|rain|thunder>");
                s.getWorlds().get(0).setWeather(name);
                return ok(s, who, "Set the weather to " + name);
            }
            // With no argument, vanilla reports the current difficulty; here name is empty, so the
            // usage message is sent.
            case "difficulty" -> {
                if (!Arrays.asList("peaceful", "easy", "normal", "hard").contains(name)) return fail(who, "Usage: /difficulty <peaceful|easy|normal|hard>");
                if (name.equals(s.difficulty)) return fail(who, "The difficulty did not change; it is already set to " + name);
                s.difficulty = name;
                return ok(s, who, "The difficulty has been set to " + name);
            }
            case "save-all" -> {
                for (Player p : s.getOnlinePlayers()) s.saveStats(p);
                return ok(s, who, "Saved the game");
            }
            default -> {
                ok(s, who, "Stopping the server");
                s.shutdown();
                return true;
            }
        }
    }
}
