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
        textures.put(id, texture);
        return id;
    }

    /** release(id). */
    public void m_118513_(ResourceLocation id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
