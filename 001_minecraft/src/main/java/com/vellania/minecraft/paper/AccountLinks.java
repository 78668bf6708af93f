package com.vellania.minecraft.paper;

import com.vellania.minecraft.ClientHello;
import com.vellania.minecraft.LinkOffer;
import com.vellania.minecraft.ModPresence;
import com.vellania.minecraft.PlayerInfo;
import com.vellania.minecraft.ServerNotice;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Carries the link handshake over plugin channels: link offers to the players they
 * are for, the connected guild to the mod, and the mod's hello back. Bedrock
 * players are skipped, and a hello from one is ignored.
 */
final class AccountLinks implements Listener {

  /**
   * Server -> client: a link offer for one player.
   */
  static final String LINK = "vellania:link";
  /** Client -> server: the mod saying hello. */
  static final String HELLO = "vellania:hello";
  /** Server -> client: the connected guild, once it is known. */
  static final String SERVER = "vellania:server";

  private final JavaPlugin plugin;
  private final String serverName;
  private final ModPresence mods = new ModPresence();
  private final PaperBridge.FloodgateLookup floodgate = new PaperBridge.FloodgateLookup();
  private final ServerNotice notice = new ServerNotice();
  /**
   * Volatile because guild() may run on another thread than the main-thread tasks that read it.
   */
  private volatile String guild;

  AccountLinks(JavaPlugin plugin, String serverName) {
    this.plugin = plugin;
    this.serverName = serverName;
    plugin
        .getServer()
        .getMessenger()
        .registerOutgoingPluginChannel(plugin, LINK);
    plugin
        .getServer()
        .getMessenger()
        .registerOutgoingPluginChannel(plugin, SERVER);
    plugin
        .getServer()
        .getMessenger()
        .registerIncomingPluginChannel(
            plugin,
            HELLO,
            (channel, player, message) -> {
              // At most 256 characters. A payload that is not exactly one encoded string is
              // dropped.
              String text = decode(message, 256);
              ClientHello h = text == null ? null : ClientHello.parse(text);
              if (h != null && !floodgate.isBedrock(player.getUniqueId())) {
                mods.hello(player.getUniqueId(), h);
                // Now that the mod is known, tell this player the guild on the main thread.
                plugin
                    .getServer()
                    .getScheduler()
                    .runTask(plugin, () -> tellServer(player));
              }
            });
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
  }

  /** Which mods an online player has; {@code null} for a bad id or a player not online. */
  ModPresence.Facts facts(PlayerInfo info) {
    UUID id;
    try {
      id = UUID.fromString(info.uuid());
    } catch (IllegalArgumentException e) {
      return null;
    }
    Player p = plugin.getServer().getPlayer(id);
    if (p == null) {
      return null;
    }
    // A Bedrock player has no mod.
    if (floodgate.isBedrock(id)) {
      return new ModPresence.Facts(false, "", false, false);
    }
    Set<String> ch = p.getListeningPluginChannels();
    // The hello may have arrived before the guild was known; say the guild again here.
    tellServer(p);
    return mods.facts(id, ch.contains(CamHint.CHANNEL), ch.contains(LINK));
  }

  /** The connected server's guild. */
  void guild(String g) {
    guild = g;
    // Scheduling a task on a disabled plugin throws.
    if (!plugin.isEnabled()) {
      return;
    }
    // Players already online learn the guild too, on the main thread.
    plugin
        .getServer()
        .getScheduler()
        .runTask(
            plugin,
            () -> {
              for (Player p : plugin.getServer().getOnlinePlayers()) {
                tellServer(p);
              }
            });
  }

  private void tellServer(Player p) {
    // Read once, so the null check and the send use the same guild.
    String g = guild;
    if (g == null
        || p == null
        || !p.isOnline()
        || floodgate.isBedrock(p.getUniqueId())
        || !p.getListeningPluginChannels().contains(SERVER)) {
      return;
    }
    // Once per player and guild.
    if (notice.claim(p.getUniqueId(), g)) {
      p.sendPluginMessage(plugin, SERVER, CamShoot.encode(ServerNotice.payload(g)));
    }
  }

  /** Puts the codes the engine issued in front of the players they are for. */
  void offer(List<LinkOffer> offers) {
    // Scheduling a task on a disabled plugin throws.
    if (!plugin.isEnabled()) {
      return;
    }
    plugin
        .getServer()
        .getScheduler()
        .runTask(
            plugin,
            () -> {
              for (LinkOffer o : offers) {
                Player p;
                try {
                  // A malformed player id skips only that offer.
                  p = plugin.getServer().getPlayer(UUID.fromString(o.player()));
                } catch (IllegalArgumentException e) {
                  continue;
                }
                // An offer for a player who is offline, on Bedrock or not listening on LINK is
                // dropped and not tried again.
                if (p == null
                    || floodgate.isBedrock(p.getUniqueId())
                    || !p.getListeningPluginChannels().contains(LINK)) {
                  continue;
                }
                p.sendPluginMessage(plugin, LINK, CamShoot.encode(o.payload(serverName)));
              }
            });
  }

  // Forgotten when the session ends.
  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent e) {
    // MONITOR handlers run after all other priorities, so other handlers of this event still see
    // the entries.
    mods.forget(e.getPlayer().getUniqueId());
    notice.forget(e.getPlayer().getUniqueId());
  }

  /**
   * Reads a string off the wire: a varint length, then that many bytes of UTF-8,
   * and nothing after. A length past {@code max * 3} bytes or text longer than
   * {@code max} is refused. Anything not well-formed is {@code null}.
   */
  static String decode(byte[] b, int max) {
    if (b == null) {
      return null;
    }
    // The varint is read in full, up to five bytes.
    int n = 0;
    // Seven bits per byte, low bits first, with the high bit meaning more to come. Shifts 0 to 28
    // allow five bytes. Bits from a fifth byte that land in the sign make n negative, which the
    // check below refuses.
    for (int i = 0, shift = 0; i < b.length && shift <= 28; shift += 7) {
      int v = b[i++] & 0xFF;
      n |= (v & 0x7F) << shift;
      if ((v & 0x80) != 0) {
        continue;
      }
      // The length must end exactly at the end of the array, so trailing or missing bytes are
      // refused. With max 256 the byte limit is 768, three bytes per character.
      if (n < 0 || n > max * 3 || i + n != b.length) {
        return null;
      }
      String s = new String(b, i, n, StandardCharsets.UTF_8);
      // The length counts UTF-16 units, not bytes.
      return s.length() > max ? null : s;
    }
    return null;
  }
}
