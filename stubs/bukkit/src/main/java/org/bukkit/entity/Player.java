// Stand-in for the Bukkit API: an online player, its inventory and open screen, and the client's side of
// the plugin channels. Everything the player is told is printed as "NAME <- ...".
package org.bukkit.entity;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class Player implements CommandSender, InventoryHolder {
    private final Server server;
    private final String name;
    private final UUID id;
    private final Location location;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView own = new InventoryView(new Inventory(this, 0, "Crafting"), inventory);
    private volatile boolean online = true;
    private volatile boolean modded;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean dead;
    private InventoryView view;
    private ItemStack cursor;
    private String shown;
    /** Stand-in only: the counts the game keeps in its stats file. */
    public final Map<String, Long> stats = new LinkedHashMap<>();
    public final long joinedAt = System.currentTimeMillis();

    public Player(Server server, String name, Location at) {
        this.server = server;
        this.name = name;
        // An offline-mode server's id: derived from the name.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = at.clone();
    }

    @Override public Server getServer() { return server; }

    @Override public String getName() { return name; }

    public UUID getUniqueId() { return id; }

    public Location getLocation() { return location.clone(); }

    public Location getLocation(Location into) { return into == null ? getLocation() : into.set(location); }

    public World getWorld() { return location.getWorld(); }

    /** Stand-in only: moves the player without any event. */
    public void teleport(Location to) { location.set(to); }

    public boolean isOnline() { return online; }

    /** Stand-in only: the player is gone. */
    public void setOffline() { online = false; }

    @Override public boolean isOp() { return server.isOp(name); }

    public GameMode getGameMode() { return gameMode; }

    /**
     * Sets the mode at once; Bukkit first fires a cancellable PlayerGameModeChangeEvent.
     */
    public void setGameMode(GameMode mode) { gameMode = mode; }

    public boolean isDead() { return dead; }

    /** Stand-in only: dying and respawning. */
    public void setDead(boolean dead) { this.dead = dead; }

    /** The textures address the skin host gives this name. */
    public PlayerProfile getPlayerProfile() {
        try {
            // Every name gets a skin address here, built from a SHA-256 of the name; in Bukkit the
            // address is the player's actual skin texture and may be absent.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            return new PlayerProfile(new PlayerTextures(new URL("http://textures.minecraft.net/texture/" + HexFormat.of().formatHex(h))));
        } catch (NoSuchAlgorithmException | MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── messages ───────────────────────────────────────────────────────────

    @Override public void sendMessage(String message) { server.print(name + " <- " + Server.plain(message)); }

    @Override public void sendMessage(Component message) { server.print(name + " <- " + Server.plain(message)); }

    public Spigot spigot() { return new Spigot(); }

    /** Spigot's chat components. */
    public final class Spigot {
        public void sendMessage(BaseComponent... components) { server.print(name + " <- " + Server.plain(components)); }
    }

    // ── plugin channels ────────────────────────────────────────────────────

    /** A client counts as listening on every channel in use once any payload has come from it. */
    public Set<String> getListeningPluginChannels() { return modded ? server.getMessenger().channels() : Set.of(); }

    /** Stand-in only: a payload from this player's client. */
    public void receivePayload(String channel, byte[] message) {
        modded = true;
        server.getMessenger().deliver(this, channel, message);
    }

    public void sendPluginMessage(Plugin plugin, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(plugin, channel)) {
            // Throws IllegalArgumentException here; Bukkit throws ChannelNotRegisteredException
            // for an unregistered channel.
            throw new IllegalArgumentException("Attempted to send a plugin message on unregistered channel " + channel);
        }
        if (getListeningPluginChannels().contains(channel)) {
            server.print(name + " <- payload " + channel + " " + Server.payloadText(message));
        }
    }

    // ── inventory and screens ──────────────────────────────────────────────

    @Override public PlayerInventory getInventory() { return inventory; }

    public InventoryView getOpenInventory() { return view == null ? own : view; }

    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired, so opening can't be cancelled; Bukkit calls it first and
        // returns null when a listener cancels.
        closeInventory();
        view = new InventoryView(top, inventory);
        return view;
    }

    public void closeInventory() {
        if (view == null) return;
        InventoryView was = view;
        server.getPluginManager().callEvent(new InventoryCloseEvent(was, this));
        if (view == was) view = null;
        if (cursor != null) {
            for (ItemStack left : inventory.addItem(cursor).values()) getWorld().dropItem(getLocation(), left);
            cursor = null;
        }
    }

    /**
     * Stand-in only: a click on a raw slot of the open screen (or the player's own inventory). The click
     * event comes first; unless it is cancelled the click is then applied with the cursor as a player's
     * client would.
     */
    public void click(int raw, ClickType type) {
        InventoryView v = getOpenInventory();
        Inventory in = v.getInventory(raw);
        if (in == null) {
            sendMessage("(no slot " + raw + " here)");
            return;
        }
        int slot = v.convertSlot(raw);
        ItemStack cur = in.getItem(slot);
        InventoryAction act = action(type, cur);
        InventoryClickEvent e = new InventoryClickEvent(v, this, raw, type, act);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled() || act == InventoryAction.NOTHING) return;
        cur = in.getItem(slot);
        switch (act) {
            case PICKUP_ALL -> { cursor = cur; in.setItem(slot, null); }
            case PICKUP_HALF -> {
                int take = (cur.getAmount() + 1) / 2;
                cursor = cur.clone();
                cursor.setAmount(take);
                cur.setAmount(cur.getAmount() - take);
                if (cur.getAmount() == 0) in.setItem(slot, null);
            }
            case PLACE_ALL, PLACE_SOME -> {
                if (cur == null) { in.setItem(slot, cursor); cursor = null; return; }
                int move = Math.min(cur.getMaxStackSize() - cur.getAmount(), cursor.getAmount());
                cur.setAmount(cur.getAmount() + move);
                cursor.setAmount(cursor.getAmount() - move);
                if (cursor.getAmount() == 0) cursor = null;
            }
            case PLACE_ONE -> {
                ItemStack one = cursor.clone();
                one.setAmount(1);
                if (cur == null) in.setItem(slot, one);
                else cur.setAmount(cur.getAmount() + 1);
                cursor.setAmount(cursor.getAmount() - 1);
                if (cursor.getAmount() == 0) cursor = null;
            }
            case SWAP_WITH_CURSOR -> { in.setItem(slot, cursor); cursor = cur; }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = in == v.getTopInventory() ? v.getBottomInventory() : v.getTopInventory();
                Map<Integer, ItemStack> left = other.addItem(cur);
                in.setItem(slot, left.isEmpty() ? null : left.get(0));
            }
            default -> { }
        }
    }

    private InventoryAction action(ClickType type, ItemStack cur) {
        // Only RIGHT and the two shift types get their own handling; every other ClickType, such
        // as DOUBLE_CLICK or DROP, is worked out as a left click, where Bukkit would collect to
        // the cursor, drop or swap instead.
        boolean shift = type == ClickType.SHIFT_LEFT || type == ClickType.SHIFT_RIGHT;
        if (shift) return cur == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        boolean right = type == ClickType.RIGHT;
        if (cursor == null) {
            return cur == null ? InventoryAction.NOTHING : right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (cur == null) return right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        if (!cur.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
        int room = cur.getMaxStackSize() - cur.getAmount();
        if (room <= 0) return InventoryAction.NOTHING;
        return right ? InventoryAction.PLACE_ONE : room >= cursor.getAmount() ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    /** Stand-in only: prints the open screen, the inventory and the cursor when they changed since last time. */
    public void showChanges() {
        StringBuilder b = new StringBuilder();
        if (view != null) b.append(name).append(" <- screen \"").append(Server.plain(view.getTopInventory().getTitle()))
                .append("\": ").append(Server.slots(view.getTopInventory())).append('\n');
        b.append(name).append(" <- inventory: ").append(Server.slots(inventory));
        if (cursor != null) b.append('\n').append(name).append(" <- cursor: ").append(Server.plain(cursor.toString()));
        String now = b.toString();
        if (shown == null) shown = now; // nothing to tell about a fresh player
        if (now.equals(shown)) return;
        String[] before = shown.split("\n");
        shown = now;
        for (String line : now.split("\n")) if (!java.util.Arrays.asList(before).contains(line)) server.print(line);
    }
}
