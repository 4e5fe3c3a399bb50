// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag, written from the mod's calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** The flag of a normal (not advanced) tooltip. */
    TooltipFlag HOST_NORMAL = new TooltipFlag() {};

    /** Whether advanced tooltips (F3+H) are on. */
    default boolean hostAdvanced() { return false; }
}
