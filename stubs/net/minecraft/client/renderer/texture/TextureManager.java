// Stand-in for Minecraft's TextureManager (the game is not available here): keeps the registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture previous = this.textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void release(Identifier id) {
        DynamicTexture texture = this.textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    public DynamicTexture getTexture(Identifier id) {
        return this.textures.get(id);
    }
}
