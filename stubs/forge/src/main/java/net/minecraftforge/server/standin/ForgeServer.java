// Stand-in for the Forge server launcher: loads the @Mod classes named by the META-INF/mods.toml files on the
// classpath, then runs the Minecraft stand-in server with its happenings posted to the Forge event buses.
package net.minecraftforge.server.standin;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInHooks;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IConfigurable;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.EventNetworkChannel;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public final class ForgeServer implements StandInHooks {
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";

    /** {@code java ... net.minecraftforge.server.standin.ForgeServer [SERVER_DIR]} (default: the current folder). */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : ".");
        start(dir).runConsole(System.in);
    }

    /** Loads every Forge mod on the classpath and returns the server they are hooked into, not yet running. */
    public static MinecraftServer start(Path dir) throws IOException {
        FMLPaths.setGameDir(dir);
        EventBus.clearAll();
        EventNetworkChannel.closeAll();
        List<IModInfo> mods = new ArrayList<>();
        Map<String, IModFileInfo> files = new LinkedHashMap<>();
        // The minecraft and forge entries have no mod file here, so getModFileById gives null for
        // them, while Forge maps both to files.
        mods.add(new Entry("minecraft", "Minecraft", MinecraftServer.VERSION, "", null, Map.of()));
        mods.add(new Entry("forge", "Forge", "stand-in", "", null, Map.of()));
        Map<Class<?>, Entry> toLoad = new LinkedHashMap<>();
        for (URL toml : Collections.list(ForgeServer.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            Path file = fileOf(toml);
            TomlParseResult parsed;
            try (InputStream in = toml.openStream()) {
                parsed = Toml.parse(in);
            }
            if (parsed.hasErrors()) {
                throw new IOException(toml + ": " + parsed.errors().get(0));
            }
            Map<String, Class<?>> classes = modClasses(file);
            TomlArray list = parsed.getArrayOrEmpty("mods");
            for (int i = 0; i < list.size(); i++) {
                Entry e = Entry.of(list.getTable(i));
                mods.add(e);
                // A mod id listed twice is not rejected as Forge rejects it: both entries stay in
                // the mod list, and the later file replaces the earlier one in the file map.
                files.put(e.getModId(), () -> () -> file);
                Class<?> main = classes.get(e.getModId());
                if (main == null) {
                    throw new IllegalStateException("No @Mod(\"" + e.getModId() + "\") class in " + file);
                }
                toLoad.put(main, e);
            }
        }
        ModList.set(mods, files);
        // Mods are built in classpath order, then in file order; Forge sorts them by their
        // declared dependencies, which are not read here.
        for (Map.Entry<Class<?>, Entry> m : toLoad.entrySet()) {
            try {
                // Only a constructor taking the loading context is used, so a mod with just a
                // no-argument constructor fails here, though Forge accepts one.
                m.getKey().getConstructor(FMLJavaModLoadingContext.class)
                        .newInstance(new FMLJavaModLoadingContext(m.getValue()));
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + m.getValue().getModId() + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + m.getValue().getModId() + " cannot be constructed", e);
            }
            System.out.println("[Forge] Loaded mod " + m.getValue().getModId() + " " + m.getValue().getVersion());
        }
        return new MinecraftServer(dir, new ForgeServer());
    }

    /** The jar or classes folder a resource was read from (also for the client launcher). */
    public static Path fileOf(URL resource) throws IOException {
        try {
            if (resource.getProtocol().equals("jar")) {
                return Path.of(((JarURLConnection) resource.openConnection()).getJarFileURL().toURI());
            }
            return Path.of(resource.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * The @Mod classes of a jar or classes folder, by mod id, in this launcher's class loader (the client launcher
     * asks too); only classes naming the annotation are loaded.
     */
    public static Map<String, Class<?>> modClasses(Path file) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(file)) {
            try (Stream<Path> all = Files.walk(file)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    if (p.toString().endsWith(".class") && names(Files.readAllBytes(p))) {
                        names.add(file.relativize(p).toString());
                    }
                }
            }
        } else {
            try (JarFile jar = new JarFile(file.toFile())) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    if (e.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(e)) {
                            if (names(in.readAllBytes())) {
                                names.add(e.getName());
                            }
                        }
                    }
                }
            }
        }
        Map<String, Class<?>> out = new LinkedHashMap<>();
        for (String n : names) {
            String cls = n.substring(0, n.length() - ".class".length()).replace('/', '.').replace('\\', '.');
            try {
                Class<?> c = Class.forName(cls, false, ForgeServer.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null) {
                    out.put(mod.value(), c);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // A class built against another loader: not a Forge mod here.
            }
        }
        return out;
    }

    private static boolean names(byte[] classFile) {
        return new String(classFile, StandardCharsets.ISO_8859_1).contains(MOD_ANNOTATION);
    }

    // The server's happenings, posted to the Forge buses and channels.

    @Override public void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(d));
    }

    @Override public void started(MinecraftServer s) { ServerStartedEvent.BUS.post(new ServerStartedEvent(s)); }

    @Override public void stopping(MinecraftServer s) { ServerStoppingEvent.BUS.post(new ServerStoppingEvent()); }

    @Override public void tick(MinecraftServer s) { TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post()); }

    @Override public void join(ServerPlayer p) { PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(p)); }

    @Override public void quit(ServerPlayer p) { PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p)); }

    /**
     * ServerChatEvent can be cancelled in Forge, but post on this bus always returns false, so
     * every message goes through.
     */
    @Override public boolean chat(ServerPlayer p, String text) { return !ServerChatEvent.BUS.post(new ServerChatEvent(p, text)); }

    @Override public void death(ServerPlayer p, DamageSource src) { LivingDeathEvent.BUS.post(new LivingDeathEvent(p, src)); }

    @Override public void advancement(ServerPlayer p, AdvancementHolder a) {
        AdvancementEvent.AdvancementEarnEvent.BUS.post(new AdvancementEvent.AdvancementEarnEvent(p, a));
    }

    @Override public void payload(ServerPlayer p, String channel, String text) {
        FriendlyByteBuf buf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        buf.writeUtf(text);
        if (!EventNetworkChannel.receive(channel, buf, p, p.getServer())) {
            p.getServer().log("[Forge] payload on " + channel + " from " + p.getGameProfile().name() + " was not handled");
        }
    }

    /** One mod's entry of a mods.toml file. */
    private record Entry(String getModId, String getDisplayName, String getVersion, String getDescription,
                         URL url, Map<String, Object> config) implements IModInfo, IConfigurable {
        static Entry of(TomlTable t) throws IOException {
            String url = t.getString("displayURL");
            // Placeholders such as ${file.jarVersion} stay as written, where Forge fills them from
            // the jar's manifest.
            return new Entry(t.getString("modId"), t.getString("displayName", () -> t.getString("modId")),
                    t.getString("version", () -> "0"), t.getString("description", () -> ""),
                    url == null ? null : new URL(url), t.toMap());
        }

        @Override public Optional<URL> getModURL() { return Optional.ofNullable(url); }

        @Override public IConfigurable getConfig() { return this; }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> getConfigElement(String... key) {
            Object v = config.get(String.join(".", key));
            return Optional.ofNullable((T) (v instanceof TomlArray a ? a.toList() : v));
        }
    }
}
