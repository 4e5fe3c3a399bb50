// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class CompoundTag implements Tag {
    private static final int BYTE = 1, INT = 3, LONG = 4, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, ANY_NUMERIC = 99;

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    /** A primitive value (number or int array) held by this stand-in's NBT. */
    static final class Value implements Tag {
        final int type;
        final Object value;

        Value(int type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Value v) || v.type != type) return false;
            if (value instanceof int[] a && v.value instanceof int[] b) return Arrays.equals(a, b);
            return value.equals(v.value);
        }

        @Override
        public int hashCode() { return value instanceof int[] a ? Arrays.hashCode(a) : value.hashCode(); }

        @Override
        public String toString() { return value instanceof int[] a ? Arrays.toString(a) : String.valueOf(value); }
    }

    static int typeOf(Tag tag) {
        if (tag instanceof CompoundTag) return COMPOUND;
        if (tag instanceof ListTag) return LIST;
        if (tag instanceof StringTag) return STRING;
        if (tag instanceof Value v) return v.type;
        return 0;
    }

    static Tag copyOf(Tag tag) {
        if (tag instanceof CompoundTag c) return c.m_6426_();
        if (tag instanceof ListTag l) return l.deepCopy();
        if (tag instanceof Value v && v.value instanceof int[] a) return new Value(v.type, a.clone());
        return tag;
    }

    private Number number(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof Number n ? n : null;
    }

    /** getUUID(key). */
    public UUID m_128342_(String key) {
        if (tags.get(key) instanceof Value v && v.value instanceof int[] a && a.length == 4) {
            return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
        }
        throw new IllegalArgumentException("no UUID at " + key);
    }

    /** putDouble(key, value). */
    public void m_128347_(String key, double value) { tags.put(key, new Value(DOUBLE, value)); }

    /** putLong(key, value). */
    public void m_128356_(String key, long value) { tags.put(key, new Value(LONG, value)); }

    /** putString(key, value). */
    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); }

    /** putUUID(key, value). */
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        tags.put(key, new Value(INT_ARRAY, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /** put(key, tag): returns the previous tag. */
    public Tag m_128365_(String key, Tag tag) { return tags.put(key, Objects.requireNonNull(tag)); }

    /** putBoolean(key, value). */
    public void m_128379_(String key, boolean value) { tags.put(key, new Value(BYTE, (byte) (value ? 1 : 0))); }

    /** hasUUID(key). */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof int[] a && a.length == 4;
    }

    /** putInt(key, value). */
    public void m_128405_(String key, int value) { tags.put(key, new Value(INT, value)); }

    /** contains(key, tagType); 99 means any number. */
    public boolean m_128425_(String key, int tagType) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        int type = typeOf(tag);
        if (type == tagType) return true;
        return tagType == ANY_NUMERIC && type >= 1 && type <= 6;
    }

    /** getList(key, elementType): empty list if absent or of another type. */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list) {
            if (list.isEmpty() || list.elementType() == elementType) return list;
        }
        return new ListTag();
    }

    /** contains(key). */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** getInt(key): 0 if absent. */
    public int m_128451_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    /** getLong(key): 0 if absent. */
    public long m_128454_(String key) {
        Number n = number(key);
        return n == null ? 0L : n.longValue();
    }

    /** isEmpty(). */
    public boolean m_128456_() { return tags.isEmpty(); }

    /** getDouble(key): 0 if absent. */
    public double m_128459_(String key) {
        Number n = number(key);
        return n == null ? 0.0 : n.doubleValue();
    }

    /** getString(key): "" if absent. */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.value : ""; }

    /** getCompound(key): a new empty tag if absent. */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** getBoolean(key): false if absent. */
    public boolean m_128471_(String key) {
        Number n = number(key);
        return n != null && n.byteValue() != 0;
    }

    /** remove(key). */
    public void m_128473_(String key) { tags.remove(key); }

    /** copy(): deep copy. */
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) copy.tags.put(e.getKey(), copyOf(e.getValue()));
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() { return tags.toString(); }
}
