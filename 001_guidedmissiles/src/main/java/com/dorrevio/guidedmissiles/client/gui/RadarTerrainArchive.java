/*
 * Keeps a 16x16 grid of ARGB colors per chunk for radar drawing, held in memory per
 * world-and-dimension key and mirrored to binary files on disk. Block changes, chunk loads and
 * periodic scans mark chunks dirty or missing and put them on a capture queue.
 * capturePlayerLoadedChunks, called once per client tick, writes pending saves, captures queued
 * chunks that have waited long enough, and rescans around the viewer under fixed budgets. Radar
 * lookups try memory first, then disk, and fall back to a checkerboard placeholder. Every change
 * bumps archiveVersion so readers can tell when cached radar output is stale.
 */
package com.dorrevio.guidedmissiles.client.gui;

import com.dorrevio.guidedmissiles.TerrainSnapshotUtil;
import com.dorrevio.guidedmissiles.network.TerrainChunkSnapshotPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

public final class RadarTerrainArchive {
    private static final int CHUNK_SIZE = 16;
    /**
     * Written as the first int of every file; loadChunkSnapshot rejects a file whose first int
     * differs, so changing this makes older files read as misses.
     */
    private static final int SNAPSHOT_VERSION = 3;
    /**
     * Per-dimension cap for the access-ordered in-memory map; once it is exceeded the least
     * recently read chunk is dropped, though its file on disk is kept.
     */
    private static final int MAX_MEMORY_CHUNKS = 20_000;
    private static final int PLAYER_SCAN_RADIUS_CHUNKS = 14;
    private static final int ENQUEUES_PER_CLIENT_SCAN = 96;
    private static final int CAPTURES_PER_CLIENT_TICK = 8;
    private static final int CAPTURES_PER_RADAR_FRAME = 0;
    private static final int CLIENT_SCAN_INTERVAL_TICKS = 5;
    private static final int PERIODIC_RECAPTURE_INTERVAL_TICKS = 20;
    private static final int PERIODIC_RECAPTURE_RADIUS_CHUNKS = 3;
    private static final int PERIODIC_RECAPTURE_BUDGET = 10;
    private static final int DISK_WRITES_PER_CLIENT_TICK = 12;
    private static final int AREA_CAPTURE_RADIUS_LIMIT_CHUNKS = 20;
    /**
     * Caps cells examined per scan center. Through radius 12 a square holds 25*25 = 625 cells and
     * through radius 13 it holds 729, so a full scan stops partway through ring 13 and never
     * reaches the radius-14 limit.
     */
    private static final int MAX_SCAN_CHECKS_PER_CENTER = 640;
    /**
     * Minimum ticks a queued capture waits after its first request before processPendingCaptures
     * captures it.
     */
    private static final int CHUNK_CAPTURE_DELAY_TICKS = 4;
    /**
     * Per-dimension chunk colors keyed by chunkKey; the map is created lazily by archiveFor.
     */
    private static final Map<String, LinkedHashMap<Long, TerrainChunk>> ARCHIVE = new HashMap<>();
    /**
     * Chunks whose file was missing or unreadable, so later lookups skip the disk until the chunk
     * is marked dirty or captured.
     */
    private static final Map<String, Set<Long>> DISK_MISSES = new HashMap<>();
    /**
     * Chunks whose stored colors are stale; lookups refuse archived data for these and capture
     * them live instead.
     */
    private static final Map<String, Set<Long>> DIRTY_CHUNKS = new HashMap<>();
    private static final Map<String, LinkedHashMap<Long, TerrainChunk>> PENDING_SAVES = new HashMap<>();
    private static final Map<String, LinkedHashMap<Long, QueuedCapture>> PENDING_CAPTURES = new HashMap<>();
    private static int radarFrameCaptureBudget = 0;
    private static long lastClientScanTick = Long.MIN_VALUE;
    private static long lastPeriodicRecaptureTick = Long.MIN_VALUE;
    private static long archiveVersion = 0L;
    /**
     * Starts empty so the first tick always counts as a scope change and resets the timers.
     */
    private static String activeWorldScope = "";

    private RadarTerrainArchive() {
    }

    static void beginRadarFrame() {
        radarFrameCaptureBudget = 0;
    }

    static void beginRadarFrame(int captureBudget) {
        // Negative budgets are clamped to zero.
        radarFrameCaptureBudget = Math.max(0, captureBudget);
    }

    static int colorAt(ClientLevel level, int worldX, int worldZ, BlockPos.MutableBlockPos samplePos) {
        // Returns only the color and drops the known flag, so a placeholder color cannot be told
        // apart from real terrain here.
        return sampleColorAt(level, worldX, worldZ, samplePos).argb();
    }

    /**
     * Dirty chunks are recaptured on the spot when loaded, so a reader never gets a stale
     * snapshot. For example, worldX = -1 gives chunkX = -1 and local x = 15, because the shift and
     * mask use two's complement.
     */
    static TerrainSample sampleColorAt(ClientLevel level, int worldX, int worldZ, BlockPos.MutableBlockPos samplePos) {
        int chunkX = worldX >> 4;
        int chunkZ = worldZ >> 4;
        long key = chunkKey(chunkX, chunkZ);
        String dimension = dimensionKey(level);
        boolean dirty = DIRTY_CHUNKS.getOrDefault(dimension, Set.of()).contains(key);
        if (dirty) {
            if (isChunkLoaded(level, chunkX, chunkZ)) {
                TerrainChunk refreshed = captureChunk(level, dimension, chunkX, chunkZ, key, samplePos);
                return new TerrainSample(refreshed.color(worldX & 15, worldZ & 15), true);
            }
            // dirty 且 chunk 未加载时返回棋盘格占位色，标记为未知。
            return new TerrainSample(fallbackColor(worldX, worldZ), false);
        }

        // Reached only for non-dirty chunks; this may read the disk once and then remembers a
        // miss.
        TerrainChunk chunk = getArchivedChunk(level, dimension, chunkX, chunkZ, key);
        if (chunk == null) {
            return new TerrainSample(fallbackColor(worldX, worldZ), false);
        }
        return new TerrainSample(chunk.color(worldX & 15, worldZ & 15), true);
    }

    /**
     * Bypasses the archive completely and samples the loaded world; it returns 0, a fully
     * transparent ARGB value, when the chunk is not loaded.
     */
    static int liveColorAt(ClientLevel level, int worldX, int worldZ, BlockPos.MutableBlockPos samplePos) {
        int chunkX = worldX >> 4;
        int chunkZ = worldZ >> 4;
        if (!isChunkLoaded(level, chunkX, chunkZ)) {
            return 0;
        }
        return sampleTerrainColor(level, worldX, worldZ, samplePos);
    }

    static long archiveVersion() {
        return archiveVersion;
    }

    /**
     * Walks square rings outward from the area's center chunk and queues loaded chunks that are
     * dirty or not archived, stopping at the budget. The bounds are not reordered, so min must not
     * exceed max; reversed bounds fail the range check for every cell and return 0. For chunks
     * -3..4 the center is 0 and the radius is 4, and the radius is clamped to 20.
     */
    static int captureLoadedChunksInWorldArea(ClientLevel level, int minWorldX, int minWorldZ,
                                              int maxWorldX, int maxWorldZ, int budget) {
        if (budget <= 0) {
            return 0;
        }
        String dimension = dimensionKey(level);
        int minChunkX = minWorldX >> 4;
        int minChunkZ = minWorldZ >> 4;
        int maxChunkX = maxWorldX >> 4;
        int maxChunkZ = maxWorldZ >> 4;
        int centerChunkX = (minChunkX + maxChunkX) / 2;
        int centerChunkZ = (minChunkZ + maxChunkZ) / 2;
        // The ring radius has to reach the farther edge, because integer division puts the center
        // nearer the min side when the span is even.
        int maxRadius = Math.max(Math.max(Math.abs(minChunkX - centerChunkX), Math.abs(maxChunkX - centerChunkX)),
                Math.max(Math.abs(minChunkZ - centerChunkZ), Math.abs(maxChunkZ - centerChunkZ)));
        maxRadius = Math.min(maxRadius, AREA_CAPTURE_RADIUS_LIMIT_CHUNKS);

        int captures = 0;
        for (int radius = 0; radius <= maxRadius && captures < budget; radius++) {
            for (int dz = -radius; dz <= radius && captures < budget; dz++) {
                for (int dx = -radius; dx <= radius && captures < budget; dx++) {
                    // Keeps only cells on the ring's border, so ring r yields 8r cells and the
                    // center yields 1, which visits nearest chunks first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int chunkX = centerChunkX + dx;
                    int chunkZ = centerChunkZ + dz;
                    // Rings around a non-square area stick out past its shorter side, so cells
                    // outside the bounds are skipped.
                    if (chunkX < minChunkX || chunkX > maxChunkX || chunkZ < minChunkZ || chunkZ > maxChunkZ) {
                        continue;
                    }
                    long key = chunkKey(chunkX, chunkZ);
                    boolean dirty = DIRTY_CHUNKS.getOrDefault(dimension, Set.of()).contains(key);
                    if (dirty || !archiveFor(dimension).containsKey(key)) {
                        if (isChunkLoaded(level, chunkX, chunkZ)
                                && enqueueChunkCapture(level, dimension, chunkX, chunkZ, key)) {
                            captures++;
                        }
                    }
                }
            }
        }
        return captures;
    }

    /**
     * Recaptures loaded chunks in the area right away instead of queuing them, nearest first.
     * touched counts every in-bounds cell, loaded or not, so the budget limits cells examined
     * rather than captures made. The bounds are reordered, so corners may be passed in any order.
     */
    public static int refreshLoadedChunksInWorldArea(ClientLevel level, int minWorldX, int minWorldZ,
                                                     int maxWorldX, int maxWorldZ, int budget) {
        if (level == null || budget <= 0) {
            return 0;
        }
        String dimension = dimensionKey(level);
        int minChunkX = Math.min(minWorldX, maxWorldX) >> 4;
        int minChunkZ = Math.min(minWorldZ, maxWorldZ) >> 4;
        int maxChunkX = Math.max(minWorldX, maxWorldX) >> 4;
        int maxChunkZ = Math.max(minWorldZ, maxWorldZ) >> 4;
        int centerChunkX = (minChunkX + maxChunkX) / 2;
        int centerChunkZ = (minChunkZ + maxChunkZ) / 2;
        int maxRadius = Math.max(Math.max(Math.abs(minChunkX - centerChunkX), Math.abs(maxChunkX - centerChunkX)),
                Math.max(Math.abs(minChunkZ - centerChunkZ), Math.abs(maxChunkZ - centerChunkZ)));
        int refreshed = 0;
        int touched = 0;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        for (int radius = 0; radius <= maxRadius && touched < budget; radius++) {
            for (int dz = -radius; dz <= radius && touched < budget; dz++) {
                for (int dx = -radius; dx <= radius && touched < budget; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int chunkX = centerChunkX + dx;
                    int chunkZ = centerChunkZ + dz;
                    if (chunkX < minChunkX || chunkX > maxChunkX || chunkZ < minChunkZ || chunkZ > maxChunkZ) {
                        continue;
                    }
                    touched++;
                    long key = chunkKey(chunkX, chunkZ);
                    if (isChunkLoaded(level, chunkX, chunkZ)) {
                        // Evicts the old snapshot and any unsaved copy, and drops a queued
                        // capture, so the capture that follows is the only new data.
                        markChunkDirty(dimension, key, true);
                        pendingCapturesFor(dimension).remove(key);
                        captureChunk(level, dimension, chunkX, chunkZ, key, samplePos);
                        refreshed++;
                    }
                }
            }
        }
        return refreshed;
    }

    /**
     * Marks the chunk stale and queues it for delayed capture; until then sampleColorAt captures
     * it on demand if it gets read.
     */
    public static void captureLoadedChunk(LevelAccessor levelAccessor, ChunkPos chunkPos) {
        if (!(levelAccessor instanceof ClientLevel level)) {
            return;
        }
        String dimension = dimensionKey(level);
        long key = chunkKey(chunkPos.f_45578_, chunkPos.f_45579_);
        markChunkDirty(dimension, key, true);
        enqueueChunkCapture(level, dimension, chunkPos.f_45578_, chunkPos.f_45579_, key);
    }

    /**
     * Per-tick driver. Saves and queued captures run on every call. The scan runs at most once per
     * tick, and only when gameTime is a multiple of 5. The recapture pass runs at most every 20
     * ticks.
     */
    public static void capturePlayerLoadedChunks(Minecraft minecraft) {
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        ClientLevel level = minecraft.f_91073_;
        String dimension = dimensionKey(level);
        // Switching worlds or dimensions resets the timers, so the new scope scans on its first
        // eligible tick.
        if (!Objects.equals(activeWorldScope, dimension)) {
            activeWorldScope = dimension;
            lastClientScanTick = Long.MIN_VALUE;
            lastPeriodicRecaptureTick = Long.MIN_VALUE;
            radarFrameCaptureBudget = 0;
        }
        flushPendingSaves(level, dimension, DISK_WRITES_PER_CLIENT_TICK);
        processPendingCaptures(level, dimension, CAPTURES_PER_CLIENT_TICK);
        long gameTime = level.m_46467_();
        // If the game time goes backwards, the last-scan marker is cleared so scanning is not
        // stuck waiting for the old time.
        if (gameTime < lastClientScanTick) {
            lastClientScanTick = Long.MIN_VALUE;
        }
        if (gameTime == lastClientScanTick || gameTime % CLIENT_SCAN_INTERVAL_TICKS != 0L) {
            return;
        }
        lastClientScanTick = gameTime;

        // Scans around m_91288_ when it is non-null, otherwise around f_91074_; when these differ,
        // f_91074_ is scanned as well with the budget that is left.
        Entity scanCenter = minecraft.m_91288_() != null ? minecraft.m_91288_() : minecraft.f_91074_;
        int queued = enqueueLoadedChunksAround(level, dimension, scanCenter.m_20183_(), ENQUEUES_PER_CLIENT_SCAN);
        if (scanCenter != minecraft.f_91074_ && queued < ENQUEUES_PER_CLIENT_SCAN) {
            enqueueLoadedChunksAround(level, dimension, minecraft.f_91074_.m_20183_(), ENQUEUES_PER_CLIENT_SCAN - queued);
        }
        // The sentinel is tested first because gameTime minus Long.MIN_VALUE would overflow. A
        // backwards clock also triggers a pass.
        if (lastPeriodicRecaptureTick == Long.MIN_VALUE
                || gameTime < lastPeriodicRecaptureTick
                || gameTime - lastPeriodicRecaptureTick >= PERIODIC_RECAPTURE_INTERVAL_TICKS) {
            lastPeriodicRecaptureTick = gameTime;
            // With radius 3 the area is 7x7 = 49 chunks, but a budget of 10 covers the center, the
            // 8 cells of ring 1 and one cell of ring 2, so only the nearest chunks are refreshed
            // every pass.
            int refreshed = refreshLoadedChunksAround(level, scanCenter.m_20183_(),
                    PERIODIC_RECAPTURE_RADIUS_CHUNKS, PERIODIC_RECAPTURE_BUDGET);
            if (scanCenter != minecraft.f_91074_ && refreshed < PERIODIC_RECAPTURE_BUDGET) {
                refreshLoadedChunksAround(level, minecraft.f_91074_.m_20183_(),
                        PERIODIC_RECAPTURE_RADIUS_CHUNKS, PERIODIC_RECAPTURE_BUDGET - refreshed);
            }
        }
    }

    /**
     * Turns a chunk radius into block bounds that cover whole chunks. Center chunk 2 with radius 3
     * gives blocks -16..95, which map back to chunks -1..5.
     */
    private static int refreshLoadedChunksAround(ClientLevel level, BlockPos center, int radiusChunks, int budget) {
        int centerChunkX = center.m_123341_() >> 4;
        int centerChunkZ = center.m_123343_() >> 4;
        int minX = (centerChunkX - radiusChunks) << 4;
        int minZ = (centerChunkZ - radiusChunks) << 4;
        int maxX = ((centerChunkX + radiusChunks) << 4) + 15;
        int maxZ = ((centerChunkZ + radiusChunks) << 4) + 15;
        return refreshLoadedChunksInWorldArea(level, minX, minZ, maxX, maxZ, budget);
    }

    /**
     * Queues loaded chunks that are dirty or not archived, nearest ring first, until budget chunks
     * are queued or 640 cells have been checked.
     */
    private static int enqueueLoadedChunksAround(ClientLevel level, String dimension, BlockPos center, int budget) {
        int centerChunkX = center.m_123341_() >> 4;
        int centerChunkZ = center.m_123343_() >> 4;
        int queued = 0;
        int checked = 0;
        for (int radius = 0; radius <= PLAYER_SCAN_RADIUS_CHUNKS && queued < budget && checked < MAX_SCAN_CHECKS_PER_CENTER; radius++) {
            for (int dz = -radius; dz <= radius && queued < budget && checked < MAX_SCAN_CHECKS_PER_CENTER; dz++) {
                for (int dx = -radius; dx <= radius && queued < budget && checked < MAX_SCAN_CHECKS_PER_CENTER; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int chunkX = centerChunkX + dx;
                    int chunkZ = centerChunkZ + dz;
                    checked++;
                    long key = chunkKey(chunkX, chunkZ);
                    boolean dirty = DIRTY_CHUNKS.getOrDefault(dimension, Set.of()).contains(key);
                    // The same check runs again inside enqueueChunkCapture; doing it here first
                    // skips the loaded-chunk lookup for chunks already archived.
                    if (!dirty && archiveFor(dimension).containsKey(key)) {
                        continue;
                    }
                    if (enqueueChunkCapture(level, dimension, chunkX, chunkZ, key)) {
                        queued++;
                    }
                }
            }
        }
        return queued;
    }

    /**
     * Proceeds only when m_5776_() is true; it marks the chunk holding pos stale and, for a
     * ClientLevel, queues it for recapture.
     */
    public static void invalidate(LevelAccessor levelAccessor, BlockPos pos) {
        if (!(levelAccessor instanceof Level level) || !level.m_5776_()) {
            return;
        }

        String dimension = dimensionKey(level);
        long key = chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        markChunkDirty(dimension, key, true);
        if (level instanceof ClientLevel clientLevel) {
            enqueueChunkCapture(clientLevel, dimension, pos.m_123341_() >> 4, pos.m_123343_() >> 4, key);
        }
    }

    /**
     * Applies colors sent by the server for the current dimension only, matched by its id string.
     * Each valid snapshot replaces the archived chunk, clears the stale, miss and queued-capture
     * state, and is queued for saving.
     */
    public static void applyServerChunkSnapshots(String dimensionId, List<TerrainChunkSnapshotPacket.ChunkSnapshot> snapshots) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!(minecraft.f_91073_ instanceof ClientLevel) || snapshots == null || snapshots.isEmpty()) {
            return;
        }
        ClientLevel level = minecraft.f_91073_;
        if (dimensionId == null || !level.m_46472_().m_135782_().toString().equals(dimensionId)) {
            return;
        }
        String dimension = dimensionKey(level);
        for (TerrainChunkSnapshotPacket.ChunkSnapshot snapshot : snapshots) {
            // Only complete 256-color grids are accepted; malformed entries are skipped one by one
            // without stopping the loop.
            if (snapshot == null || snapshot.colors() == null || snapshot.colors().length != CHUNK_SIZE * CHUNK_SIZE) {
                continue;
            }
            long key = chunkKey(snapshot.chunkX(), snapshot.chunkZ());
            TerrainChunk chunk = new TerrainChunk(
                    snapshot.chunkX(),
                    snapshot.chunkZ(),
                    snapshot.colors().clone()
            );
            archiveFor(dimension).put(key, chunk);
            DIRTY_CHUNKS.computeIfAbsent(dimension, ignored -> new HashSet<>()).remove(key);
            DISK_MISSES.computeIfAbsent(dimension, ignored -> new HashSet<>()).remove(key);
            pendingCapturesFor(dimension).remove(key);
            queueChunkSnapshot(dimension, key, chunk);
            archiveVersion++;
        }
    }

    /**
     * Also clears any disk miss, so once the chunk stops being dirty a lookup may try the disk
     * again. The version is bumped when the chunk is newly dirty or when an eviction ran; every
     * call shown passes true.
     */
    private static void markChunkDirty(String dimension, long key, boolean evictArchive) {
        boolean added = DIRTY_CHUNKS.computeIfAbsent(dimension, ignored -> new HashSet<>()).add(key);
        if (evictArchive) {
            // 丢弃内存中的旧快照以及尚未写盘的快照。
            archiveFor(dimension).remove(key);
            pendingSavesFor(dimension).remove(key);
        }
        DISK_MISSES.computeIfAbsent(dimension, ignored -> new HashSet<>()).remove(key);
        if (added || evictArchive) {
            archiveVersion++;
        }
    }

    /**
     * Lookup order is memory, then remembered misses, then disk. A successful load is cached in
     * the size-limited map; a failed one is remembered so files are not probed again on every
     * sample.
     */
    private static TerrainChunk getArchivedChunk(ClientLevel level, String dimension, int chunkX, int chunkZ, long key) {
        LinkedHashMap<Long, TerrainChunk> archive = archiveFor(dimension);
        TerrainChunk chunk = archive.get(key);
        if (chunk != null) {
            return chunk;
        }

        Set<Long> misses = DISK_MISSES.computeIfAbsent(dimension, ignored -> new HashSet<>());
        if (misses.contains(key)) {
            return null;
        }

        chunk = loadChunkSnapshot(level, dimension, chunkX, chunkZ);
        if (chunk == null) {
            misses.add(key);
            return null;
        }

        archive.put(key, chunk);
        return chunk;
    }

    /**
     * Reads current colors from the world, replaces the archived chunk, clears its stale and miss
     * flags, and queues a disk write. The samplePos argument is not passed on.
     */
    private static TerrainChunk captureChunk(ClientLevel level, String dimension, int chunkX, int chunkZ, long key, BlockPos.MutableBlockPos samplePos) {
        int[] colors = TerrainSnapshotUtil.captureChunkColors(level, chunkX, chunkZ);
        TerrainChunk chunk = new TerrainChunk(chunkX, chunkZ, colors);
        archiveFor(dimension).put(key, chunk);
        DISK_MISSES.computeIfAbsent(dimension, ignored -> new HashSet<>()).remove(key);
        DIRTY_CHUNKS.computeIfAbsent(dimension, ignored -> new HashSet<>()).remove(key);
        queueChunkSnapshot(dimension, key, chunk);
        archiveVersion++;
        return chunk;
    }

    private static int sampleTerrainColor(ClientLevel level, int worldX, int worldZ, BlockPos.MutableBlockPos samplePos) {
        return TerrainSnapshotUtil.sampleTerrainColor(level, worldX, worldZ, samplePos);
    }

    private static boolean isChunkLoaded(ClientLevel level, int chunkX, int chunkZ) {
        // A non-null result from the chunk source lookup, with the final false argument, counts as
        // loaded.
        return level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, false) != null;
    }

    private static LinkedHashMap<Long, TerrainChunk> archiveFor(String dimension) {
        // The true flag makes iteration order follow access, so get moves an entry to the tail
        // while containsKey does not. removeEldestEntry then drops the least recently read chunk
        // once size passes 20,000.
        return ARCHIVE.computeIfAbsent(dimension, ignored -> new LinkedHashMap<Long, TerrainChunk>(MAX_MEMORY_CHUNKS, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, TerrainChunk> eldest) {
                return size() > MAX_MEMORY_CHUNKS;
            }
        });
    }

    private static LinkedHashMap<Long, TerrainChunk> pendingSavesFor(String dimension) {
        return PENDING_SAVES.computeIfAbsent(dimension, ignored -> new LinkedHashMap<>());
    }

    private static LinkedHashMap<Long, QueuedCapture> pendingCapturesFor(String dimension) {
        return PENDING_CAPTURES.computeIfAbsent(dimension, ignored -> new LinkedHashMap<>());
    }

    /**
     * Returns true only when a new queue entry is made. putIfAbsent keeps the first request's
     * tick, so repeat requests do not push the capture back.
     */
    private static boolean enqueueChunkCapture(ClientLevel level, String dimension, int chunkX, int chunkZ, long key) {
        if (!isChunkLoaded(level, chunkX, chunkZ)) {
            return false;
        }
        boolean dirty = DIRTY_CHUNKS.getOrDefault(dimension, Set.of()).contains(key);
        if (!dirty && archiveFor(dimension).containsKey(key)) {
            return false;
        }
        return pendingCapturesFor(dimension).putIfAbsent(key, new QueuedCapture(new ChunkPos(chunkX, chunkZ), level.m_46467_())) == null;
    }

    /**
     * Walks the queue in insertion order, so older requests go first. Only real captures count
     * against the budget.
     */
    private static void processPendingCaptures(ClientLevel level, String dimension, int budget) {
        LinkedHashMap<Long, QueuedCapture> pending = PENDING_CAPTURES.get(dimension);
        if (pending == null || pending.isEmpty() || budget <= 0) {
            return;
        }
        long gameTime = level.m_46467_();
        int captured = 0;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        Iterator<Map.Entry<Long, QueuedCapture>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext() && captured < budget) {
            Map.Entry<Long, QueuedCapture> entry = iterator.next();
            QueuedCapture queued = entry.getValue();
            ChunkPos pos = queued.pos();
            // Example: a request made at tick 100 is skipped at 103 because 3 < 4, stays queued,
            // and is captured at 104.
            if (gameTime - queued.requestedTick() < CHUNK_CAPTURE_DELAY_TICKS) {
                continue;
            }
            // Chunks that have unloaded are removed from the queue rather than kept waiting.
            if (!isChunkLoaded(level, pos.f_45578_, pos.f_45579_)) {
                iterator.remove();
                continue;
            }
            boolean dirty = DIRTY_CHUNKS.getOrDefault(dimension, Set.of()).contains(entry.getKey());
            // A chunk refreshed since it was queued, for example by a server snapshot, no longer
            // needs capturing.
            if (!dirty && archiveFor(dimension).containsKey(entry.getKey())) {
                iterator.remove();
                continue;
            }
            captureChunk(level, dimension, pos.f_45578_, pos.f_45579_, entry.getKey(), samplePos);
            iterator.remove();
            captured++;
        }
    }

    private static void queueChunkSnapshot(String dimension, long key, TerrainChunk chunk) {
        // Replacing the value for a key already pending keeps its original place in the
        // LinkedHashMap, so the newest colors are written in the old slot.
        pendingSavesFor(dimension).put(key, chunk);
    }

    /**
     * Writes at most budget chunks, in queue order, each tick. saveChunkSnapshot swallows IO
     * errors, so an entry is removed whether or not its write succeeded.
     */
    private static void flushPendingSaves(ClientLevel level, String dimension, int budget) {
        LinkedHashMap<Long, TerrainChunk> pending = PENDING_SAVES.get(dimension);
        if (pending == null || pending.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Long, TerrainChunk>> iterator = pending.entrySet().iterator();
        int written = 0;
        while (iterator.hasNext() && written < budget) {
            TerrainChunk chunk = iterator.next().getValue();
            saveChunkSnapshot(level, dimension, chunk);
            iterator.remove();
            written++;
        }
    }

    /**
     * Layout is four-byte big-endian ints: version, chunkX, chunkZ, then 256 colors, for 1036
     * bytes in all. Files.newOutputStream truncates an existing file by default.
     */
    private static void saveChunkSnapshot(ClientLevel level, String dimension, TerrainChunk chunk) {
        Path path = chunkPath(level, dimension, chunk.chunkX, chunk.chunkZ);
        try {
            Files.createDirectories(path.getParent());
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(path))) {
                out.writeInt(SNAPSHOT_VERSION);
                out.writeInt(chunk.chunkX);
                out.writeInt(chunk.chunkZ);
                for (int color : chunk.colors) {
                    out.writeInt(color);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * A missing file, a version mismatch, coordinates that do not match, or a truncated file (read
     * as EOFException, an IOException) all return null, which the caller records as a disk miss.
     */
    private static TerrainChunk loadChunkSnapshot(ClientLevel level, String dimension, int chunkX, int chunkZ) {
        Path path = chunkPath(level, dimension, chunkX, chunkZ);
        if (!Files.exists(path)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
            if (in.readInt() != SNAPSHOT_VERSION) {
                return null;
            }
            int savedChunkX = in.readInt();
            int savedChunkZ = in.readInt();
            // Guards against a file copied or renamed onto another chunk's path.
            if (savedChunkX != chunkX || savedChunkZ != chunkZ) {
                return null;
            }
            int[] colors = new int[CHUNK_SIZE * CHUNK_SIZE];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = in.readInt();
            }
            return new TerrainChunk(chunkX, chunkZ, colors);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Files are stored under world, then dimension, then "x_z.bin", with both names made
     * file-safe. For example, chunk (-1, 2) gives "-1_2.bin", and any ':' in the dimension id
     * becomes '_'.
     */
    private static Path chunkPath(ClientLevel level, String dimension, int chunkX, int chunkZ) {
        Minecraft minecraft = Minecraft.m_91087_();
        Path root = minecraft.f_91069_.toPath().resolve("guidedmissiles_radar_cache");
        String world = worldKey(level);
        return root.resolve(safeName(world))
                .resolve(safeName(level.m_46472_().m_135782_().toString()))
                .resolve(chunkX + "_" + chunkZ + ".bin");
    }

    private static String dimensionKey(Level level) {
        // The in-memory key uses the raw dimension text, while the disk path uses the sanitized
        // form.
        return worldKey(level) + "|" + level.m_46472_().m_135782_();
    }

    /**
     * Each of the three branches builds its key from different data. The last branch depends on
     * the level object's identity hash, so a new level object gets a new key, and files written
     * under the old key are not found again.
     */
    private static String worldKey(Level level) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91089_() != null) {
            String serverName = minecraft.m_91089_().f_105362_ == null ? "server" : minecraft.m_91089_().f_105362_;
            String serverId = minecraft.m_91089_().f_105363_ == null ? serverName : minecraft.m_91089_().f_105363_;
            return hashedWorldKey("server", serverName, serverId);
        }

        if (minecraft.m_91092_() != null) {
            String levelName = minecraft.m_91092_().m_129910_().m_5462_();
            Path root = minecraft.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
            return hashedWorldKey("world", levelName, root.toString());
        }

        return "session_" + Integer.toHexString(System.identityHashCode(level));
    }

    private static int fallbackColor(int worldX, int worldZ) {
        // Alternates by chunk parity, so chunks with an even x+z sum, such as (0,0), get the first
        // shade and neighbours such as (1,0) get the second.
        return (((worldX >> 4) + (worldZ >> 4)) & 1) == 0 ? 0xFF0D151D : 0xFF101820;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // Packs both 32-bit coordinates without sign extension. For example, (-1, 2) becomes
        // 0xFFFFFFFF00000002, so negative chunkZ cannot overwrite the chunkX half.
        return ((long) chunkX & 0xFFFFFFFFL) << 32 | ((long) chunkZ & 0xFFFFFFFFL);
    }

    private static String safeName(String value) {
        // Any character outside letters, digits, dot, underscore and hyphen becomes '_', so "a:b"
        // becomes "a_b".
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * A blank label falls back to the prefix, and a blank raw id falls back to the label. For
     * example, ("world", "My World", "/x") gives "world_My_World_629", since "/x".hashCode() is
     * 1577, which is 0x629.
     */
    private static String hashedWorldKey(String prefix, String label, String rawId) {
        String safeLabel = safeName(label == null || label.isBlank() ? prefix : label);
        String source = rawId == null || rawId.isBlank() ? safeLabel : rawId;
        return prefix + "_" + safeLabel + "_" + Integer.toHexString(source.hashCode());
    }

    private record TerrainChunk(int chunkX, int chunkZ, int[] colors) {
        int color(int localX, int localZ) {
            // Colors are stored row by row along z, so local (3, 2) reads index 2*16+3 = 35.
            return colors[localZ * CHUNK_SIZE + localX];
        }
    }

    /**
     * known is false when argb is the checkerboard placeholder rather than captured terrain.
     */
    record TerrainSample(int argb, boolean known) {
    }

    /**
     * requestedTick is the gameTime of the first enqueue, measured against
     * CHUNK_CAPTURE_DELAY_TICKS.
     */
    private record QueuedCapture(ChunkPos pos, long requestedTick) {
    }
}
