// Stand-in for Minecraft: a player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return mode; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == mode) return false;
        // Only the field changes here; Minecraft's change also updates the player's abilities and
        // tells other players.
        mode = type;
        return true;
    }
}
