// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixCounters = new HashMap<>();

    /** getDynamicTextureLocation(prefix, texture): registers it as minecraft:dynamic/prefix_n. */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = prefixCounters.merge(prefix, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + n);
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
        return id;
    }

    /** release(id). */
    public void m_118513_(ResourceLocation id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    /** Host: the registered texture, or null. */
    public AbstractTexture hostTexture(ResourceLocation id) { return textures.get(id); }

    public Map<ResourceLocation, AbstractTexture> hostTextures() { return textures; }

    /** Host: closes every texture (the client is shutting down). */
    public void hostCloseAll() {
        textures.values().forEach(AbstractTexture::close);
        textures.clear();
    }
}
