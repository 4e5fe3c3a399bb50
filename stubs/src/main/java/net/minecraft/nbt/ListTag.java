// Stand-in for Minecraft's net.minecraft.nbt.ListTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A tag list that checks element types on insert.
 */
public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public Tag set(int index, Tag tag) {
        // With one element, any type may replace it; Minecraft rejects a different type.
        if (list.size() > 1 && CompoundTag.typeOf(tag) != elementType()) throw wrongType(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        Objects.requireNonNull(tag);
        if (!list.isEmpty() && CompoundTag.typeOf(tag) != elementType()) throw wrongType(tag);
        list.add(index, tag);
    }

    private UnsupportedOperationException wrongType(Tag tag) {
        return new UnsupportedOperationException("Trying to add tag of type " + CompoundTag.typeOf(tag) + " to list of " + elementType());
    }

    @Override
    public Tag remove(int index) { return list.remove(index); }

    @Override
    public int size() { return list.size(); }

    /** getCompound(i): empty tag if not a compound. */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    /** getString(i): "" if not a string. */
    public String m_128778_(int index) {
        // A non-string element gives "" in this stub; Minecraft returns its text form.
        if (index >= 0 && index < list.size() && list.get(index) instanceof StringTag s) return s.value;
        return "";
    }

    ListTag deepCopy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.list.add(CompoundTag.copyOf(t));
        return copy;
    }

    int elementType() { return list.isEmpty() ? 0 : CompoundTag.typeOf(list.get(0)); }

    @Override
    public String toString() { return list.toString(); }
}
