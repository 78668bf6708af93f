// Stand-in for Minecraft: the stand-in server's happenings, which a loader's launcher turns into that loader's events.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public interface StandInHooks {
    /** The server has started (on the server thread). */
    default void started(MinecraftServer s) {}

    /** The server is stopping; players are still online. */
    default void stopping(MinecraftServer s) {}

    /** The end of each tick. */
    default void tick(MinecraftServer s) {}

    /** Once, before start: add commands. */
    default void registerCommands(CommandDispatcher<CommandSourceStack> d) {}

    /** A player joined (after being added to the player list). */
    default void join(ServerPlayer p) {}

    /** A player is leaving (still in the player list). */
    default void quit(ServerPlayer p) {}

    /** A chat line; false cancels it, true lets it be broadcast. */
    default boolean chat(ServerPlayer p, String text) { return true; }

    /** A player is about to die; false cancels the death. */
    default boolean allowDeath(ServerPlayer p, DamageSource src) { return true; }

    /** A player died. */
    default void death(ServerPlayer p, DamageSource src) {}

    /** An award newly completed an advancement. */
    default void advancement(ServerPlayer p, AdvancementHolder a) {}

    /** A client sent a payload (console {@code payload NAME CHANNEL TEXT}). */
    default void payload(ServerPlayer p, String channel, String text) {}
}
