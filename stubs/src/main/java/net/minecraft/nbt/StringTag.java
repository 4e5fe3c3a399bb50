// Stand-in for Minecraft's net.minecraft.nbt.StringTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.Objects;

public class StringTag implements Tag {
    final String value;

    private StringTag(String value) { this.value = Objects.requireNonNull(value); }

    /** valueOf(value). */
    public static StringTag m_129297_(String value) { return new StringTag(value); }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    /**
     * Quotes without escaping, unlike Minecraft, which escapes quotes and backslashes.
     */
    @Override
    public String toString() { return "\"" + value + "\""; }
}
