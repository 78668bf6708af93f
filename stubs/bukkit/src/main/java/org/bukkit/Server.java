// Stand-in for the Bukkit API: the server. It keeps three small worlds, the players, the plugins and their
// commands, a handful of recipes, and a main thread that ticks 20 times a second. Whatever anyone is told
// is printed one line each; console lines (org.bukkit.standin.Console) run on the main thread.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.standin.Console;
import org.bukkit.standin.Vanilla;

public class Server {
    public static final String MINECRAFT = "1.21.4";

    private final Path dir;
    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final Logger logger = logger("");
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final PluginManager plugins = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<String> opOnly = ConcurrentHashMap.newKeySet();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** Stand-in only: the vanilla ban list, whitelist and difficulty. */
    public final Set<String> banned = ConcurrentHashMap.newKeySet();
    public final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    public volatile boolean whitelistOn;
    public volatile String difficulty = "normal";
    private final List<Recipe> recipes = new ArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> onMain = new ConcurrentLinkedQueue<>();
    private final ArrayDeque<Long> tickTimes = new ArrayDeque<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Console consoleLines = new Console(this);
    private volatile Thread main;
    private volatile boolean running;

    public Server(Path dir, PrintStream out) {
        this.dir = dir.toAbsolutePath().normalize();
        this.out = out;
        worlds.add(new World(this, "world", World.Environment.NORMAL));
        worlds.add(new World(this, "world_nether", World.Environment.NETHER));
        worlds.add(new World(this, "world_the_end", World.Environment.THE_END));
        try {
            for (World w : worlds) {
                Files.createDirectories(w.getWorldFolder().toPath().resolve("stats"));
                Files.createDirectories(w.getWorldFolder().toPath().resolve("advancements"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        keepChunksLoaded();
        addRecipes();
        Bukkit.setServer(this);
    }

    // ── starting and stopping ──────────────────────────────────────────────

    /** Loads a plugin from its jar (or a folder laid out like one); enabled when the server starts. */
    public JavaPlugin loadPlugin(Path jar) throws IOException, ReflectiveOperationException {
        JavaPlugin p = JavaPluginLoader.load(this, jar);
        logger.info("Loaded " + p.getName() + " v" + p.getDescription().getVersion() + " from " + jar.getFileName());
        return p;
    }

    /** Starts the main thread and enables the loaded plugins on it. */
    public void start() {
        running = true;
        main = new Thread(this::loop, "Server thread");
        main.start();
        onMain(() -> {
            for (Plugin p : plugins.getPlugins()) {
                logger.info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
                try {
                    ((JavaPlugin) p).setEnabled(true);
                } catch (RuntimeException | LinkageError e) {
                    logger.log(Level.SEVERE, "Error enabling " + p.getName() + ": " + e, e);
                    disable(p);
                }
            }
            logger.info("Done: the stand-in server is running Minecraft " + MINECRAFT + " on port " + getPort());
        });
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            synchronized (tickTimes) {
                tickTimes.addLast(now);
                if (tickTimes.size() > 1200) tickTimes.removeFirst();
            }
            for (Runnable r; (r = onMain.poll()) != null; ) r.run();
            scheduler.mainThreadHeartbeat();
            for (World w : worlds) w.tickClock();
            for (Player p : players) p.showChanges();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
        logger.info("Stopping the server");
        for (Runnable r; (r = onMain.poll()) != null; ) r.run();
        Plugin[] all = plugins.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disable(all[i]);
        for (Player p : players) consoleLines.saveStats(p);
        scheduler.shutdown();
        logger.info("Stopped");
        stopped.countDown();
    }

    private void disable(Plugin p) {
        if (p.isEnabled()) {
            logger.info("Disabling " + p.getName());
            try {
                ((JavaPlugin) p).setEnabled(false);
            } catch (RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "Error disabling " + p.getName() + ": " + e, e);
            }
        }
        scheduler.cancelTasks(p);
        plugins.unregisterAll(p);
        messenger.unregisterAll();
    }

    /** Stand-in only: stops the main thread after this tick (plugins disabled on the way) and waits for it. */
    public void shutdown() {
        running = false;
        if (Thread.currentThread() == main || main == null) return;
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isStopped() { return stopped.getCount() == 0; }

    public void awaitStop() throws InterruptedException { stopped.await(); }

    /** Stand-in only: runs work on the main thread and waits for it (at once when already on it). */
    public void onMain(Runnable r) {
        if (Thread.currentThread() == main) {
            r.run();
            return;
        }
        FutureTask<Void> f = new FutureTask<>(r, null);
        onMain.add(f);
        try {
            f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Stand-in only: one console line (see Console), as typed on standard input. */
    public void execute(String line) { consoleLines.execute(line); }

    /** Stand-in only: the player is disconnected with a reason (kick, ban). */
    public void kick(Player p, String reason) { consoleLines.quit(p, reason); }

    /** Stand-in only: writes a player's stats and advancements files. */
    public void saveStats(Player p) { consoleLines.saveStats(p); }

    /** Stand-in only: reads console lines until stop (or the end of the input) and the server has stopped. */
    public void runConsole(java.io.InputStream in) throws IOException, InterruptedException {
        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; !isStopped() && (line = r.readLine()) != null; ) {
            if (!line.isBlank()) execute(line.trim());
        }
        shutdown();
    }

    // ── printing ───────────────────────────────────────────────────────────

    /** Stand-in only: prints one line and keeps it for output(). */
    public void print(String line) {
        synchronized (printed) {
            printed.add(line);
            out.println(line);
            printed.notifyAll();
        }
    }

    /** Stand-in only: every line printed so far. */
    public List<String> output() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    /** Stand-in only: waits up to fifteen seconds for a printed line containing the text, and returns it. */
    public String await(String text) {
        long end = System.currentTimeMillis() + 15_000;
        synchronized (printed) {
            while (true) {
                for (String l : printed) if (l.contains(text)) return l;
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("nothing printed with \"" + text + "\"; printed: " + printed);
                try {
                    printed.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + (name.isEmpty() ? "server" : name) + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ")
                        + plain(r.getMessage()));
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override public void flush() {}

            @Override public void close() {}
        });
        return l;
    }

    /** Stand-in only: a plugin's logger, printing "[Name] message" ("[Name] WARNING: message"). */
    public Logger pluginLogger(String name) { return logger(name); }

    public static String plain(String s) { return s == null ? "" : s.replaceAll("\u00a7.", ""); }

    /** The text of a component, and the address of each link in it. */
    public static String plain(Component c) {
        StringBuilder links = new StringBuilder();
        ArrayDeque<Component> todo = new ArrayDeque<>(List.of(c));
        while (!todo.isEmpty()) {
            Component x = todo.poll();
            if (x.clickEvent() != null && x.clickEvent().action() == ClickEvent.Action.OPEN_URL) {
                links.append(" <").append(x.clickEvent().value()).append('>');
            }
            todo.addAll(x.children());
        }
        return plain(PlainTextComponentSerializer.plainText().serialize(c)) + links;
    }

    public static String plain(BaseComponent... cs) {
        StringBuilder links = new StringBuilder();
        ArrayDeque<BaseComponent> todo = new ArrayDeque<>(List.of(cs));
        while (!todo.isEmpty()) {
            BaseComponent x = todo.poll();
            if (x.getClickEvent() != null && x.getClickEvent().getAction() == net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL) {
                links.append(" <").append(x.getClickEvent().getValue()).append('>');
            }
            if (x.getExtra() != null) todo.addAll(x.getExtra());
        }
        return plain(BaseComponent.toPlainText(cs)) + links;
    }

    /** A plugin message as text: the string it carries (a varint length, then UTF-8), else its bytes in hex. */
    public static String payloadText(byte[] b) {
        int n = 0, i = 0;
        for (int shift = 0; i < b.length && shift <= 28; shift += 7) {
            int v = b[i++] & 0xFF;
            n |= (v & 0x7F) << shift;
            if ((v & 0x80) == 0) {
                if (n >= 0 && i + n == b.length) return new String(b, i, n, StandardCharsets.UTF_8);
                break;
            }
        }
        return "0x" + java.util.HexFormat.of().formatHex(b);
    }

    /** The filled slots of an inventory, equal stacks together: "diamond x5 @0,3 | ...". */
    public static String slots(Inventory inv) {
        Map<String, List<Integer>> at = new LinkedHashMap<>();
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) at.computeIfAbsent(plain(inv.getItem(i).toString()), k -> new ArrayList<>()).add(i);
        }
        if (at.isEmpty()) return "(empty)";
        List<String> parts = new ArrayList<>();
        at.forEach((item, s) -> parts.add(item + " @" + String.join(",", s.stream().map(String::valueOf).toList())));
        return String.join(" | ", parts);
    }

    // ── the API ────────────────────────────────────────────────────────────

    public String getName() { return "Bukkit stand-in"; }

    public String getVersion() { return "stand-in (MC: " + MINECRAFT + ")"; }

    public String getBukkitVersion() { return MINECRAFT + "-R0.1-SNAPSHOT"; }

    /**
     * Fixed at 20 in this stub, whereas a real server returns its configured player limit.
     */
    public int getMaxPlayers() { return 20; }

    /**
     * Always 25565 here, whereas a real server reports the port it is configured to use.
     */
    public int getPort() { return 25565; }

    public String getIp() { return ""; }

    public Logger getLogger() { return logger; }

    public File getWorldContainer() { return dir.toFile(); }

    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    public Player getPlayer(UUID id) {
        for (Player p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public PluginManager getPluginManager() { return plugins; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Messenger getMessenger() { return messenger; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public boolean isPrimaryThread() { return Thread.currentThread() == main; }

    /** Ticks a second over the last minute (or since start), at most 20. */
    public double[] getTPS() {
        synchronized (tickTimes) {
            if (tickTimes.size() < 2) return new double[] {20, 20, 20};
            // All three entries are one average over up to the last 1200 ticks, while Paper gives
            // separate 1, 5 and 15 minute averages; for example 1201 recorded ticks spanning 60
            // seconds give 1200 / 60 = 20.
            double tps = Math.min(20, (tickTimes.size() - 1) * 1e9 / (tickTimes.getLast() - tickTimes.getFirst()));
            return new double[] {tps, tps, tps};
        }
    }

    /**
     * Only the fixed set from addRecipes is iterated, and as a copy; a real server iterates every
     * registered vanilla and plugin recipe.
     */
    public Iterator<Recipe> recipeIterator() { return List.copyOf(recipes).iterator(); }

    /**
     * No size check here, while Bukkit throws IllegalArgumentException when the size is not a
     * multiple of 9.
     */
    public Inventory createInventory(InventoryHolder holder, int size) { return new Inventory(holder, size, "Chest"); }

    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Stand-in only: a plugin command, under its name and aliases. */
    public void addCommand(PluginCommand c) {
        commands.put(c.getName().toLowerCase(Locale.ROOT), c);
        for (String a : c.getAliases()) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
    }

    /** Stand-in only: the permissions only operators have. */
    public Set<String> opOnly() { return opOnly; }

    /** Plugins' op permissions, and the server's own commands', which default to operators. */
    public boolean opOnly(String permission) {
        return opOnly.contains(permission) || permission.startsWith("minecraft.command.")
                || permission.startsWith("bukkit.command.");
    }

    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    /** Stand-in only: makes or unmakes an operator. */
    public boolean setOp(String name, boolean op) {
        return op ? ops.add(name.toLowerCase(Locale.ROOT)) : ops.remove(name.toLowerCase(Locale.ROOT));
    }

    /** Stand-in only: online players and whoever joins. */
    public List<Player> players() { return players; }

    /** Runs a command line (no slash) as the sender: a plugin's command, else a vanilla one. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        label = label.substring(label.indexOf(':') + 1);
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        PluginCommand c = commands.get(label);
        if (c != null) return c.execute(sender, label, args);
        Boolean done = Vanilla.run(this, sender, label, args);
        if (done != null) return done;
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", net.kyori.adventure.text.format.NamedTextColor.RED));
        return false;
    }

    /** A sender with an operator's rights whose replies go to the consumer, not the console. */
    public CommandSender createCommandSender(Consumer<? super Component> feedback) {
        Server server = this;
        return new CommandSender() {
            @Override public void sendMessage(String message) { feedback.accept(Component.text(message)); }

            @Override public void sendMessage(Component message) { feedback.accept(message); }

            @Override public String getName() { return "Remote"; }

            @Override public boolean isOp() { return true; }

            @Override public Server getServer() { return server; }
        };
    }

    /** Keeps loaded the chunks around spawn and within four chunks of each player. */
    public void keepChunksLoaded() {
        for (World w : worlds) {
            List<int[]> centres = new ArrayList<>();
            if (w.getEnvironment() == World.Environment.NORMAL) centres.add(new int[] {0, 0});
            for (Player p : players) {
                if (p.getWorld() == w) centres.add(new int[] {p.getLocation().getBlockX(), p.getLocation().getBlockZ()});
            }
            w.keepLoaded(centres, 4);
        }
    }

    private static RecipeChoice of(Material m) { return new RecipeChoice.MaterialChoice(m); }

    private static ItemStack stack(Material m, int n) { return new ItemStack(m, n); }

    /** A handful of recipes. Cooking ones are the server's own subclasses, as on a real server. */
    private void addRecipes() {
        recipes.add(new ShapelessRecipe(stack(Material.OAK_PLANKS, 4)).addIngredient(of(Material.OAK_LOG)));
        recipes.add(new ShapedRecipe(stack(Material.STICK, 4)).shape("P", "P").setIngredient('P', of(Material.OAK_PLANKS)));
        recipes.add(new ShapedRecipe(stack(Material.CRAFTING_TABLE, 1)).shape("PP", "PP").setIngredient('P', of(Material.OAK_PLANKS)));
        recipes.add(new ShapedRecipe(stack(Material.TORCH, 4)).shape("C", "S").setIngredient('C', of(Material.COAL))
                .setIngredient('S', new RecipeChoice.ExactChoice(stack(Material.STICK, 1))));
        recipes.add(new ShapedRecipe(stack(Material.DIAMOND_SWORD, 1)).shape("D", "D", "S")
                .setIngredient('D', of(Material.DIAMOND)).setIngredient('S', of(Material.STICK)));
        recipes.add(new FurnaceRecipe(stack(Material.IRON_INGOT, 1), of(Material.RAW_IRON)) { });
        recipes.add(new BlastingRecipe(stack(Material.IRON_INGOT, 1), of(Material.RAW_IRON)) { });
        recipes.add(new FurnaceRecipe(stack(Material.STONE, 1), of(Material.COBBLESTONE)) { });
        recipes.add(new FurnaceRecipe(stack(Material.COOKED_BEEF, 1), of(Material.BEEF)) { });
        recipes.add(new SmokingRecipe(stack(Material.COOKED_BEEF, 1), of(Material.BEEF)) { });
        recipes.add(new CampfireRecipe(stack(Material.COOKED_BEEF, 1), of(Material.BEEF)) { });
        recipes.add(new StonecuttingRecipe(stack(Material.STONE_SLAB, 2), of(Material.STONE)));
        recipes.add(new SmithingTransformRecipe(stack(Material.NETHERITE_SWORD, 1), of(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                of(Material.DIAMOND_SWORD), of(Material.NETHERITE_INGOT)));
    }
}
