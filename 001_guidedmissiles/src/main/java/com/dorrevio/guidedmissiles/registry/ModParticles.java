/*
 * Declares this mod's particle register and its one particle type, glint.
 */
package com.dorrevio.guidedmissiles.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModParticles {

    /**
     * ModRegistries.PARTICLES points at this same register, so the register(modBus) call there
     * attaches it. Nothing here attaches it separately.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "guidedmissiles");

    public static final RegistryObject<SimpleParticleType> GLINT =
            PARTICLES.register("glint", () -> new SimpleParticleType(true));
}
