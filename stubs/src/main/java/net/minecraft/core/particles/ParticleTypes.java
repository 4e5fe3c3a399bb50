// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleTypes {
    /** FLAME. */
    public static final SimpleParticleType f_123744_ = simple("flame", false);
    /** FLASH. */
    public static final SimpleParticleType f_123747_ = simple("flash", false);
    /** LAVA. */
    public static final SimpleParticleType f_123756_ = simple("lava", false);
    /** SMOKE. */
    public static final SimpleParticleType f_123762_ = simple("smoke", false);
    /** CAMPFIRE_COSY_SMOKE. */
    public static final SimpleParticleType f_123777_ = simple("campfire_cosy_smoke", true);
    /** CAMPFIRE_SIGNAL_SMOKE. */
    public static final SimpleParticleType f_123778_ = simple("campfire_signal_smoke", true);
    /** CLOUD. */
    public static final SimpleParticleType f_123796_ = simple("cloud", false);
    /** END_ROD. */
    public static final SimpleParticleType f_123810_ = simple("end_rod", false);
    /** EXPLOSION_EMITTER. */
    public static final SimpleParticleType f_123812_ = simple("explosion_emitter", true);
    /** SMALL_FLAME. */
    public static final SimpleParticleType f_175834_ = simple("small_flame", false);

    /**
     * Registers just these ten types, each when this class first loads; Minecraft registers every
     * vanilla particle type during bootstrap.
     */
    private static SimpleParticleType simple(String name, boolean overrideLimiter) {
        SimpleParticleType type = new SimpleParticleType(overrideLimiter);
        ForgeRegistries.PARTICLE_TYPES.hostRegister(new ResourceLocation("minecraft", name), type);
        return type;
    }
}
