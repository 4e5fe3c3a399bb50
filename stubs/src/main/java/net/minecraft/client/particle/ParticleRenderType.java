// Stand-in for Minecraft's net.minecraft.client.particle.ParticleRenderType, written from the mod's calls.
package net.minecraft.client.particle;

/**
 * Named constants that offer only toString; Minecraft's render types also begin and end drawing.
 */
public interface ParticleRenderType {
    /** PARTICLE_SHEET_OPAQUE. */
    ParticleRenderType f_107430_ = new ParticleRenderType() {
        @Override
        public String toString() { return "PARTICLE_SHEET_OPAQUE"; }
    };
    /** PARTICLE_SHEET_TRANSLUCENT. */
    ParticleRenderType f_107431_ = new ParticleRenderType() {
        @Override
        public String toString() { return "PARTICLE_SHEET_TRANSLUCENT"; }
    };
    /** PARTICLE_SHEET_LIT. */
    ParticleRenderType f_107432_ = new ParticleRenderType() {
        @Override
        public String toString() { return "PARTICLE_SHEET_LIT"; }
    };
}
