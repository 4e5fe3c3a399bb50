// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData, written from the mod's calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public SavedData() {}

    /** save(tag): write the data and return the tag. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty(). */
    public void m_77762_() { this.dirty = true; }

    /** Host: whether the data changed since it was last written. */
    public boolean hostIsDirty() { return dirty; }

    /** Host: marks the data written (false) or changed (true). */
    public void hostSetDirty(boolean dirty) { this.dirty = dirty; }
}
