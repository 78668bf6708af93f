// Stand-in for Minecraft: the client's happenings, handed to the mod loader's launcher (a stand-in-only type).
// The launchers' shared main and start: the client in a class loader of its own, as the game gets one.
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public interface StandInClientHooks {
    /** End of each client tick. */
    default void tick(Minecraft mc) {}

    /** After the world's main pass of each frame. */
    default void worldRendered(Minecraft mc) {}

    /** HUD drawing of each frame, over the world. */
    default void hud(GuiGraphics graphics, DeltaTracker delta) {}

    /** A screen was opened and laid out. */
    default void screenInit(Minecraft mc, Screen screen, int width, int height) {}

    default void join(ClientPacketListener connection, Minecraft mc) {}

    default void disconnect(ClientPacketListener connection, Minecraft mc) {}

    /** A command typed in chat (no slash); true when a client command took it, else it goes to the server. */
    default boolean command(Minecraft mc, String command) { return false; }

    /** A payload from the server; true when a receiver took it. */
    default boolean payload(Minecraft mc, Identifier channel, FriendlyByteBuf data) { return false; }

    /** A loader's client start: the stand-in client of a fresh class loader, not started yet. */
    interface Start { Object start(Path gameDir, String username) throws Exception; }

    /** A client launcher's {@code main}: [--gameDir DIR] [--username NAME], then the client's console until quit. */
    static void main(String[] args, Start launcher) throws Exception {
        Path gameDir = Path.of("");
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
            else if (args[i].equals("--username")) username = args[i + 1];
        }
        Object client = launcher.start(gameDir.toAbsolutePath(), username);
        client.getClass().getMethod("runConsole", InputStream.class).invoke(client, System.in);
        System.exit(0);
    }

    /**
     * Makes a class loader of java.class.path with {@code newLoader}, loads {@code launchClass} again in it and
     * returns what its {@code launch(gameDir, username)} returns; a failing launch throws its own exception.
     */
    static Object launch(Function<URL[], ClassLoader> newLoader, String launchClass, Path gameDir, String username)
            throws Exception {
        String[] parts = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) urls[i] = Path.of(parts[i]).toUri().toURL();
        ClassLoader loader = newLoader.apply(urls);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return loader.loadClass(launchClass)
                    .getMethod("launch", Path.class, String.class).invoke(null, gameDir, username);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception x ? x : e;
        }
    }

    /**
     * A loader's client command: runs here when a mod registered its first word in {@code commands}; replies
     * and errors go to the chat. False when no mod registered it.
     */
    static boolean runCommand(CommandDispatcher<CommandSourceStack> commands, Minecraft mc, String command) {
        if (commands.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        CommandSource chat = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { mc.print("[chat] " + message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        String name = mc.getGameProfile().name();
        Vec3 at = mc.player == null ? Vec3.ZERO : mc.player.position();
        CommandSourceStack source = new CommandSourceStack(chat, at, Vec2.ZERO, null, LevelBasedPermissionSet.ALL,
                name, Component.literal(name), null, mc.player) {
            @Override public void sendFailure(Component message) { mc.print("[chat error] " + message.getString()); }
        };
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
        return true;
    }
}
