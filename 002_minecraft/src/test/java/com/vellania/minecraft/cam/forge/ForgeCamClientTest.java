/*
 * Runs the shared client-job tests on a client started through Forge's launcher and adds two
 * Forge-only checks. A cam_shoot payload whose single string is too long is dropped. Constructing
 * the mod outside the client registers no key mappings and leaves cam_shoot with no client
 * receiver.
 */
package com.vellania.minecraft.cam.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellania.minecraft.cam.CamClientJobs;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.Options;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.standin.ForgeClient;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.EventNetworkChannel;

import org.junit.jupiter.api.Test;

/** The client mod's jobs on Forge, started the way the Forge launcher starts the client. */
class ForgeCamClientTest extends CamClientJobs {
    @Override
    protected Object start(Path gameDir) throws Exception {
        return ForgeClient.start(gameDir, "Alex");
    }

    @Test
    void aChannelPayloadIsOneStringAndAnOverlongViewNameIsDropped() throws Exception {
        client(null);
        // A 65-character view name counts as overlong, so the payload finds no receiver and the
        // client only logs the drop.
        run("payload vellania:cam_shoot " + "v".repeat(65));
        await("No receiver for vellania:cam_shoot; dropped.");
    }

    @Test
    void onADedicatedServerTheModRegistersNothing() {
        // This test's class loader is not the client's, so FMLEnvironment.dist is the dedicated server here.
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(null);
        // Here the constructor sees the dedicated-server dist, so it is expected to hook nothing
        // onto the context's bus or the channel.
        new VellaNiaCamForge(context);
        Options options = new Options();
        RegisterKeyMappingsEvent.getBus(context.getModBusGroup()).post(new RegisterKeyMappingsEvent(options));
        assertTrue(options.keyMappings.isEmpty());
        // The payload is one UTF string, the form the channel carries; false means no client
        // handler took it.
        FriendlyByteBuf view = new FriendlyByteBuf(Unpooled.buffer()).writeUtf("home");
        assertFalse(EventNetworkChannel.receiveOnClient("vellania:cam_shoot", view, Runnable::run));
    }
}
