// Stand-in for the Bukkit API: a player's profile.
package org.bukkit.profile;

public final class PlayerProfile {
    private final PlayerTextures textures;

    public PlayerProfile(PlayerTextures textures) { this.textures = textures; }

    public PlayerTextures getTextures() { return textures; }
}
