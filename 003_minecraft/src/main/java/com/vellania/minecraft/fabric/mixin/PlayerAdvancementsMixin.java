/*
 * Records at the head of PlayerAdvancements.award whether the advancement was already done, then
 * checks again at its return. It reports to VellaNiaLinkFabric only when award returned true, the
 * advancement was not done before, is done now, and its display announces in chat.
 */
package com.vellania.minecraft.fabric.mixin;

import com.vellania.minecraft.fabric.VellaNiaLinkFabric;
import com.vellania.minecraft.mojang.MojangBridge;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports an advancement to VellaNia when an `award` call newly completes it and its display is
 * set to announce in chat.
 */
@Mixin(PlayerAdvancements.class)
public abstract class PlayerAdvancementsMixin {

    @Shadow private ServerPlayer player;

    @Shadow public abstract AdvancementProgress getOrStartProgress(AdvancementHolder holder);

    /**
     * Set by the head hook and read by the return hook of the same award call; a nested award on
     * this instance would overwrite it first.
     */
    @Unique private boolean gamevoxlink$wasDone;

    @Inject(method = "award", at = @At("HEAD"))
    private void gamevoxlink$before(AdvancementHolder holder, String criterion, CallbackInfoReturnable<Boolean> cir) {
        // Captured before award changes progress, so the return hook can tell a fresh completion
        // from a repeat award.
        gamevoxlink$wasDone = getOrStartProgress(holder).isDone();
    }

    @Inject(method = "award", at = @At("RETURN"))
    private void gamevoxlink$awarded(AdvancementHolder holder, String criterion, CallbackInfoReturnable<Boolean> cir) {
        // Example: granting the last missing criterion gives true, not done before, done now, so
        // it is reported; any later award finds it already done.
        if (cir.getReturnValueZ() && !gamevoxlink$wasDone && getOrStartProgress(holder).isDone()
                && MojangBridge.announced(holder)) {
            // Only the id's path is sent, without its namespace.
            VellaNiaLinkFabric.advancementEarned(player, holder.id().getPath());
        }
    }
}
