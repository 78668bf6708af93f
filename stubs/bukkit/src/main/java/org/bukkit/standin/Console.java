// Stand-in for a Bukkit server's console and players: the console vocabulary of the stand-in servers, one
// line at a time. `wait` sleeps the console; `chat` fires the chat event off the main thread; every other
// line runs on the main thread. The game's stats and advancements files are kept under world/.
package org.bukkit.standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.ItemStack;

public final class Console {
    static final String HELP = "Console: join NAME | quit NAME | move NAME X Y Z [overworld|the_nether|the_end] | chat NAME TEXT"
            + " | cmd NAME|console COMMAND | die NAME | advance NAME KEY | give NAME ITEM COUNT"
            + " | click NAME SLOT [left|right|shift] | close NAME | payload NAME CHANNEL TEXT | wait SECONDS | stop";
    private static final Pattern STAT = Pattern.compile("\"(minecraft:[a-z_]+)\"\\s*:\\s*(\\d+)");
    private static final Pattern DONE = Pattern.compile("\"(minecraft:[a-z0-9_/]+)\"\\s*:\\s*\\{\"criteria\"");

    private final Server server;
    private final Map<UUID, Set<String>> advancements = new ConcurrentHashMap<>();

    public Console(Server server) { this.server = server; }

    public void execute(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                case "stop" -> server.shutdown();
                case "chat" -> chat(w[1], rest(line, 2));
                default -> server.onMain(() -> onMain(w, line));
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            server.print(HELP);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The text after the first n words, spaces kept. */
    private static String rest(String line, int n) {
        Matcher m = Pattern.compile("^\\s*(\\S+\\s+){" + n + "}").matcher(line);
        if (!m.find()) throw new IllegalArgumentException("too few words");
        return line.substring(m.end());
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) server.print(name + " is not online.");
        return p;
    }

    private void onMain(String[] w, String line) {
        if (w[0].equals("join")) {
            join(w[1]);
            return;
        }
        if (w[0].equals("cmd") && w[1].equalsIgnoreCase("console")) {
            ServerCommandEvent e = new ServerCommandEvent(server.getConsoleSender(), rest(line, 2));
            server.getPluginManager().callEvent(e);
            if (!e.isCancelled()) server.dispatchCommand(server.getConsoleSender(), e.getCommand());
            return;
        }
        if (!List.of("quit", "move", "cmd", "die", "advance", "give", "click", "close", "payload").contains(w[0])) {
            server.print(HELP);
            return;
        }
        Player p = online(w[1]);
        if (p == null) return;
        switch (w[0]) {
            case "quit" -> quit(p, null);
            case "move" -> {
                String dim = w.length > 5 ? w[5] : "overworld";
                World to = server.getWorld(switch (dim) {
                    case "the_nether", "nether" -> "world_nether";
                    case "the_end", "end" -> "world_the_end";
                    default -> "world";
                });
                p.teleport(new Location(to, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                server.keepChunksLoaded();
                server.getLogger().info(p.getName() + " is at " + p.getLocation());
            }
            case "cmd" -> {
                String command = rest(line, 2);
                PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, "/" + command);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) server.dispatchCommand(p, e.getMessage().substring(1));
            }
            case "die" -> die(p);
            case "advance" -> advance(p, w[2]);
            case "give" -> {
                Material m = Material.matchMaterial(w[2]);
                if (m == null || !m.isItem()) {
                    server.print("No item called " + w[2] + ".");
                    return;
                }
                for (ItemStack left : p.getInventory().addItem(new ItemStack(m, Integer.parseInt(w[3]))).values()) {
                    p.getWorld().dropItem(p.getLocation(), left);
                }
            }
            case "click" -> p.click(Integer.parseInt(w[2]), switch (w.length > 3 ? w[3] : "left") {
                case "right" -> ClickType.RIGHT;
                case "shift" -> ClickType.SHIFT_LEFT;
                case "left" -> ClickType.LEFT;
                default -> throw new IllegalArgumentException(w[3]);
            });
            case "close" -> p.closeInventory();
            case "payload" -> p.receivePayload(w[2], encode(w.length > 3 ? rest(line, 3) : ""));
            default -> server.print(HELP);
        }
    }

    /** A string as a client's payload carries it: its UTF-8 length as a varint, then the bytes. */
    static byte[] encode(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int n = b.length;
        for (; (n & ~0x7F) != 0; n >>>= 7) out.write((n & 0x7F) | 0x80);
        out.write(n);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private void join(String name) {
        if (server.getPlayerExact(name) != null) {
            server.print(name + " is already online.");
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Bans and the whitelist are checked here before any event fires; a real server fires
        // PlayerLoginEvent, and plugins can use it to allow or refuse the join.
        if (server.banned.contains(lower) || (server.whitelistOn && !server.whitelist.contains(lower))) {
            server.print(name + " was refused: " + (server.banned.contains(lower) ? "banned." : "not whitelisted."));
            return;
        }
        Player p = new Player(server, name, server.getWorlds().get(0).getSpawnLocation());
        loadStats(p);
        server.players().add(p);
        server.keepChunksLoaded();
        server.getLogger().info(name + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    /** Stand-in only: the player leaves (a quit, a kick or a ban). */
    public void quit(Player p, String reason) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        p.stats.merge("minecraft:leave_game", 1L, Long::sum);
        saveStats(p);
        server.players().remove(p);
        p.setOffline();
        server.keepChunksLoaded();
        server.getLogger().info(p.getName() + " left the game" + (reason == null ? "" : " (" + reason + ")"));
    }

    private void die(Player p) {
        p.setDead(true);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack it : p.getInventory().getContents()) if (it != null) drops.add(it.clone());
        PlayerDeathEvent e = new PlayerDeathEvent(p, drops, p.getName() + " died", false);
        server.getPluginManager().callEvent(e);
        server.getLogger().info(e.getDeathMessage());
        if (!e.getKeepInventory()) {
            p.getInventory().clear();
            for (ItemStack it : e.getDrops()) p.getWorld().dropItem(p.getLocation(), it);
        }
        p.stats.merge("minecraft:deaths", 1L, Long::sum);
        saveStats(p);
        // Respawned at once, at spawn.
        p.teleport(server.getWorlds().get(0).getSpawnLocation());
        // No PlayerRespawnEvent is fired, unlike a real server when a dead player respawns.
        p.setDead(false);
        server.keepChunksLoaded();
    }

    private void advance(Player p, String key) {
        String id = key.contains(":") ? key : "minecraft:" + key;
        if (!advancements.computeIfAbsent(p.getUniqueId(), k -> new LinkedHashSet<>()).add(id)) {
            server.print(p.getName() + " already has " + id + ".");
            return;
        }
        saveStats(p);
        server.getLogger().info(p.getName() + " has made the advancement " + id);
        int colon = id.indexOf(':');
        server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(p,
                new Advancement(new NamespacedKey(id.substring(0, colon), id.substring(colon + 1)))));
    }

    private void chat(String name, String text) throws InterruptedException {
        Player[] who = new Player[1];
        server.onMain(() -> who[0] = online(name));
        if (who[0] == null) return;
        Set<CommandSender> viewers = new HashSet<>(server.players());
        viewers.add(server.getConsoleSender());
        AsyncChatEvent e = new AsyncChatEvent(who[0], viewers, Component.text(text));
        Thread t = new Thread(() -> server.getPluginManager().callEvent(e), "Async Chat Thread");
        t.start();
        t.join();
        // The original text is printed whatever listeners did to the event's message or viewers;
        // Paper sends the event's message, possibly changed, to its viewers.
        if (!e.isCancelled()) server.print("everyone <- <" + name + "> " + text);
    }

    private Path statsFile(Player p, String kind) {
        return server.getWorlds().get(0).getWorldFolder().toPath().resolve(kind).resolve(p.getUniqueId() + ".json");
    }

    private void loadStats(Player p) {
        try {
            Path f = statsFile(p, "stats");
            if (Files.isRegularFile(f)) {
                Matcher m = STAT.matcher(Files.readString(f));
                while (m.find()) p.stats.put(m.group(1), Long.parseLong(m.group(2)));
            }
            Path a = statsFile(p, "advancements");
            Set<String> done = advancements.computeIfAbsent(p.getUniqueId(), k -> new LinkedHashSet<>());
            if (Files.isRegularFile(a)) {
                Matcher m = DONE.matcher(Files.readString(a));
                while (m.find()) done.add(m.group(1));
            }
        } catch (IOException e) {
            server.getLogger().warning("Could not read the stats of " + p.getName() + ": " + e);
        }
        p.stats.merge("minecraft:play_time", 0L, Long::sum);
    }

    /** Writes the game's stats file (play time in ticks) and advancements file of a player. */
    public void saveStats(Player p) {
        StringBuilder s = new StringBuilder("{\"stats\":{\"minecraft:custom\":{");
        // Play time is the wall-clock time since joining at 50 ms a tick, added to the loaded
        // value at each save (two minutes online adds 2400); the game counts this stat tick by
        // tick.
        long played = (System.currentTimeMillis() - p.joinedAt) / 50;
        p.stats.forEach((k, v) -> s.append('"').append(k).append("\":")
                .append(k.equals("minecraft:play_time") ? v + played : v).append(','));
        s.setLength(s.length() - 1);
        s.append("}},\"DataVersion\":4189}");
        StringBuilder a = new StringBuilder("{");
        for (String id : advancements.getOrDefault(p.getUniqueId(), Set.of())) {
            a.append('"').append(id).append("\":{\"criteria\":{\"done\":\"").append(java.time.Instant.now())
                    .append("\"},\"done\":true},");
        }
        a.append("\"DataVersion\":4189}");
        try {
            Files.writeString(statsFile(p, "stats"), s);
            Files.writeString(statsFile(p, "advancements"), a);
        } catch (IOException e) {
            server.getLogger().warning("Could not save the stats of " + p.getName() + ": " + e);
        }
    }
}
