// Stand-in for the Fabric loader: the client side of launching. Reads every fabric.mod.json on the class
// path, creates the client, runs the mods' "client" entrypoints and routes the client's happenings into
// Fabric API's client events.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ContactInformation;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.StandInClientHooks;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class FabricClientLaunch implements StandInClientHooks {
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();

    private FabricClientLaunch() {}

    public static Minecraft launch(Path gameDir, String username) throws Exception {
        ClassLoader cl = FabricClientLaunch.class.getClassLoader();
        // Only mods with a fabric.mod.json are listed, unlike Fabric, which also lists minecraft,
        // java and fabricloader as mods.
        List<ModContainer> mods = new ArrayList<>();
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(cl.getResources("fabric.mod.json"))) {
            JsonObject json;
            try (InputStream in = url.openStream()) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String env = str(json, "environment", "*");
            if (env.equals("server")) continue;
            String id = str(json, "id", "");
            // Authors and contact entries are always left empty here, while Fabric reads them from
            // the file.
            mods.add(new ModContainer(new ModMetadata(id, str(json, "name", id), str(json, "version", ""),
                    str(json, "description", ""), List.of(), new ContactInformation(Map.of())),
                    new ModOrigin(List.of(Path.of(url.toString().replaceFirst("^jar:file:|^file:", "")
                            .replaceFirst("!?/fabric\\.mod\\.json$", ""))))));
            if (json.has("entrypoints") && json.getAsJsonObject("entrypoints").has("client")) {
                for (JsonElement e : json.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                    entrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
        }
        FabricLoader.setInstance(new FabricLoader(gameDir, mods));
        FabricClientLaunch hooks = new FabricClientLaunch();
        Minecraft mc = new Minecraft(gameDir, username, hooks);
        // Only "client" entrypoints run, while Fabric runs every mod's "main" entrypoint before
        // these, so a ModInitializer is never called here.
        for (String name : entrypoints) {
            ((ClientModInitializer) Class.forName(name, true, cl).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        // Client commands are registered once, at launch, against this one dispatcher, while
        // Fabric fires this callback again each time the client joins a world.
        for (ClientCommandRegistrationCallback c : ClientCommandRegistrationCallback.EVENT.listeners()) {
            c.register(hooks.commands, new net.minecraft.commands.CommandBuildContext() {});
        }
        mc.print("Fabric client: " + mods.size() + " mod(s), " + entrypoints.size() + " client entrypoint(s)");
        return mc;
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    @Override
    public void tick(Minecraft mc) {
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(mc);
    }

    @Override
    public void worldRendered(Minecraft mc) {
        WorldRenderContext context = () -> mc.gameRenderer.getMainCamera();
        for (WorldRenderEvents.EndMain l : WorldRenderEvents.END_MAIN.listeners()) l.endMain(context);
    }

    @Override
    public void hud(GuiGraphics graphics, DeltaTracker delta) {
        for (HudElement e : HudElementRegistry.elements()) e.render(graphics, delta);
    }

    @Override
    public void screenInit(Minecraft mc, Screen screen, int width, int height) {
        for (ScreenEvents.AfterInit l : ScreenEvents.AFTER_INIT.listeners()) l.afterInit(mc, screen, width, height);
    }

    @Override
    public void join(ClientPacketListener connection, Minecraft mc) {
        for (ClientPlayConnectionEvents.Join l : ClientPlayConnectionEvents.JOIN.listeners()) {
            l.onPlayReady(connection, ClientPlayNetworking::send, mc);
        }
    }

    @Override
    public void disconnect(ClientPacketListener connection, Minecraft mc) {
        for (ClientPlayConnectionEvents.Disconnect l : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            l.onPlayDisconnect(connection, mc);
        }
    }

    @Override
    public boolean command(Minecraft mc, String command) {
        String root = command.split(" ", 2)[0];
        if (commands.getRoot().getChild(root) == null) return false;
        FabricClientCommandSource source = new FabricClientCommandSource() {
            public void sendFeedback(Component message) { mc.print("[chat] " + message.getString()); }
            public void sendError(Component message) { mc.print("[chat error] " + message.getString()); }
            public Minecraft getClient() { return mc; }
        };
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }

    @Override
    public boolean payload(Minecraft mc, Identifier channel, FriendlyByteBuf data) {
        return ClientPlayNetworking.receive(mc, channel, data);
    }
}
