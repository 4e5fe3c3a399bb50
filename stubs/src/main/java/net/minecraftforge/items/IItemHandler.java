// Stand-in for Forge's net.minecraftforge.items.IItemHandler, written from the mod's calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks getSlots(), unlike Forge's interface.
 */
public interface IItemHandler {
    /** getStackInSlot(slot). */
    ItemStack getStackInSlot(int slot);

    /** insertItem(slot, stack, simulate): the remainder. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** extractItem(slot, amount, simulate): what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    /** getSlotLimit(slot). */
    int getSlotLimit(int slot);

    /** isItemValid(slot, stack). */
    boolean isItemValid(int slot, ItemStack stack);
}
