// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries, written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;

public class BuiltInRegistries {
    /** SOUND_EVENT. */
    public static final Registry<SoundEvent> f_256894_ = null;
    /** ENTITY_TYPE. */
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = null;
}
