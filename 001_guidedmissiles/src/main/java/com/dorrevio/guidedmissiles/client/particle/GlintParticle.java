/*
 * A short textured particle drawn at a fixed light value, built by the nested Provider, which
 * gives every particle the same SpriteSet. The constructor copies the three motion arguments into
 * fields and sets the remaining fields to fixed values. Each later m_5989_ call runs the
 * superclass step first. It then derives f_107230_ and f_107663_ from the ratio of f_107224_ to
 * f_107225_ and passes the SpriteSet to m_108339_ again.
 */
package com.dorrevio.guidedmissiles.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** Short, full-bright spark of the missile's exhaust plume. */
public class GlintParticle extends TextureSheetParticle {
    private static final int FULL_BRIGHT = 0xF000F0;

    private final SpriteSet sprites;
    private final float startSize;

    protected GlintParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                            SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.86F;
        this.f_107219_ = false;
        this.f_107225_ = 4;
        this.f_107663_ *= 0.9F;
        // The size is captured after the 0.9 scaling, so the shrinking in m_5989_ starts from this
        // reduced size.
        this.startSize = this.f_107663_;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // A non-positive f_107225_ counts as a finished life, which avoids a division by zero. For
        // example, with f_107225_ 4 and f_107224_ 2, life is 0.5, so f_107230_ becomes 0.5 and the
        // size becomes 0.7 times startSize. At the end of its life the size bottoms out at 0.4
        // times.
        float life = this.f_107225_ <= 0 ? 1.0F : Math.min(1.0F, (float) this.f_107224_ / (float) this.f_107225_);
        this.f_107230_ = 1.0F - life;
        this.f_107663_ = this.startSize * (1.0F - life * 0.6F);
        this.m_108339_(this.sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float partialTick) {
        return FULL_BRIGHT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xd, double yd, double zd) {
            return new GlintParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
