// Stand-in for NeoForge: the loader's launcher for the client. In a class loader of its own (as the game gets
// one), it reads each mod's META-INF/neoforge.mods.toml, constructs the @Mod classes marked for the client with
// the mod bus and their ModContainer, posts the mod-bus registrations, and then posts the stand-in client's
// happenings to NeoForge.EVENT_BUS and the registered payload handlers.
package net.neoforged.fml.loading;

import com.mojang.brigadier.CommandDispatcher;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.StandInClientHooks;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;
import net.neoforged.neoforgespi.language.IConfigurable;
import net.neoforged.neoforgespi.language.IModInfo;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public final class ClientLauncher implements StandInClientHooks {
    private static final byte[] MOD_MARK = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);

    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private Collection<GuiLayer> layers = List.of();
    private Map<String, Registration<?>> payloads = Map.of();

    static {
        // As for the server: the bus's log4j-api logging goes to log4j's own simple logger.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private ClientLauncher() {}

    /** {@code java -cp ... net.neoforged.fml.loading.ClientLauncher [--gameDir DIR] [--username NAME]}. */
    public static void main(String[] args) throws Exception {
        StandInClientHooks.main(args, ClientLauncher::start);
    }

    /**
     * Loads the game and the mods on the class path in a fresh class loader and returns the stand-in client
     * ({@code net.minecraft.client.Minecraft} of that loader), not started yet.
     */
    public static Object start(Path gameDir, String username) throws Exception {
        return StandInClientHooks.launch(urls -> new URLClassLoader("neoforge", urls, ClassLoader.getPlatformClassLoader()),
                ClientLauncher.class.getName(), gameDir, username);
    }

    /** The loader's part, run inside the fresh class loader. */
    public static Minecraft launch(Path gameDir, String username) throws Exception {
        FMLPaths.setGameDir(gameDir);
        ClientLauncher hooks = new ClientLauncher();
        Minecraft mc = new Minecraft(gameDir, username, hooks);
        IEventBus modBus = BusBuilder.builder().build();
        ClassLoader cl = ClientLauncher.class.getClassLoader();
        // Mods come only from the class path here, whereas NeoForge also loads jars from the mods
        // folder.
        for (URL url : Collections.list(cl.getResources("META-INF/neoforge.mods.toml"))) {
            TomlParseResult toml;
            try (InputStream in = url.openStream()) {
                toml = Toml.parse(in);
            }
            if (toml.hasErrors()) throw new IllegalStateException(url + ": " + toml.errors().get(0));
            List<Class<?>> classes = modClasses(fileOf(url), Dist.CLIENT, cl);
            TomlArray list = toml.getArrayOrEmpty("mods");
            for (int i = 0; i < list.size(); i++) {
                Info info = Info.of(list.getTable(i));
                for (Class<?> c : classes) {
                    if (c.getAnnotation(Mod.class).value().equals(info.getModId())) construct(c, modBus, new ModContainer(info));
                }
                mc.print("[NeoForge] Loaded mod " + info.getModId() + " " + info.getVersion());
            }
        }
        // Only these registration events reach the mod bus, whereas NeoForge also posts
        // FMLCommonSetupEvent and FMLClientSetupEvent, which mods never receive here.
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        hooks.payloads = modBus.post(new RegisterPayloadHandlersEvent()).registrations();
        ClientPacketDistributor.use(hooks.payloads);
        hooks.layers = modBus.post(new RegisterGuiLayersEvent()).layers().values();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(hooks.commands));
        // ModList.set is never called on this side, so in this class loader ModList.get() lists no
        // mods, whereas NeoForge fills it on the client as on the server.
        return mc;
    }

    /** The jar (or, for classes in a folder, the folder) a neoforge.mods.toml was found in. */
    static Path fileOf(URL toml) throws Exception {
        String s = toml.toString();
        if (s.startsWith("jar:")) return Path.of(new URL(s.substring(4, s.indexOf("!/"))).toURI());
        return Path.of(toml.toURI()).getParent().getParent();
    }

    /** The classes in a mod file marked @Mod for the given side (the server launcher asks too). */
    static List<Class<?>> modClasses(Path file, Dist dist, ClassLoader cl) throws Exception {
        List<Class<?>> out = new ArrayList<>();
        try (FileSystem jar = Files.isDirectory(file) ? null : FileSystems.newFileSystem(file)) {
            Path root = jar == null ? file : jar.getPath("/");
            List<Path> classFiles;
            try (Stream<Path> walk = Files.walk(root)) {
                classFiles = walk.filter(p -> p.toString().endsWith(".class")).toList();
            }
            for (Path p : classFiles) {
                // Candidates are found by searching the class file for the annotation's descriptor
                // bytes and then loading the class, whereas NeoForge reads annotations from the
                // bytecode without loading classes.
                if (!contains(Files.readAllBytes(p), MOD_MARK)) continue;
                String name = root.relativize(p).toString().replace('/', '.').replace('\\', '.');
                Class<?> c = Class.forName(name.substring(0, name.length() - ".class".length()), false, cl);
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && Arrays.asList(mod.dist()).contains(dist)) out.add(c);
            }
        }
        return out;
    }

    private static boolean contains(byte[] data, byte[] mark) {
        outer:
        for (int i = 0; i + mark.length <= data.length; i++) {
            for (int j = 0; j < mark.length; j++) if (data[i + j] != mark[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Uses the public constructor; each parameter gets the mod bus, the mod's container or the side. */
    private static void construct(Class<?> c, IEventBus modBus, ModContainer container) throws Exception {
        Constructor<?> k = c.getConstructors()[0];
        Object[] args = new Object[k.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = k.getParameterTypes()[i];
            if (t == IEventBus.class) args[i] = modBus;
            else if (t == ModContainer.class) args[i] = container;
            else if (t == Dist.class) args[i] = Dist.CLIENT;
            else throw new IllegalStateException(c.getName() + ": cannot pass a " + t.getName() + " to its constructor");
        }
        try {
            k.newInstance(args);
        } catch (InvocationTargetException e) {
            // Loading stops at the first mod that throws, whereas NeoForge collects such failures
            // and reports them together on its loading error screen.
            throw new IllegalStateException("Mod " + container.getModInfo().getModId() + " failed to construct", e.getCause());
        }
    }

    // The client's happenings, posted to NeoForge's game bus, HUD layers and payload handlers.

    @Override
    public void tick(Minecraft mc) { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }

    @Override
    public void worldRendered(Minecraft mc) { NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel()); }

    @Override
    public void hud(GuiGraphics graphics, DeltaTracker delta) {
        for (GuiLayer l : layers) l.render(graphics, delta);
    }

    @Override
    public void screenInit(Minecraft mc, Screen screen, int width, int height) {
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
    }

    @Override
    public void join(ClientPacketListener connection, Minecraft mc) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(connection));
    }

    @Override
    public void disconnect(ClientPacketListener connection, Minecraft mc) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(connection));
    }

    /** A client command runs here when a mod registered its first word; replies and errors go to the chat. */
    @Override
    public boolean command(Minecraft mc, String command) {
        return StandInClientHooks.runCommand(commands, mc, command);
    }

    /** A payload from the server, decoded with its registered codec and handed to its client handler. */
    @Override
    @SuppressWarnings("unchecked")
    public boolean payload(Minecraft mc, Identifier channel, FriendlyByteBuf data) {
        Registration<CustomPacketPayload> r = (Registration<CustomPacketPayload>) payloads.get(channel.toString());
        if (r == null || r.toServer()) return false;
        CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) r.codec())
                .decode(new RegistryFriendlyByteBuf(data, RegistryAccess.BUILT_IN));
        r.handler().handle(payload, () -> mc.player);
        return true;
    }

    /** One mod's entry of a neoforge.mods.toml file. */
    private record Info(String getModId, String getDisplayName, String getVersion, String getDescription,
                        Map<String, Object> config) implements IModInfo, IConfigurable {
        static Info of(TomlTable t) {
            String id = t.getString("modId");
            return new Info(id, t.getString("displayName", () -> id), t.getString("version", () -> ""),
                    t.getString("description", () -> ""), t.toMap());
        }

        /**
         * This is always empty, even when the entry has modUrl, whereas the server launcher and
         * NeoForge read it.
         */
        @Override public Optional<URL> getModURL() { return Optional.empty(); }

        @Override public IConfigurable getConfig() { return this; }

        /**
         * Dotted keys are looked up flat in the top-level map, so nested elements such as a.b come
         * back empty, whereas NeoForge walks into the nested tables.
         */
        @SuppressWarnings("unchecked")
        @Override public <T> Optional<T> getConfigElement(String... key) {
            return Optional.ofNullable((T) config.get(String.join(".", key)));
        }
    }
}
