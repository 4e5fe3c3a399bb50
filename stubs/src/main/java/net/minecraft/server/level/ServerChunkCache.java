// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache extends ChunkSource {
    /** Forge addRegionTicket(type, pos, distance, value, forceTicks). */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {}

    /** Forge removeRegionTicket(type, pos, distance, value, forceTicks). */
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {}

    /** getChunkNow(chunkX, chunkZ): loaded chunk or null. */
    public LevelChunk m_7131_(int chunkX, int chunkZ) { return null; }

    @Override
    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) { return null; }
}
