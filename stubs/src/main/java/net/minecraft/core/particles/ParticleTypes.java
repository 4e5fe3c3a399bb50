// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes, written from the mod's calls.
package net.minecraft.core.particles;

public class ParticleTypes {
    /** FLAME. */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(false);
    /** FLASH. */
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(false);
    /** LAVA. */
    public static final SimpleParticleType f_123756_ = new SimpleParticleType(false);
    /** SMOKE. */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false);
    /** CAMPFIRE_COSY_SMOKE. */
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(true);
    /** CAMPFIRE_SIGNAL_SMOKE. */
    public static final SimpleParticleType f_123778_ = new SimpleParticleType(true);
    /** CLOUD. */
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);
    /** END_ROD. */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);
    /** EXPLOSION_EMITTER. */
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(true);
    /** SMALL_FLAME. */
    public static final SimpleParticleType f_175834_ = new SimpleParticleType(false);
}
