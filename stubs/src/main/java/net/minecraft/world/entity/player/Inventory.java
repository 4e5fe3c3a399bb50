// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory, written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int HOST_HOTBAR_SIZE = 9;

    /** items: 36 main and hotbar slots (0-8 the hotbar). */
    public final NonNullList<ItemStack> f_35974_ = new NonNullList<>(new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_)), ItemStack.f_41583_) {};
    /** offhand. */
    public final NonNullList<ItemStack> f_35976_ = new NonNullList<>(new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_)), ItemStack.f_41583_) {};
    /** player. */
    public final Player f_35978_;

    /** selected: the selected hotbar slot, 0-8. */
    public int f_35977_;

    public Inventory(Player player) { this.f_35978_ = player; }

    /** The selected hotbar slot, 0-8. */
    public int hostSelected() { return f_35977_; }

    /** Selects a hotbar slot, 0-8. */
    public void hostSetSelected(int slot) {
        if (slot < 0 || slot >= HOST_HOTBAR_SIZE) throw new IllegalArgumentException("hotbar slot " + slot);
        f_35977_ = slot;
    }

    /** The stack in the selected hotbar slot (the main hand). */
    public ItemStack hostGetSelected() { return f_35974_.get(f_35977_); }

    /**
     * Adds the stack like picking it up: first onto stacks of the same item and tags (the selected slot first),
     * then into the first empty slots. The stack given shrinks by what was taken; true if all of it was.
     */
    public boolean hostAdd(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = -1; i < f_35974_.size() && !stack.m_41619_(); i++) {
            int slot = i < 0 ? f_35977_ : i;
            ItemStack there = f_35974_.get(slot);
            if (there.m_41619_() || !ItemStack.hostSameItemSameTags(there, stack)) continue;
            int room = Math.min(there.hostMaxStackSize(), 64) - there.m_41613_();
            int moved = Math.min(room, stack.m_41613_());
            if (moved > 0) {
                there.hostGrow(moved);
                stack.hostShrink(moved);
            }
        }
        for (int slot = 0; slot < f_35974_.size() && !stack.m_41619_(); slot++) {
            if (!f_35974_.get(slot).m_41619_()) continue;
            int moved = Math.min(stack.m_41613_(), stack.hostMaxStackSize());
            f_35974_.set(slot, stack.hostCopyWithCount(moved));
            stack.hostShrink(moved);
        }
        return stack.m_41619_();
    }

    /** How many of the item the main slots and the offhand hold. */
    public int hostCount(Item item) {
        int n = 0;
        for (ItemStack s : f_35974_) if (s.m_150930_(item)) n += s.m_41613_();
        for (ItemStack s : f_35976_) if (s.m_150930_(item)) n += s.m_41613_();
        return n;
    }

    public void hostClear() {
        Collections.fill(f_35974_, ItemStack.f_41583_);
        Collections.fill(f_35976_, ItemStack.f_41583_);
    }
}
