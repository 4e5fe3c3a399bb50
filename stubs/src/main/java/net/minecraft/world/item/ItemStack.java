// Stand-in for Minecraft's net.minecraft.world.item.ItemStack, written from the mod's calls.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Item, count and optional tag, counted empty when it is the shared EMPTY instance, holds air or
 * has a count of zero or less; copying, matching, NBT save and load and the anvil-style name all
 * build on that empty test.
 */
public final class ItemStack {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        Item resolved = item == null ? null : item.hostAsItem();
        this.item = resolved == null ? standin.VanillaItems.AIR : resolved;
        this.count = count;
    }

    /** is(item). */
    public boolean m_150930_(Item item) { return m_41720_() == item; }

    /** getCount(). */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** isEmpty(). */
    public boolean m_41619_() { return this == f_41583_ || item == standin.VanillaItems.AIR || count <= 0; }

    /** getItem(): air for an empty stack. */
    public Item m_41720_() { return m_41619_() ? standin.VanillaItems.AIR : item; }

    /** setCount(count). */
    public void m_41764_(int count) {
        if (this != f_41583_) this.count = count;
    }

    public void hostGrow(int amount) { m_41764_(count + amount); }

    public void hostShrink(int amount) { hostGrow(-amount); }

    public int hostMaxStackSize() { return m_41720_().hostMaxStackSize(); }

    /** copy(). */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    public ItemStack hostCopyWithCount(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    /** Same item and equal tags (counts may differ). */
    public static boolean hostSameItemSameTags(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    /** Same item, count and tags. */
    public static boolean hostMatches(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && hostSameItemSameTags(a, b);
    }

    /** getTag() (nullable). */
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag(). */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void hostSetTag(CompoundTag tag) {
        if (this != f_41583_) this.tag = tag;
    }

    /** getHoverName(): the custom name (an anvil rename, tag display.Name), else the item's name. */
    public Component m_41786_() {
        // The stored name is shown here as literal text, while Minecraft keeps display.Name as
        // JSON text and parses it into a component (and hostSetCustomName below stores the raw
        // string).
        if (m_41788_()) return Component.m_237113_(tag.m_128469_("display").m_128461_("Name"));
        return m_41720_().hostDescription();
    }

    /** hasCustomHoverName(). */
    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").m_128425_("Name", 8);
    }

    /** Renames the stack the way an anvil does (null clears the name). */
    public void hostSetCustomName(String name) {
        if (name == null) {
            if (tag == null) return;
            CompoundTag display = tag.m_128469_("display");
            display.m_128473_("Name");
            if (display.m_128456_()) tag.m_128473_("display");
            if (tag.m_128456_()) tag = null;
            return;
        }
        CompoundTag display = m_41784_().m_128469_("display");
        display.m_128359_("Name", name);
        tag.m_128365_("display", display);
    }

    /** The stack as NBT: {id, Count, tag}. */
    public CompoundTag hostSave() {
        CompoundTag out = new CompoundTag();
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", key == null ? "minecraft:air" : key.toString());
        out.m_128405_("Count", m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** A stack from hostSave's NBT; EMPTY for an unknown item. */
    public static ItemStack hostOf(CompoundTag saved) {
        standin.VanillaItems.hostBootstrap();
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == standin.VanillaItems.AIR) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
