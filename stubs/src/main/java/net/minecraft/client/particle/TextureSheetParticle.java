// Stand-in for Minecraft's net.minecraft.client.particle.TextureSheetParticle, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    private SpriteSet sprites;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** pickSprite(sprites). */
    protected void m_108335_(SpriteSet sprites) { this.sprites = sprites; }

    /** setSpriteFromAge(sprites). */
    public void m_108339_(SpriteSet sprites) { this.sprites = sprites; }
}
