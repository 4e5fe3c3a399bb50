/*
 * Keeps chunks that hold active radars loaded, and runs radar logic for radars on ships. Each held
 * chunk gets a region ticket plus a Forge forced-chunk entry, recorded in RADAR_TICKETS with an
 * expiry that repeated holds push forward. On each level's end tick: every 20 ticks active radars
 * renew their hold and refresh their snapshot; every 10 ticks ship radars are scanned through
 * detached RadarBlockEntity instances, which also keep same-ship launcher chunks held; then
 * expired tickets are released. Stopping the server releases every ticket and drops both maps.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "guidedmissiles")
public final class RemoteRadarChunkManager {
    /**
     * Renewed every 20 ticks, so an active radar's chunk stays held, and it is released roughly 80
     * ticks after the radar stops being reported active.
     */
    private static final int ACTIVE_RADAR_HOLD_TICKS = 80;
    /**
     * One entry per dimension and chunk. Several radars in the same chunk share it, and the owner
     * position stays that of the radar that created it.
     */
    private static final Map<RadarTicketKey, RadarTicket> RADAR_TICKETS = new HashMap<>();
    /**
     * Radar block entities created here are not placed in the world and are reused across scans
     * while their radar record stays active.
     */
    private static final Map<RemoteRadarKey, RadarBlockEntity> REMOTE_SHIP_RADARS = new HashMap<>();

    private RemoteRadarChunkManager() {
    }

    /**
     * holdTicks is clamped to 40..400, so a request for 1000 gives 400. An existing ticket only
     * has its expiry raised. A new one adds the region ticket, forces the chunk, and then requests
     * it with the m_7587_ call.
     */
    public static void holdRadarChunk(ServerLevel level, BlockPos radarPos, int holdTicks) {
        if (level == null || radarPos == null) {
            return;
        }

        ChunkPos chunk = new ChunkPos(radarPos);
        RadarTicketKey key = new RadarTicketKey(level.m_46472_(), chunk.f_45578_, chunk.f_45579_);
        long expireTick = level.m_46467_() + Mth.m_14045_(holdTicks, 40, 400);
        RadarTicket existing = RADAR_TICKETS.get(key);
        if (existing != null) {
            existing.extend(expireTick);
            return;
        }

        // releaseTicket removes a ticket with the same type, level and chunk arguments, and they
        // must match for the removal to take effect.
        level.m_7726_().addRegionTicket(TicketType.f_9445_, chunk, 2, chunk, true);
        ForgeChunkManager.forceChunk(level, "guidedmissiles", radarPos.m_7949_(), chunk.f_45578_, chunk.f_45579_, true, true);
        level.m_7726_().m_7587_(chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62326_, true);
        // The owner is saved so that the later unforce call uses the same position the force call
        // did.
        RADAR_TICKETS.put(key, new RadarTicket(expireTick, radarPos.m_7949_()));
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        if (level.m_46467_() % 20L == 0L) {
            for (RadarSavedData.RadarRecord radar : RadarSavedData.get(level).getActiveRadars(level)) {
                holdRadarChunk(level, radar.pos(), ACTIVE_RADAR_HOLD_TICKS);
                // Looked up only if loaded; the hold above may not have brought the chunk in yet.
                BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(level, radar.pos());
                if (blockEntity instanceof RadarBlockEntity radarBlockEntity) {
                    radarBlockEntity.refreshWorldSnapshot(level);
                }
            }
        }

        if (level.m_46467_() % 10L == 0L) {
            tickRemoteShipRadars(level);
        }

        // Runs on every tick of every level and checks tickets in all dimensions, each against the
        // time of its own level.
        releaseExpiredTickets(level.m_7654_());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates a copy because releaseTicket removes entries from the map.
        for (RadarTicketKey key : new ArrayList<>(RADAR_TICKETS.keySet())) {
            releaseTicket(event.getServer(), key);
        }
        RADAR_TICKETS.clear();
        REMOTE_SHIP_RADARS.clear();
    }

    /**
     * Collects this dimension's active ship-radar keys, creates or reuses a detached entity for
     * each, and then prunes entries from this dimension that were not seen. Entries for other
     * dimensions are left alone.
     */
    private static void tickRemoteShipRadars(ServerLevel level) {
        Set<RemoteRadarKey> activeKeys = new HashSet<>();
        for (RadarSavedData.RadarRecord record : RadarSavedData.get(level).getActiveRadars(level)) {
            if (!isShipRadar(level, record)) {
                continue;
            }

            RemoteRadarKey key = new RemoteRadarKey(level.m_46472_(), record.pos());
            activeKeys.add(key);
            holdShipRadarSupportChunks(level, record);

            // m_142339_ is called only once, when the entity is created. Reused entities keep the
            // level they were first given.
            RadarBlockEntity radar = REMOTE_SHIP_RADARS.computeIfAbsent(key, ignored -> {
                RadarBlockEntity created = new RadarBlockEntity(record.pos(), ModBlocks.RADAR_BLOCK.get().m_49966_());
                created.m_142339_(level);
                return created;
            });
            radar.scanRemoteShipAlert(level, record);
        }

        REMOTE_SHIP_RADARS.keySet().removeIf(candidate -> candidate.dimension().equals(level.m_46472_())
                && !activeKeys.contains(candidate));
    }

    private static void holdShipRadarSupportChunks(ServerLevel level, RadarSavedData.RadarRecord radar) {
        if (level == null || radar == null) {
            return;
        }

        // Only launchers on the radar's network ID are candidates. Each one that passes the ship
        // check has its chunk held for the same 80-tick span.
        for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(level).getLaunchers(level, radar.networkId())) {
            if (!isSameShipOrShipyardArea(level, radar, launcher)) {
                continue;
            }
            LaunchScheduler.holdLauncherChunk(level, launcher.pos(), ACTIVE_RADAR_HOLD_TICKS);
        }
    }

    private static boolean isSameShipOrShipyardArea(ServerLevel level, RadarSavedData.RadarRecord radar, LauncherSavedData.LauncherRecord launcher) {
        // Long.MIN_VALUE is excluded, so two records that both carry it never match here. They
        // fall through to the position test, which requires both positions to pass the shipyard
        // check and lie within 512 blocks, compared as squared distance.
        if (radar.shipId() != Long.MIN_VALUE && launcher.shipId() == radar.shipId()) {
            return true;
        }
        return VsCompat.isLikelyShipyardPosition(level, Vec3.m_82512_(radar.pos()))
                && VsCompat.isLikelyShipyardPosition(level, Vec3.m_82512_(launcher.pos()))
                && radar.pos().m_123331_(launcher.pos()) <= 512.0D * 512.0D;
    }

    private static boolean isShipRadar(ServerLevel level, RadarSavedData.RadarRecord record) {
        return record.shipId() != Long.MIN_VALUE
                || VsCompat.isLikelyShipyardPosition(level, Vec3.m_82512_(record.pos()))
                || VsCompat.isLikelyShipyardPosition(level, record.worldCenter());
    }

    private static void releaseExpiredTickets(MinecraftServer server) {
        if (server == null || RADAR_TICKETS.isEmpty()) {
            return;
        }

        for (RadarTicketKey key : new ArrayList<>(RADAR_TICKETS.keySet())) {
            ServerLevel level = server.m_129880_(key.dimension());
            RadarTicket ticket = RADAR_TICKETS.get(key);
            // A ticket is released when its level is gone, its entry is missing, or the level time
            // has reached its expiry.
            if (level == null || ticket == null || level.m_46467_() >= ticket.expireTick()) {
                releaseTicket(server, key);
            }
        }
    }

    private static void releaseTicket(MinecraftServer server, RadarTicketKey key) {
        // The entry is removed first, so it leaves the map even when the server or level is null
        // and no unforce happens.
        RadarTicket ticket = RADAR_TICKETS.remove(key);
        if (server == null) {
            return;
        }

        ServerLevel level = server.m_129880_(key.dimension());
        if (level == null) {
            return;
        }

        ChunkPos chunk = new ChunkPos(key.chunkX(), key.chunkZ());
        level.m_7726_().removeRegionTicket(TicketType.f_9445_, chunk, 2, chunk, true);
        // With no stored ticket, the owner falls back to the chunk's corner at y 0.
        BlockPos owner = ticket == null ? new BlockPos(key.chunkX() << 4, 0, key.chunkZ() << 4) : ticket.owner();
        // Unforces with both values of the final flag, clearing the entry whichever one it was
        // forced with.
        ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, false, true);
        ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, false, false);
    }

    private record RadarTicketKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
    }

    private record RemoteRadarKey(ResourceKey<Level> dimension, BlockPos pos) {
        /**
         * Stores pos.m_7949_() in place of the given pos before it enters the key's equality and
         * hash.
         */
        private RemoteRadarKey {
            pos = pos.m_7949_();
        }
    }

    private static final class RadarTicket {
        private long expireTick;
        private final BlockPos owner;

        private RadarTicket(long expireTick, BlockPos owner) {
            this.expireTick = expireTick;
            this.owner = owner;
        }

        private long expireTick() {
            return expireTick;
        }

        private BlockPos owner() {
            return owner;
        }

        /**
         * Takes the maximum, so a shorter hold request never shortens an existing ticket.
         */
        private void extend(long expireTick) {
            this.expireTick = Math.max(this.expireTick, expireTick);
        }
    }
}
