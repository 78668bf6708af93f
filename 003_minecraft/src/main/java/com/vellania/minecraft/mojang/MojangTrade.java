/*
 * Runs a two-player item trade in a server-side 6-row chest window, driven by the /trade command
 * tree. A request goes through TradeManager, and on acceptance each player gets a Side whose
 * container shows their own 4x4 offer on the left, the partner's mirrored offer on the right, and
 * Cancel, status and Ready buttons in the bottom rows. Every click reaches click(), which lets
 * vanilla handling act only on the player's own offer slots and inventory, then sync() records the
 * offer and redraws both windows. tick() rechecks each open trade and finishes or cancels the ones
 * TradeManager reports as due. All paths out of a trade go through complete() or cancel(), both
 * guarded by the finishing flag, and end in endTrade().
 */
package com.vellania.minecraft.mojang;

import com.vellania.minecraft.LinkRuntime;
import com.vellania.minecraft.trade.TradeManager;
import com.vellania.minecraft.trade.TradeSummary;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.GameType;

/**
 * The trade window, on the Mojang mappings. The request and ready state lives in
 * {@link TradeManager}.
 */
public final class MojangTrade {
    /**
     * Six rows of nine slots. Container slots are 0..53, and ChestMenu numbers the viewer's own
     * inventory slots from 54 upward.
     */
    static final int SIZE = 54;
    /**
     * Bottom row buttons: 45 is its first column, 49 its middle and 53 its last.
     */
    static final int SLOT_CANCEL = 45, SLOT_STATUS = 49, SLOT_READY = 53;

    /**
     * True for columns 0..3 of the top four rows, e.g. slot 12 (row 1, column 3) but not slot 13;
     * every slot from 36 up is false.
     */
    private static boolean own(int slot) {
        return slot >= 0 && slot < 36 ? slot % 9 < 4 : false;
    }

    /**
     * Columns 5..8 of the top four rows, where the partner's offer is mirrored; column 4 is the
     * divider.
     */
    private static boolean theirs(int slot) {
        return slot >= 0 && slot < 36 ? slot % 9 > 4 : false;
    }

    /**
     * The 16 own-offer slot numbers in ascending order (0,1,2,3,9,10,...,30); index i here is
     * offer index i in Side.offer and in render's mirroring.
     */
    private static final List<Integer> OWN = new ArrayList<>();

    static {
        for (int s = 0; s < 36; s++) {
            if (own(s)) {
                OWN.add(s);
            }
        }
    }

    private final MinecraftServer server;
    private final LinkRuntime runtime;

    /** One player's trade window. */
    private static final class Side {
        /**
         * Back reference so a Menu, which only knows its Side, can reach the shared trade.
         */
        final Trade trade;
        final UUID id;
        final String name;
        /**
         * Server-side contents of this player's window; the own-offer slots hold the real items
         * until the trade completes or is cancelled.
         */
        final SimpleContainer container = new SimpleContainer(SIZE);
        /**
         * Set when the client window is actually created in openFor, so it is null during the
         * first render.
         */
        Menu menu;
        /**
         * Last recorded copy of the own-offer slots in OWN order; it starts all EMPTY rather than
         * null so sameOffer and render can compare and copy from the start.
         */
        ItemStack[] offer = new ItemStack[OWN.size()];

        Side(Trade trade, ServerPlayer p) {
            this.trade = trade;
            this.id = p.getUUID();
            this.name = Mc.name(p);
            for (int i = 0; i < offer.length; i++) {
                offer[i] = ItemStack.EMPTY;
            }
        }
    }

    /**
     * The shared state of one trade, reached from the trades map under both players' UUIDs.
     */
    private static final class Trade {
        TradeManager.Session session;
        Side a, b;
        /**
         * Set once the trade is being completed or cancelled; clicks, window closes and repeat
         * cancels check it and do nothing.
         */
        boolean finishing;

        /**
         * Returns a for any side other than a, so callers must pass one of the two sides.
         */
        Side other(Side s) {
            return s == a ? b : a;
        }
    }

    /**
     * A chest menu that hands every click to the trade, so that anything other than
     * putting items in your own offer can be refused.
     */
    private static final class Menu extends ChestMenu {
        final MojangTrade owner;
        final Side side;

        Menu(
                int id,
                Inventory inv,
                Container container,
                MojangTrade owner,
                Side side) {
            // GENERIC_9x6 with 6 rows matches the 54-slot SimpleContainer each Side owns.
            super(MenuType.GENERIC_9x6, id, inv, container, 6);
            this.owner = owner;
            this.side = side;
        }

        /**
         * Only server players are routed to the trade; a click with any other Player does nothing
         * at all.
         */
        @Override
        public void clicked(int slotId, int button, ContainerInput type, Player player) {
            if (player instanceof ServerPlayer sp) {
                owner.click(this, slotId, button, type, sp);
            }
        }

        /**
         * Gives the trade access to normal ChestMenu click handling once it has decided to allow a
         * click.
         */
        void vanillaClick(int slotId, int button, ContainerInput type, Player player) {
            super.clicked(slotId, button, type, player);
        }

        /**
         * Returning EMPTY makes vanilla shift-click move nothing; shift-clicks from the inventory
         * are done by intoOffer instead.
         */
        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        /**
         * Runs when the window closes for any reason, including closeContainer from endTrade, so
         * closed() must ignore trades that are already ending.
         */
        @Override
        public void removed(Player player) {
            super.removed(player);
            owner.closed(side);
        }
    }

    /**
     * Holds requests, ready flags and the countdown; this class keeps only the windows and items.
     */
    private final TradeManager manager = new TradeManager();
    /**
     * Each open trade appears twice here, once per player UUID, and both entries are removed
     * together in endTrade.
     */
    private final Map<UUID, Trade> trades = new HashMap<>();

    public MojangTrade(MinecraftServer server, LinkRuntime runtime) {
        this.server = server;
        this.runtime = runtime;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String id(ServerPlayer p) {
        return p.getUUID().toString();
    }

    private static String name(ServerPlayer p) {
        return Mc.name(p);
    }

    /**
     * Prefixes every message with a dark gray tag and colours only the text after it.
     */
    private static void tell(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Trade] ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(text).withStyle(color)));
    }

    /**
     * Null when the player is not online, which callers treat as having left.
     */
    private ServerPlayer player(UUID id) {
        return server.getPlayerList().getPlayer(id);
    }

    // --- commands ----------------------------------------------

    public static LiteralArgumentBuilder<CommandSourceStack> command(
            Supplier<MojangTrade> service) {
        // Shared wrapper for all subcommands: reads the service at run time, and
        // getPlayerOrException throws CommandSyntaxException for a non-player source, which turns
        // into the failure message instead of running the action.
        BiConsumer<CommandSourceStack, BiConsumer<MojangTrade, ServerPlayer>> run = (src, action) -> {
            MojangTrade t = service.get();
            try {
                ServerPlayer p = src.getPlayerOrException();
                if (t == null) {
                    tell(
                            p,
                            "Trading is not available (it is off in the VellaNia Link settings).",
                            ChatFormatting.RED);
                } else {
                    action.accept(t, p);
                }
            } catch (CommandSyntaxException e) {
                src.sendFailure(Component.literal("Only players can trade."));
            }
        };
        // Literal subcommands accept, deny and cancel sit beside the player argument; plain /trade
        // only prints the usage line.
        return Commands
                .literal("trade")
                .executes(
                        ctx -> {
                            run.accept(
                                    ctx.getSource(),
                                    (t, p) ->
                                            tell(
                                                    p,
                                                    "/trade <player> asks someone to trade. /trade"
                                                            + " accept, /trade deny, /trade cancel.",
                                                    ChatFormatting.GRAY));
                            return 1;
                        })
                .then(
                        Commands.literal("accept")
                                .executes(
                                        ctx -> {
                                            run.accept(ctx.getSource(), (t, p) -> t.accept(p));
                                            return 1;
                                        }))
                .then(
                        Commands.literal("deny")
                                .executes(
                                        ctx -> {
                                            run.accept(ctx.getSource(), (t, p) -> t.deny(p));
                                            return 1;
                                        }))
                .then(
                        Commands.literal("cancel")
                                .executes(
                                        ctx -> {
                                            run.accept(ctx.getSource(), (t, p) -> t.cancelByCommand(p));
                                            return 1;
                                        }))
                .then(
                        Commands.argument("player", EntityArgument.player())
                                .executes(
                                        ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            run.accept(ctx.getSource(), (t, p) -> t.ask(p, target));
                                            return 1;
                                        }));
    }

    /**
     * Returns a message explaining why this player may not trade, or null when they may. The
     * setting is read on every call, so turning it off also ends open trades at the next tick.
     */
    private String blocked(ServerPlayer p) {
        if (!runtime.live().bool("trade.enabled")) {
            return "Trading is turned off on this server.";
        }
        GameType gm = p.gameMode.getGameModeForPlayer();
        if (gm == GameType.CREATIVE || gm == GameType.SPECTATOR) {
            return "Trading is only for survival and adventure mode.";
        }
        if (!p.isAlive()) {
            return "You cannot trade right now.";
        }
        return null;
    }

    /**
     * Returns null when the nearby rule is off; otherwise both players must share a level and be
     * no farther apart than trade.max-distance blocks, e.g. 12.5 blocks apart with a limit of 10
     * gives the message.
     */
    private String tooFar(ServerPlayer a, ServerPlayer b) {
        if (!runtime.live().bool("trade.require-nearby")) {
            return null;
        }
        if (Mc.level(a) != Mc.level(b)) {
            return "You have to be in the same world to trade.";
        }
        int maxDistance = runtime.live().integer("trade.max-distance");
        if (a.distanceTo(b) > maxDistance) {
            return "You have to be within " + maxDistance + " blocks of each other to trade.";
        }
        return null;
    }

    // --- the request ---------------------------------------------

    void ask(ServerPlayer p, ServerPlayer to) {
        // Checked in this order: the asker, then the target, then distance; the first failing rule
        // is the message shown, and the target's own reason is not revealed to the asker.
        String why =
                blocked(p) != null
                        ? blocked(p)
                        : blocked(to) != null ? name(to) + " cannot trade right now." : tooFar(p, to);
        if (why != null) {
            tell(p, why, ChatFormatting.RED);
            return;
        }
        // Every result the manager can return other than these six sends no message.
        TradeManager.RequestResult r = manager.request(id(p), id(to), now());
        switch (r) {
            case SENT:
                tell(p, "Asked " + name(to) + " to trade. They have a minute to accept.", ChatFormatting.WHITE);
                tell(
                        to,
                        name(p) + " wants to trade with you. Type /trade accept or /trade deny.",
                        ChatFormatting.YELLOW);
                break;
            case SELF:
                tell(p, "You cannot trade with yourself.", ChatFormatting.RED);
                break;
            case YOU_BUSY:
                tell(p, "Finish or cancel your current trade first (/trade cancel).", ChatFormatting.RED);
                break;
            case THEM_BUSY:
                tell(p, name(to) + " is busy with another trade.", ChatFormatting.RED);
                break;
            case TOO_FAST:
                tell(p, "Wait a moment before asking again.", ChatFormatting.RED);
                break;
            case ALREADY_ASKED:
                tell(p, "You already asked " + name(to) + ".", ChatFormatting.WHITE);
                break;
            default:
                break;
        }
    }

    void accept(ServerPlayer p) {
        // The requester's UUID as a string, or null when there is no open request for this player
        // at this time.
        String from = manager.requesterOf(id(p), now());
        // A request from a player who has since gone offline counts as no request.
        ServerPlayer asker = from == null ? null : player(UUID.fromString(from));
        if (from == null || asker == null) {
            tell(p, "Nobody has asked you to trade (or it ran out).", ChatFormatting.RED);
            return;
        }
        String why =
                blocked(p) != null
                        ? blocked(p)
                        : blocked(asker) != null ? name(asker) + " cannot trade right now." : tooFar(p, asker);
        if (why != null) {
            tell(p, why, ChatFormatting.RED);
            return;
        }
        // Accepting is repeated here after the checks, so a request that closed between the two
        // calls yields null and no window opens.
        TradeManager.Session s = manager.accept(id(p), now());
        if (s == null) {
            tell(p, "That request is no longer open.", ChatFormatting.RED);
            return;
        }
        // The asker becomes side a, which is also the id the manager uses to find the trade when
        // it is due in tick().
        open(s, asker, p);
    }

    void deny(ServerPlayer p) {
        // Removes the open request and returns the asker's UUID string, or null when there was
        // none.
        String from = manager.decline(id(p));
        if (from == null) {
            tell(p, "Nobody has asked you to trade.", ChatFormatting.GRAY);
            return;
        }
        tell(p, "You said no.", ChatFormatting.WHITE);
        ServerPlayer asker = player(UUID.fromString(from));
        if (asker != null) {
            tell(asker, name(p) + " said no.", ChatFormatting.RED);
        }
    }

    /** /trade cancel leaves the current trade, or withdraws an open request. */
    void cancelByCommand(ServerPlayer p) {
        // An open trade takes priority; only a player not in a trade withdraws their outgoing
        // request.
        Trade t = trades.get(p.getUUID());
        if (t != null) {
            cancel(t, name(p) + " cancelled the trade.");
            return;
        }
        String to = manager.withdraw(id(p));
        tell(p, to == null ? "You have nothing to cancel." : "Request cancelled.", ChatFormatting.GRAY);
    }

    // --- the window -----------------------------------------------

    private static ItemStack named(Item item, String name, String... lore) {
        // Builds a display item with a custom name and, when lore lines are given, one lore line
        // per string.
        ItemStack it = new ItemStack(item);
        it.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        if (lore.length > 0) {
            List<Component> l = new ArrayList<>();
            for (String s : lore) {
                l.add(Component.literal(s));
            }
            it.set(DataComponents.LORE, new ItemLore(l));
        }
        return it;
    }

    /**
     * Both map entries and the first render come before the menus open, so the containers already
     * hold the panes and buttons when the clients first receive them.
     */
    private void open(TradeManager.Session s, ServerPlayer a, ServerPlayer b) {
        Trade t = new Trade();
        t.session = s;
        t.a = new Side(t, a);
        t.b = new Side(t, b);
        trades.put(a.getUUID(), t);
        trades.put(b.getUUID(), t);
        render(t);
        openFor(t.a, a, b);
        openFor(t.b, b, a);
        tell(a, "Trade started with " + name(b) + ". Put items on the left, then press the green button.", ChatFormatting.WHITE);
        tell(b, "Trade started with " + name(a) + ". Put items on the left, then press the green button.", ChatFormatting.WHITE);
    }

    private void openFor(Side side, ServerPlayer who, ServerPlayer with) {
        // The factory runs when the window is created and stores the menu on the Side, which
        // render and endTrade use afterwards.
        MenuProvider provider = new SimpleMenuProvider(
                (cid, inv, pl) -> {
                    Menu m = new Menu(cid, inv, side.container, this, side);
                    side.menu = m;
                    return m;
                },
                Component.literal("Trade with " + name(with)));
        who.openMenu(provider);
    }

    /** Draw the window for both players. */
    private void render(Trade t) {
        // Each side's container is redrawn independently, since the two windows show the same
        // trade from opposite points of view.
        for (Side me : new Side[] {t.a, t.b}) {
            Side they = t.other(me);
            for (int slot = 0; slot < SIZE; slot++) {
                // Own-offer slots are left alone, because they hold the player's real items.
                if (own(slot)) {
                    continue;
                }
                ItemStack pane;
                if (theirs(slot)) {
                    // Maps a right-hand slot to the partner's offer index, e.g. slot 14 (row 1,
                    // column 5) gives 1*4 + 0 = 4, which is OWN slot 9, the first column of the
                    // same row.
                    int i = (slot / 9) * 4 + (slot % 9 - 5);
                    // A copy, so taking or changing the displayed item never touches the partner's
                    // record.
                    me.container.setItem(slot, they.offer[i].copy());
                    continue;
                } else if (slot % 9 == 4 && slot < 36) {
                    // Column 4 of the top four rows forms the divider.
                    pane = named(Mc.blackPane(), " ");
                }
                else {
                    // Remaining bottom-row slots; the three buttons below overwrite their places.
                    pane = named(Mc.grayPane(), " ");
                }
                me.container.setItem(slot, pane);
            }
            me.container.setItem(
                    SLOT_CANCEL,
                    named(Mc.concrete("red"), "Cancel the trade", "Everything goes back to its owner."));
            boolean mineReady = t.session.ready(me.id.toString());
            boolean theirReady = t.session.ready(they.id.toString());
            // Asked for every time, though only shown while the countdown runs.
            long left = t.session.countdownLeft(now());
            if (t.session.counting()) {
                // Seconds are rounded up: 2001 ms left shows 3, 1000 ms shows 1.
                me.container.setItem(
                        SLOT_STATUS, named(Items.CLOCK, "Trading in " + ((left + 999) / 1000) + "...", "Any change stops it."));
            } else {
                me.container.setItem(
                        SLOT_STATUS, named(Mc.dye(theirReady ? "lime" : "gray"), they.name + (theirReady ? " is ready" : " is not ready")));
            }
            me.container.setItem(
                    SLOT_READY,
                    mineReady
                            ? named(Mc.concrete("yellow"), "Ready (click to take back)", "Waiting for " + they.name)
                            : named(Mc.concrete("lime"), "Ready", "Click when you are happy with both sides."));
            // Skipped before the window opens; after that it pushes the new container contents to
            // the client.
            if (me.menu != null) {
                me.menu.broadcastChanges();
            }
        }
    }

    /** A click we refused. Resend the real window so the client cannot keep a fake. */
    private void resync(Menu m) {
        // Sends the whole window and cursor again, so the client drops whatever its prediction of
        // the refused click showed.
        m.sendAllDataToRemote();
    }

    private void click(Menu menu, int slotId, int button, ContainerInput type, ServerPlayer p) {
        Side side = menu.side;
        Trade t = side.trade;
        // Refuses clicks once the trade is ending, from anyone but this side's player, or on a
        // window whose trade is no longer in the map.
        if (t.finishing || !side.id.equals(p.getUUID()) || trades.get(p.getUUID()) != t) {
            resync(menu);
            return;
        }
        // Double-click gathering and creative cloning are refused outright.
        if (type == ContainerInput.PICKUP_ALL) {
            resync(menu);
            return;
        }
        if (type == ContainerInput.CLONE) {
            resync(menu);
            return;
        }
        // Drags are allowed only if they touch no container slot outside the own offer; slots in
        // the player's inventory or outside the window go to vanilla.
        if (type == ContainerInput.QUICK_CRAFT) {
            // Returning without resync only drops this drag step.
            if (slotId >= 0 && slotId < SIZE && !own(slotId)) {
                return;
            }
            menu.vanillaClick(slotId, button, type, p);
            sync(t, side);
            return;
        }
        // Clicks outside the slots, such as throwing the cursor away.
        if (slotId < 0) {
            // Passed to vanilla without sync, because no offer slot changes.
            menu.vanillaClick(slotId, button, type, p);
            return;
        }
        // Any slot id below SIZE belongs to the trade container.
        if (slotId < SIZE) {
            if (own(slotId)) {
                // Dropping an item from the offer and swapping it with the offhand (button 40) are
                // refused; all other own-slot clicks go to vanilla and are then recorded.
                if (type == ContainerInput.THROW
                        ||
                        type == ContainerInput.SWAP && button == 40) {
                    resync(menu);
                    return;
                }
                menu.vanillaClick(slotId, button, type, p);
                sync(t, side);
                return;
            }
            // The other player's offer, the divider and the buttons. Only the buttons do anything.
            resync(menu);
            // The window is resynced first; only a left or right plain click on a button acts.
            if (type == ContainerInput.PICKUP && (button == 0 || button == 1)) {
                if (slotId == SLOT_READY) {
                    pressReady(t, side);
                } else if (slotId == SLOT_CANCEL) {
                    cancel(t, name(p) + " cancelled the trade.");
                }
            }
            return;
        }
        // Shift-click out of the player's own inventory and into their offer.
        if (type == ContainerInput.QUICK_MOVE) {
            // Ids from SIZE up are the player's inventory slots in this menu.
            Slot s = menu.slots.get(slotId);
            if (s.hasItem()) {
                // Works on a copy and writes back only the remainder, so items that did not fit
                // stay in the inventory slot.
                ItemStack rest = intoOffer(side, s.getItem().copy());
                s.set(rest.isEmpty() ? ItemStack.EMPTY : rest);
                s.setChanged();
                sync(t, side);
            }
            resync(menu);
            return;
        }
        // Any other click inside the player's own inventory goes to vanilla, since it cannot touch
        // the offer.
        menu.vanillaClick(slotId, button, type, p);
    }

    /** Fill our side of the offer with an item, like a shift-click, and hand back what is left. */
    private ItemStack intoOffer(Side side, ItemStack stack) {
        // First pass tops up matching stacks that are not full, e.g. 40 cobblestone into a slot
        // holding 50 of 64 moves 14 and leaves 26.
        for (int slot : OWN) {
            ItemStack in = side.container.getItem(slot);
            if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, stack)) {
                continue;
            }
            if (in.getCount() >= in.getMaxStackSize()) {
                continue;
            }
            int move = Math.min(in.getMaxStackSize() - in.getCount(), stack.getCount());
            in.grow(move);
            stack.shrink(move);
            if (stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }
        // Second pass puts the whole remainder in the first empty own slot; if there is none it is
        // returned to the caller.
        for (int slot : OWN) {
            if (side.container.getItem(slot).isEmpty()) {
                side.container.setItem(slot, stack.copy());
                return ItemStack.EMPTY;
            }
        }
        return stack;
    }

    /** The player put or took something in their offer. Note it and redraw. */
    private void sync(Trade t, Side side) {
        // Copies taken straight from the container, so later edits to the slots do not change the
        // record.
        ItemStack[] now = read(side);
        if (sameOffer(now, side.offer)) {
            return;
        }
        side.offer = now;
        // A recorded change goes to the manager; when it reports true, both players are told their
        // Ready state was reset.
        boolean reset = manager.offerChanged(t.session);
        render(t);
        if (reset) {
            for (Side s : new Side[] {t.a, t.b}) {
                ServerPlayer pl = player(s.id);
                if (pl != null) {
                    tell(pl, "The offer changed, so both Ready buttons were reset.", ChatFormatting.YELLOW);
                }
            }
        }
    }

    /**
     * Compares the offers slot by slot on item, components and count; both arrays have OWN.size()
     * entries.
     */
    private static boolean sameOffer(ItemStack[] a, ItemStack[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!ItemStack.matches(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Snapshot of this side's own offer in OWN order.
     */
    private static ItemStack[] read(Side side) {
        ItemStack[] out = new ItemStack[OWN.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = side.container.getItem(OWN.get(i)).copy();
        }
        return out;
    }

    private static boolean empty(ItemStack[] offer) {
        for (ItemStack it : offer) {
            if (!it.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void pressReady(Trade t, Side side) {
        // Settle anything that changed before judging the offer.
        sync(t, side);
        sync(t, t.other(side));
        // The button toggles: pressing while ready takes it back.
        boolean want = !t.session.ready(side.id.toString());
        // Turning Ready on needs at least one item on either side; taking it back is always
        // allowed.
        if (want && empty(t.a.offer) && empty(t.b.offer)) {
            ServerPlayer p = player(side.id);
            if (p != null) {
                tell(p, "Put something in first. Neither side has anything yet.", ChatFormatting.RED);
            }
            return;
        }
        // True when this press started the countdown, which the message to both players announces.
        boolean started = manager.setReady(t.session, side.id.toString(), want, now());
        render(t);
        if (started) {
            for (Side s : new Side[] {t.a, t.b}) {
                ServerPlayer pl = player(s.id);
                if (pl != null) {
                    tell(pl, "Both ready. The trade happens in 3 seconds unless something changes.", ChatFormatting.GREEN);
                }
            }
        }
    }

    // --- time ------------------------------------------------------

    public void tick() {
        // Check that both players of every open trade are still there and allowed to trade.
        for (Trade t : new HashSet<>(trades.values())) {
            // The set removes the duplicate entries of each trade and lets cancel remove map
            // entries while this loop runs.
            guarded(t, () -> tickOne(t));
        }
        // Trades whose countdown finished or that ran out of time.
        for (TradeManager.Due d : manager.tick(now())) {
            // Due trades are found by side a's UUID, the asker stored in open().
            Trade t = trades.get(UUID.fromString(d.session().a()));
            if (t == null || t.finishing) {
                continue;
            }
            guarded(
                    t,
                    () -> {
                        if (d.outcome() == TradeManager.Outcome.COMPLETE) {
                            complete(t);
                        } else {
                            cancel(t, "The trade took too long.");
                        }
                    });
        }
    }

    private void tickOne(Trade t) {
        // A trade cancelled earlier in this tick is skipped.
        if (t.finishing) {
            return;
        }
        ServerPlayer pa = player(t.a.id);
        ServerPlayer pb = player(t.b.id);
        if (pa == null || pb == null) {
            cancel(t, "The other player left.");
            return;
        }
        // The same rules as at request time, now checked for both players every tick, so a mode
        // change, death or moving away cancels the trade.
        String why =
                blocked(pa) != null ? blocked(pa) : blocked(pb) != null ? blocked(pb) : tooFar(pa, pb);
        if (why != null) {
            cancel(t, why);
            return;
        }
        // While the countdown runs, the redraw updates the seconds shown on the clock.
        if (t.session.counting()) {
            render(t);
        }
    }

    /** One bad trade must not break the others. */
    private void guarded(Trade t, Runnable r) {
        // A failure in one trade cancels only that trade, so the loops in tick and close carry on
        // with the rest.
        try {
            r.run();
        } catch (RuntimeException e) {
            try {
                if (!t.finishing) {
                    cancel(t, "The trade was cancelled because of an error.");
                }
            } catch (RuntimeException again) {
                // If cancelling also fails, the trade is at least dropped from the map so it is
                // not retried every tick.
                trades.remove(t.a.id);
                trades.remove(t.b.id);
            }
        }
    }

    // --- settling -----------------------------------------------------

    private static List<ItemStack> items(ItemStack[] offer) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack it : offer) {
            if (!it.isEmpty()) {
                out.add(it.copy());
            }
        }
        return out;
    }

    /** Would it all fit in their main inventory right now? Checked on copies, so nothing moves. */
    private static boolean fits(ServerPlayer to, List<ItemStack> incoming) {
        // Simulates on copies of the receiver's items, e.g. 10 incoming stones with a stack of 60
        // tops it to 64 and need one empty slot for the remaining 6.
        List<ItemStack> have = new ArrayList<>();
        for (ItemStack it : Mc.mainItems(to)) {
            have.add(it.copy());
        }
        for (ItemStack in : incoming) {
            ItemStack left = in.copy();
            for (ItemStack h : have) {
                if (h.isEmpty() || !ItemStack.isSameItemSameComponents(h, left)) {
                    continue;
                }
                if (h.getCount() >= h.getMaxStackSize()) {
                    continue;
                }
                int move = Math.min(h.getMaxStackSize() - h.getCount(), left.getCount());
                h.grow(move);
                left.shrink(move);
                if (left.isEmpty()) {
                    break;
                }
            }
            // Leftovers take one empty slot; with no empty slot left the whole trade does not fit.
            if (!left.isEmpty()) {
                boolean placed = false;
                for (int i = 0; i < have.size(); i++) {
                    if (have.get(i).isEmpty()) {
                        have.set(i, left.copy());
                        placed = true;
                        break;
                    }
                }
                if (!placed) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void giveAll(ServerPlayer to, List<ItemStack> items) {
        for (ItemStack it : items) {
            ItemStack copy = it.copy();
            // Anything the inventory could not take is dropped in the world for that player.
            if (!to.getInventory().add(copy) && !copy.isEmpty()) {
                Mc.drop(to, copy);
            }
        }
    }

    private void complete(Trade t) {
        // Read the offers again, so the trade uses what is in the slots right now.
        sync(t, t.a);
        sync(t, t.b);
        // The syncs above can reset Ready, so a change made during the countdown stops completion
        // here.
        if (!t.session.counting() || !t.session.ready(t.a.id.toString()) || !t.session.ready(t.b.id.toString())) {
            return;
        }
        ServerPlayer pa = player(t.a.id);
        ServerPlayer pb = player(t.b.id);
        if (pa == null || pb == null) {
            cancel(t, "The other player left.");
            return;
        }
        List<ItemStack> fromA = items(t.a.offer);
        List<ItemStack> fromB = items(t.b.offer);
        // Room is checked for both players before any item moves, so a failed check cancels with
        // both offers still in their windows.
        if (!fits(pa, fromB)) {
            cancel(t, name(pa) + " does not have room for what they would get. Nothing was traded.");
            return;
        }
        if (!fits(pb, fromA)) {
            cancel(t, name(pb) + " does not have room for what they would get. Nothing was traded.");
            return;
        }
        // Set before the slots are emptied, so closing windows and clicks in the meantime do
        // nothing.
        t.finishing = true;
        boolean gaveA = false;
        try {
            // Empty them first, so a stack cannot be in two places for even a moment.
            for (int slot : OWN) {
                // Both own offers are cleared; the lists built by items() now hold the only
                // copies.
                t.a.container.setItem(slot, ItemStack.EMPTY);
                t.b.container.setItem(slot, ItemStack.EMPTY);
            }
            giveAll(pb, fromA);
            gaveA = true;
            giveAll(pa, fromB);
        } catch (RuntimeException ex) {
            // Something went wrong, so give each side back its own items not yet handed over.
            if (!gaveA) giveAll(pa, fromA);
            giveAll(pb, fromB);
            manager.end(t.session);
            endTrade(t);
            return;
        }
        // Counts and ids for the report are built from the lists that were handed over.
        manager.end(t.session);
        List<TradeSummary.Stack> sa = stacks(fromA);
        List<TradeSummary.Stack> sb = stacks(fromB);
        // Reporting is a live setting, read at completion time.
        if (runtime.live().bool("trade.report-to-vellania")) {
            runtime.event("trade", id(pa), name(pa),
                       TradeSummary.eventData(id(pa), name(pa), sa, id(pb), name(pb), sb));
            // Also report each traded item, so its picture is known.
            for (TradeSummary.Stack st : sa) {
                runtime.itemPicture(st.id());
            }
            for (TradeSummary.Stack st : sb) {
                runtime.itemPicture(st.id());
            }
        }
        endTrade(t);
        tell(pa, "Trade complete.", ChatFormatting.GREEN);
        tell(pb, "Trade complete.", ChatFormatting.GREEN);
    }

    private static List<TradeSummary.Stack> stacks(List<ItemStack> list) {
        List<TradeSummary.Stack> out = new ArrayList<>();
        for (ItemStack it : list) {
            // Registry key as text, e.g. "minecraft:stone".
            String id = BuiltInRegistries.ITEM.getKey(it.getItem()).toString();
            // The display name uses the part after the first colon, "stone" here; with no colon
            // indexOf gives -1, so the whole id is used.
            out.add(new TradeSummary.Stack(id, TradeSummary.pretty(id.substring(id.indexOf(':') + 1)), it.getCount()));
        }
        return out;
    }

    private void cancel(Trade t, String reason) {
        // Makes cancel run at most once per trade.
        if (t.finishing) {
            return;
        }
        t.finishing = true;
        manager.end(t.session);
        // Give back what is actually in each window.
        for (Side s : new Side[] {t.a, t.b}) {
            List<ItemStack> mine = new ArrayList<>();
            // Each side gets back what its container holds right now, not the recorded offer, and
            // the slots are emptied as they are read.
            for (int slot : OWN) {
                ItemStack it = s.container.getItem(slot);
                if (!it.isEmpty()) {
                    mine.add(it.copy());
                }
                s.container.setItem(slot, ItemStack.EMPTY);
            }
            // Items are handed back only to players found online.
            ServerPlayer p = player(s.id);
            if (p != null) {
                giveAll(p, mine);
                tell(p, reason, ChatFormatting.RED);
            }
        }
        endTrade(t);
    }

    private void endTrade(Trade t) {
        trades.remove(t.a.id);
        trades.remove(t.b.id);
        for (Side s : new Side[] {t.a, t.b}) {
            ServerPlayer p = player(s.id);
            // Closes a window only if it is still the one the player has open, so a player who has
            // already moved to another menu keeps it.
            if (p != null && s.menu != null && p.containerMenu == s.menu) {
                p.closeContainer();
            }
        }
    }

    /** A window closed. Unless the trade is already ending, that cancels it. */
    private void closed(Side side) {
        Trade t = side.trade;
        // Ignores closes caused by endTrade and closes of a window whose trade has already left
        // the map.
        if (t.finishing || trades.get(side.id) != t) {
            return;
        }
        ServerPlayer p = player(side.id);
        // Falls back to the name stored when the trade opened once the player is no longer found
        // online.
        cancel(t, (p == null ? side.name : name(p)) + " closed the trade.");
    }

    public void onLogout(ServerPlayer p) {
        Trade t = trades.get(p.getUUID());
        if (t != null) {
            guarded(t, () -> cancel(t, name(p) + " left the game."));
        }
        // Runs whether or not a trade was open, so the manager also drops requests involving this
        // player.
        manager.forget(id(p));
    }

    public void onDeath(ServerPlayer p) {
        Trade t = trades.get(p.getUUID());
        // The finishing check avoids calling cancel during a trade that is already ending.
        if (t != null && !t.finishing) {
            guarded(t, () -> cancel(t, name(p) + " died. The trade was cancelled."));
        }
    }

    public void close() {
        // A copy of the values, for the same reasons as in tick: duplicate entries and removal
        // while looping.
        for (Trade t : new HashSet<>(trades.values())) {
            guarded(t, () -> cancel(t, "The server is stopping."));
        }
    }
}
