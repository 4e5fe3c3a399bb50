// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData, written from the mod's calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    /** getLevelName(). */
    String m_5462_();
}
