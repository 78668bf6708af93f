// Stand-in for Minecraft: a plain dedicated server. It runs three small flat levels on a 20-ticks-a-second
// main thread, keeps its folder, runs typed commands through the dispatcher, and reads the console
// vocabulary (join, quit, move, chat, cmd, die, advance, give, click, close, payload, wait, stop). What
// players are told, payloads sent to them and the server's log are printed one line each.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, Executor {
    /** The game version the stand-in answers with. */
    public static final String VERSION = "1.21.11";
    private static final long TICK_NANOS = 50_000_000L;
    /** Chunks kept loaded around each player, in each direction. */
    private static final int VIEW = 3;
    private static final Vec3 SPAWN = new Vec3(0.5, 64, 0.5);
    private static final String EOF = new String("end of input");

    private final Path dir;
    private final StandInHooks hooks;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final RecipeManager recipes = new RecipeManager();
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();
    private final Map<UUID, PlayerAdvancements> playerAdvancements = new HashMap<>();
    private final Map<UUID, Map<String, Long>> stats = new HashMap<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final long[] tickTimes = new long[100];
    private final List<String> output = new ArrayList<>();
    private Thread serverThread;
    private volatile boolean running;
    private volatile boolean stopping;
    private volatile boolean stopped;
    private int tickCount;
    /** Stand-in only: peaceful, easy, normal or hard. */
    public volatile String difficulty = "normal";

    /** A server keeping its files under {@code serverDir}, reporting its happenings to {@code hooks}. */
    public MinecraftServer(Path serverDir, StandInHooks hooks) {
        this.dir = serverDir;
        this.hooks = hooks;
        try {
            for (String d : new String[] {"config", "mods", "world/stats", "world/advancements"}) {
                Files.createDirectories(serverDir.resolve(d));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot make the server folder " + serverDir, e);
        }
        this.playerList = new PlayerList(this, serverDir.resolve("ops.txt"));
        for (ResourceKey<Level> k : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(k, new ServerLevel(this, k));
        advancement("story/root", "Story", false, "crafting_table");
        advancement("story/mine_stone", "Mine Stone", true, "get_stone");
        advancement("story/smelt_iron", "Smelt Iron", true, "iron");
        advancement("story/enter_the_nether", "Enter the Nether", true, "entered_nether");
        advancements.put(Identifier.withDefaultNamespace("recipes/misc/stick"), new AdvancementHolder(
                Identifier.withDefaultNamespace("recipes/misc/stick"), new Advancement(Optional.empty(), List.of("has_planks"))));
    }

    private void advancement(String key, String title, boolean announce, String criterion) {
        Identifier id = Identifier.withDefaultNamespace(key);
        advancements.put(id, new AdvancementHolder(id, new Advancement(
                Optional.of(new DisplayInfo(Component.literal(title), announce)), List.of(criterion))));
    }

    // ------------------------------------------------------------------ stand-in API

    /** Fires registerCommands, starts the main thread and fires started on it. */
    public synchronized void start() {
        if (serverThread != null) return;
        hooks.registerCommands(commands.getDispatcher());
        CompletableFuture<Void> up = new CompletableFuture<>();
        tasks.add(() -> {
            ServerLevel o = overworld();
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) o.getChunk(x, z);
            log("Done! Stand-in Minecraft " + VERSION + " server in " + dir.toAbsolutePath().normalize());
            try {
                hooks.started(this);
            } finally {
                up.complete(null);
            }
        });
        running = true;
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
        up.join();
    }

    /** Starts the server and reads console lines until {@code stop} (or the end of the input). */
    public void runConsole(InputStream in) {
        start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null;) lines.add(l);
            } catch (IOException e) {
                log("Console input failed: " + e);
            }
            lines.add(EOF);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        try {
            while (running) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line == null) continue;
                if (line == EOF || line.trim().equals("stop")) break;
                execute(line);
            }
            halt(true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs one console line on the main thread and waits for it ({@code wait} sleeps the caller). */
    public void execute(String consoleLine) {
        String line = consoleLine.trim();
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        if (w[0].equals("wait")) {
            try {
                Thread.sleep((long) (Double.parseDouble(w.length > 1 ? w[1] : "1") * 1000));
            } catch (NumberFormatException e) {
                log("wait SECONDS");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        if (w[0].equals("stop")) {
            halt(true);
            return;
        }
        if (!running) {
            log("The server is not running.");
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                console(line, w);
            } catch (RuntimeException e) {
                log("Console line failed: " + e);
            } finally {
                done.complete(null);
            }
        });
        try {
            // Not waiting past a crash of the main thread.
            while (!done.isDone() && running) {
                try {
                    done.get(100, TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    // still running
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            log("Console line failed: " + e.getCause());
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Prints a line that {@code who} receives: "who <- text". */
    public void print(String who, String text) { emit(who + " <- " + text); }

    /** Prints a server log line. */
    public void log(String text) { emit("[server] " + text); }

    private void emit(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    StandInHooks hooks() { return hooks; }

    // ------------------------------------------------------------------ the main thread

    private void runServer() {
        long next = System.nanoTime();
        try {
            while (running) {
                for (Runnable r; (r = tasks.poll()) != null;) runTask(r);
                if (!running) break;
                tick();
                next += TICK_NANOS;
                for (long left; running && (left = next - System.nanoTime()) > 0;) {
                    Runnable r = tasks.poll(left, TimeUnit.NANOSECONDS);
                    if (r != null) runTask(r);
                }
                // A tick that ran long is not made up for.
                next = Math.max(next, System.nanoTime() - TICK_NANOS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Error e) {
            // As the game does on an error: the server crashes and stops.
            log("The server crashed: " + e);
            running = false;
        }
        stopped = true;
    }

    private void runTask(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            log("Task failed on the server thread: " + e);
        }
    }

    private void tick() {
        long t0 = System.nanoTime();
        tickCount++;
        for (ServerLevel l : levels.values()) l.tick();
        for (ServerPlayer p : playerList.getPlayers()) {
            stats(p).merge("minecraft:play_time", 1L, Long::sum);
            p.containerMenu.broadcastChanges();
        }
        // Autosave every 5 minutes, as well as when a player leaves.
        if (tickCount % 6000 == 0) saveAll();
        try {
            hooks.tick(this);
        } catch (RuntimeException e) {
            log("Tick hook failed: " + e);
        }
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - t0;
    }

    // ------------------------------------------------------------------ what the mods call

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) return CompletableFuture.completedFuture(task.get());
        return CompletableFuture.supplyAsync(task, this);
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public boolean isRunning() { return running; }

    public boolean isStopped() { return stopped; }

    /**
     * Stops the server: fires stopping, lets everyone leave, saves. {@code wait} waits for the main
     * thread to end (not when called on it).
     */
    public void halt(boolean wait) {
        if (!running) return;
        if (!isSameThread()) {
            execute(() -> halt(false));
            if (wait) {
                try {
                    serverThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return;
        }
        if (stopping) return;
        stopping = true;
        log("Stopping the server");
        try {
            hooks.stopping(this);
        } catch (RuntimeException e) {
            log("Stopping hook failed: " + e);
        }
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) leave(p, "Server closed");
        running = false;
    }

    public Commands getCommands() { return commands; }

    public PlayerList getPlayerList() { return playerList; }

    public RecipeManager getRecipeManager() { return recipes; }

    /**
     * The registry access is always the fixed BUILT_IN object here, while the game returns the
     * server's own loaded registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public Path getServerDirectory() { return dir; }

    /**
     * The world folder is always named world here; the game takes its name from level-name in
     * server.properties.
     */
    public Path getWorldPath(LevelResource resource) { return dir.resolve("world").resolve(resource.id()).normalize(); }

    public String getServerVersion() { return VERSION; }

    /**
     * Always 20 here; the game reads max-players from server.properties.
     */
    public int getMaxPlayers() { return 20; }

    /**
     * Always 25565 here; the game uses the configured server port, and the next getter likewise
     * gives a fixed empty address where the game reads server-ip.
     */
    public int getPort() { return 25565; }

    public String getLocalIp() { return ""; }

    public int getTickCount() { return tickCount; }

    /** Mean time of the last 100 ticks. */
    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimes.length);
        if (n == 0) return 0;
        long sum = 0;
        for (int i = 0; i < tickTimes.length; i++) sum += tickTimes[i];
        return sum / n;
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer p) {
        PlayerAdvancements a = playerAdvancements.computeIfAbsent(p.getUUID(), id -> new PlayerAdvancements(
                this, getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json"), p));
        a.setPlayer(p);
        return a;
    }

    /** Tells operators other than the source what a command did. */
    public void informAdmins(CommandSourceStack source, Component message) {
        String line = "[" + source.getTextName() + ": " + message.getString() + "]";
        for (ServerPlayer p : playerList.getPlayers()) {
            if (p != source.getEntity() && playerList.isOp(p.getGameProfile().name())) p.sendSystemMessage(Component.literal(line));
        }
        if (source.getEntity() != null) log(line);
    }

    /** The console as a command source: owner level, at spawn in the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, SPAWN, Vec2.ZERO, overworld(), LevelBasedPermissionSet.OWNER, "Server",
                Component.literal("Server"), this, null);
    }

    @Override public void sendSystemMessage(Component message) { print("console", message.getString()); }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }

    // ------------------------------------------------------------------ the console

    private void console(String line, String[] w) {
        String rest = w.length > 1 ? line.substring(line.indexOf(w[1], w[0].length())) : "";
        ServerPlayer p = w.length > 1 ? playerList.getPlayerByName(w[1]) : null;
        String cmd = w[0];
        if (cmd.equals("join") && w.length == 2) {
            join(w[1]);
            return;
        }
        if (cmd.equals("cmd") && w.length > 2 && w[1].equals("console")) {
            String c = rest.substring(w[1].length()).trim();
            log("Console issued server command: /" + c);
            commands.performPrefixedCommand(createCommandSourceStack(), c);
            return;
        }
        if (!List.of("quit", "move", "chat", "cmd", "die", "advance", "give", "click", "close", "payload").contains(cmd)) {
            log("Unknown console line. Use: join NAME | quit NAME | move NAME X Y Z [overworld|the_nether|the_end]"
                    + " | chat NAME TEXT | cmd NAME|console COMMAND | die NAME | advance NAME KEY | give NAME ITEM COUNT"
                    + " | click NAME SLOT [left|right|shift] | close NAME | payload NAME CHANNEL TEXT | wait SECONDS | stop");
            return;
        }
        if (p == null) {
            log(w.length > 1 ? w[1] + " is not online." : "Which player?");
            return;
        }
        String after = w.length > 2 ? rest.substring(w[1].length()).trim() : "";
        switch (cmd) {
            case "quit" -> leave(p, "Disconnected");
            case "move" -> move(p, w);
            case "chat" -> chat(p, after);
            case "cmd" -> {
                log(p.getGameProfile().name() + " issued server command: /" + after);
                commands.performPrefixedCommand(p.createCommandSourceStack(), after);
            }
            case "die" -> die(p);
            case "advance" -> advance(p, after);
            case "give" -> give(p, w);
            case "click" -> click(p, w);
            case "close" -> p.closeContainer();
            case "payload" -> {
                if (w.length < 3) {
                    log("payload NAME CHANNEL TEXT");
                    return;
                }
                p.connection.getConnection().payloadReceived();
                String text = after.substring(w[2].length()).trim();
                hooks.payload(p, w[2], text);
            }
            default -> { }
        }
    }

    private void join(String name) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            log("Not a player name: " + name);
            return;
        }
        if (playerList.getPlayerByName(name) != null) {
            log(name + " is already online.");
            return;
        }
        String refused = playerList.refusal(name);
        if (refused != null) {
            log("Disconnecting " + name + ": " + refused);
            return;
        }
        // Offline mode: the id comes from the name; the skin address is derived from it too.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        // The game gives an offline-mode profile no properties at all; this stub adds a textures
        // property built from the name, so code reading skins always finds one here.
        profile.properties().put("textures", new Property("textures", textures(id, name)));
        ServerPlayer p = new ServerPlayer(this, overworld(), profile);
        p.connection = new ServerGamePacketListenerImpl(new Connection(name, this::print), p);
        p.teleportTo(overworld(), SPAWN.x, SPAWN.y, SPAWN.z);
        loadAround(p);
        playerList.add(p);
        playerList.broadcastSystemMessage(Component.literal(name + " joined the game"), false);
        hooks.join(p);
    }

    /** The base64 JSON of a profile's "textures" property, its skin on textures.minecraft.net. */
    private static String textures(UUID id, String name) {
        try {
            String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)));
            String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileId\":\"" + id.toString().replace("-", "")
                    + "\",\"profileName\":\"" + name + "\",\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/"
                    + hex + "\"}}}";
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Disconnects a player as the kick command does. */
    public void leave(ServerPlayer p, String reason) {
        try {
            hooks.quit(p);
        } catch (RuntimeException e) {
            log("Quit hook failed: " + e);
        }
        p.closeContainer();
        playerList.remove(p);
        p.disconnect();
        String name = p.getGameProfile().name();
        log(name + " lost connection: " + reason);
        playerList.broadcastSystemMessage(Component.literal(name + " left the game"), false);
        stats(p).merge("minecraft:leave_game", 1L, Long::sum);
        saveStats(p);
        getPlayerAdvancements(p).save();
    }

    private void move(ServerPlayer p, String[] w) {
        if (w.length < 5) {
            log("move NAME X Y Z [overworld|the_nether|the_end]");
            return;
        }
        ResourceKey<Level> dim = w.length > 5 ? switch (w[5]) {
            case "overworld" -> Level.OVERWORLD;
            case "the_nether", "nether" -> Level.NETHER;
            case "the_end", "end" -> Level.END;
            default -> null;
        } : p.level().dimension();
        if (dim == null) {
            log("No dimension " + w[5]);
            return;
        }
        double x, y, z;
        try {
            x = Double.parseDouble(w[2]);
            y = Double.parseDouble(w[3]);
            z = Double.parseDouble(w[4]);
        } catch (NumberFormatException e) {
            log("move NAME X Y Z: the coordinates must be numbers");
            return;
        }
        ServerLevel to = levels.get(dim);
        if (to == p.level()) {
            double d = Math.sqrt(p.position().distanceToSqr(new Vec3(x, y, z)));
            stats(p).merge("minecraft:walk_one_cm", Math.round(d * 100), Long::sum);
        }
        moveTo(p, to, x, y, z);
        if (dim == Level.NETHER) {
            p.getAdvancements().award(advancements.get(Identifier.withDefaultNamespace("story/enter_the_nether")), "entered_nether");
        }
    }

    /** Puts a player somewhere, as the move console line and the tp command do. */
    public void moveTo(ServerPlayer p, ServerLevel to, double x, double y, double z) {
        p.teleportTo(to, x, y, z);
        loadAround(p);
        log(p.getGameProfile().name() + " is at " + x + " " + y + " " + z + " in " + to.dimension().identifier().getPath());
    }

    /** Writes every online player's stats and advancements, as the autosave and save-all do. */
    public void saveAll() {
        // Only player stats and advancements are written here. The game's autosave and save-all
        // also save the levels, their chunks and each player's data.
        for (ServerPlayer p : playerList.getPlayers()) {
            saveStats(p);
            getPlayerAdvancements(p).save();
        }
    }

    private void loadAround(ServerPlayer p) {
        int cx = p.blockPosition().getX() >> 4, cz = p.blockPosition().getZ() >> 4;
        for (int x = -VIEW; x <= VIEW; x++) for (int z = -VIEW; z <= VIEW; z++) p.level().getChunk(cx + x, cz + z);
    }

    private void chat(ServerPlayer p, String text) {
        if (text.isEmpty()) return;
        if (hooks.chat(p, text)) {
            // The line goes out as a system message here. The game sends player chat as a chat
            // message that carries its sender and chat type, and it is signed when the client
            // signs it.
            playerList.broadcastSystemMessage(Component.literal("<" + p.getGameProfile().name() + "> " + text), false);
        } else {
            log("A mod cancelled the chat line of " + p.getGameProfile().name() + ".");
        }
    }

    private void die(ServerPlayer p) {
        DamageSource src = new DamageSource("generic");
        if (!hooks.allowDeath(p, src)) {
            log("A mod kept " + p.getGameProfile().name() + " alive.");
            return;
        }
        // Death is finished at once here, with no death screen and no wait for the client to ask
        // to respawn. The player always comes back at the world spawn, never at a bed or respawn
        // anchor.
        p.setHealth(0);
        hooks.death(p, src);
        playerList.broadcastSystemMessage(src.getLocalizedDeathMessage(p), false);
        stats(p).merge("minecraft:deaths", 1L, Long::sum);
        p.closeContainer();
        // Items are always dropped here; the game keeps them when the keepInventory game rule is
        // on.
        for (ItemStack s : p.getInventory().getNonEquipmentItems()) p.drop(s, true);
        p.getInventory().clearContent();
        p.setHealth(20);
        p.teleportTo(overworld(), SPAWN.x, SPAWN.y, SPAWN.z);
        loadAround(p);
        log(p.getGameProfile().name() + " respawned at the world spawn.");
    }

    private void advance(ServerPlayer p, String key) {
        AdvancementHolder a = key.isEmpty() ? null : advancements.get(Identifier.parse(key));
        if (a == null) {
            List<String> known = new ArrayList<>();
            for (Identifier id : advancements.keySet()) known.add(id.getPath());
            log("No advancement " + key + ". Known: " + String.join(", ", known));
            return;
        }
        boolean any = false;
        for (String c : a.value().criteria()) any |= p.getAdvancements().award(a, c);
        if (!any) log(p.getGameProfile().name() + " already has " + a.id().getPath() + ".");
    }

    private void give(ServerPlayer p, String[] w) {
        Item item = w.length > 2 ? BuiltInRegistries.ITEM.getValue(Identifier.parse(w[2])) : null;
        if (item == null || item == Items.AIR) {
            log("Unknown item " + (w.length > 2 ? w[2] : "") + ".");
            return;
        }
        int count;
        try {
            count = w.length > 3 ? Integer.parseInt(w[3]) : 1;
        } catch (NumberFormatException e) {
            log("give NAME ITEM COUNT: COUNT must be a number");
            return;
        }
        ItemStack s = new ItemStack(item, count);
        if (!p.getInventory().add(s) && !s.isEmpty()) p.drop(s, false);
        p.containerMenu.broadcastChanges();
        print("console", "Gave " + count + " [" + item.getName().getString() + "] to " + p.getGameProfile().name());
    }

    private void click(ServerPlayer p, String[] w) {
        int slot;
        try {
            slot = Integer.parseInt(w.length > 2 ? w[2] : "");
        } catch (NumberFormatException e) {
            log("click NAME SLOT [left|right|shift]");
            return;
        }
        String how = w.length > 3 ? w[3] : "left";
        AbstractContainerMenu m = p.containerMenu;
        if (slot != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && (slot < 0 || slot >= m.slots.size())) {
            log("The open window has slots 0 to " + (m.slots.size() - 1) + ".");
            return;
        }
        switch (how) {
            case "left" -> m.clicked(slot, 0, ContainerInput.PICKUP, p);
            case "right" -> m.clicked(slot, 1, ContainerInput.PICKUP, p);
            case "shift" -> m.clicked(slot, 0, ContainerInput.QUICK_MOVE, p);
            default -> {
                log("click NAME SLOT [left|right|shift]");
                return;
            }
        }
        p.containerMenu.broadcastChanges();
    }

    private Map<String, Long> stats(ServerPlayer p) {
        return stats.computeIfAbsent(p.getUUID(), k -> new LinkedHashMap<>());
    }

    /** Writes world/stats/UUID.json: {"stats": {"minecraft:custom": {"minecraft:play_time": N, ...}}}. */
    private void saveStats(ServerPlayer p) {
        StringBuilder sb = new StringBuilder("{\"stats\": {\"minecraft:custom\": {");
        boolean first = true;
        for (var e : stats(p).entrySet()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append('"').append(e.getKey()).append("\": ").append(e.getValue());
        }
        sb.append("}}}\n");
        Path f = getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(p.getUUID() + ".json");
        try {
            Files.writeString(f, sb.toString());
        } catch (IOException e) {
            log("Couldn't save stats to " + f + ": " + e);
        }
    }
}
