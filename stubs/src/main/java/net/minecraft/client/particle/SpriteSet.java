// Stand-in for Minecraft's net.minecraft.client.particle.SpriteSet, written from the mod's calls.
package net.minecraft.client.particle;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** The sprites of a particle type (its particles/<name>.json texture list). */
public interface SpriteSet {
    List<ResourceLocation> hostSprites();
}
