/*
 * Runs the shared client-job tests on a client started through Fabric's Knot launcher, for a test
 * player in the given game folder.
 */
package com.vellania.minecraft.cam.fabric;

import com.vellania.minecraft.cam.CamClientJobs;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

/** The client mod's jobs on Fabric, started the way the Fabric launcher starts the client. */
class FabricCamClientTest extends CamClientJobs {
    @Override
    protected Object start(Path gameDir) throws Exception {
        return KnotClient.start(gameDir, "Alex");
    }
}
