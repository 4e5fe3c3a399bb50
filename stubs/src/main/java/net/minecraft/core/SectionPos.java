// Stand-in for Minecraft's net.minecraft.core.SectionPos, written from the mod's calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    /** blockToSectionCoord(blockCoord). */
    public static int m_123171_(int blockCoord) { return blockCoord >> 4; }
}
