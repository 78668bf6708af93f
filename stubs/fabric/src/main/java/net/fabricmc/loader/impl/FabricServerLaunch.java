// Stand-in for the Fabric loader, the part that runs inside the KnotClassLoader: finds the mods (each
// fabric.mod.json on the class path), registers their mixins, runs their "server" entrypoints and routes the
// stand-in server's happenings into the Fabric API events.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ContactInformation;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;
import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInHooks;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public final class FabricServerLaunch {
    private FabricServerLaunch() {}

    /** Loads the mods and returns the stand-in server with their events wired in, not started yet. */
    public static MinecraftServer launch(Path gameDir) throws Exception {
        KnotClassLoader loader = (KnotClassLoader) FabricServerLaunch.class.getClassLoader();
        List<ModContainer> mods = new ArrayList<>();
        mods.add(builtin("minecraft", "Minecraft", MinecraftServer.VERSION));
        mods.add(builtin("java", "Java", System.getProperty("java.version")));
        mods.add(builtin("fabricloader", "Fabric Loader", "0.16.14"));
        List<JsonObject> descriptors = new ArrayList<>();
        // Every fabric.mod.json is taken, client-only ones included, whereas Fabric skips mods
        // whose environment is "client" on a server.
        for (Enumeration<URL> e = loader.getResources("fabric.mod.json"); e.hasMoreElements();) {
            URL url = e.nextElement();
            JsonObject json = read(url);
            descriptors.add(json);
            mods.add(new ModContainer(metadata(json), new ModOrigin(List.of(originOf(url)))));
        }
        FabricLoader.setInstance(new FabricLoader(gameDir, mods));

        for (JsonObject mod : descriptors) {
            for (JsonElement config : array(mod.get("mixins"))) {
                // An object entry's "environment" is ignored, so client-only mixin configs are
                // applied too, which Fabric does not do on a server.
                String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
                URL url = loader.getResource(name);
                if (url == null) throw new IOException("Mixin config " + name + " not found");
                JsonObject json = read(url);
                String pkg = json.get("package").getAsString();
                for (String side : new String[] {"mixins", "server"}) {
                    for (JsonElement m : array(json.get(side))) loader.addMixin(pkg + "." + m.getAsString());
                }
            }
        }

        Hooks hooks = new Hooks();
        MinecraftServer server = new MinecraftServer(gameDir, hooks);
        hooks.server = server;
        // Only "server" entrypoints run, while Fabric runs each mod's "main" entrypoint first, so
        // a ModInitializer is never called here.
        for (JsonObject mod : descriptors) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null) continue;
            for (JsonElement ep : array(entrypoints.get("server"))) {
                String name = ep.isJsonObject() ? ep.getAsJsonObject().get("value").getAsString() : ep.getAsString();
                Object instance = Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
                ((DedicatedServerModInitializer) instance).onInitializeServer();
            }
        }
        return server;
    }

    private static ModContainer builtin(String id, String name, String version) {
        return new ModContainer(new ModMetadata(id, name, version, "", List.of(), new ContactInformation(Map.of())),
                new ModOrigin(List.of()));
    }

    private static ModMetadata metadata(JsonObject json) {
        String id = json.get("id").getAsString();
        List<Person> authors = new ArrayList<>();
        for (JsonElement a : array(json.get("authors"))) {
            String n = a.isJsonObject() ? a.getAsJsonObject().get("name").getAsString() : a.getAsString();
            authors.add(() -> n);
        }
        Map<String, String> contact = new LinkedHashMap<>();
        if (json.get("contact") instanceof JsonObject c) c.entrySet().forEach(en -> contact.put(en.getKey(), en.getValue().getAsString()));
        return new ModMetadata(id, string(json, "name", id), string(json, "version", "0"), string(json, "description", ""),
                authors, new ContactInformation(contact));
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static JsonArray array(JsonElement e) {
        JsonArray a = new JsonArray();
        if (e == null || e.isJsonNull()) return a;
        if (e.isJsonArray()) return e.getAsJsonArray();
        a.add(e);
        return a;
    }

    private static JsonObject read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The jar or folder holding a fabric.mod.json. */
    private static Path originOf(URL url) throws IOException {
        String s = url.toString();
        s = s.substring(0, s.length() - "fabric.mod.json".length());
        if (s.startsWith("jar:")) s = s.substring(4, s.length() - 2);
        try {
            return Path.of(new java.net.URI(s));
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The stand-in server's happenings, each handed to the Fabric API event's listeners. */
    private static final class Hooks implements StandInHooks {
        MinecraftServer server;

        @Override public void started(MinecraftServer s) {
            ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(l -> l.onServerStarted(s));
        }

        @Override public void stopping(MinecraftServer s) {
            ServerLifecycleEvents.SERVER_STOPPING.listeners().forEach(l -> l.onServerStopping(s));
        }

        @Override public void tick(MinecraftServer s) {
            ServerTickEvents.END_SERVER_TICK.listeners().forEach(l -> l.onEndTick(s));
        }

        @Override public void registerCommands(CommandDispatcher<CommandSourceStack> d) {
            CommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(d, new net.minecraft.commands.CommandBuildContext() {},
                    Commands.CommandSelection.DEDICATED));
        }

        @Override public void join(ServerPlayer p) {
            ServerPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(p.connection,
                    payload -> ServerPlayNetworking.send(p, payload), server));
        }

        @Override public void quit(ServerPlayer p) {
            ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(p.connection, server));
        }

        @Override public boolean chat(ServerPlayer p, String text) {
            ChatType.Bound params = new ChatType.Bound(Component.literal(p.getGameProfile().name()));
            ServerMessageEvents.CHAT_MESSAGE.listeners().forEach(l -> l.onChatMessage(new PlayerChatMessage(text), p, params));
            // Always true, and ALLOW_CHAT_MESSAGE listeners, which in Fabric can stop a message,
            // are never asked.
            return true;
        }

        @Override public boolean allowDeath(ServerPlayer p, DamageSource src) {
            for (ServerLivingEntityEvents.AllowDeath l : ServerLivingEntityEvents.ALLOW_DEATH.listeners()) {
                // The damage amount is always Float.MAX_VALUE, not the damage actually taken as in
                // Fabric.
                if (!l.allowDeath(p, src, Float.MAX_VALUE)) return false;
            }
            return true;
        }

        @Override public void death(ServerPlayer p, DamageSource src) {
            ServerLivingEntityEvents.AFTER_DEATH.listeners().forEach(l -> l.afterDeath(p, src));
        }

        /** The client's text is written as one string and read back through the channel's codec. */
        @Override public void payload(ServerPlayer p, String channel, String text) {
            @SuppressWarnings("unchecked")
            StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec =
                    (StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().codec(channel);
            if (codec == null) {
                server.log("No mod listens on " + channel + "; the payload is dropped.");
                return;
            }
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            FriendlyByteBuf.writeUtf(buf, text, Short.MAX_VALUE);
            CustomPacketPayload payload;
            try {
                payload = codec.decode(buf);
            } catch (RuntimeException e) {
                server.log(p.getGameProfile().name() + " sent a payload on " + channel + " that does not decode: " + e.getMessage());
                return;
            }
            ServerPlayNetworking.receive(p, payload);
        }
    }
}
