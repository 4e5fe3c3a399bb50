// Stand-in for Minecraft's net.minecraft.client.particle.ParticleProvider, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    /** createParticle(type, level, x, y, z, xd, yd, zd) (nullable). */
    Particle m_6966_(T type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd);
}
