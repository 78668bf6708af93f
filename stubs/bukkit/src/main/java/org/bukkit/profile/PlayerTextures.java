// Stand-in for the Bukkit API: the textures of a player's profile.
package org.bukkit.profile;

import java.net.URL;

public final class PlayerTextures {
    private final URL skin;

    public PlayerTextures(URL skin) { this.skin = skin; }

    public URL getSkin() { return skin; }
}
