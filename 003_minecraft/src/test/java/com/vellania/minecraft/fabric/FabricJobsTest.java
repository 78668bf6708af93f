package com.vellania.minecraft.fabric;

import com.vellania.minecraft.ServerJobsTest;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotServer;

/** The server jobs through VellaNiaLinkFabric, loaded by the Fabric launcher with its mixin applied. */
class FabricJobsTest extends ServerJobsTest {
    @Override
    protected Server start(Path dir) throws Exception {
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        try {
            return started(KnotServer.start(dir));
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
