/*
 * Keeps a square of chunks force-loaded around each player's remote camera position and streams
 * those chunks, plus a snapshot of nearby living entities, to that player, spreading the work over
 * server ticks. update records the wanted square and queues force, release and send work in a
 * per-player SpyChunkArea. The END-phase server tick drains each area under fixed per-tick
 * budgets, then works through the shared release jobs. Releasing an area, on logout, server stop
 * or a direct release call, hands its forced chunks to a release job and resends the player's
 * normal view around their own position. ACTIVE_AREAS and RELEASE_JOBS are static state shared by
 * every player.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.network.DroneEntitySyncPacket;
import com.dorrevio.guidedmissiles.network.ModMessages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class SpyCameraChunkTracker {
    /**
     * Half-width of the camera square, so each area wants 17 x 17 = 289 chunks.
     */
    private static final int RADIUS_CHUNKS = 8;
    /**
     * Caps how many chunks restorePlayerView resends, whatever the server view distance is.
     */
    private static final int MAX_RESTORE_RADIUS_CHUNKS = 16;
    /**
     * One budget shared by unforce and force calls for a single area in one tick.
     */
    private static final int MAX_FORCE_CHUNK_OPS_PER_AREA_TICK = 2;
    /**
     * Per-area send budget, also reused as the whole tick's budget for release jobs.
     */
    private static final int MAX_CHUNK_PACKETS_PER_AREA_TICK = 8;
    private static final int ENTITY_SNAPSHOT_INTERVAL_TICKS = 5;
    /**
     * One area per player UUID; an entry lives until release or until the tick finds the player or
     * level gone.
     */
    private static final Map<UUID, SpyChunkArea> ACTIVE_AREAS = new HashMap<>();
    /**
     * Chunks whose tickets still have to be dropped, possibly in a dimension the owner has left.
     */
    private static final List<ReleaseJob> RELEASE_JOBS = new ArrayList<>();

    private SpyCameraChunkTracker() {
    }

    /**
     * Only queues work; no ticket or chunk packet is sent here except the view center and radius.
     * On a dimension change the old area's forced chunks go to a release job and a fresh area
     * starts, so a new area queues all 289 chunks for forcing and none for sending.
     */
    public static void update(ServerLevel level, ServerPlayer player, BlockPos center) {
        UUID playerId = player.m_20148_();
        ChunkPos centerChunk = new ChunkPos(center);
        List<ChunkPos> orderedWanted = buildWantedChunks(centerChunk);
        Set<ChunkPos> wanted = new HashSet<>(orderedWanted);
        SpyChunkArea existing = ACTIVE_AREAS.get(playerId);
        if (existing != null && !existing.dimension().equals(level.m_46472_())) {
            ServerLevel oldLevel = level.m_7654_().m_129880_(existing.dimension());
            if (oldLevel != null) {
                queueReleaseChunks(oldLevel, playerId, existing.forcedChunks());
            }
            existing = null;
        }
        SpyChunkArea area = existing == null ? new SpyChunkArea(level.m_46472_()) : existing;
        // Copied because replaceWanted below clears the set this view points at.
        Set<ChunkPos> previous = new HashSet<>(area.wantedChunks());
        for (ChunkPos chunk : previous) {
            if (!wanted.contains(chunk)) {
                area.queueRelease(chunk);
            }
        }
        for (ChunkPos chunk : orderedWanted) {
            if (!previous.contains(chunk)) {
                area.queueForce(chunk);
            }
            // Runs before replaceWanted, so queueSend still checks the old wanted set: only chunks
            // that were already wanted are requeued here, while new chunks are queued for sending
            // once drainArea forces them.
            area.queueSend(chunk);
        }
        area.setCenter(center.m_7949_());
        area.replaceWanted(wanted);
        // Moves the client's chunk cache center to the camera so chunks sent around it are kept.
        sendDroneViewCenter(player, centerChunk, RADIUS_CHUNKS);
        ACTIVE_AREAS.put(playerId, area);
    }

    private static List<ChunkPos> buildWantedChunks(ChunkPos centerChunk) {
        // Exact capacity for the square: (8 * 2 + 1)^2 = 289.
        List<ChunkPos> chunks = new ArrayList<>((RADIUS_CHUNKS * 2 + 1) * (RADIUS_CHUNKS * 2 + 1));
        for (int dz = -RADIUS_CHUNKS; dz <= RADIUS_CHUNKS; dz++) {
            for (int dx = -RADIUS_CHUNKS; dx <= RADIUS_CHUNKS; dx++) {
                chunks.add(new ChunkPos(centerChunk.f_45578_ + dx, centerChunk.f_45579_ + dz));
            }
        }
        // Nearest chunks first so the area around the camera loads before the edges
        chunks.sort(Comparator.comparingInt(chunk -> {
            int dx = chunk.f_45578_ - centerChunk.f_45578_;
            int dz = chunk.f_45579_ - centerChunk.f_45579_;
            return dx * dx + dz * dz;
        }));
        return chunks;
    }

    /**
     * A null server is a no-op; otherwise the area's forced chunks are queued for release, not
     * unforced at once, and the view is restored only if the player is still in the player list.
     */
    public static void release(UUID playerId, MinecraftServer server) {
        if (server == null) {
            return;
        }
        SpyChunkArea area = ACTIVE_AREAS.remove(playerId);
        if (area != null) {
            ServerLevel level = server.m_129880_(area.dimension());
            if (level != null) {
                queueReleaseChunks(level, playerId, area.forcedChunks());
            }
        }

        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            restorePlayerView(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player.m_20148_(), player.m_20194_());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates a copy because release removes entries from ACTIVE_AREAS.
        for (UUID playerId : new HashSet<>(ACTIVE_AREAS.keySet())) {
            release(playerId, event.getServer());
        }
        // An unlimited budget empties every job, including the ones just queued, before the server
        // stops.
        drainReleaseJobs(event.getServer(), Integer.MAX_VALUE);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Filters to the END phase so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        // Iterates a copy because entries may be removed inside the loop.
        for (Map.Entry<UUID, SpyChunkArea> entry : new ArrayList<>(ACTIVE_AREAS.entrySet())) {
            UUID playerId = entry.getKey();
            SpyChunkArea area = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            ServerLevel level = server.m_129880_(area.dimension());
            // An offline player or an unloaded level ends the area; its chunks can only be queued
            // for release when the level still exists.
            if (player == null || level == null) {
                ACTIVE_AREAS.remove(playerId);
                if (level != null) {
                    queueReleaseChunks(level, playerId, area.forcedChunks());
                }
                continue;
            }
            drainArea(level, player, playerId, area);
        }
        // Release jobs share one budget of 8 chunk operations per tick across all owners.
        drainReleaseJobs(server, MAX_CHUNK_PACKETS_PER_AREA_TICK);
    }

    private static void queueReleaseChunks(ServerLevel level, UUID owner, Collection<ChunkPos> chunks) {
        // Skips empty collections so no empty job is ever queued.
        if (chunks.isEmpty()) {
            return;
        }
        RELEASE_JOBS.add(new ReleaseJob(level.m_46472_(), owner, new ArrayDeque<>(chunks)));
    }

    // Unforces queued chunks, spending at most budget chunk operations
    private static void drainReleaseJobs(MinecraftServer server, int budget) {
        int remaining = budget;
        // Walks backwards so remove(i) shifts no job still to be visited; the newest jobs are
        // served first.
        for (int i = RELEASE_JOBS.size() - 1; i >= 0 && remaining > 0; i--) {
            ReleaseJob job = RELEASE_JOBS.get(i);
            ServerLevel level = server.m_129880_(job.dimension());
            if (level == null) {
                RELEASE_JOBS.remove(i);
                continue;
            }
            SpyChunkArea activeArea = ACTIVE_AREAS.get(job.owner());
            while (remaining > 0 && !job.chunks().isEmpty()) {
                ChunkPos chunk = job.chunks().removeFirst();
                // The owner's camera may have forced the chunk again since: its ticket is the new area's now.
                if (activeArea == null || !activeArea.dimension().equals(job.dimension()) || !activeArea.isForced(chunk)) {
                    ForgeChunkManager.forceChunk(level, "guidedmissiles", job.owner(), chunk.f_45578_,
                            chunk.f_45579_, false, false);
                }
                // A skipped chunk still uses budget, so the count per tick stays bounded.
                remaining--;
            }
            // A job that ran out of budget stays in the list and resumes next tick.
            if (job.chunks().isEmpty()) {
                RELEASE_JOBS.remove(i);
            }
        }
    }

    /**
     * Releases go before forces under the shared budget of 2, so a moving camera frees old tickets
     * before taking new ones. A chunk that was already unforced, already forced or no longer
     * wanted uses no budget.
     */
    private static void drainArea(ServerLevel level, ServerPlayer player, UUID playerId, SpyChunkArea area) {
        int forceBudget = MAX_FORCE_CHUNK_OPS_PER_AREA_TICK;
        while (forceBudget > 0 && area.hasPendingRelease()) {
            ChunkPos chunk = area.pollRelease();
            if (area.markUnforced(chunk)) {
                ForgeChunkManager.forceChunk(level, "guidedmissiles", playerId, chunk.f_45578_, chunk.f_45579_,
                        false, false);
                forceBudget--;
            }
        }
        while (forceBudget > 0 && area.hasPendingForce()) {
            ChunkPos chunk = area.pollForce();
            if (area.markForced(chunk)) {
                ForgeChunkManager.forceChunk(level, "guidedmissiles", playerId, chunk.f_45578_, chunk.f_45579_,
                        true, false);
                // Newly forced chunks are queued for sending now that they count as wanted.
                area.queueSend(chunk);
                forceBudget--;
            }
        }

        int packetBudget = MAX_CHUNK_PACKETS_PER_AREA_TICK;
        // Caps the loop at the queue's starting size, so chunks requeued after a failed send are
        // not retried again this tick; with 10 pending, at most 10 polls and 8 sends happen.
        int attempts = area.pendingSendSize();
        while (packetBudget > 0 && attempts-- > 0 && area.hasPendingSend()) {
            ChunkPos chunk = area.pollSend();
            // Drops chunks that left the wanted square after being queued.
            if (!area.wants(chunk)) {
                continue;
            }
            if (sendChunkToDroneViewer(level, player, chunk)) {
                packetBudget--;
            } else {
                area.queueSend(chunk);
            }
        }

        long now = level.m_46467_();
        // Long.MIN_VALUE marks that no snapshot has been sent; testing it first avoids an
        // overflowing now - Long.MIN_VALUE. After that a snapshot goes out at most every 5 game
        // ticks.
        if (area.center() != null && (area.lastEntitySnapshotTick() == Long.MIN_VALUE
                || now - area.lastEntitySnapshotTick() >= ENTITY_SNAPSHOT_INTERVAL_TICKS)) {
            area.setLastEntitySnapshotTick(now);
            sendDroneEntitySnapshot(level, player, area.center());
        }
    }

    /**
     * Returns false when the player has no connection or the chunk lookup yields no LevelChunk;
     * drainArea then requeues the chunk.
     */
    private static boolean sendChunkToDroneViewer(ServerLevel level, ServerPlayer player, ChunkPos chunkPos) {
        if (player.f_8906_ == null) {
            return false;
        }
        ChunkAccess access = level.m_7726_().m_7587_(chunkPos.f_45578_, chunkPos.f_45579_,
                ChunkStatus.f_62326_, false);
        if (access instanceof LevelChunk chunk) {
            player.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
            return true;
        }
        return false;
    }

    private static void sendDroneEntitySnapshot(ServerLevel level, ServerPlayer player, BlockPos center) {
        // A one-block box grown by 128 horizontally and 96 vertically each way, so it spans 257 x
        // 193 x 257 blocks.
        AABB area = new AABB(center).m_82377_(128.0, 96.0, 128.0);
        List<DroneEntitySyncPacket.DroneEntityData> data = new ArrayList<>();
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            // Players are always listed; other living entities only when they are not hidden
            // underground.
            if (entity instanceof Player || !isUndergroundMob(level, entity, 4.0)) {
                // Kind code: 1 for players, 2 for Enemy mobs, 0 for everything else.
                int kind = entity instanceof Player ? 1 : entity instanceof Enemy ? 2 : 0;
                data.add(new DroneEntitySyncPacket.DroneEntityData(entity.m_20148_(),
                        EntityType.m_20613_(entity.m_6095_()).toString(),
                        entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_20205_(),
                        entity.m_20206_(), entity.m_146908_(), entity.m_146909_(), kind, entity.m_5446_().getString()));
                // The snapshot holds at most 96 entities; the rest of the query result is dropped.
                if (data.size() >= 96) {
                    break;
                }
            }
        }
        // Sent even when the list is empty.
        ModMessages.sendToPlayer(new DroneEntitySyncPacket(data), player);
    }

    // Treats a mob as hidden when its chunk isn't loaded, it is too deep below the surface, or solid blocks cover it
    private static boolean isUndergroundMob(ServerLevel level, LivingEntity entity, double maxDepth) {
        int x = Mth.m_14107_(entity.m_20185_());
        int z = Mth.m_14107_(entity.m_20189_());
        if (ServerChunkSafety.getLoadedChunk(level, x, z) == null) {
            return true;
        }
        int surfaceHeight = surfaceHeight(level, x, z, entity.m_20186_());
        // Example: surface 64 gives 64.35; a mob at y 59 is 5.35 deep, over the 4.0 limit, so it
        // counts as hidden.
        double surfaceY = surfaceHeight + 0.35;
        if (surfaceY - entity.m_20186_() > maxDepth) {
            return true;
        }

        // The scan starts 0.2 above the top of the mob's height and runs up to the surface
        // inclusive; the first block passing all three state checks marks the mob as covered.
        int fromY = Mth.m_14107_(entity.m_20186_() + entity.m_20206_() + 0.2);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = fromY; y <= surfaceHeight; y++) {
            cursor.m_122178_(x, y, z);
            BlockState state = ServerChunkSafety.getBlockStateIfLoaded(level, cursor);
            if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13035_)
                    && !state.m_60812_(level, cursor).m_83281_()) {
                return true;
            }
        }
        return false;
    }

    private static int surfaceHeight(ServerLevel level, int x, int z, double fallbackY) {
        return ServerChunkSafety.surfaceHeightOrEntityY(level, fallbackY, x, z);
    }

    /**
     * Resends the player's normal surroundings after the camera ends. Unlike drainArea this is
     * unbudgeted: a view distance of 16 or more sends up to 33 x 33 = 1089 chunks in one call,
     * silently skipping those that aren't loaded.
     */
    private static void restorePlayerView(ServerPlayer player) {
        ChunkPos center = new ChunkPos(player.m_20183_());
        // The server view distance, with a floor of 3.
        int viewRadius = Math.max(3, player.m_20194_().m_6846_().m_11312_());
        sendDroneViewCenter(player, center, viewRadius);

        int restoreRadius = Math.min(viewRadius, MAX_RESTORE_RADIUS_CHUNKS);
        ServerLevel level = player.m_284548_();
        for (int dz = -restoreRadius; dz <= restoreRadius; dz++) {
            for (int dx = -restoreRadius; dx <= restoreRadius; dx++) {
                sendChunkToDroneViewer(level, player, new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz));
            }
        }
    }

    private static void sendDroneViewCenter(ServerPlayer player, ChunkPos chunkPos, int radius) {
        // Without a connection or server nothing is sent; the radius sent never drops below 3.
        if (player.f_8906_ == null || player.m_20194_() == null) {
            return;
        }
        player.f_8906_.m_9829_(new ClientboundSetChunkCacheCenterPacket(chunkPos.f_45578_, chunkPos.f_45579_));
        player.f_8906_.m_9829_(new ClientboundSetChunkCacheRadiusPacket(Math.max(3, radius)));
    }

    /**
     * Per-player camera state. Each pending deque keeps FIFO order and has a matching set for
     * duplicate checks, so every add or poll must update both. forcedChunks holds the chunks this
     * area has really ticketed.
     */
    private static final class SpyChunkArea {
        private final ResourceKey<Level> dimension;
        private final Set<ChunkPos> wantedChunks = new HashSet<>();
        private final Set<ChunkPos> forcedChunks = new HashSet<>();
        private final Set<ChunkPos> pendingForceSet = new HashSet<>();
        private final Set<ChunkPos> pendingReleaseSet = new HashSet<>();
        private final Set<ChunkPos> pendingSendSet = new HashSet<>();
        private final ArrayDeque<ChunkPos> pendingForce = new ArrayDeque<>();
        private final ArrayDeque<ChunkPos> pendingRelease = new ArrayDeque<>();
        private final ArrayDeque<ChunkPos> pendingSend = new ArrayDeque<>();
        private BlockPos center;
        private long lastEntitySnapshotTick = Long.MIN_VALUE;

        private SpyChunkArea(ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private Set<ChunkPos> wantedChunks() {
            return wantedChunks;
        }

        /**
         * Returns a copy, so a release job's chunks don't change as the area changes.
         */
        private Set<ChunkPos> forcedChunks() {
            return new HashSet<>(forcedChunks);
        }

        private void replaceWanted(Set<ChunkPos> wanted) {
            wantedChunks.clear();
            wantedChunks.addAll(wanted);
        }

        private boolean wants(ChunkPos chunk) {
            return wantedChunks.contains(chunk);
        }

        private void setCenter(BlockPos center) {
            this.center = center;
        }

        private BlockPos center() {
            return center;
        }

        private long lastEntitySnapshotTick() {
            return lastEntitySnapshotTick;
        }

        private void setLastEntitySnapshotTick(long tick) {
            this.lastEntitySnapshotTick = tick;
        }

        private void queueForce(ChunkPos chunk) {
            // Skips chunks already forced or already waiting to be forced.
            if (!forcedChunks.contains(chunk) && pendingForceSet.add(chunk)) {
                pendingForce.addLast(chunk);
            }
        }

        /**
         * Cancels any pending force or send for the chunk; ArrayDeque.remove(Object) scans
         * linearly. The release is queued only if the area has actually forced the chunk.
         */
        private void queueRelease(ChunkPos chunk) {
            pendingForceSet.remove(chunk);
            pendingForce.remove(chunk);
            pendingSendSet.remove(chunk);
            pendingSend.remove(chunk);
            if (forcedChunks.contains(chunk) && pendingReleaseSet.add(chunk)) {
                pendingRelease.addLast(chunk);
            }
        }

        private void queueSend(ChunkPos chunk) {
            // Only wanted chunks enter the send queue, and each at most once.
            if (wantedChunks.contains(chunk) && pendingSendSet.add(chunk)) {
                pendingSend.addLast(chunk);
            }
        }

        private boolean hasPendingForce() {
            return !pendingForce.isEmpty();
        }

        private ChunkPos pollForce() {
            ChunkPos chunk = pendingForce.removeFirst();
            pendingForceSet.remove(chunk);
            return chunk;
        }

        private boolean hasPendingRelease() {
            return !pendingRelease.isEmpty();
        }

        private ChunkPos pollRelease() {
            ChunkPos chunk = pendingRelease.removeFirst();
            pendingReleaseSet.remove(chunk);
            return chunk;
        }

        private boolean hasPendingSend() {
            return !pendingSend.isEmpty();
        }

        private ChunkPos pollSend() {
            ChunkPos chunk = pendingSend.removeFirst();
            pendingSendSet.remove(chunk);
            return chunk;
        }

        private int pendingSendSize() {
            return pendingSend.size();
        }

        private boolean markForced(ChunkPos chunk) {
            // Refuses chunks that have left the wanted square, so no ticket is taken for them.
            if (!wantedChunks.contains(chunk)) {
                return false;
            }
            return forcedChunks.add(chunk);
        }

        private boolean markUnforced(ChunkPos chunk) {
            // False when the chunk was never forced or is already unforced, which tells drainArea
            // to skip the ticket call.
            return forcedChunks.remove(chunk);
        }

        private boolean isForced(ChunkPos chunk) {
            return forcedChunks.contains(chunk);
        }
    }

    /**
     * The chunks deque is consumed in place across ticks until it is empty and the job is removed.
     */
    private record ReleaseJob(ResourceKey<Level> dimension, UUID owner, ArrayDeque<ChunkPos> chunks) {
    }
}
