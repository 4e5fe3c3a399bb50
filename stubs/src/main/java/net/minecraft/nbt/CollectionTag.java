// Stand-in for Minecraft's net.minecraft.nbt.CollectionTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
}
