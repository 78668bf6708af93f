/*
 * Runs the shared client-job tests on a client started through NeoForge's client launcher, for a
 * test player in the given game folder.
 */
package com.vellania.minecraft.cam.neoforge;

import com.vellania.minecraft.cam.CamClientJobs;

import java.nio.file.Path;

import net.neoforged.fml.loading.ClientLauncher;

/** The client mod's jobs on NeoForge, started the way the NeoForge launcher starts the client. */
class NeoForgeCamClientTest extends CamClientJobs {
    @Override
    protected Object start(Path gameDir) throws Exception {
        return ClientLauncher.start(gameDir, "Alex");
    }
}
