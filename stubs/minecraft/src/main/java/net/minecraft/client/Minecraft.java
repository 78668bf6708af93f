// Stand-in for Minecraft: the game client. A client thread ticks 20 times a second and draws one frame after
// each tick (world into an ARGB frame buffer, then HUD and screen into a record of what was drawn). The client
// console (ClientConsole) drives it; chat, toasts and payloads sent to the server are printed.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Minecraft {
    /** The frame buffer in pixels; the GUI is drawn at half that. */
    public static final int WINDOW_WIDTH = 854;
    public static final int WINDOW_HEIGHT = 480;
    public static final int GUI_SCALE = 2;

    private static volatile Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Path gameDirectory;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;

    private final ToastManager toastManager = new ToastManager(this);
    private final TextureManager textureManager = new TextureManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", WINDOW_WIDTH, WINDOW_HEIGHT, true);
    private final StandInClientHooks hooks;
    private final GameProfile profile;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private Entity cameraEntity;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final Thread thread = new Thread(this::run, "Render thread");
    private volatile boolean running;
    private List<String> lastScreen = List.of();
    private List<String> lastHud = List.of();

    public Minecraft(Path gameDirectory, String username, StandInClientHooks hooks) {
        this.gameDirectory = gameDirectory;
        this.hooks = hooks;
        this.profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        thread.setDaemon(true);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public GameProfile getGameProfile() { return profile; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        // Null stays null here; Minecraft opens the title screen when there is no world, and the
        // death screen for a dead player.
        screen = next;
        if (next != null) {
            // Fixed at 427 by 240 (854/2, 480/2); Minecraft takes the scaled size from its window
            // and its GUI scale option.
            int w = WINDOW_WIDTH / GUI_SCALE, h = WINDOW_HEIGHT / GUI_SCALE;
            next.init(this, w, h);
            hooks.screenInit(this, next, w, h);
            print("[screen] " + next.getTitle().getString());
        }
    }

    public ToastManager getToastManager() { return toastManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public ClientPacketListener getConnection() { return connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public Entity getCameraEntity() { return cameraEntity; }

    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    /** Runs {@code task} on the client thread, at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    // --- the stand-in's own side: connection, thread, console, output ---

    /** Joins the server at {@code address}: a flat overworld with this player standing at 0.5, 0.5. */
    public void connect(String address) {
        if (connection != null) disconnect();
        currentServer = new ServerData("Minecraft Server", address);
        level = new ClientLevel(Level.OVERWORLD);
        player = new LocalPlayer(this, level, profile);
        player.setPos(0.5, ClientLevel.GROUND_Y, 0.5);
        level.addPlayer(player);
        cameraEntity = player;
        levelRenderer.setLevel(level);
        connection = new ClientPacketListener(this, currentServer, level);
        print("Connected to " + address + " as " + profile.name());
        hooks.join(connection, this);
    }

    public void disconnect() {
        if (connection == null) {
            print("Not connected.");
            return;
        }
        ClientPacketListener old = connection;
        hooks.disconnect(old, this);
        setScreen(null);
        connection = null;
        currentServer = null;
        level = null;
        player = null;
        cameraEntity = null;
        levelRenderer.setLevel(null);
        print("Disconnected");
    }

    public StandInClientHooks hooks() { return hooks; }

    /** Prints one line and keeps it for {@link #output()}. */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Every line printed so far. */
    public List<String> output() { return output; }

    /** What the open screen and the HUD drew in the last frame. */
    public List<String> lastScreen() { return lastScreen; }

    public List<String> lastHud() { return lastHud; }

    /** Starts the client thread. */
    public void start() {
        running = true;
        thread.start();
    }

    public void stop() { running = false; }

    /** Reads console lines until {@code quit} or the end of input. */
    public void runConsole(InputStream in) throws IOException {
        if (!running) start();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; running && (line = r.readLine()) != null; ) {
            if (!line.isBlank()) execute(line.trim());
        }
        stop();
    }

    /**
     * Runs one console line on the client thread and waits for it; {@code wait} and {@code quit} run here.
     * {@code tick N} runs N ticks (each with its frame) at once, without waiting for the clock.
     */
    public void execute(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        try {
            switch (w[0]) {
                case "quit" -> stop();
                case "wait" -> Thread.sleep((long) (Double.parseDouble(arg) * 1000));
                case "tick" -> {
                    int n = arg.isEmpty() ? 1 : Integer.parseInt(arg);
                    onClientThread(() -> {
                        for (int i = 0; i < n; i++) cycle();
                    });
                }
                default -> onClientThread(() -> ClientConsole.run(this, w[0], arg));
            }
        } catch (NumberFormatException e) {
            print("Not a number: " + arg);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            print("Failed: " + e);
        }
    }

    private void onClientThread(Runnable r) throws Exception {
        if (isSameThread() || !running) {
            r.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                r.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        done.get(60, TimeUnit.SECONDS);
    }

    /** One tick: queued tasks, the tick itself, then its frame. */
    private void cycle() {
        try {
            for (Runnable t; (t = tasks.poll()) != null; ) t.run();
            tick();
            renderFrame();
        } catch (RuntimeException e) {
            print("[error] " + e);
            e.printStackTrace();
        }
    }

    private void run() {
        long next = System.nanoTime();
        while (running) {
            // One frame per tick here; Minecraft ticks 20 times a second but draws frames as often
            // as its frame limit allows, between the ticks.
            cycle();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    private void tick() {
        if (screen != null) screen.tick();
        hooks.tick(this);
    }

    private void renderFrame() {
        int w = WINDOW_WIDTH / GUI_SCALE, h = WINDOW_HEIGHT / GUI_SCALE;
        if (level != null && cameraEntity != null) {
            gameRenderer.getMainCamera().setup(cameraEntity);
            levelRenderer.renderLevel(gameRenderer.getMainCamera(), level, mainRenderTarget);
            hooks.worldRendered(this);
            GuiGraphics hud = new GuiGraphics(w, h);
            // A fixed partial tick of 1; Minecraft passes its timer, whose fraction varies between
            // ticks.
            hooks.hud(hud, DeltaTracker.ONE);
            lastHud = hud.drawn();
        } else {
            lastHud = List.of();
        }
        toastManager.update();
        if (screen != null) {
            GuiGraphics g = new GuiGraphics(w, h);
            // The mouse is fixed at 0, 0 and the partial tick at 1; Minecraft passes the pointer
            // position and its timer's fraction.
            screen.render(g, 0, 0, 1.0f);
            lastScreen = g.drawn();
        } else {
            lastScreen = new ArrayList<>();
        }
    }
}
