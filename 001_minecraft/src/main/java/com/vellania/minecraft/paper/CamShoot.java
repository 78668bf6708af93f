package com.vellania.minecraft.paper;

import com.vellania.minecraft.CamRefresh;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Sends VellaNia's "take a screenshot" message to capable clients. */
final class CamShoot {

  /**
   * Clients that listen on this channel are the only ones sent a screenshot ask.
   */
  static final String CHANNEL = "vellania:cam_shoot";

  private final JavaPlugin plugin;

  CamShoot(JavaPlugin plugin) {
    this.plugin = plugin;
    plugin
        .getServer()
        .getMessenger()
        .registerOutgoingPluginChannel(plugin, CHANNEL);
  }

  /**
   * Puts asks on the wire: one for each asked player that is online and listens
   * on the channel.
   *
   * <p>Runs on the main thread: Bukkit is not thread-safe for the plugin messenger.
   */
  void ask(List<CamRefresh> asked) {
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
              for (CamRefresh r : asked) {
                Player p;
                try {
                  p = plugin.getServer().getPlayer(UUID.fromString(r.player()));
                } catch (IllegalArgumentException e) {
                  continue;
                }
                if (p != null
                    && p.getListeningPluginChannels().contains(CHANNEL)) {
                  p.sendPluginMessage(plugin, CHANNEL, encode(r.view()));
                }
              }
            });
  }

  /** Encodes a plugin message value: the length as a varint, then the string's UTF-8. */
  static byte[] encode(String s) {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    // Five extra bytes, room for the longest varint of an int length.
    ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + 5);
    int n;
    // The unsigned shift drives n to zero, so the loop ends. For example, a 300-byte string gets
    // the prefix 0xAC 0x02.
    for (n = b.length; (n & ~0x7f) != 0; n >>>= 7) {
      out.write((n & 0x7f) | 0x80);
    }
    out.write(n);
    out.write(b, 0, b.length);
    return out.toByteArray();
  }
}
