// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
        for (Iterator<Long> it = sentByView.iterator(); it.hasNext(); ) {
            long key = it.next();
            LevelChunk chunk = chunks.get(key);
            int x = chunk != null ? chunk.m_7697_().f_45578_ : (int) (key & 0xFFFFFFFFL);
            int z = chunk != null ? chunk.m_7697_().f_45579_ : (int) (key >>> 32);
            if (Math.abs(x - playerChunkX) > trackDistance || Math.abs(z - playerChunkZ) > trackDistance
                    || server.m_7726_().m_7131_(x, z) == null) {
                it.remove();
                chunks.remove(key);
            }
        }
        for (int dx = -trackDistance; dx <= trackDistance; dx++) {
            for (int dz = -trackDistance; dz <= trackDistance; dz++) {
                int x = playerChunkX + dx;
                int z = playerChunkZ + dz;
                long key = ChunkPos.m_45589_(x, z);
                if (sentByView.contains(key)) continue;
                LevelChunk chunk = server.m_7726_().m_7131_(x, z);
                if (chunk == null) continue;
                sentByView.add(key);
                hostReceive(chunk);
            }
        }
        Map<ChunkPos, ChunkPos> ships = VSGameUtilsKt.hostShipChunks(server);
        for (Iterator<ChunkPos> it = shipChunks.iterator(); it.hasNext(); ) {
            ChunkPos pos = it.next();
            ChunkPos seen = ships.get(pos);
            if (seen == null || !inView(seen, playerChunkX, playerChunkZ) || server.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) {
                it.remove();
                chunks.remove(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_));
            }
        }
        for (Map.Entry<ChunkPos, ChunkPos> ship : ships.entrySet()) {
            ChunkPos pos = ship.getKey();
            LevelChunk chunk = server.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk == null || !inView(ship.getValue(), playerChunkX, playerChunkZ) || !shipChunks.add(pos)) continue;
            hostReceive(chunk);
        }
    }

    private boolean inView(ChunkPos pos, int playerChunkX, int playerChunkZ) {
        return Math.abs(pos.f_45578_ - playerChunkX) <= trackDistance && Math.abs(pos.f_45579_ - playerChunkZ) <= trackDistance;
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
