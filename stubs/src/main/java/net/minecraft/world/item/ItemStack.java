// Stand-in for Minecraft's net.minecraft.world.item.ItemStack, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item instanceof Item i ? i : null;
        this.count = count;
    }

    /** is(item). */
    public boolean m_150930_(Item item) { return this.item == item && !m_41619_(); }

    /** getCount(). */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** isEmpty(). */
    public boolean m_41619_() { return this == f_41583_ || item == null || count <= 0; }

    /** getItem(). */
    public Item m_41720_() { return item; }

    /** setCount(count). */
    public void m_41764_(int count) { this.count = count; }

    /** copy(). */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /** getTag() (nullable). */
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag(). */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** getHoverName(). */
    public Component m_41786_() { return Component.m_237113_(String.valueOf(item)); }

    /** hasCustomHoverName(). */
    public boolean m_41788_() { return false; }

    @Override
    public String toString() { return m_41613_() + " " + item; }
}
