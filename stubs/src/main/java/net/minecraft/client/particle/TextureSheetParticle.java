// Stand-in for Minecraft's net.minecraft.client.particle.TextureSheetParticle, written from the mod's calls.
package net.minecraft.client.particle;

import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

/**
 * Stores the picked sprite's id rather than an atlas sprite, so nothing can be drawn.
 */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    private ResourceLocation sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** pickSprite(sprites): a random one. */
    protected void m_108335_(SpriteSet sprites) {
        List<ResourceLocation> list = sprites.hostSprites();
        sprite = list.isEmpty() ? null : list.get((int) (Math.random() * list.size()));
    }

    /** setSpriteFromAge(sprites): the sprite for this point of its life. */
    public void m_108339_(SpriteSet sprites) {
        List<ResourceLocation> list = sprites.hostSprites();
        if (list.isEmpty() || f_107225_ <= 0) return;
        sprite = list.get(Math.min(list.size() - 1, f_107224_ * (list.size() - 1) / f_107225_));
    }

    public ResourceLocation hostSprite() { return sprite; }
}
