/*
 * Mod entry point: on a client distribution it starts ForgeEvents with the mod's version converted
 * to a string; on any other distribution it registers nothing.
 */
package com.vellania.minecraft.cam.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * VellaNia Cam for Forge. Starts only on the client.
 */
@Mod("gamevoxcam")
public final class VellaNiaCamForge {
    public VellaNiaCamForge(FMLJavaModLoadingContext context) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeEvents.start(context, String.valueOf(context.getContainer().getModInfo().getVersion()));
        }
    }
}
