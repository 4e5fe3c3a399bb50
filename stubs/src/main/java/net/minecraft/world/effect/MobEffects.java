// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects, written from the mod's calls.
package net.minecraft.world.effect;

/**
 * Only two effects exist here; Minecraft has many more.
 */
public class MobEffects {
    /** MOVEMENT_SLOWDOWN. */
    public static final MobEffect f_19597_ = new MobEffect("slowness");
    /** BLINDNESS. */
    public static final MobEffect f_19610_ = new MobEffect("blindness");
}
