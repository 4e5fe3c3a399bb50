/*
 * Keeps a square of chunks around a player's remote camera position force-loaded through Forge
 * chunk tickets and streamed to that player, with a smaller inner square held as entity-ticking,
 * and sends that player periodic snapshots of living entities near the camera. Callers pass each
 * new camera position to update, which only recomputes the wanted sets and queues force,
 * downgrade, release and send work in the player's SpyChunkArea. The END phase of each server tick
 * then drains those queues under small per-player budgets, while unforcing for dropped areas goes
 * through the shared RELEASE_JOBS list with its own budget. ACTIVE_AREAS and RELEASE_JOBS are
 * static and shared by update, release and the event handlers. When release finds the player still
 * online, it also resends the player's own surrounding chunks.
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
import net.minecraft.world.entity.Entity;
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
     * Half-width of the loaded square: 8 gives 17 x 17 = 289 chunks per camera.
     */
    private static final int RADIUS_CHUNKS = 8;
    /**
     * Half-width of the entity-ticking inner square: 5 gives 11 x 11 = 121 of those 289 chunks.
     */
    private static final int ENTITY_TICKING_RADIUS_CHUNKS = 5;
    /**
     * Caps how many chunks restorePlayerView resends, whatever the server view distance: at most
     * 33 x 33 = 1089.
     */
    private static final int MAX_RESTORE_RADIUS_CHUNKS = 16;
    /**
     * Ticket changes per area per tick, shared by releases, downgrades, ticking forces and plain
     * forces in that order.
     */
    private static final int MAX_FORCE_CHUNK_OPS_PER_AREA_TICK = 2;
    /**
     * Chunk packets per area per tick; onServerTick also reuses it as the total chunk budget for
     * all release jobs in one tick.
     */
    private static final int MAX_CHUNK_PACKETS_PER_AREA_TICK = 8;
    /**
     * Minimum gap in level time between two entity snapshots for the same area.
     */
    private static final int ENTITY_SNAPSHOT_INTERVAL_TICKS = 5;
    /**
     * Horizontal half-size, in blocks, of the snapshot box; the vertical half-size is
     * ENTITY_SNAPSHOT_VERTICAL_RADIUS.
     */
    public static final double ENTITY_SNAPSHOT_RADIUS = 192.0D;
    private static final double ENTITY_SNAPSHOT_VERTICAL_RADIUS = 160.0D;
    /**
     * Snapshot scanning stops as soon as this many entities have been added.
     */
    private static final int MAX_ENTITY_SNAPSHOT_SIZE = 160;

    /**
     * One area per player UUID; an entry lives from the first update until release, server stop,
     * or a tick that finds the player or level gone.
     */
    private static final Map<UUID, SpyChunkArea> ACTIVE_AREAS = new HashMap<>();
    /**
     * Pending unforce work for areas that were dropped; drained from the end of the list, so newer
     * jobs run first.
     */
    private static final List<ReleaseJob> RELEASE_JOBS = new ArrayList<>();

    private SpyCameraChunkTracker() {
    }

    /**
     * Reconciles the player's area with a camera at center without touching tickets or sending
     * chunks itself, apart from the view centre and radius packets. Chunks leaving the square are
     * queued for release, chunks leaving only the inner square for downgrade, and the force and
     * ticking queues are filled nearest first. Calling it again with the same center queues no
     * ticket work: kept chunks are not re-forced, already-ticking ones are skipped, and they are
     * only re-queued for sending, deduplicated by the area's send set.
     */
    public static void update(ServerLevel level, ServerPlayer player, BlockPos center) {
        UUID playerId = player.m_20148_();
        ChunkPos centerChunk = new ChunkPos(center);
        List<ChunkPos> orderedWanted = buildWantedChunks(centerChunk);
        Set<ChunkPos> wanted = new HashSet<>(orderedWanted);
        List<ChunkPos> orderedEntityWanted = buildEntityTickingChunks(centerChunk);
        Set<ChunkPos> entityWanted = new HashSet<>(orderedEntityWanted);
        SpyChunkArea existing = ACTIVE_AREAS.get(playerId);

        // A camera in a new dimension starts a fresh area; the old forced chunks are unforced
        // later through a release job, not during this call.
        if (existing != null && !existing.dimension().equals(level.m_46472_())) {
            ServerLevel oldLevel = level.m_7654_().m_129880_(existing.dimension());
            if (oldLevel != null) {
                queueReleaseChunks(oldLevel, playerId, existing.forcedChunks());
            }
            existing = null;
        }

        SpyChunkArea area = existing == null ? new SpyChunkArea(level.m_46472_()) : existing;
        // Copied first because the area's sets are replaced below, while previous must keep the
        // old membership for the comparisons.
        Set<ChunkPos> previous = new HashSet<>(area.wantedChunks());
        for (ChunkPos chunk : previous) {
            if (!wanted.contains(chunk)) {
                area.queueRelease(chunk);
            }
        }
        // Only chunks still in the outer square are downgraded; chunks that left it entirely were
        // already queued for full release above.
        Set<ChunkPos> previousEntityWanted = new HashSet<>(area.entityWantedChunks());
        for (ChunkPos chunk : previousEntityWanted) {
            if (!entityWanted.contains(chunk) && wanted.contains(chunk)) {
                area.queueDowngrade(chunk);
            }
        }
        // Example with the centre chunk moving from (0,0) to (1,0): column x = -8 leaves and is
        // queued for release, column x = 9 is new and queued for force, and every other chunk is
        // only queued to send again.
        for (ChunkPos chunk : orderedWanted) {
            if (!previous.contains(chunk)) {
                area.queueForce(chunk);
            }
            // queueSend checks the area's wanted set, which still holds the previous square at
            // this point, so only chunks kept from the last update are queued here; new chunks are
            // queued by drainArea once their force has run.
            area.queueSend(chunk);
        }
        // Running after the force loop lets queueForceTicking take inner chunks off the plain
        // force queue, so they receive a ticking force instead.
        for (ChunkPos chunk : orderedEntityWanted) {
            area.queueForceTicking(chunk);
        }
        // The block position stored here becomes the centre of the entity snapshot box; drainArea
        // sends no snapshot while no centre is set.
        area.setCenter(center.m_7949_());
        area.replaceWanted(wanted);
        area.replaceEntityWanted(entityWanted);

        // Moves the client's chunk cache centre to the camera chunk and sets its radius to
        // RADIUS_CHUNKS.
        sendDroneViewCenter(player, centerChunk, RADIUS_CHUNKS);
        ACTIVE_AREAS.put(playerId, area);
    }

    /**
     * Returns the 17 x 17 square sorted by squared distance to the centre, so force and send
     * queues fill nearest first. List.sort is stable, so ties keep row-major order: around (0,0)
     * the list starts (0,0), then (0,-1), (-1,0), (1,0), (0,1) at distance 1.
     */
    private static List<ChunkPos> buildWantedChunks(ChunkPos centerChunk) {
        List<ChunkPos> chunks = new ArrayList<>((RADIUS_CHUNKS * 2 + 1) * (RADIUS_CHUNKS * 2 + 1));
        for (int dz = -RADIUS_CHUNKS; dz <= RADIUS_CHUNKS; dz++) {
            for (int dx = -RADIUS_CHUNKS; dx <= RADIUS_CHUNKS; dx++) {
                chunks.add(new ChunkPos(centerChunk.f_45578_ + dx, centerChunk.f_45579_ + dz));
            }
        }
        chunks.sort(Comparator.comparingInt(chunk -> {
            int dx = chunk.f_45578_ - centerChunk.f_45578_;
            int dz = chunk.f_45579_ - centerChunk.f_45579_;
            return dx * dx + dz * dz;
        }));
        return chunks;
    }

    /**
     * Same layout and ordering as buildWantedChunks, with the inner half-width of 5.
     */
    private static List<ChunkPos> buildEntityTickingChunks(ChunkPos centerChunk) {
        List<ChunkPos> chunks = new ArrayList<>((ENTITY_TICKING_RADIUS_CHUNKS * 2 + 1)
                * (ENTITY_TICKING_RADIUS_CHUNKS * 2 + 1));
        for (int dz = -ENTITY_TICKING_RADIUS_CHUNKS; dz <= ENTITY_TICKING_RADIUS_CHUNKS; dz++) {
            for (int dx = -ENTITY_TICKING_RADIUS_CHUNKS; dx <= ENTITY_TICKING_RADIUS_CHUNKS; dx++) {
                chunks.add(new ChunkPos(centerChunk.f_45578_ + dx, centerChunk.f_45579_ + dz));
            }
        }
        chunks.sort(Comparator.comparingInt(chunk -> {
            int dx = chunk.f_45578_ - centerChunk.f_45578_;
            int dz = chunk.f_45579_ - centerChunk.f_45579_;
            return dx * dx + dz * dz;
        }));
        return chunks;
    }

    /**
     * Drops the player's area at once but only queues its forced chunks for unforcing, so the
     * tickets go away over later ticks or in onServerStopping. With a null server nothing happens
     * and the area stays in ACTIVE_AREAS.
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
        // Restores the player's own view only when the player is still in the player list, and
        // does so even if no area existed.
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            restorePlayerView(player);
        }
    }

    /**
     * Ties the area's lifetime to the connection: a logged-out player's forced chunks are handed
     * to a release job.
     */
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
        // An unlimited budget runs every queued release job to completion, including the ones just
        // queued above.
        drainReleaseJobs(event.getServer(), Integer.MAX_VALUE);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Iterates a copy of the entries because stale areas are removed inside the loop.
        for (Map.Entry<UUID, SpyChunkArea> entry : new ArrayList<>(ACTIVE_AREAS.entrySet())) {
            UUID playerId = entry.getKey();
            SpyChunkArea area = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            ServerLevel level = server.m_129880_(area.dimension());
            // A vanished player or level ends the area; its chunks can only be unforced while the
            // level still exists.
            if (player == null || level == null) {
                ACTIVE_AREAS.remove(playerId);
                if (level != null) {
                    queueReleaseChunks(level, playerId, area.forcedChunks());
                }
                continue;
            }
            drainArea(level, player, playerId, area);
        }
        // One budget of 8 chunks covers all release jobs together, not each job.
        drainReleaseJobs(server, MAX_CHUNK_PACKETS_PER_AREA_TICK);
    }

    /**
     * The chunks are copied into the job's own deque, so later changes to the caller's collection
     * do not affect it; an empty collection creates no job.
     */
    private static void queueReleaseChunks(ServerLevel level, UUID owner, Collection<ChunkPos> chunks) {
        if (chunks.isEmpty()) {
            return;
        }
        RELEASE_JOBS.add(new ReleaseJob(level.m_46472_(), owner, new ArrayDeque<>(chunks)));
    }

    /**
     * Unforces up to budget chunks across jobs, newest job first; walking the index downward keeps
     * removal by index from skipping entries. Every chunk taken from a job counts against the
     * budget whether or not it is unforced. A job whose dimension no longer resolves is dropped
     * without unforcing anything.
     */
    private static void drainReleaseJobs(MinecraftServer server, int budget) {
        int remaining = budget;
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
                // The owner's camera may have forced the chunk again since: its tickets are the new area's now.
                if (activeArea == null || !activeArea.dimension().equals(job.dimension()) || !activeArea.isForced(chunk)) {
                    unforceDroneChunk(level, job.owner(), chunk, false);
                }
                remaining--;
            }
            // A job with chunks left stays in the list for the next call.
            if (job.chunks().isEmpty()) {
                RELEASE_JOBS.remove(i);
            }
        }
    }

    /**
     * Applies one area's queued ticket work and sends within per-tick budgets. The 2 ticket
     * operations are shared, and releases go first so tickets are dropped before new ones are
     * placed; an entry whose condition no longer holds is discarded without using budget. Example:
     * with 3 releases pending, two are unforced this tick and nothing is forced until the third is
     * done next tick.
     */
    private static void drainArea(ServerLevel level, ServerPlayer player, UUID playerId, SpyChunkArea area) {
        int forceBudget = MAX_FORCE_CHUNK_OPS_PER_AREA_TICK;
        while (forceBudget > 0 && area.hasPendingRelease()) {
            ChunkPos chunk = area.pollRelease();
            // Read before markUnforced, which clears the ticking mark.
            boolean wasTicking = area.isTicking(chunk);
            if (area.markUnforced(chunk)) {
                unforceDroneChunk(level, playerId, chunk, wasTicking);
                forceBudget--;
            }
        }
        while (forceBudget > 0 && area.hasPendingDowngrade()) {
            ChunkPos chunk = area.pollDowngrade();
            if (area.wants(chunk) && area.markNonTicking(chunk)) {
                // Both tickets are removed and a non-ticking one is added back, so the chunk stays
                // force-loaded but no longer entity-ticking.
                unforceDroneChunk(level, playerId, chunk, true);
                forceDroneChunk(level, playerId, chunk, false);
                forceBudget--;
            }
        }
        // markTickingForced also marks the chunk forced, so a ticking force covers a chunk that
        // was never plain-forced.
        while (forceBudget > 0 && area.hasPendingTicking()) {
            ChunkPos chunk = area.pollTicking();
            if (area.wants(chunk) && area.wantsEntityTicking(chunk) && area.markTickingForced(chunk)) {
                forceDroneChunk(level, playerId, chunk, true);
                // The chunk is queued for sending only after its ticket is placed; queueSend
                // ignores it if it is already pending.
                area.queueSend(chunk);
                forceBudget--;
            }
        }
        // Plain forces run last, only with budget left over; markForced refuses chunks already
        // forced or no longer wanted.
        while (forceBudget > 0 && area.hasPendingForce()) {
            ChunkPos chunk = area.pollForce();
            if (area.markForced(chunk)) {
                forceDroneChunk(level, playerId, chunk, false);
                area.queueSend(chunk);
                forceBudget--;
            }
        }

        // Up to 8 chunk packets per tick. attempts is the queue length at the start, so each entry
        // is tried at most once per tick even though failed sends are put back at the tail.
        int packetBudget = MAX_CHUNK_PACKETS_PER_AREA_TICK;
        int attempts = area.pendingSendSize();
        while (packetBudget > 0 && attempts-- > 0 && area.hasPendingSend()) {
            ChunkPos chunk = area.pollSend();
            // Chunks no longer wanted are dropped without using packet budget.
            if (!area.wants(chunk)) {
                continue;
            }
            if (sendChunkToDroneViewer(level, player, chunk)) {
                packetBudget--;
            } else {
                // A chunk that could not be sent yet goes to the back and is retried on a later
                // tick.
                area.queueSend(chunk);
            }
        }

        long now = level.m_46467_();
        // The Long.MIN_VALUE test comes first because now - Long.MIN_VALUE overflows to a negative
        // value for any now of zero or more, which would block the first snapshot. After that a
        // snapshot goes out once 5 or more ticks of level time have passed, for example last 100
        // and now 105.
        if (area.center() != null && (area.lastEntitySnapshotTick() == Long.MIN_VALUE
                || now - area.lastEntitySnapshotTick() >= ENTITY_SNAPSHOT_INTERVAL_TICKS)) {
            area.setLastEntitySnapshotTick(now);
            sendDroneEntitySnapshot(level, player, area.center());
        }
    }

    /**
     * Adds a ticket under the mod id and the owner UUID; the ticking flag selects the
     * entity-ticking kind.
     */
    private static void forceDroneChunk(ServerLevel level, UUID owner, ChunkPos chunk, boolean ticking) {
        ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, true,
                ticking);
    }

    // Removes both the ticking and the non-ticking ticket so no stale ticket is left behind.
    private static void unforceDroneChunk(ServerLevel level, UUID owner, ChunkPos chunk, boolean ticking) {
        // The ticking argument only decides which of the two removals runs first.
        ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, false,
                ticking);
        ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, false,
                !ticking);
    }

    /**
     * Returns true only when a packet went out; false, when f_8906_ is null or no LevelChunk comes
     * back, makes drainArea re-queue the chunk, while restorePlayerView ignores the result.
     */
    private static boolean sendChunkToDroneViewer(ServerLevel level, ServerPlayer player, ChunkPos chunkPos) {
        if (player.f_8906_ == null) {
            return false;
        }
        // Only a result that is already a LevelChunk is sent; any other ChunkAccess or null leads
        // to false.
        ChunkAccess access = level.m_7726_().m_7587_(chunkPos.f_45578_, chunkPos.f_45579_, ChunkStatus.f_62326_, false);
        if (access instanceof LevelChunk chunk) {
            player.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
            return true;
        }
        return false;
    }

    /**
     * Collects up to 160 living entities inside a box of plus or minus 192 blocks horizontally and
     * 160 vertically around the camera block, then sends them in one packet, even when the list is
     * empty.
     */
    private static void sendDroneEntitySnapshot(ServerLevel level, ServerPlayer player, BlockPos center) {
        AABB area = new AABB(center).m_82377_(ENTITY_SNAPSHOT_RADIUS, ENTITY_SNAPSHOT_VERTICAL_RADIUS,
                ENTITY_SNAPSHOT_RADIUS);
        List<DroneEntitySyncPacket.DroneEntityData> data = new ArrayList<>();
        // UUIDs seen so far, so an entity found by both passes below is added at most once.
        Set<UUID> seen = new HashSet<>();
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, area,
                SpyCameraChunkTracker::isDroneVisibleEntity)) {
            if (addDroneEntitySnapshot(level, data, seen, entity) && data.size() >= MAX_ENTITY_SNAPSHOT_SIZE) {
                break;
            }
        }

        // When the cap is not yet reached, a second pass walks everything m_8583_ yields with the
        // same box and visibility tests; entities already seen are skipped by UUID.
        if (data.size() < MAX_ENTITY_SNAPSHOT_SIZE) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof LivingEntity living)
                        || !area.m_82390_(living.m_20182_())
                        || !isDroneVisibleEntity(living)) {
                    continue;
                }
                if (addDroneEntitySnapshot(level, data, seen, living) && data.size() >= MAX_ENTITY_SNAPSHOT_SIZE) {
                    break;
                }
            }
        }

        ModMessages.sendToPlayer(new DroneEntitySyncPacket(data), player);
    }

    /**
     * Returns true only when the entity was appended, so callers test the cap only after a real
     * addition.
     */
    private static boolean addDroneEntitySnapshot(ServerLevel level,
                                                  List<DroneEntitySyncPacket.DroneEntityData> data,
                                                  Set<UUID> seen,
                                                  LivingEntity entity) {
        // Marked as seen before the underground test, so an entity rejected in the first pass is
        // not tested again in the second.
        if (!seen.add(entity.m_20148_())) {
            return false;
        }
        // Players are included at any depth; other entities judged underground by isUndergroundMob
        // with a depth of 4 are left out.
        if (!(entity instanceof Player) && isUndergroundMob(level, entity, 4.0D)) {
            return false;
        }
        // Kind code: 1 for players, 2 for Enemy instances, 0 for any other living entity.
        int kind = entity instanceof Player ? 1 : entity instanceof Enemy ? 2 : 0;
        data.add(new DroneEntitySyncPacket.DroneEntityData(
                entity.m_20148_(),
                EntityType.m_20613_(entity.m_6095_()).toString(),
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                entity.m_20205_(),
                entity.m_20206_(),
                entity.m_146908_(),
                entity.m_146909_(),
                kind,
                entity.m_5446_().getString()));
        return true;
    }

    /**
     * Filter shared by both snapshot passes: a non-null entity that passes the m_6084_ and
     * m_213877_ checks and whose m_21223_ value is above 0.
     */
    private static boolean isDroneVisibleEntity(LivingEntity entity) {
        return entity != null
                && entity.m_6084_()
                && !entity.m_213877_()
                && entity.m_21223_() > 0.0F;
    }

    /**
     * Treats an entity as hidden when its chunk column is not loaded, when it sits more than
     * maxDepth below the surface height plus 0.35, or when a qualifying block stands in its column
     * between just above its head and the surface. Example with surface 70 and maxDepth 4: the
     * mark is 70.35, so Y 65 (5.35 below) is hidden at once while Y 67 (3.35 below) goes on to the
     * column scan.
     */
    private static boolean isUndergroundMob(ServerLevel level, LivingEntity entity, double maxDepth) {
        int x = Mth.m_14107_(entity.m_20185_());
        int z = Mth.m_14107_(entity.m_20189_());
        if (ServerChunkSafety.getLoadedChunk(level, x, z) == null) {
            return true;
        }
        int surfaceHeight = surfaceHeight(level, x, z, entity.m_20186_());
        double surfaceY = surfaceHeight + 0.35D;
        if (surfaceY - entity.m_20186_() > maxDepth) {
            return true;
        }

        // Scanning starts 0.2 above the entity's top, floored: Y 67 with height 1.8 gives
        // floor(69.0) = 69, so blocks 69 and 70 are checked. If the start is already above the
        // surface height the loop does nothing and the entity counts as visible.
        int fromY = Mth.m_14107_(entity.m_20186_() + entity.m_20206_() + 0.2D);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = fromY; y <= surfaceHeight; y++) {
            cursor.m_122178_(x, y, z);
            BlockState state = ServerChunkSafety.getBlockStateIfLoaded(level, cursor);
            // A block counts as cover only when all three tests hold: not m_60795_, not in
            // BlockTags.f_13035_, and a shape from m_60812_ that is not m_83281_.
            if (!state.m_60795_()
                    && !state.m_204336_(BlockTags.f_13035_)
                    && !state.m_60812_(level, cursor).m_83281_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to ServerChunkSafety, passing the entity's Y as the fallback value.
     */
    private static int surfaceHeight(ServerLevel level, int x, int z, double fallbackY) {
        return ServerChunkSafety.surfaceHeightOrEntityY(level, fallbackY, x, z);
    }

    /**
     * Resends the player's view around their own position once a camera is released. The radius is
     * the server's m_11312_ value, at least 3, and resending is capped at 16: a value of 10
     * resends 21 x 21 = 441 chunks, all within this one call with no per-tick budget. Chunks that
     * are not available are skipped silently.
     */
    private static void restorePlayerView(ServerPlayer player) {
        ChunkPos center = new ChunkPos(player.m_20183_());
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

    /**
     * Sends the chunk cache centre, then the radius clamped to at least 3; does nothing when
     * f_8906_ or the server is null.
     */
    private static void sendDroneViewCenter(ServerPlayer player, ChunkPos chunkPos, int radius) {
        if (player.f_8906_ == null || player.m_20194_() == null) {
            return;
        }
        player.f_8906_.m_9829_(new ClientboundSetChunkCacheCenterPacket(chunkPos.f_45578_, chunkPos.f_45579_));
        player.f_8906_.m_9829_(new ClientboundSetChunkCacheRadiusPacket(Math.max(3, radius)));
    }

    /**
     * Unforce work left from a dropped area; chunks are taken from the front of the deque until it
     * is empty.
     */
    private record ReleaseJob(ResourceKey<Level> dimension, UUID owner, ArrayDeque<ChunkPos> chunks) {
    }

    /**
     * Per-player state. Each pending deque is paired with a set holding the same chunks, so
     * queueing is deduplicated in constant time and every poll removes from both. tickingChunks
     * stays a subset of forcedChunks: only markTickingForced adds to it and it also adds to
     * forcedChunks, while markUnforced clears both. Queues record intent only; drainArea rechecks
     * membership before acting.
     */
    private static final class SpyChunkArea {
        private final ResourceKey<Level> dimension;
        private final Set<ChunkPos> wantedChunks = new HashSet<>();
        private final Set<ChunkPos> entityWantedChunks = new HashSet<>();
        private final Set<ChunkPos> forcedChunks = new HashSet<>();
        private final Set<ChunkPos> tickingChunks = new HashSet<>();
        private final Set<ChunkPos> pendingForceSet = new HashSet<>();
        private final Set<ChunkPos> pendingTickingSet = new HashSet<>();
        private final Set<ChunkPos> pendingDowngradeSet = new HashSet<>();
        private final Set<ChunkPos> pendingReleaseSet = new HashSet<>();
        private final Set<ChunkPos> pendingSendSet = new HashSet<>();
        private final ArrayDeque<ChunkPos> pendingForce = new ArrayDeque<>();
        private final ArrayDeque<ChunkPos> pendingTicking = new ArrayDeque<>();
        private final ArrayDeque<ChunkPos> pendingDowngrade = new ArrayDeque<>();
        private final ArrayDeque<ChunkPos> pendingRelease = new ArrayDeque<>();
        private final ArrayDeque<ChunkPos> pendingSend = new ArrayDeque<>();
        private BlockPos center;
        /**
         * Long.MIN_VALUE means no snapshot has been sent for this area yet.
         */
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

        private Set<ChunkPos> entityWantedChunks() {
            return entityWantedChunks;
        }

        /**
         * Returns a copy, so a release job built from it is not changed by later marking.
         */
        private Set<ChunkPos> forcedChunks() {
            return new HashSet<>(forcedChunks);
        }

        private void replaceWanted(Set<ChunkPos> wanted) {
            wantedChunks.clear();
            wantedChunks.addAll(wanted);
        }

        private void replaceEntityWanted(Set<ChunkPos> wanted) {
            entityWantedChunks.clear();
            entityWantedChunks.addAll(wanted);
        }

        private boolean wants(ChunkPos chunk) {
            return wantedChunks.contains(chunk);
        }

        private boolean wantsEntityTicking(ChunkPos chunk) {
            return entityWantedChunks.contains(chunk);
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

        /**
         * Skips chunks already forced or already waiting for a plain force.
         */
        private void queueForce(ChunkPos chunk) {
            if (!forcedChunks.contains(chunk) && pendingForceSet.add(chunk)) {
                pendingForce.addLast(chunk);
            }
        }

        /**
         * A ticking request supersedes a pending plain force or downgrade for the same chunk;
         * chunks already ticking are skipped. The deque removals are linear scans.
         */
        private void queueForceTicking(ChunkPos chunk) {
            if (tickingChunks.contains(chunk)) {
                return;
            }
            pendingForceSet.remove(chunk);
            pendingForce.remove(chunk);
            pendingDowngradeSet.remove(chunk);
            pendingDowngrade.remove(chunk);
            if (pendingTickingSet.add(chunk)) {
                pendingTicking.addLast(chunk);
            }
        }

        /**
         * Cancels any pending ticking force; only a chunk currently marked ticking is queued for
         * downgrade.
         */
        private void queueDowngrade(ChunkPos chunk) {
            pendingTickingSet.remove(chunk);
            pendingTicking.remove(chunk);
            if (tickingChunks.contains(chunk) && pendingDowngradeSet.add(chunk)) {
                pendingDowngrade.addLast(chunk);
            } else {
                // Still wanted but its ticking force never ran: it gets the plain force it was taken off.
                queueForce(chunk);
            }
        }

        /**
         * Cancels every other pending step for the chunk, sending included, and queues a release
         * only when the chunk is marked forced; a chunk whose force never ran simply leaves the
         * queues.
         */
        private void queueRelease(ChunkPos chunk) {
            pendingForceSet.remove(chunk);
            pendingForce.remove(chunk);
            pendingTickingSet.remove(chunk);
            pendingTicking.remove(chunk);
            pendingDowngradeSet.remove(chunk);
            pendingDowngrade.remove(chunk);
            pendingSendSet.remove(chunk);
            pendingSend.remove(chunk);
            if (forcedChunks.contains(chunk) && pendingReleaseSet.add(chunk)) {
                pendingRelease.addLast(chunk);
            }
        }

        /**
         * Only chunks in the current wanted set are queued, each at most once.
         */
        private void queueSend(ChunkPos chunk) {
            if (wantedChunks.contains(chunk) && pendingSendSet.add(chunk)) {
                pendingSend.addLast(chunk);
            }
        }

        private boolean hasPendingForce() {
            return !pendingForce.isEmpty();
        }

        private boolean hasPendingTicking() {
            return !pendingTicking.isEmpty();
        }

        private boolean hasPendingDowngrade() {
            return !pendingDowngrade.isEmpty();
        }

        private ChunkPos pollForce() {
            ChunkPos chunk = pendingForce.removeFirst();
            pendingForceSet.remove(chunk);
            return chunk;
        }

        private ChunkPos pollTicking() {
            ChunkPos chunk = pendingTicking.removeFirst();
            pendingTickingSet.remove(chunk);
            return chunk;
        }

        private ChunkPos pollDowngrade() {
            ChunkPos chunk = pendingDowngrade.removeFirst();
            pendingDowngradeSet.remove(chunk);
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

        /**
         * False for chunks no longer wanted or already forced, so the caller neither places a
         * duplicate ticket nor uses budget.
         */
        private boolean markForced(ChunkPos chunk) {
            if (!wantedChunks.contains(chunk)) {
                return false;
            }
            return forcedChunks.add(chunk);
        }

        /**
         * Adds the chunk to forcedChunks as well; the result reports only whether it newly became
         * ticking.
         */
        private boolean markTickingForced(ChunkPos chunk) {
            if (!wantedChunks.contains(chunk) || !entityWantedChunks.contains(chunk)) {
                return false;
            }
            forcedChunks.add(chunk);
            return tickingChunks.add(chunk);
        }

        /**
         * True only for a forced chunk that was ticking, whose ticking mark it clears.
         */
        private boolean markNonTicking(ChunkPos chunk) {
            return forcedChunks.contains(chunk) && tickingChunks.remove(chunk);
        }

        private boolean isTicking(ChunkPos chunk) {
            return tickingChunks.contains(chunk);
        }

        private boolean isForced(ChunkPos chunk) {
            return forcedChunks.contains(chunk);
        }

        /**
         * Clears the ticking mark as well and returns whether the chunk had been forced.
         */
        private boolean markUnforced(ChunkPos chunk) {
            tickingChunks.remove(chunk);
            return forcedChunks.remove(chunk);
        }
    }
}
