// Stand-in for Minecraft: a typed player name, resolved when the command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public record EntitySelector(String playerName) {
    /**
     * Looks up by name alone, while Minecraft's selectors also filter and sort entities.
     */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }
}
