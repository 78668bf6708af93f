// Stand-in for Minecraft: the textures the client has, by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture t = textures.remove(id);
        if (t != null) t.close();
    }

    /**
     * Gives null for an unknown id, while Minecraft loads that texture from resources.
     */
    public AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
