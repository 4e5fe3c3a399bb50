// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents, written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only the few sounds the mod uses are defined here, each as a variable-range event; vanilla
 * SoundEvents defines every game sound.
 */
public class SoundEvents {
    /** ANVIL_LAND. */
    public static final SoundEvent f_11668_ = event("block.anvil.land");
    /** GENERIC_EXPLODE. */
    public static final SoundEvent f_11913_ = event("entity.generic.explode");
    /** FIRE_EXTINGUISH. */
    public static final SoundEvent f_11937_ = event("block.fire.extinguish");
    /** ELYTRA_FLYING. */
    public static final SoundEvent f_11886_ = event("item.elytra.flying");
    /** NOTE_BLOCK_BASEDRUM. */
    public static final Holder.Reference<SoundEvent> f_12208_ = holder("block.note_block.basedrum");
    /** NOTE_BLOCK_BASS. */
    public static final Holder.Reference<SoundEvent> f_12209_ = holder("block.note_block.bass");
    /** NOTE_BLOCK_IRON_XYLOPHONE. */
    public static final Holder.Reference<SoundEvent> f_12167_ = holder("block.note_block.iron_xylophone");

    private static SoundEvent event(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        SoundEvent event = SoundEvent.m_262824_(id);
        ForgeRegistries.SOUND_EVENTS.hostRegister(id, event);
        return event;
    }

    private static Holder.Reference<SoundEvent> holder(String path) {
        return (Holder.Reference<SoundEvent>) BuiltInRegistries.f_256894_.m_263177_(event(path));
    }
}
