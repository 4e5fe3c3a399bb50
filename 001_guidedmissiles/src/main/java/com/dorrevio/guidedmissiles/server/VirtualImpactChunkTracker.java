/*
 * Keeps the chunks around a point loaded for a given number of ticks, then lets them go.
 * holdImpactArea puts a region ticket and a Forge forced-chunk entry on every chunk in a square
 * around the point, asks for each chunk to be loaded, and queues a PendingRelease in the shared
 * static PENDING map under the level's dimension key. onLevelTick releases queued holds whose
 * release tick has passed, and onServerStopping releases all that remain. Each hold gets its own
 * owner UUID, so releasing one hold removes only that hold's forced-chunk entries.
 */
package com.dorrevio.guidedmissiles.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "guidedmissiles")
public final class VirtualImpactChunkTracker {
    /**
     * Holds the unreleased holds for each dimension. A list is removed once it empties, so a
     * missing key means there is nothing to do.
     */
    private static final Map<ResourceKey<Level>, List<PendingRelease>> PENDING = new HashMap<>();
    /**
     * Mixed into every owner token, so two holds with the same level, tick, center and duration
     * still get different UUIDs.
     */
    private static long nextTicketId;

    private VirtualImpactChunkTracker() {
    }

    public static void holdImpactArea(ServerLevel level, Vec3 center, double horizontalRadius, int holdTicks) {
        // A hold of zero ticks is accepted and is released the first time the tick handler sees
        // it, because its release tick is not after now.
        if (level == null || center == null || holdTicks < 0) {
            return;
        }

        // The bounds span the center plus or minus the radius on X and Z, divided by 16 blocks per
        // chunk, so the hold covers a square of chunks, not a circle.
        int minChunkX = Mth.m_14107_((center.f_82479_ - horizontalRadius) / 16.0D);
        int maxChunkX = Mth.m_14107_((center.f_82479_ + horizontalRadius) / 16.0D);
        int minChunkZ = Mth.m_14107_((center.f_82481_ - horizontalRadius) / 16.0D);
        int maxChunkZ = Mth.m_14107_((center.f_82481_ + horizontalRadius) / 16.0D);

        Set<ChunkPos> chunks = new HashSet<>();
        // One owner serves every chunk of this hold. The release passes the same UUID to undo the
        // forcing.
        UUID owner = ticketOwner(level, center, holdTicks);
        for (int z = minChunkZ; z <= maxChunkZ; z++) {
            for (int x = minChunkX; x <= maxChunkX; x++) {
                ChunkPos chunk = new ChunkPos(x, z);
                // The release later removes this ticket with the same type, level 2 and chunk key,
                // so these arguments must match.
                level.m_7726_().addRegionTicket(TicketType.f_9445_, chunk, 2, chunk, true);
                ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, true, true);
                level.m_7726_().m_7587_(chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62326_, true);
                chunks.add(chunk);
            }
        }

        // This happens only when a bound pair is inverted, for example with a negative radius, in
        // which case no tickets were added.
        if (chunks.isEmpty()) {
            return;
        }
        long releaseTick = level.m_46467_() + holdTicks;
        PENDING.computeIfAbsent(level.m_46472_(), ignored -> new ArrayList<>())
                .add(new PendingRelease(releaseTick, owner, new ArrayList<>(chunks)));
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Handles each server level once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        List<PendingRelease> pending = PENDING.get(level.m_46472_());
        if (pending == null || pending.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        Iterator<PendingRelease> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingRelease release = iterator.next();
            if (release.releaseTick() > now) {
                continue;
            }
            for (ChunkPos chunk : release.chunks()) {
                level.m_7726_().removeRegionTicket(TicketType.f_9445_, chunk, 2, chunk, true);
                ForgeChunkManager.forceChunk(level, "guidedmissiles", release.owner(), chunk.f_45578_, chunk.f_45579_, false, true);
            }
            // Removes through the iterator, because removing from the list inside the loop would
            // break the iteration.
            iterator.remove();
        }
        if (pending.isEmpty()) {
            PENDING.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Map.Entry<ResourceKey<Level>, List<PendingRelease>> entry : PENDING.entrySet()) {
            // A dimension the server cannot return is skipped, but its holds are still dropped by
            // the clear below.
            ServerLevel level = event.getServer().m_129880_(entry.getKey());
            if (level == null) {
                continue;
            }
            for (PendingRelease release : entry.getValue()) {
                for (ChunkPos chunk : release.chunks()) {
                    level.m_7726_().removeRegionTicket(TicketType.f_9445_, chunk, 2, chunk, true);
                    ForgeChunkManager.forceChunk(level, "guidedmissiles", release.owner(), chunk.f_45578_, chunk.f_45579_, false, true);
                }
            }
        }
        PENDING.clear();
    }

    /**
     * Builds a name-based UUID from the dimension id, the current tick, the exact bits of the
     * center, the duration and the counter.
     */
    private static UUID ticketOwner(ServerLevel level, Vec3 center, int holdTicks) {
        String token = "impact:"
                + level.m_46472_().m_135782_()
                + ":"
                + level.m_46467_()
                + ":"
                + Double.doubleToLongBits(center.f_82479_)
                + ":"
                + Double.doubleToLongBits(center.f_82480_)
                + ":"
                + Double.doubleToLongBits(center.f_82481_)
                + ":"
                + holdTicks
                + ":"
                + (nextTicketId++);
        return UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8));
    }

    private record PendingRelease(long releaseTick, UUID owner, List<ChunkPos> chunks) {
    }
}
