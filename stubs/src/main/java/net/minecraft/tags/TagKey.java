// Stand-in for Minecraft's net.minecraft.tags.TagKey, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/**
 * Location only; Minecraft's TagKey also compares its registry.
 */
public final class TagKey<T> {
    private final ResourceLocation location;

    public TagKey(ResourceLocation location) { this.location = location; }

    @Override
    public boolean equals(Object o) { return o instanceof TagKey<?> k && k.location.equals(location); }

    @Override
    public int hashCode() { return location.hashCode(); }

    @Override
    public String toString() { return "TagKey[" + location + "]"; }
}
