// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private static final int END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, BYTE_ARRAY = 7, STRING = 8,
            LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12, ANY_NUMERIC = 99;

    /**
     * Keeps insertion order, so key listing, write order and toString follow the order of puts;
     * Minecraft's CompoundTag uses a hash map with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    /** A number or array tag (type id as in vanilla). */
    static final class Value implements Tag {
        /**
         * One class stands for every number and array tag, told apart only by this type id;
         * Minecraft has a separate class per type, such as IntTag or LongArrayTag.
         */
        final int type;
        final Object value;

        Value(int type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Value v && v.type == type && Arrays.deepEquals(new Object[] {value}, new Object[] {v.value});
        }

        @Override
        public int hashCode() { return Arrays.deepHashCode(new Object[] {value}); }

        @Override
        public String toString() {
            String s = Arrays.deepToString(new Object[] {value});
            return s.substring(1, s.length() - 1);
        }
    }

    /** Host: a tag for a plain Java value (Byte, Short, Integer, Long, Float, Double, byte[], String, int[], long[]). */
    public static Tag hostValueTag(Object value) {
        if (value instanceof String s) return StringTag.m_129297_(s);
        int type = value instanceof Byte ? BYTE : value instanceof Short ? SHORT : value instanceof Integer ? INT
                : value instanceof Long ? LONG : value instanceof Float ? FLOAT : value instanceof Double ? DOUBLE
                : value instanceof byte[] ? BYTE_ARRAY : value instanceof int[] ? INT_ARRAY : value instanceof long[] ? LONG_ARRAY : END;
        if (type == END) throw new IllegalArgumentException("no tag type for " + value);
        return new Value(type, value);
    }

    /** Host: the plain Java value of a number, string or array tag (null for lists and compounds). */
    public static Object hostValueOf(Tag tag) {
        if (tag instanceof StringTag s) return s.value;
        return tag instanceof Value v ? v.value : null;
    }

    /** Host: the keys, in insertion order. */
    public Set<String> hostKeys() { return Collections.unmodifiableSet(tags.keySet()); }

    /** Host: the tag under a key, or null. */
    public Tag hostGet(String key) { return tags.get(key); }

    /** Host: writes this compound as NBT-like binary (type ids as in vanilla). */
    public void hostWrite(DataOutput out) throws IOException { writePayload(this, out); }

    /** Host: reads a compound written by hostWrite. */
    public static CompoundTag hostRead(DataInput in) throws IOException { return (CompoundTag) readPayload(COMPOUND, in, 0); }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof CompoundTag c) {
            for (Map.Entry<String, Tag> e : c.tags.entrySet()) {
                out.writeByte(typeOf(e.getValue()));
                out.writeUTF(e.getKey());
                writePayload(e.getValue(), out);
            }
            out.writeByte(END);
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.elementType());
            out.writeInt(l.size());
            for (Tag t : l) writePayload(t, out);
        } else if (tag instanceof StringTag s) {
            out.writeUTF(s.value);
        } else {
            Object v = ((Value) tag).value;
            switch (((Value) tag).type) {
                case BYTE -> out.writeByte((Byte) v);
                case SHORT -> out.writeShort((Short) v);
                case INT -> out.writeInt((Integer) v);
                case LONG -> out.writeLong((Long) v);
                case FLOAT -> out.writeFloat((Float) v);
                case DOUBLE -> out.writeDouble((Double) v);
                case BYTE_ARRAY -> {
                    out.writeInt(((byte[]) v).length);
                    out.write((byte[]) v);
                }
                case INT_ARRAY -> {
                    out.writeInt(((int[]) v).length);
                    for (int i : (int[]) v) out.writeInt(i);
                }
                case LONG_ARRAY -> {
                    out.writeInt(((long[]) v).length);
                    for (long l : (long[]) v) out.writeLong(l);
                }
                default -> throw new IOException("bad tag type " + ((Value) tag).type);
            }
        }
    }

    private static Tag readPayload(int type, DataInput in, int depth) throws IOException {
        // Limits only nesting depth; Minecraft's reader also charges the bytes it reads against an
        // NbtAccounter quota and fails once that runs out.
        if (depth > 512) throw new IOException("NBT nested too deep");
        switch (type) {
            case BYTE: return new Value(BYTE, in.readByte());
            case SHORT: return new Value(SHORT, in.readShort());
            case INT: return new Value(INT, in.readInt());
            case LONG: return new Value(LONG, in.readLong());
            case FLOAT: return new Value(FLOAT, in.readFloat());
            case DOUBLE: return new Value(DOUBLE, in.readDouble());
            case STRING: return StringTag.m_129297_(in.readUTF());
            case BYTE_ARRAY: {
                byte[] a = new byte[length(in)];
                in.readFully(a);
                return new Value(BYTE_ARRAY, a);
            }
            case INT_ARRAY: {
                int[] a = new int[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new Value(INT_ARRAY, a);
            }
            case LONG_ARRAY: {
                long[] a = new long[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new Value(LONG_ARRAY, a);
            }
            case LIST: {
                int elementType = in.readByte();
                int n = length(in);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, depth + 1));
                return list;
            }
            case COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (int t = in.readByte(); t != END; t = in.readByte()) {
                    String key = in.readUTF();
                    c.tags.put(key, readPayload(t, in, depth + 1));
                }
                return c;
            }
            default: throw new IOException("bad tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        // Negative lengths and lengths over 2^26 fail here with an IOException, whereas Minecraft
        // checks array and list lengths only through its byte quota.
        if (n < 0 || n > 1 << 26) throw new IOException("bad NBT length " + n);
        return n;
    }

    static int typeOf(Tag tag) {
        if (tag instanceof CompoundTag) return COMPOUND;
        if (tag instanceof ListTag) return LIST;
        if (tag instanceof StringTag) return STRING;
        if (tag instanceof Value v) return v.type;
        return END;
    }

    static Tag copyOf(Tag tag) {
        if (tag instanceof CompoundTag c) return c.m_6426_();
        if (tag instanceof ListTag l) return l.deepCopy();
        if (tag instanceof Value v && v.value instanceof int[] a) return new Value(v.type, a.clone());
        if (tag instanceof Value v && v.value instanceof long[] a) return new Value(v.type, a.clone());
        if (tag instanceof Value v && v.value instanceof byte[] a) return new Value(v.type, a.clone());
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
        return tagType == ANY_NUMERIC && type >= BYTE && type <= DOUBLE;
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

    /**
     * Prints Map.toString, such as {a=1}, not Minecraft's SNBT form {a:1}, and numbers lose
     * Minecraft's type suffixes such as 1b or 2L.
     */
    @Override
    public String toString() { return tags.toString(); }
}
