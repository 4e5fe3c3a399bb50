// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries, written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class BuiltInRegistries {
    /** SOUND_EVENT: the same registry as ForgeRegistries.SOUND_EVENTS. */
    public static final Registry<SoundEvent> f_256894_ = (Registry<SoundEvent>) ForgeRegistries.SOUND_EVENTS;
    /** ENTITY_TYPE: the same registry as ForgeRegistries.ENTITY_TYPES. */
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = (DefaultedRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES;
}
