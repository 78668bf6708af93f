package com.vellania.minecraft.paper;

import com.vellania.minecraft.Reporter;
import com.vellania.minecraft.voice.VoiceHub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Proximity voice on the server side: sends each player the hub's payload on one plugin
 * channel and takes the player's range choice on another.
 */
final class VoiceService implements Listener {
    /**
     * The channel names must match what the client side listens on and sends.
     */
    static final String VOICE = "vellania:voice";
    static final String RANGE = "vellania:voice_range";

    private final JavaPlugin plugin;
    private final VoiceHub hub;
    private final PaperBridge.FloodgateLookup floodgate = new PaperBridge.FloodgateLookup();

    VoiceService(JavaPlugin plugin, VoiceHub hub) {
        this.plugin = plugin;
        this.hub = hub;

        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, VOICE);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, RANGE, (channel, player, message) -> {
            // Nothing is passed to the hub when decoding gives null.
            final String text = AccountLinks.decode(message, 16);
            if (text != null) hub.pick(player.getUniqueId(), text);
        });
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Players already online (after a reload) get no join event.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            hub.join(p.getUniqueId());
        }
        // First run after one second, then every two ticks.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 20L, 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        hub.join(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        hub.quit(e.getPlayer().getUniqueId());
    }

    /**
     * Entries are matched by reference, so only the same String instance hits. An equal but newly
     * built string is encoded again.
     */
    private final IdentityHashMap<String, byte[]> encoded = new IdentityHashMap<>();

    /** Every two ticks, sends each online player the payload the hub says is due. */
    private void tick() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // Bedrock players cannot run the mod.
            final boolean listens = p.getListeningPluginChannels().contains(VOICE) && !floodgate.isBedrock(p.getUniqueId());
            // A Supplier, so the sort is done only when the hub asks for it.
            final String payload = hub.due(p.getUniqueId(), listens, () -> nearestFirst(p));
            if (payload != null) send(p, payload);
        }
    }

    // Encoded payloads are cached by string identity, and the cache is cleared when it fills up.
    private void send(Player p, String payload) {
        var bytes = encoded.get(payload);
        if (bytes == null) {
            // At most 8 entries are kept. The whole cache is dropped rather than evicting one
            // entry.
            if (encoded.size() >= 8) encoded.clear();
            bytes = CamShoot.encode(payload);
            encoded.put(payload, bytes);
        }
        // Bukkit's plugin message limit is 32766 bytes. Larger payloads are not sent at all.
        if (bytes.length <= 32766) {
            p.sendPluginMessage(plugin, VOICE, bytes);
        }
    }

    /** All online players, nearest first; players in another world count as farthest. */
    private List<UUID> nearestFirst(Player me) {
        final Location here = me.getLocation();
        final List<? extends Player> all = new ArrayList<>(plugin.getServer().getOnlinePlayers());
        final int n = all.size();
        final double[] distances = new double[n];
        final Integer[] order = new Integer[n];
        // A Location with no world, filled in turn by getLocation(scratch).
        final Location scratch = new Location(null, 0, 0, 0);
        for (int i = 0; i < n; i++) {
            // Reuses one Location for every player.
            final Location loc = all.get(i).getLocation(scratch);
            // The player's own entry is at distance 0 and comes first. Players in other worlds
            // share MAX_VALUE.
            distances[i] = loc.getWorld() != null && loc.getWorld().equals(here.getWorld())
                    ? loc.distanceSquared(here) : Double.MAX_VALUE;
            order[i] = i;
        }
        // Sorting an object array is stable, so ties keep the order of the online list.
        Arrays.sort(order, Comparator.comparingDouble(index -> distances[index]));
        final List<UUID> out = new ArrayList<>(n);
        for (Integer i : order) out.add(all.get(i).getUniqueId());
        return out;
    }

    /** A stop or restart from the console turns voice off for everyone first. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent e) {
        // This runs before the stop command does, so clients hear voice is off while still
        // connected.
        if (stops(e.getCommand())) close();
    }

    /** A stop or restart from a player who may run it turns voice off for everyone first. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        // Without the permission the command is refused and the server keeps running.
        if (stops(e.getMessage()) && (e.getPlayer().hasPermission("minecraft.command.stop")
                || e.getPlayer().hasPermission("bukkit.command.restart"))) close();
    }

    /**
     * Whether a command line is {@code stop} or {@code restart}, ignoring case, a leading slash,
     * any arguments and a namespace prefix.
     */
    static boolean stops(String line) {
        if (line == null) return false;
        String c = line.trim().toLowerCase(Locale.ROOT);
        // Only one leading slash is removed.
        if (c.startsWith("/")) c = c.substring(1);
        final int sp = c.indexOf(' ');
        if (sp >= 0) c = c.substring(0, sp);
        // Without a colon, indexOf gives -1 and the whole word is kept. For example
        // "/Minecraft:STOP now" gives "stop".
        c = c.substring(c.indexOf(':') + 1);
        return c.equals("stop") || c.equals("restart");
    }

    /** Tells every player the hub had turned on that voice is off, then forgets them. */
    void close() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // Only players the hub told voice was on, and who still listen on the channel, get the
            // off message.
            if (hub.toldOn(p.getUniqueId()) && p.getListeningPluginChannels().contains(VOICE)) {
                try { p.sendPluginMessage(plugin, VOICE, CamShoot.encode(VoiceHub.OFF)); }
                catch (RuntimeException ignored) {} // gone already
            }
        }
        // The hub's record is cleared after every message has been sent.
        hub.forgetTold();
    }

    /** The hub's warning for a status report, as of now. */
    String reportWarning(Reporter.Status s) {
        return hub.reportWarning(s, System.currentTimeMillis());
    }

    String statusLine() {
        return hub.statusLine();
    }

    /** The voice command: players toggle it for themselves, other senders are refused. */
    boolean command(CommandSender sender, String[] args) {
        if (sender instanceof Player p) {
            // Only the first argument is used. With no argument the hub gets an empty string.
            for (String line : hub.command(p.getUniqueId(), args.length == 0 ? "" : args[0])) {
                p.sendMessage(line);
            }
        } else {
            sender.sendMessage("Only players can turn proximity voice on or off for themselves.");
        }
        // Always true, so Bukkit never prints the usage text.
        return true;
    }
}
