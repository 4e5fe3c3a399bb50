// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions, written from the mod's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
