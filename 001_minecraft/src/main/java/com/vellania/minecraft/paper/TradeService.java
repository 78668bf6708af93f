/*
 * Runs a two-player item trade in a pair of 54-slot chest screens, one screen per player, with
 * TradeManager holding the request, ready and countdown state. A /trade request that is accepted
 * opens both screens, and the trades map links both player UUIDs to one shared Trade. Clicks and
 * drags are checked at once and read back a tick later by sync, which pushes offer changes to the
 * session and redraws both screens. A repeating tick cancels trades whose players left, became
 * ineligible or moved apart, and completes or times out sessions the manager reports as due. Every
 * exit goes through complete or cancel, and the finishing flag makes sure each one runs only once.
 */
package com.vellania.minecraft.paper;

import com.vellania.minecraft.LiveSettings;
import com.vellania.minecraft.Reporter;
import com.vellania.minecraft.trade.TradeManager;
import com.vellania.minecraft.trade.TradeSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Player-to-player trading through a chest screen. {@link TradeManager} keeps track of
 * requests, ready marks and the countdown, while this class runs the screens and moves
 * the items.
 *
 * <p>Each player sees a 6x9 screen from their own point of view. The left four columns
 * of the top four rows hold their own offer and the right four show the other player's
 * offer.</p>
 */
final class TradeService implements Listener, CommandExecutor, TabCompleter {

    /**
     * Six rows of nine columns, so raw slots 0 to 53 belong to the top screen and anything from 54
     * up is the player's own inventory.
     */
    static final int SIZE = 6 * 9;
    /**
     * Slot 45 is the first column of the bottom row, slot 49 its middle and slot 53 its last
     * column, all outside the 0-35 trading area.
     */
    static final int SLOT_CANCEL = 5 * 9;       // bottom-left
    static final int SLOT_STATUS = 5 * 9 + 4;   // centre: countdown or the other side
    static final int SLOT_READY = 5 * 9 + 8;    // bottom-right

    private static final String PREFIX = "§8[§aTrade§8]§r ";

    /** Left four columns of a row are mine, right four are theirs. The fifth column is a divider. */
    private static boolean own(int slot) {
        // Slot 12 is row 1, column 3, so it is mine. Slot 13 is column 4, the divider, and is in
        // neither area. Slot 36 and above are the button row.
        return slot >= 0 && slot < 36 && (slot % 9) < 4;
    }

    private static boolean theirs(int slot) {
        // Columns 5 to 8 of the top four rows are a read-only mirror of the other player's offer.
        return slot >= 0 && slot < 36 && (slot % 9) > 4;
    }

    /** My slots in the top four rows, in order. Sixteen slots, so sixteen stacks. */
    private static List<Integer> ownSlots() {
        // Walks the rows in order, so the result is 0,1,2,3,9,10,11,12,18,...,30. Index i of this
        // list is index i of every offer array.
        List<Integer> out = new ArrayList<>();
        for (int s = 0; s < 36; s++) {
            if (own(s)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Shared by read, intoOffer, complete, cancel and onDeath, so offer index i always names the
     * same screen slot everywhere.
     */
    private static final List<Integer> OWN = ownSlots();

    /** The screen a player sees. Each side is a separate holder so they never share a Inventory instance. */
    private static final class Side implements InventoryHolder {
        /**
         * The trade this screen belongs to. Click, drag and close handlers reach the Trade through
         * the inventory holder without looking in the map.
         */
        final Trade trade;
        final UUID id;
        final String name;
        Inventory inv;
        /**
         * Only sync replaces this, with detached clones. render and complete read it instead of
         * the live slots.
         */
        ItemStack[] offer = new ItemStack[16]; // last state the session was told about

        Side(Trade trade, Player p) {
            this.trade = trade;
            this.id = p.getUniqueId();
            this.name = p.getName();
        }

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    private static final class Trade {
        /**
         * Shared with TradeManager, which keeps the ready marks and countdown. TradeService only
         * asks it questions and reports offer changes.
         */
        TradeManager.Session session;
        Side a;
        Side b;
        /** Set true once completion or cancellation begins, so each exit path runs once. */
        boolean finishing;
        long startedAt;

        /**
         * Returns null for a UUID that belongs to neither player.
         */
        Side sideOf(UUID id) {
            return a.id.equals(id) ? a : b.id.equals(id) ? b : null;
        }

        /**
         * Any side that is not a is treated as a, so pass only t.a or t.b.
         */
        Side other(Side s) {
            return s == a ? b : a;
        }
    }

    private final JavaPlugin plugin;
    private final Reporter reporter;
    private final Consumer<String> iconRequest;
    private final TradeManager manager = new TradeManager();
    /**
     * Holds two keys per trade, one for each player, both pointing to the same Trade. Loops over
     * the values therefore deduplicate them first.
     */
    private final Map<UUID, Trade> trades = new HashMap<>();
    private final Logger log;
    private final LiveSettings live;

    TradeService(JavaPlugin plugin, Reporter reporter, Consumer<String> iconRequest, LiveSettings live) {
        this.plugin = plugin;
        this.reporter = reporter;
        this.iconRequest = iconRequest;
        this.log = plugin.getLogger();
        this.live = live;
    }

    private static String id(Player p) {
        return p.getUniqueId().toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Runs tick every 5 server ticks after a 10-tick delay, so the countdown on the screen
        // refreshes several times a second.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 10L, 5L);
    }

    /** Cancels every open trade, so the items go back to their owners. */
    void close() {
        // Copies the values into a set first, which removes the duplicate entry per trade. The
        // copy is needed because cancel removes entries from trades during the loop.
        for (Trade t : new ArrayList<>(new HashSet<>(trades.values()))) {
            cancel(t, "The server is stopping.");
        }
    }

    // ─── /trade ─────────────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Only players can trade.");
            return true;
        }
        // With no arguments the command only prints its usage.
        if (args.length == 0) {
            p.sendMessage(PREFIX + "/trade <player> asks someone to trade. /trade accept, /trade deny, /trade cancel.");
            return true;
        }
        // Any first word other than the keywords is read as a player name, so a player literally
        // named accept, deny, decline or cancel is read as the keyword.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "accept" -> accept(p);
            case "deny", "decline" -> deny(p);
            case "cancel" -> cancelByCommand(p);
            default -> ask(p, args[0]);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            String pre = args[0].toLowerCase(Locale.ROOT);
            for (String w : java.util.List.of("accept", "deny", "cancel")) {
                if (w.startsWith(pre)) {
                    out.add(w);
                }
            }
            for (Player o : Bukkit.getOnlinePlayers()) {
                if (o != sender && o.getName().toLowerCase(Locale.ROOT).startsWith(pre)) {
                    out.add(o.getName());
                }
            }
        }
        return out;
    }

    /** Why {@code p} cannot trade, or null. Creative, spectator and dead players cannot. */
    private String blocked(Player p) {
        // The checks run in order and only the first reason found is returned. The live setting is
        // read on every call, so turning trading off also ends running trades on the next tick.
        if (!live.bool("trade.enabled")) {
            return "Trading is turned off on this server.";
        }
        GameMode gm = p.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) {
            return "Trading is only for survival and adventure mode.";
        }
        if (p.isDead()) {
            return "You cannot trade right now.";
        }
        return null;
    }

    /**
     * The world check must come first, because Bukkit's Location.distance throws when the two
     * locations are in different worlds.
     */
    private String tooFar(Player a, Player b) {
        if (!live.bool("trade.require-nearby")) {
            return null;
        }
        if (!a.getWorld().equals(b.getWorld())) {
            return "You have to be in the same world to trade.";
        }
        int maxDistance = live.integer("trade.max-distance");
        // Uses straight-line distance against the configured maximum. With a limit of 8, players
        // 8.5 blocks apart are refused.
        if (a.getLocation().distance(b.getLocation()) > maxDistance) {
            return "You have to be within " + maxDistance + " blocks of each other to trade.";
        }
        return null;
    }

    private void ask(Player p, String name) {
        Player to = Bukkit.getPlayerExact(name);
        if (to == null) {
            p.sendMessage(PREFIX + "§cNobody called " + clean(name) + " is online.");
            return;
        }
        // The requester's own reason is shown as is. The target's reason is replaced by a generic
        // message, and the distance is checked only when both players are eligible.
        String why = blocked(p) != null ? blocked(p)
                : blocked(to) != null ? to.getName() + " cannot trade right now."
                : tooFar(p, to);
        if (why != null) {
            p.sendMessage(PREFIX + "§c" + why);
            return;
        }
        // The manager decides every refusal here: self, busy, rate limit and duplicate request.
        // This class only turns each result into a message.
        var r = manager.request(id(p), id(to), now());
        switch (r) {
            case SENT -> {
                p.sendMessage(PREFIX + "Asked " + to.getName() + " to trade. They have a minute to accept.");
                to.sendMessage(PREFIX + "§e" + p.getName() + "§r wants to trade with you. Type §a/trade accept§r or §c/trade deny§r.");
            }
            case SELF -> p.sendMessage(PREFIX + "§cYou cannot trade with yourself.");
            case YOU_BUSY -> p.sendMessage(PREFIX + "§cFinish or cancel your current trade first (/trade cancel).");
            case THEM_BUSY -> p.sendMessage(PREFIX + "§c" + to.getName() + " is busy with another trade.");
            case TOO_FAST -> p.sendMessage(PREFIX + "§cWait a moment before asking again.");
            case ALREADY_ASKED -> p.sendMessage(PREFIX + "You already asked " + to.getName() + ".");
            default -> {
            }
        }
    }

    private void accept(Player p) {
        // Looks up the pending request by the accepter's id string. The asker must also still be
        // online, since the screen has to open for both players.
        String from = manager.requesterOf(id(p), now());
        Player asker = from == null ? null : Bukkit.getPlayer(UUID.fromString(from));
        if (from == null || asker == null) {
            p.sendMessage(PREFIX + "§cNobody has asked you to trade (or it ran out).");
            return;
        }
        String why = blocked(p) != null ? blocked(p)
                : blocked(asker) != null ? asker.getName() + " cannot trade right now."
                : tooFar(p, asker);
        if (why != null) {
            p.sendMessage(PREFIX + "§c" + why);
            return;
        }
        // The request can still be gone at this point, so a null session is reported and no screen
        // is opened.
        TradeManager.Session s = manager.accept(id(p), now());
        if (s == null) {
            p.sendMessage(PREFIX + "§cThat request is no longer open.");
            return;
        }
        open(s, asker, p);
    }

    private void deny(Player p) {
        // Returns the requester's id string, or null when there was nothing to decline.
        String from = manager.decline(id(p));
        if (from == null) {
            p.sendMessage(PREFIX + "Nobody has asked you to trade.");
            return;
        }
        p.sendMessage(PREFIX + "You said no.");
        Player asker = Bukkit.getPlayer(UUID.fromString(from));
        if (asker != null) {
            asker.sendMessage(PREFIX + "§c" + p.getName() + " said no.");
        }
    }

    /**
     * An open trade takes priority. A pending outgoing request is withdrawn only when the player
     * is in no trade.
     */
    private void cancelByCommand(Player p) {
        Trade t = trades.get(p.getUniqueId());
        if (t != null) {
            cancel(t, p.getName() + " cancelled the trade.");
            return;
        }
        String to = manager.withdraw(id(p));
        p.sendMessage(PREFIX + (to == null ? "You have nothing to cancel." : "Request cancelled."));
    }

    // ─── the screen ─────────────────────────────────────────────────────────

    private static ItemStack named(Material m, String name, String... lore) {
        // Meta is null for types that have no item meta, such as AIR. In that case the stack is
        // returned without a name.
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) {
                meta.setLore(java.util.List.of(lore));
            }
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Both players are put in the map and both screens are rendered before either one is opened,
     * so neither player ever sees an empty chest without buttons.
     */
    private void open(TradeManager.Session s, Player a, Player b) {
        Trade t = new Trade();
        t.session = s;
        t.startedAt = now();
        t.a = new Side(t, a);
        t.b = new Side(t, b);
        for (Side side : new Side[]{t.a, t.b}) {
            Player who = side == t.a ? a : b;
            Player with = side == t.a ? b : a;
            // Each screen is titled with the other player's name, passed through clean.
            side.inv = Bukkit.createInventory(side, SIZE, "Trade with " + clean(with.getName()));
            trades.put(who.getUniqueId(), t);
        }
        render(t);
        a.openInventory(t.a.inv);
        b.openInventory(t.b.inv);
        a.sendMessage(PREFIX + "Trade started with " + b.getName() + ". Put items on the left, then press the green button.");
        b.sendMessage(PREFIX + "Trade started with " + a.getName() + ". Put items on the left, then press the green button.");
    }

    private static String clean(String s) {
        // Removes every character that is not a letter, digit, underscore or dot. For example
        // "§cBob" becomes "cBob".
        return s.replaceAll("[^A-Za-z0-9_.]", "");
    }

    /** Lay the panel out from {@code me}'s point of view. Their side mirrors mine. */
    private void render(Trade t) {
        // Redraws both screens each time, so any change on one side shows up in the mirror on the
        // other side.
        for (Side me : new Side[]{t.a, t.b}) {
            Side they = t.other(me);
            ItemStack pane = named(Material.GRAY_STAINED_GLASS_PANE, " ");
            ItemStack edge = named(Material.BLACK_STAINED_GLASS_PANE, " ");
            for (int slot = 0; slot < SIZE; slot++) {
                if (own(slot)) {
                    continue; // never filled with anything; it is where my items sit
                }
                if (theirs(slot)) {
                    // Maps a mirror slot to an offer index. Slot 14 is row 1, column 5, giving
                    // 1*4+0 = 4, and OWN.get(4) is slot 9, the first of the other player's own
                    // slots in that row.
                    int i = (slot / 9) * 4 + ((slot % 9) - 5);
                    ItemStack src = they.offer[i];
                    // A clone is shown, so nothing taken from the mirror can reach the other
                    // player's offer array.
                    me.inv.setItem(slot, src == null ? null : src.clone());
                } else if ((slot % 9) == 4 && slot < 36) {
                    me.inv.setItem(slot, edge);
                } else {
                    me.inv.setItem(slot, pane);
                }
            }
            me.inv.setItem(SLOT_CANCEL, named(Material.RED_CONCRETE, "§cCancel the trade", "§7Everything goes back to its owner."));
            boolean mineReady = t.session.ready(me.id.toString());
            boolean theirReady = t.session.ready(they.id.toString());
            long left = t.session.countdownLeft(now());
            if (t.session.counting()) {
                // Rounds the remaining milliseconds up to whole seconds: 2001 shows 3, 1000 shows
                // 1 and 0 shows 0.
                me.inv.setItem(SLOT_STATUS, named(Material.CLOCK, "§eTrading in " + ((left + 999) / 1000) + "...", "§7Any change stops it."));
            } else {
                me.inv.setItem(SLOT_STATUS, named(theirReady ? Material.LIME_DYE : Material.GRAY_DYE,
                        they.name + (theirReady ? " §ais ready" : " §7is not ready")));
            }
            me.inv.setItem(SLOT_READY, mineReady
                    ? named(Material.YELLOW_CONCRETE, "§eReady §7(click to take back)", "§7Waiting for " + they.name)
                    : named(Material.LIME_CONCRETE, "§aReady", "§7Click when you are happy with both sides."));
        }
    }

    private Trade tradeOfTop(Inventory top) {
        return top.getHolder() instanceof Side s ? s.trade : null;
    }

    // ─── editing the offer ──────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        // Events whose top screen is not a trade screen are left alone.
        if (!(e.getView().getTopInventory().getHolder() instanceof Side side)) {
            return;
        }
        Player p = (Player) e.getWhoClicked();
        Trade t = side.trade;
        // Once finishing is set, or when the clicker is not the owner of this screen, every click
        // is refused.
        if (t.finishing || !side.id.equals(p.getUniqueId())) {
            e.setCancelled(true);
            return;
        }
        int raw = e.getRawSlot();
        ClickType ct = e.getClick();

        // Double clicks, creative clicks, collecting to the cursor and unknown
        // actions can pull items from slots that are not checked here, so they
        // are refused.
        InventoryAction act = e.getAction();
        if (ct == ClickType.DOUBLE_CLICK || ct == ClickType.CREATIVE
                || act == InventoryAction.COLLECT_TO_CURSOR
                || act == InventoryAction.UNKNOWN) {
            e.setCancelled(true);
            return;
        }

        // A negative raw slot is a click outside the window and is not handled here.
        if (raw < 0) {
            return;
        }

        if (raw < SIZE) {
            // Clicks in my offer slots are left to the game, and sync later decides what actually
            // changed.
            if (own(raw)) {
                // Dropping from an offer slot and swapping with the offhand are
                // refused; any other click is read back once it has landed.
                if (ct == ClickType.DROP || ct == ClickType.CONTROL_DROP || ct == ClickType.SWAP_OFFHAND) {
                    e.setCancelled(true);
                    return;
                }
                afterwards(side);
                return;
            }
            // Every other slot of the screen is locked. Only a left or right
            // click on the two buttons does something.
            e.setCancelled(true);
            // The buttons respond only to a plain left or right click. Shift clicks and number
            // keys on them do nothing.
            if (raw == SLOT_READY && (ct == ClickType.LEFT || ct == ClickType.RIGHT)) {
                pressReady(t, side);
            } else if (raw == SLOT_CANCEL && (ct == ClickType.LEFT || ct == ClickType.RIGHT)) {
                cancel(t, p.getName() + " cancelled the trade.");
            }
            return;
        }

        // My own inventory. Only a shift-click would move an item into the
        // screen, so it is done by hand, into my offer slots only.
        if (ct != ClickType.SHIFT_LEFT && ct != ClickType.SHIFT_RIGHT) {
            return;
        }
        e.setCancelled(true);
        ItemStack cur = e.getCurrentItem();
        if (cur == null || cur.getType() == Material.AIR) {
            return;
        }
        // Works on a clone and writes back whatever is left. If all of it found a home, the source
        // slot is emptied.
        ItemStack rest = intoOffer(side, cur.clone());
        e.setCurrentItem(rest == null || rest.getAmount() <= 0 ? null : rest);
        afterwards(side);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent e) {
        // Uses the same owner and finishing checks as onClick.
        if (!(e.getView().getTopInventory().getHolder() instanceof Side side)) {
            return;
        }
        if (side.trade.finishing || !side.id.equals(e.getWhoClicked().getUniqueId())) {
            e.setCancelled(true);
            return;
        }
        // Refuse a drag that touches any slot of the screen outside my offer.
        for (int raw : e.getRawSlots()) {
            if (raw < SIZE && !own(raw)) {
                e.setCancelled(true);
                return;
            }
        }
        afterwards(side);
    }

    /**
     * Put {@code stack} into my own sixteen slots by hand and return what is left
     * of it, null once all of it has found a home. Matching stacks are topped up
     * before an empty slot is used.
     */
    private ItemStack intoOffer(Side side, ItemStack stack) {
        // First pass: top up stacks that are similar and not full. With 40 cobblestone and a slot
        // holding 50 of 64, 14 are moved and 26 remain.
        for (int slot : OWN) {
            ItemStack in = side.inv.getItem(slot);
            if (in == null || !in.isSimilar(stack) || in.getAmount() >= in.getMaxStackSize()) {
                continue;
            }
            int room = in.getMaxStackSize() - in.getAmount();
            int move = Math.min(room, stack.getAmount());
            in.setAmount(in.getAmount() + move);
            stack.setAmount(stack.getAmount() - move);
            if (stack.getAmount() <= 0) {
                return null;
            }
        }
        // Second pass: the whole remainder goes into the first empty own slot. If there is no
        // empty slot, the remainder is returned to the caller.
        for (int slot : OWN) {
            ItemStack in = side.inv.getItem(slot);
            if (in == null || in.getType() == Material.AIR) {
                side.inv.setItem(slot, stack.clone());
                return null;
            }
        }
        return stack;
    }

    /** Read the offer back on the next tick, once the click or drag has been applied. */
    private void afterwards(Side side) {
        // The click or drag has not been applied to the inventory yet while its event is running,
        // so reading the slots now would see the old contents.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Skips the read if the trade ended or the player moved on to another trade during
            // that tick.
            if (!side.trade.finishing && trades.get(side.id) == side.trade) {
                sync(side.trade, side);
            }
        });
    }

    /** Slot-by-slot comparison; two empty slots count as the same. */
    private static boolean sameOffer(ItemStack[] a, ItemStack[] b) {
        // Both arrays always hold 16 entries. ItemStack.equals compares type, amount and meta, so
        // a change of amount alone counts as a change.
        for (int i = 0; i < a.length; i++) {
            ItemStack x = a[i];
            ItemStack y = b[i];
            if (x == null || y == null) {
                if (x != y) {
                    return false;
                }
            } else if (!x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    private ItemStack[] read(Side side) {
        ItemStack[] out = new ItemStack[16];
        for (int i = 0; i < 16; i++) {
            ItemStack it = side.inv.getItem(OWN.get(i));
            // Air counts as empty, and clones keep later screen edits from changing the stored
            // offer.
            out[i] = it == null || it.getType() == Material.AIR ? null : it.clone();
        }
        return out;
    }

    /** Tell the session what is really on the screen, and clear any ready marks that no longer apply. */
    private void sync(Trade t, Side side) {
        ItemStack[] now = read(side);
        // Nothing happens when the offer is unchanged, so ready marks and the countdown survive
        // clicks that moved nothing.
        if (sameOffer(now, side.offer)) {
            return;
        }
        side.offer = now;
        // The manager reports whether ready marks or a countdown were cleared. Players are told
        // about it only in that case.
        boolean reset = manager.offerChanged(t.session);
        render(t);
        if (reset) {
            for (Side s : new Side[]{t.a, t.b}) {
                Player pl = Bukkit.getPlayer(s.id);
                if (pl != null) {
                    pl.sendMessage(PREFIX + "§eThe offer changed, so both Ready buttons were reset.");
                }
            }
        }
    }

    private static boolean empty(ItemStack[] offer) {
        for (ItemStack it : offer) {
            if (it != null) {
                return false;
            }
        }
        return true;
    }

    private void pressReady(Trade t, Side side) {
        // Compare against the real screen, not a remembered copy of it.
        sync(t, side);
        sync(t, t.other(side));
        // The button toggles: a player who is not ready is marked ready, and a ready player is
        // unmarked.
        boolean want = !t.session.ready(side.id.toString());
        // Readying is refused only when both offers are empty. A one-sided gift is allowed.
        if (want && empty(t.a.offer) && empty(t.b.offer)) {
            Player p = Bukkit.getPlayer(side.id);
            if (p != null) {
                p.sendMessage(PREFIX + "§cPut something in first. Neither side has anything yet.");
            }
            return;
        }
        // Returns true only when this press starts the countdown, and only then are both players
        // told.
        boolean started = manager.setReady(t.session, side.id.toString(), want, now());
        render(t);
        if (started) {
            for (Side s : new Side[]{t.a, t.b}) {
                Player pl = Bukkit.getPlayer(s.id);
                if (pl != null) {
                    pl.sendMessage(PREFIX + "§aBoth ready.§r The trade happens in 3 seconds unless something changes.");
                }
            }
        }
    }

    // ─── ticking ────────────────────────────────────────────────────────────

    private void tick() {
        for (Trade t : new HashSet<>(trades.values())) {
            if (t.finishing) {
                continue;
            }
            Player pa = Bukkit.getPlayer(t.a.id);
            Player pb = Bukkit.getPlayer(t.b.id);
            // Either player going offline ends the trade. cancel hands back only the offers of
            // players who are online.
            if (pa == null || pb == null) {
                cancel(t, "The other player left.");
                continue;
            }
            // Eligibility and distance are checked again every run, so changing game mode, dying
            // or walking away cancels the trade.
            String why = blocked(pa) != null ? blocked(pa) : blocked(pb) != null ? blocked(pb) : tooFar(pa, pb);
            if (why != null) {
                cancel(t, why);
                continue;
            }
            if (t.session.counting()) {
                render(t); // keep the countdown ticking
            }
        }
        // The manager returns sessions whose countdown finished or that ran too long. The Trade is
        // found through the UUID stored in the session's a id string.
        for (TradeManager.Due d : manager.tick(now())) {
            Trade t = trades.get(UUID.fromString(d.session().a()));
            // The trade may have been cancelled earlier in this same run, or may never have opened
            // a screen.
            if (t == null || t.finishing) {
                continue;
            }
            if (d.outcome() == TradeManager.Outcome.COMPLETE) {
                complete(t);
            } else {
                cancel(t, "The trade took too long.");
            }
        }
    }

    // ─── completion ─────────────────────────────────────────────────────────

    private static java.util.List<ItemStack> items(ItemStack[] offer) {
        // Drops empty slots and clones each stack, so handing the items over cannot change the
        // offer arrays.
        java.util.List<ItemStack> out = new ArrayList<>();
        for (ItemStack it : offer) {
            if (it != null) {
                out.add(it.clone());
            }
        }
        return out;
    }

    /** Whether {@code to} could take {@code get} without dropping anything, checked on a copy. */
    private static boolean fits(Player to, java.util.List<ItemStack> get) {
        // A 36-slot copy of the player's storage contents, armor and offhand not included. The
        // real inventory is never touched.
        Inventory sim = Bukkit.createInventory(null, 36);
        ItemStack[] have = to.getInventory().getStorageContents();
        for (int i = 0; i < 36 && i < have.length; i++) {
            sim.setItem(i, have[i] == null ? null : have[i].clone());
        }
        java.util.List<ItemStack> copy = new ArrayList<>();
        for (ItemStack it : get) {
            // The requested stacks are cloned as well, so the lists used later for the actual
            // transfer stay as they are.
            copy.add(it.clone());
        }
        return sim.addItem(copy.toArray(new ItemStack[0])).isEmpty();
    }

    private void complete(Trade t) {
        // Reads both screens one last time. A change detected here clears the countdown through
        // offerChanged, and the check below then stops the transfer.
        sync(t, t.a);
        sync(t, t.b);
        if (!t.session.counting() || !t.session.ready(t.a.id.toString()) || !t.session.ready(t.b.id.toString())) {
            return;
        }
        Player pa = Bukkit.getPlayer(t.a.id);
        Player pb = Bukkit.getPlayer(t.b.id);
        if (pa == null || pb == null) {
            cancel(t, "The other player left.");
            return;
        }
        java.util.List<ItemStack> fromA = items(t.a.offer);
        java.util.List<ItemStack> fromB = items(t.b.offer);

        // Settle capacity before anything actually moves.
        if (!fits(pa, fromB)) {
            cancel(t, pa.getName() + " does not have room for what they would get. Nothing was traded.");
            return;
        }
        if (!fits(pb, fromA)) {
            cancel(t, pb.getName() + " does not have room for what they would get. Nothing was traded.");
            return;
        }

        // Set before the slots are cleared, so the close events fired by endTrade and any pending
        // next-tick reads ignore this trade.
        t.finishing = true;
        boolean gaveA = false;
        try {
            // The screens are emptied first, so the items live only in fromA and fromB while they
            // are being handed over.
            for (int slot : OWN) {
                t.a.inv.setItem(slot, null);
                t.b.inv.setItem(slot, null);
            }
            giveAll(pb, fromA);
            gaveA = true;
            giveAll(pa, fromB);
        } catch (RuntimeException ex) {
            log.severe("Trade failed while swapping (" + ex + "); returning items to their owners.");
            // Each player gets back, from the lists read above, their own offer not yet handed over.
            if (!gaveA) giveAll(pa, fromA);
            giveAll(pb, fromB);
            manager.end(t.session);
            endTrade(t);
            return;
        }
        manager.end(t.session);

        // Converts each stack to its namespaced key, a readable name and its amount, used both for
        // the log line and for the report.
        java.util.List<TradeSummary.Stack> sa = stacks(fromA);
        java.util.List<TradeSummary.Stack> sb = stacks(fromB);
        log.info("Trade: " + pa.getName() + " gave " + TradeSummary.lines(sa)
                + ", " + pb.getName() + " gave " + TradeSummary.lines(sb));

        // Reporting is decided by a live setting each time a trade completes. An icon is requested
        // for each traded item id before the event is sent.
        if (live.bool("trade.report-to-vellania")) {
            // Ask for an icon for every traded item id, then report the trade.
            for (TradeSummary.Stack st : sa) {
                iconRequest.accept(st.id());
            }
            for (TradeSummary.Stack st : sb) {
                iconRequest.accept(st.id());
            }
            reporter.event("trade", pa.getUniqueId().toString(), pa.getName(),
                    TradeSummary.eventData(pa.getUniqueId().toString(), pa.getName(), sa,
                            pb.getUniqueId().toString(), pb.getName(), sb));
        }
        // Players are told only after the trade has been removed from the map and the screens are
        // closed.
        endTrade(t);
        pa.sendMessage(PREFIX + "§aTrade complete.");
        pb.sendMessage(PREFIX + "§aTrade complete.");
    }

    private static java.util.List<TradeSummary.Stack> stacks(java.util.List<ItemStack> list) {
        java.util.List<TradeSummary.Stack> out = new ArrayList<>();
        for (ItemStack it : list) {
            // The key is the namespaced material key, for example "minecraft:diamond". Meta such
            // as enchantments or names is not included.
            out.add(new TradeSummary.Stack(it.getType().getKey().toString(),
                    TradeSummary.pretty(it.getType().name()), it.getAmount()));
        }
        return out;
    }

    private static void giveAll(Player to, java.util.List<ItemStack> items) {
        // addItem returns whatever did not fit, and that is dropped at the player's feet so no
        // items disappear.
        for (ItemStack left : to.getInventory().addItem(items.toArray(new ItemStack[0])).values()) {
            to.getWorld().dropItem(to.getLocation(), left);
        }
    }

    private void cancel(Trade t, String reason) {
        // Guarded by finishing, so close, quit, death and tick can all call this without handing
        // items back twice.
        if (t.finishing) {
            return;
        }
        t.finishing = true;
        // The session ends before any items move, so the manager no longer counts either player as
        // busy in a trade.
        manager.end(t.session);
        for (Side s : new Side[]{t.a, t.b}) {
            java.util.List<ItemStack> mine = new ArrayList<>();
            // Only the side's own slots are read and cleared. The mirror holds copies, and
            // returning them would duplicate items.
            for (int slot : OWN) {
                ItemStack it = s.inv.getItem(slot);
                if (it != null && it.getType() != Material.AIR) {
                    mine.add(it.clone());
                }
                s.inv.setItem(slot, null);
            }
            Player p = Bukkit.getPlayer(s.id);
            if (p != null) {
                giveAll(p, mine);
                p.sendMessage(PREFIX + "§c" + reason);
            } else {
                // Nobody online to give the items back to; at least log how many stacks there were.
                log.warning("Trade items of an offline player could not be returned: " + mine.size() + " stacks.");
            }
        }
        endTrade(t);
    }

    private void endTrade(Trade t) {
        // Both keys must be removed, because each player maps to the same Trade.
        trades.remove(t.a.id);
        trades.remove(t.b.id);
        // Close the real screens so a player is not left looking at an empty chest.
        for (Side s : new Side[]{t.a, t.b}) {
            Player p = Bukkit.getPlayer(s.id);
            // Closes only if the player is still looking at this trade's screen. The close event
            // this fires finds finishing set and returns.
            if (p != null && p.getOpenInventory().getTopInventory().getHolder() == s) {
                p.closeInventory();
            }
        }
    }

    /**
     * Runs at MONITOR priority, after other handlers, and only closes that do not happen during
     * complete or cancel start a cancel.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getInventory().getHolder() instanceof Side side)) {
            return;
        }
        if (side.trade.finishing) {
            return;
        }
        // Closing the screen cancels the trade for both players.
        cancel(side.trade, e.getPlayer().getName() + " closed the trade.");
    }

    /**
     * Runs at LOWEST priority, before other quit handlers, so the offer is handed back to the
     * quitting player before their inventory is saved.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        Trade t = trades.get(p.getUniqueId());
        if (t != null) {
            cancel(t, p.getName() + " left the game.");
        }
        // Also clears any pending requests the manager holds for this player, whether or not a
        // trade was open.
        manager.forget(id(p));
    }

    /**
     * Runs at LOWEST priority, so handlers with higher priority already see the offer items in the
     * drops.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent e) {
        // The dead player's offer goes to their drops, or straight back to them
        // when they keep their inventory, before the trade is cancelled.
        Player p = e.getEntity();
        Trade t = trades.get(p.getUniqueId());
        if (t == null || t.finishing) {
            return;
        }
        Side me = t.sideOf(p.getUniqueId());
        java.util.List<ItemStack> mine = new ArrayList<>();
        for (int slot : OWN) {
            ItemStack it = me.inv.getItem(slot);
            if (it != null && it.getType() != Material.AIR) {
                mine.add(it.clone());
            }
            // Emptying the slots means the cancel below returns nothing more for the dead player,
            // only the other player's offer.
            me.inv.setItem(slot, null);
        }
        if (e.getKeepInventory()) {
            giveAll(p, mine);
        } else {
            e.getDrops().addAll(mine);
        }
        cancel(t, p.getName() + " died. The trade was cancelled.");
    }
}
