/*
 * Registers the missile entity type in MobCategory.MISC, built from MissileEntity's constructor.
 */
package com.dorrevio.guidedmissiles.registry;

import com.dorrevio.guidedmissiles.entity.MissileEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.RegistryObject;

public class ModEntities {
    /**
     * The string passed to m_20712_ repeats the registry name "missile".
     */
    public static final RegistryObject<EntityType<MissileEntity>> MISSILE = ModRegistries.ENTITIES.register("missile", () ->
            EntityType.Builder.<MissileEntity>m_20704_(MissileEntity::new, MobCategory.MISC)
                    .m_20699_(0.5f, 2.0f)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("missile"));
}
