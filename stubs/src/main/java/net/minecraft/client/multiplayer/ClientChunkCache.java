// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    /** getChunk(x, z, status, load) (nullable). */
    @Override
    public LevelChunk m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) { return null; }

    /** updateViewCenter(x, z). */
    public void m_104459_(int chunkX, int chunkZ) {}
}
