// Stand-in for NeoForge: the loader's launcher for a dedicated server. It reads each mod jar's
// META-INF/neoforge.mods.toml, constructs the jar's @Mod classes for the dedicated server with a mod bus,
// posts RegisterPayloadHandlersEvent, and runs the stand-in Minecraft server with its happenings posted
// to NeoForge.EVENT_BUS.
package net.neoforged.fml.loading;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.brigadier.CommandDispatcher;
import io.netty.buffer.Unpooled;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInHooks;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;
import net.neoforged.neoforgespi.language.IConfigurable;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public final class ServerLauncher {
    private static final String TOML = "META-INF/neoforge.mods.toml";

    static {
        // The bus logs through log4j-api; its own simple logger prints errors without asking for log4j-core.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private ServerLauncher() {}

    /** {@code java ... net.neoforged.fml.loading.ServerLauncher [SERVER_DIR]}: runs until {@code stop}. */
    public static void main(String[] args) throws Exception {
        load(Path.of(args.length > 0 ? args[0] : "server")).runConsole(System.in);
        System.exit(0);
    }

    /** The loader's part: finds and constructs the mods, then returns the server, not yet started. */
    public static MinecraftServer load(Path serverDir) throws Exception {
        FMLPaths.setGameDir(serverDir);
        List<IModInfo> mods = new ArrayList<>();
        mods.add(new Info("minecraft", "Minecraft", MinecraftServer.VERSION, "", null, Map.of()));
        mods.add(new Info("neoforge", "NeoForge", "21.11.0", "", null, Map.of()));
        Map<String, IModFileInfo> files = new HashMap<>();
        List<Class<?>> entries = new ArrayList<>();
        ClassLoader loader = ServerLauncher.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources(TOML))) {
            Path file = ClientLauncher.fileOf(url);
            List<String> ids = new ArrayList<>();
            TomlParseResult toml;
            try (InputStream in = url.openStream()) {
                toml = Toml.parse(in);
            }
            if (toml.hasErrors()) throw new IllegalStateException(url + ": " + toml.errors());
            TomlArray list = toml.getArrayOrEmpty("mods");
            for (int i = 0; i < list.size(); i++) {
                TomlTable t = list.getTable(i);
                String id = t.getString("modId");
                ids.add(id);
                String u = t.getString("modUrl");
                mods.add(new Info(id, t.getString("displayName", () -> id), t.getString("version", () -> ""),
                    t.getString("description", () -> ""), u == null ? null : new URL(u), t.toMap()));
                files.put(id, () -> () -> file);
            }
            for (Class<?> c : ClientLauncher.modClasses(file, Dist.DEDICATED_SERVER, loader))
                if (ids.contains(c.getAnnotation(Mod.class).value())) entries.add(c);
        }
        ModList.set(mods, files);
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> c : entries) construct(c, modBus);
        // Only RegisterPayloadHandlersEvent goes to the mod bus, whereas NeoForge also posts setup
        // events such as FMLCommonSetupEvent and FMLDedicatedServerSetupEvent.
        Hooks hooks = new Hooks(modBus.post(new RegisterPayloadHandlersEvent()).registrations());
        hooks.server = new MinecraftServer(serverDir, hooks);
        for (IModInfo m : mods) hooks.server.log("[NeoForge] Loaded mod " + m.getModId() + " " + m.getVersion());
        return hooks.server;
    }

    /** Uses the constructor taking the mod bus, else the no-argument one. */
    private static Object construct(Class<?> c, IEventBus modBus) throws Exception {
        // Only a bus-only or no-argument constructor is used, so any other constructor fails with
        // NoSuchMethodException, whereas NeoForge also passes ModContainer and Dist to
        // constructors that ask for them.
        for (Constructor<?> k : c.getConstructors())
            if (k.getParameterCount() == 1 && k.getParameterTypes()[0] == IEventBus.class)
                return k.newInstance(modBus);
        return c.getConstructor().newInstance();
    }

    /** One mod's metadata; config holds the raw [[mods]] entry. */
    private record Info(String getModId, String getDisplayName, String getVersion, String getDescription,
                        URL url, Map<String, Object> config) implements IModInfo, IConfigurable {
        @Override public Optional<URL> getModURL() { return Optional.ofNullable(url); }
        @Override public IConfigurable getConfig() { return this; }

        /**
         * As on the client, dotted keys are looked up flat, whereas NeoForge walks nested tables.
         */
        @SuppressWarnings("unchecked")
        @Override public <T> Optional<T> getConfigElement(String... key) {
            return Optional.ofNullable((T) config.get(String.join(".", key)));
        }
    }

    /** The stand-in server's happenings, posted as NeoForge events; client payloads go to their handlers. */
    private static final class Hooks implements StandInHooks {
        private final Map<String, Registration<?>> payloads;
        MinecraftServer server;

        Hooks(Map<String, Registration<?>> payloads) { this.payloads = payloads; }

        /**
         * Only the started event marks the start here, whereas NeoForge posts
         * ServerAboutToStartEvent and ServerStartingEvent before it.
         */
        @Override public void started(MinecraftServer s) { NeoForge.EVENT_BUS.post(new ServerStartedEvent(s)); }
        /**
         * No ServerStoppedEvent follows this, unlike NeoForge.
         */
        @Override public void stopping(MinecraftServer s) { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(s)); }
        /**
         * Only Post is posted here, whereas NeoForge also posts ServerTickEvent.Pre before each
         * tick.
         */
        @Override public void tick(MinecraftServer s) { NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(s)); }
        @Override public void registerCommands(CommandDispatcher<CommandSourceStack> d) {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(d));
        }
        @Override public void join(ServerPlayer p) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        }
        @Override public void quit(ServerPlayer p) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        }
        @Override public boolean chat(ServerPlayer p, String text) {
            return !NeoForge.EVENT_BUS.post(new ServerChatEvent(p, text)).isCanceled();
        }
        @Override public boolean allowDeath(ServerPlayer p, DamageSource src) {
            return !NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, src)).isCanceled();
        }
        @Override public void advancement(ServerPlayer p, AdvancementHolder a) {
            NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(p, a));
        }

        /** The client's text is written as one string and read back through the channel's codec. */
        @Override
        @SuppressWarnings("unchecked")
        public void payload(ServerPlayer p, String channel, String text) {
            Registration<CustomPacketPayload> r = (Registration<CustomPacketPayload>) payloads.get(channel);
            if (r == null) {
                server.log("No mod listens on " + channel + "; the payload is dropped.");
                return;
            }
            if (!r.toServer()) return;
            // The payload arrives as text and is written as one UTF string for the codec to read,
            // whereas a Minecraft custom payload's body is the raw bytes the client's codec wrote.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            buf.writeUtf(text);
            CustomPacketPayload payload;
            try {
                payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) r.codec()).decode(buf);
            } catch (RuntimeException e) {
                server.log(p.getGameProfile().name() + " sent a payload on " + channel + " that does not decode: "
                    + e.getMessage());
                return;
            }
            r.handler().handle(payload, () -> p);
        }
    }
}
