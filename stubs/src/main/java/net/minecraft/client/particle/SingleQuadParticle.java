// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * This stub draws the starting quadSize from Math.random, where the game draws it from the
 * particle's own random.
 */
public abstract class SingleQuadParticle extends Particle {
    /** quadSize. */
    protected float f_107663_ = 0.1F * ((float) Math.random() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    public float hostQuadSize() { return f_107663_; }
}
