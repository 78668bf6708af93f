// Stand-in for Minecraft: the online players, the operators (kept in ops.txt, one name a line), the ban list
// and the whitelist.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Path opsFile;
    private final Set<String> ops = new TreeSet<>();
    /** Stand-in only: the banned and the whitelisted names, lower case, and whether the whitelist is on. */
    public final Set<String> banned = ConcurrentHashMap.newKeySet();
    public final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    public volatile boolean whitelistOn;

    public PlayerList(MinecraftServer server, Path opsFile) {
        this.server = server;
        this.opsFile = opsFile;
        try {
            if (Files.exists(opsFile)) {
                // Bare lower-cased names, one per line; Minecraft keeps its operators in ops.json,
                // with their ids and permission levels.
                for (String l : Files.readAllLines(opsFile)) if (!l.isBlank()) ops.add(l.trim().toLowerCase(Locale.ROOT));
            }
        } catch (IOException e) {
            server.log("Couldn't read " + opsFile + ": " + e);
        }
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Stand-in: adds a player who joined. */
    public void add(ServerPlayer p) { players.add(p); }

    /** Stand-in: removes a player who left. */
    public void remove(ServerPlayer p) { players.remove(p); }

    /** Tells every online player; overlay lines go to the action bar. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.log(message.getString());
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    /** Why a name may not join (banned, or not on the whitelist while it is on and not an operator), or null. */
    public String refusal(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (banned.contains(n)) return "You are banned from this server.";
        if (whitelistOn && !whitelist.contains(n) && !isOp(n)) return "You are not white-listed on this server!";
        return null;
    }

    public boolean isOp(String name) {
        synchronized (ops) {
            return ops.contains(name.toLowerCase(Locale.ROOT));
        }
    }

    /** True when the player was not an operator before. */
    public boolean op(String name) { return change(name, true); }

    public boolean deop(String name) { return change(name, false); }

    private boolean change(String name, boolean add) {
        synchronized (ops) {
            String n = name.toLowerCase(Locale.ROOT);
            // Only the name set and the file change here; Minecraft's op and deop also send the
            // player their new command permissions.
            if (!(add ? ops.add(n) : ops.remove(n))) return false;
            try {
                Files.write(opsFile, new ArrayList<>(ops));
            } catch (IOException e) {
                server.log("Couldn't save " + opsFile + ": " + e);
            }
            return true;
        }
    }
}
