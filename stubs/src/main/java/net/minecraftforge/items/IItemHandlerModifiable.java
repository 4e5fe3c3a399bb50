// Stand-in for Forge's net.minecraftforge.items.IItemHandlerModifiable, written from the mod's calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    /** setStackInSlot(slot, stack). */
    void setStackInSlot(int slot, ItemStack stack);
}
