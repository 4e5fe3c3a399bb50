// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource, written from the mod's calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** getChunk(x, z, status, load) (nullable). */
    public abstract ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load);
}
