package com.vellania.minecraft.paper;

import com.vellania.minecraft.CamHints;

import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tells a Java player who has no mod where to get one: a single chat line with a
 * link, at most as often as the reminder period allows.
 */
final class CamHint implements Listener {

  /**
   * A client listening on this channel counts as having the mod.
   */
  static final String CHANNEL = "vellania:cam";

  /** Ten seconds after join: late enough for a mod to have announced itself. */
  private static final long DELAY_TICKS = 200L;

  private final JavaPlugin plugin;
  private final PaperBridge.FloodgateLookup floodgate = new PaperBridge.FloodgateLookup();
  /** Who was told, kept in cam-hint.txt. */
  private final CamHints told;

  CamHint(JavaPlugin plugin, int remindDays) {
    this.plugin = plugin;
    this.told =
        new CamHints(
            plugin.getDataFolder().toPath().resolve("cam-hint.txt"),
            remindDays,
            System::currentTimeMillis,
            msg -> plugin.getLogger().warning(msg));
    // Payload ignored — this is how a player with a mod is known from one without.
    plugin
        .getServer()
        .getMessenger()
        .registerIncomingPluginChannel(plugin, CHANNEL, (channel, player, message) -> {});
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
  }

  /** Whether this client has VellaNia's mod. */
  static boolean hasMod(Player p) {
    return p.getListeningPluginChannels().contains(CHANNEL);
  }

  /** Online Java players holding the mod, and all online Java players. */
  int[] count() {
    int have = 0;
    int java = 0;
    for (Player p : plugin.getServer().getOnlinePlayers()) {
      if (floodgate.isBedrock(p.getUniqueId())) {
        continue;
      }
      java++;
      if (hasMod(p)) {
        have++;
      }
    }
    // Index 0 is the mod holders and index 1 is all Java players, for example {2, 5}.
    return new int[] {have, java};
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent e) {
    UUID id = e.getPlayer().getUniqueId();
    // The claim is in memory; the file is saved off the main thread, so no login
    // waits on a disk.
    plugin
        .getServer()
        .getScheduler()
        .runTaskLater(
            plugin,
            () -> {
              // The player is looked up again by id, because they may have left during the delay.
              Player p = plugin.getServer().getPlayer(id);
              if (p == null
                  || hasMod(p)
                  || floodgate.isBedrock(id)
                  || !told.claim(id)) {
                return;
              }
              p.spigot().sendMessage(line());
              // The file is written only after a new claim, and off the main thread.
              plugin.getServer().getScheduler().runTaskAsynchronously(plugin, told::save);
            },
            DELAY_TICKS);
  }

  private static BaseComponent[] line() {
    TextComponent link = new TextComponent(CamHints.LINK_TEXT);
    link.setColor(ChatColor.AQUA);
    link.setUnderlined(true);
    link.setClickEvent(
        new ClickEvent(
            ClickEvent.Action.OPEN_URL, CamHints.URL));
    link.setHoverEvent(
        new HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            new Content[] {new Text(CamHints.HOVER)}));
    return new ComponentBuilder(CamHints.PREFIX)
        .color(ChatColor.GREEN)
        .append(CamHints.TEXT)
        .color(ChatColor.WHITE)
        .append(link)
        .create();
  }

  /** Saved on the way down. */
  void close() {
    // Runs on the calling thread and waits for the disk.
    told.save();
  }
}
