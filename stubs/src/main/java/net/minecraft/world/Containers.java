// Stand-in for Minecraft's net.minecraft.world.Containers, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** dropItemStack(level, x, y, z, stack). */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {}
}
