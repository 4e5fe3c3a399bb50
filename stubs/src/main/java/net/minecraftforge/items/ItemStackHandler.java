// Stand-in for Forge's net.minecraftforge.items.ItemStackHandler, written from the mod's calls.
package net.minecraftforge.items;

import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable {
    private final ItemStack[] stacks;

    public ItemStackHandler(int size) {
        this.stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    @Override
    public ItemStack getStackInSlot(int slot) { return stacks[slot]; }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        if (!isItemValid(slot, stack)) return stack;
        ItemStack existing = stacks[slot];
        int limit = getSlotLimit(slot);
        if (!existing.m_41619_()) {
            if (existing.m_41720_() != stack.m_41720_()) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        boolean reachedLimit = stack.m_41613_() > limit;
        if (!simulate) {
            ItemStack placed = existing.m_41619_() ? stack.m_41777_() : existing;
            placed.m_41764_((existing.m_41619_() ? 0 : existing.m_41613_()) + (reachedLimit ? limit : stack.m_41613_()));
            stacks[slot] = placed;
            onContentsChanged(slot);
        }
        if (!reachedLimit) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(stack.m_41613_() - limit);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.f_41583_;
        ItemStack existing = stacks[slot];
        if (existing.m_41619_()) return ItemStack.f_41583_;
        int toExtract = Math.min(amount, existing.m_41613_());
        ItemStack taken = existing.m_41777_();
        taken.m_41764_(toExtract);
        if (!simulate) {
            if (existing.m_41613_() <= toExtract) {
                stacks[slot] = ItemStack.f_41583_;
            } else {
                ItemStack left = existing.m_41777_();
                left.m_41764_(existing.m_41613_() - toExtract);
                stacks[slot] = left;
            }
            onContentsChanged(slot);
        }
        return taken;
    }

    @Override
    public int getSlotLimit(int slot) { return 64; }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) { return true; }

    /** serializeNBT(): {Items:[...], Size:n}. Skeleton: item stacks are not written yet. */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", new ListTag());
        tag.m_128405_("Size", stacks.length);
        return tag;
    }

    /** deserializeNBT(tag). Skeleton: item stacks are not read yet. */
    public void deserializeNBT(CompoundTag tag) {}

    /** onContentsChanged(slot). */
    protected void onContentsChanged(int slot) {}
}
