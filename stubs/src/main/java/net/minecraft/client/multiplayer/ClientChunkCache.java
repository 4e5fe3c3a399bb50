// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * The chunks the client has. Like the server's chunk tracking, the loaded chunks within the view distance of the
 * player are sent once when they come into view and forgotten when they leave it; chunks sent by packet are taken
 * too. The client keeps only chunks within its storage square around the view centre (re-centred when the player
 * enters another chunk, or by packet), and drops chunks the server unloaded. Each chunk received posts ChunkEvent.Load.
 * A Valkyrien Skies ship's shipyard chunk is sent while the ship's world position is in view, whatever the storage square.
 */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final ServerLevel server;
    private final int trackDistance;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> sentByView = new HashSet<>();
    private final Set<ChunkPos> shipChunks = new HashSet<>();
    private int centerX;
    private int centerZ;
    private int storageDistance;
    private Long lastPlayerChunk;

    public ClientChunkCache(ClientLevel level, ServerLevel server, int viewDistance) {
        this.level = level;
        this.server = server;
        this.trackDistance = viewDistance;
        this.storageDistance = viewDistance;
    }

    /** getChunk(x, z, status, load): the chunk if the client has it, else null. */
    @Override
    public LevelChunk m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** updateViewCenter(x, z). */
    public void m_104459_(int chunkX, int chunkZ) {
        centerX = chunkX;
        centerZ = chunkZ;
        dropOutOfStorage();
    }

    public boolean hostHasChunk(int chunkX, int chunkZ) { return chunks.containsKey(ChunkPos.m_45589_(chunkX, chunkZ)); }

    public int hostChunkCount() { return chunks.size(); }

    /** Host: updateViewRadius(distance) (the server's ClientboundSetChunkCacheRadiusPacket). */
    public void hostSetViewDistance(int distance) {
        storageDistance = distance;
        dropOutOfStorage();
    }

    /** Host: a chunk's data arrived. */
    public void hostReceive(LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        if (!inStorage(pos.f_45578_, pos.f_45579_)) return;
        chunks.put(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_), chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
    }

    /** Host: what the server's chunk tracking sends for the player in this chunk, once per client tick. */
    public void hostTrack(int playerChunkX, int playerChunkZ) {
        long playerChunk = ChunkPos.m_45589_(playerChunkX, playerChunkZ);
        if (lastPlayerChunk == null || lastPlayerChunk != playerChunk) {
            lastPlayerChunk = playerChunk;
            m_104459_(playerChunkX, playerChunkZ);
        }
        chunks.entrySet().removeIf(e -> {
            ChunkPos pos = e.getValue().m_7697_();
            return server.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) != e.getValue();
        });
        // What the server's tracking shows this player: the loaded chunks of its view square, and each ship's shipyard
        // chunk while the ship's world position is in that square (Valkyrien Skies).
        Map<Long, LevelChunk> inView = new LinkedHashMap<>();
        for (int dx = -trackDistance; dx <= trackDistance; dx++) {
            for (int dz = -trackDistance; dz <= trackDistance; dz++) {
                LevelChunk chunk = server.m_7726_().m_7131_(playerChunkX + dx, playerChunkZ + dz);
                if (chunk != null) inView.put(ChunkPos.m_45589_(playerChunkX + dx, playerChunkZ + dz), chunk);
            }
        }
        shipChunks.clear();
        VSGameUtilsKt.hostShipChunks(server).forEach((pos, seen) -> {
            LevelChunk chunk = server.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk == null || Math.abs(seen.f_45578_ - playerChunkX) > trackDistance
                    || Math.abs(seen.f_45579_ - playerChunkZ) > trackDistance) return;
            shipChunks.add(pos);
            inView.put(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_), chunk);
        });
        sentByView.removeIf(key -> {
            if (inView.containsKey(key)) return false;
            chunks.remove(key);
            return true;
        });
        for (Map.Entry<Long, LevelChunk> chunk : inView.entrySet()) {
            if (sentByView.add(chunk.getKey())) hostReceive(chunk.getValue());
        }
    }

    private boolean inStorage(int x, int z) {
        if (shipChunks.contains(new ChunkPos(x, z))) return true;
        int range = Math.max(2, storageDistance) + 3;
        return Math.abs(x - centerX) <= range && Math.abs(z - centerZ) <= range;
    }

    private void dropOutOfStorage() {
        chunks.entrySet().removeIf(e -> !inStorage(e.getValue().m_7697_().f_45578_, e.getValue().m_7697_().f_45579_));
    }
}
