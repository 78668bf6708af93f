// Stand-in for the Forge client launcher: in a class loader of its own (as the game gets one), reads the
// META-INF/mods.toml files on the class path, constructs their @Mod classes on the client side, posts the
// mod-bus registrations, then routes the stand-in client's happenings into Forge's client events and channels.
package net.minecraftforge.client.standin;

import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.brigadier.CommandDispatcher;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.StandInClientHooks;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.FramePassManager;
import net.minecraftforge.client.event.AddFramePassEvent;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IConfigurable;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.server.standin.ForgeServer;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public final class ForgeClient implements StandInClientHooks {
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final ForgeLayeredDraw hud = new ForgeLayeredDraw();

    private ForgeClient() {}

    /** {@code java -cp ... net.minecraftforge.client.standin.ForgeClient [--gameDir DIR] [--username NAME]}. */
    public static void main(String[] args) throws Exception {
        StandInClientHooks.main(args, ForgeClient::start);
    }

    /**
     * Loads the game and the mods on the class path in a fresh class loader and returns the stand-in client
     * ({@code net.minecraft.client.Minecraft} of that loader), not started yet.
     */
    public static Object start(Path gameDir, String username) throws Exception {
        return StandInClientHooks.launch(urls -> new URLClassLoader("forge", urls, ClassLoader.getPlatformClassLoader()),
                ForgeClient.class.getName(), gameDir, username);
    }

    /** The loader's part, run inside the fresh class loader. */
    public static Minecraft launch(Path gameDir, String username) throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.setGameDir(gameDir);
        ForgeClient hooks = new ForgeClient();
        Minecraft mc = new Minecraft(gameDir, username, hooks);
        List<FMLJavaModLoadingContext> loaded = new ArrayList<>();
        ClassLoader cl = ForgeClient.class.getClassLoader();
        // Mods are constructed in the order the class loader lists their mods.toml files, then in
        // each file's own order. Forge sorts mods by the dependencies their files declare; this
        // stub does no sorting.
        for (URL url : Collections.list(cl.getResources("META-INF/mods.toml"))) {
            TomlParseResult toml;
            try (InputStream in = url.openStream()) {
                toml = Toml.parse(in);
            }
            if (toml.hasErrors()) throw new IllegalStateException(url + ": " + toml.errors().get(0));
            Map<String, Class<?>> classes = ForgeServer.modClasses(ForgeServer.fileOf(url));
            TomlArray list = toml.getArrayOrEmpty("mods");
            for (int i = 0; i < list.size(); i++) {
                Info info = Info.of(list.getTable(i));
                Class<?> main = classes.get(info.getModId());
                if (main == null) throw new IllegalStateException("No @Mod(\"" + info.getModId() + "\") class beside " + url);
                FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(info);
                try {
                    // Only a public constructor taking FMLJavaModLoadingContext is looked up. A
                    // mod class with just a no-argument constructor, which Forge accepts, fails
                    // here with an uncaught NoSuchMethodException.
                    main.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Mod " + info.getModId() + " failed to construct", e.getCause());
                }
                loaded.add(context);
                mc.print("[Forge] Loaded mod " + info.getModId() + " " + info.getVersion());
            }
        }
        for (FMLJavaModLoadingContext context : loaded) {
            RegisterKeyMappingsEvent.getBus(context.getModBusGroup()).post(new RegisterKeyMappingsEvent(mc.options));
            AddGuiOverlayLayersEvent.getBus(context.getModBusGroup()).post(new AddGuiOverlayLayersEvent(hooks.hud));
        }
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(hooks.commands));
        return mc;
    }

    // The client's happenings, posted to Forge's buses and channels.

    @Override
    public void tick(Minecraft mc) { TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post()); }

    /** Builds the frame's extra passes; those that write a target run in the order they were added. */
    @Override
    public void worldRendered(Minecraft mc) {
        AddFramePassEvent event = new AddFramePassEvent();
        AddFramePassEvent.BUS.post(event);
        LevelTargetBundle targets = new LevelTargetBundle(mc::getMainRenderTarget);
        List<FramePassManager.PassDefinition> run = new ArrayList<>();
        for (FramePassManager.PassDefinition def : event.passes().values()) {
            FramePass pass = new FramePass();
            def.targets(targets, pass);
            if (pass.writesAnything()) run.add(def);
        }
        LevelRenderState state = new LevelRenderState();
        for (FramePassManager.PassDefinition def : run) def.executes(state);
    }

    @Override
    public void hud(GuiGraphics graphics, DeltaTracker delta) { hud.render(graphics, delta); }

    @Override
    public void screenInit(Minecraft mc, Screen screen, int width, int height) {
        ScreenEvent.Init.Post.BUS.post(new ScreenEvent.Init.Post(screen));
    }

    @Override
    public void join(ClientPacketListener connection, Minecraft mc) {
        ClientPlayerNetworkEvent.LoggingIn.BUS.post(new ClientPlayerNetworkEvent.LoggingIn(connection));
    }

    @Override
    public void disconnect(ClientPacketListener connection, Minecraft mc) {
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut(connection));
    }

    /** A client command runs here when a mod registered its first word; replies and errors go to the chat. */
    @Override
    public boolean command(Minecraft mc, String command) {
        return StandInClientHooks.runCommand(commands, mc, command);
    }

    @Override
    public boolean payload(Minecraft mc, Identifier channel, FriendlyByteBuf data) {
        return EventNetworkChannel.receiveOnClient(channel.toString(), data, mc::execute);
    }

    /** One mod's entry of a mods.toml file. */
    private record Info(String getModId, String getDisplayName, String getVersion, String getDescription,
                        Map<String, Object> config) implements IModInfo, IConfigurable {
        static Info of(TomlTable t) {
            String id = t.getString("modId");
            return new Info(id, t.getString("displayName", () -> id), t.getString("version", () -> "0"),
                    t.getString("description", () -> ""), t.toMap());
        }

        @Override public Optional<URL> getModURL() { return Optional.empty(); }

        @Override public IConfigurable getConfig() { return this; }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> getConfigElement(String... key) {
            // The key parts are joined with dots and looked up in the entry's top-level map, so a
            // path into a nested table finds nothing here. Forge walks nested tables one key part
            // at a time.
            return Optional.ofNullable((T) config.get(String.join(".", key)));
        }
    }
}
