/*
 * Sends colour snapshots of the terrain around a point to every player in a level after a delay.
 * schedule stores a PendingSync with its trigger tick in a list per dimension. At the end of each
 * tick of that level, due entries are captured chunk by chunk within a circle, broadcast in
 * batches of up to 24 chunks, and removed. Server stopping discards everything still pending.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.TerrainSnapshotUtil;
import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.network.TerrainChunkSnapshotPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class TerrainImpactSyncManager {
    private static final int CHUNKS_PER_PACKET = 24;
    private static final Map<ResourceKey<Level>, List<PendingSync>> PENDING = new HashMap<>();

    private TerrainImpactSyncManager() {
    }

    public static void schedule(ServerLevel level, Vec3 center, double radius, int delayTicks) {
        // A null level or center, or a radius of zero or less, schedules nothing.
        if (level == null || center == null || radius <= 0.0) {
            return;
        }

        // The delay is at least 1 tick. Example: at game time 1000 a delay of 0 triggers at 1001.
        long triggerTick = level.m_46467_() + Math.max(1, delayTicks);
        PENDING.computeIfAbsent(level.m_46472_(), ignored -> new ArrayList<>())
                .add(new PendingSync(triggerTick, center, radius));
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        List<PendingSync> pending = PENDING.get(level.m_46472_());
        if (pending == null || pending.isEmpty()) {
            return;
        }

        long gameTime = level.m_46467_();
        Iterator<PendingSync> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingSync sync = iterator.next();
            // Entries not yet due are skipped without stopping the loop, so any due entry fires
            // regardless of its place in the list.
            if (gameTime < sync.triggerTick()) {
                continue;
            }

            sendChunkSnapshots(level, sync.center(), sync.radius());
            iterator.remove();
        }

        // Empty lists are removed so the map holds only dimensions with pending work.
        if (pending.isEmpty()) {
            PENDING.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PENDING.clear();
    }

    private static void sendChunkSnapshots(ServerLevel level, Vec3 center, double radius) {
        // With no players in the level nothing is captured, yet the caller still removes the
        // entry.
        if (level.m_6907_().isEmpty()) {
            return;
        }

        // Dividing by 16 and flooring maps block coordinates to chunk indices, negatives included.
        // Example: center x 100 with radius 20 spans 80/16 = 5 to 120/16 = 7.5, so chunks 5 to 7.
        int minChunkX = Mth.m_14107_((center.f_82479_ - radius) / 16.0);
        int maxChunkX = Mth.m_14107_((center.f_82479_ + radius) / 16.0);
        int minChunkZ = Mth.m_14107_((center.f_82481_ - radius) / 16.0);
        int maxChunkZ = Mth.m_14107_((center.f_82481_ + radius) / 16.0);

        List<TerrainChunkSnapshotPacket.ChunkSnapshot> batch = new ArrayList<>(CHUNKS_PER_PACKET);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
                double chunkCenterX = chunkPos.m_151390_();
                double chunkCenterZ = chunkPos.m_151393_();
                // Chunks whose center lies more than radius plus 24 blocks from the impact are
                // left out, trimming the corners of the square.
                double reach = radius + 24.0;
                double dx = chunkCenterX - center.f_82479_;
                double dz = chunkCenterZ - center.f_82481_;
                if (dx * dx + dz * dz > reach * reach) {
                    continue;
                }

                // Load the chunk if it isn't in memory yet, then capture again
                int[] colors = TerrainSnapshotUtil.captureLoadedChunkColors(level, chunkX, chunkZ);
                if (colors == null) {
                    // The true argument lets the lookup load the chunk when the first capture
                    // finds nothing; a chunk still without colours is skipped.
                    level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
                    colors = TerrainSnapshotUtil.captureLoadedChunkColors(level, chunkX, chunkZ);
                }
                if (colors == null) {
                    continue;
                }

                batch.add(new TerrainChunkSnapshotPacket.ChunkSnapshot(chunkX, chunkZ, colors));
                // A full batch is sent and a new list started, so no packet carries more than 24
                // chunks.
                if (batch.size() >= CHUNKS_PER_PACKET) {
                    broadcast(level, batch);
                    batch = new ArrayList<>(CHUNKS_PER_PACKET);
                }
            }
        }

        if (!batch.isEmpty()) {
            broadcast(level, batch);
        }
    }

    private static void broadcast(ServerLevel level, List<TerrainChunkSnapshotPacket.ChunkSnapshot> batch) {
        // The packet names the level by its dimension key's location as a string.
        TerrainChunkSnapshotPacket packet = new TerrainChunkSnapshotPacket(level.m_46472_().m_135782_().toString(), batch);
        for (ServerPlayer player : level.m_6907_()) {
            ModMessages.sendToPlayer(packet, player);
        }
    }

    private record PendingSync(long triggerTick, Vec3 center, double radius) {
    }
}
