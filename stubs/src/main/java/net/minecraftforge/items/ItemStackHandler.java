// Stand-in for Forge's net.minecraftforge.items.ItemStackHandler, written from the mod's calls.
package net.minecraftforge.items;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemStackHandler implements IItemHandlerModifiable {
    private ItemStack[] stacks;

    public ItemStackHandler(int size) {
        this.stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        // A slot out of range throws ArrayIndexOutOfBoundsException in this stub, unlike Forge,
        // which throws a RuntimeException naming the valid range.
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
        // The limit here is only getSlotLimit; Forge's ItemStackHandler also caps it at the item's
        // own max stack size, so this stub lets 64 of an item that stacks to 16 into one slot.
        int limit = getSlotLimit(slot);
        if (!existing.m_41619_()) {
            if (existing.m_41720_() != stack.m_41720_() || !Objects.equals(existing.m_41783_(), stack.m_41783_())) return stack;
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

    /** serializeNBT(): {Items:[{Slot, id, Count, tag}...], Size:n}. */
    public CompoundTag serializeNBT() {
        ListTag items = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            ItemStack stack = stacks[slot];
            if (stack.m_41619_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id == null) continue;
            CompoundTag item = new CompoundTag();
            item.m_128405_("Slot", slot);
            item.m_128359_("id", id.toString());
            item.m_128365_("Count", CompoundTag.hostValueTag((byte) stack.m_41613_()));
            if (stack.m_41783_() != null) item.m_128365_("tag", stack.m_41783_().m_6426_());
            items.add(item);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", items);
        tag.m_128405_("Size", stacks.length);
        return tag;
    }

    /** deserializeNBT(tag): the size and the stacks back (no onContentsChanged). */
    public void deserializeNBT(CompoundTag tag) {
        // Unlike Forge, which calls onLoad once the stacks are read, this stub has no such hook.
        stacks = new ItemStack[tag.m_128441_("Size") ? tag.m_128451_("Size") : stacks.length];
        Arrays.fill(stacks, ItemStack.f_41583_);
        ListTag items = tag.m_128437_("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            int slot = item.m_128451_("Slot");
            ResourceLocation id = ResourceLocation.m_135820_(item.m_128461_("id"));
            Item type = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (slot < 0 || slot >= stacks.length || type == null) continue;
            ItemStack stack = new ItemStack(type, item.m_128451_("Count"));
            if (item.m_128425_("tag", 10)) {
                CompoundTag saved = item.m_128469_("tag").m_6426_();
                CompoundTag into = stack.m_41784_();
                for (String key : saved.hostKeys()) into.m_128365_(key, saved.hostGet(key));
            }
            stacks[slot] = stack;
        }
    }

    /** onContentsChanged(slot). */
    protected void onContentsChanged(int slot) {}
}
