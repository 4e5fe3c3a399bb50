/*
 * Clears bowl-shaped craters and raises a low rim around them, spreading the block work across
 * server ticks. schedule queues one PendingBreak per blast in a shared static list. The
 * end-of-tick handler walks that list in insertion order, giving each due job a slice of one
 * per-tick scan budget. Each job first sweeps a box and clears blocks above a curved plate inside
 * the radius, then sweeps a wider square and stacks rim blocks in a ring at the edge. Stopping the
 * server empties the list, so queued jobs do not survive it.
 */
package com.dorrevio.guidedmissiles.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "guidedmissiles")
public final class MissileBlockBreakOverride {
    /**
     * Shared by all jobs in one tick, not per job. A job that uses up the budget keeps its cursor
     * and resumes from that spot on a later tick.
     */
    private static final int MAX_BLOCK_SCANS_PER_TICK = 24_000;
    private static final double PLATE_DEPTH_FACTOR = 0.075D;
    private static final double RIM_START_FACTOR = 0.96D;
    private static final double RIM_WIDTH_FACTOR = 0.10D;
    private static final double RIM_HEIGHT_FACTOR = 0.025D;
    private static final int MAX_PLATE_DEPTH = 6;
    private static final int MAX_RIM_HEIGHT = 2;
    private static final int DECORATION_CLEANUP_HEIGHT = 4;

    /**
     * Order matters: earlier jobs consume the budget first, so a large crater can delay jobs
     * queued after it.
     */
    private static final List<PendingBreak> PENDING = new ArrayList<>();

    private MissileBlockBreakOverride() {
    }

    /**
     * Input with a null level, a null center or a non-positive radius is dropped. Radius is raised
     * to at least 1, and a delay of 0 or less becomes 1.
     */
    public static void schedule(ServerLevel level, Vec3 center, double radius, int delayTicks) {
        if (level == null || center == null || radius <= 0.0D) {
            return;
        }

        // The dimension key is stored instead of the level, so the level is looked up again on
        // every tick. The level's vertical bounds are captured now and used to clamp the sweep
        // box.
        PENDING.add(new PendingBreak(
                level.m_46472_(),
                center,
                Math.max(1.0D, radius),
                level.m_46467_() + Math.max(1, delayTicks),
                level.m_141937_(),
                level.m_151558_()));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        int scansLeft = MAX_BLOCK_SCANS_PER_TICK;
        Iterator<PendingBreak> iterator = PENDING.iterator();

        // Once the budget hits zero, the remaining jobs are left untouched until the next tick.
        while (iterator.hasNext() && scansLeft > 0) {
            PendingBreak pending = iterator.next();
            ServerLevel level = server.m_129880_(pending.dimension());
            // If the dimension can no longer be resolved, the job is discarded instead of waiting.
            if (level == null) {
                iterator.remove();
                continue;
            }

            // A job that is not yet due spends no budget and stays in the queue, and later jobs
            // still get their turn.
            if (level.m_46467_() < pending.startTick()) {
                continue;
            }

            // process never returns more than scansLeft, so the budget cannot go negative.
            scansLeft -= pending.process(level, scansLeft);
            if (pending.done()) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PENDING.clear();
    }

    /**
     * One crater job. Its geometry is fixed at construction, and its sweep cursors and phase flags
     * change as process advances.
     */
    private static final class PendingBreak {
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final double radius;
        private final double radiusSqr;
        private final double rimStart;
        private final double rimEnd;
        private final double rimEndSqr;
        private final int craterPlaneY;
        private final int maxPlateDepth;
        private final long startTick;
        private final int minX;
        private final int maxX;
        private final int minY;
        private final int maxY;
        private final int minZ;
        private final int maxZ;
        private final int rimMinX;
        private final int rimMaxX;
        private final int rimMinZ;
        private final int rimMaxZ;

        /**
         * x/y/z is the excavation cursor and rimX/rimZ is the rim cursor. Both persist between
         * ticks, so work resumes exactly where it stopped.
         */
        private int x;
        private int y;
        private int z;
        private int rimX;
        private int rimZ;
        private boolean excavating = true;
        private boolean done;

        /**
         * Example with radius 40: rimStart is 38.4 and rimEnd is 40 + max(2, 4) = 44. The plate
         * depth starts from 40 × 0.075 = 3.0, clamped to 1..MAX_PLATE_DEPTH. The box reaches
         * max(6, min(64, 14)) = 14 above the center.
         */
        private PendingBreak(ResourceKey<Level> dimension, Vec3 center, double radius, long startTick, int levelMinY, int levelMaxY) {
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.radiusSqr = radius * radius;
            this.rimStart = radius * RIM_START_FACTOR;
            this.rimEnd = radius + Math.max(2.0D, radius * RIM_WIDTH_FACTOR);
            this.rimEndSqr = rimEnd * rimEnd;
            this.craterPlaneY = Mth.m_14107_(center.f_82480_);
            this.maxPlateDepth = Mth.m_14045_(Mth.m_14165_(radius * PLATE_DEPTH_FACTOR), 1, MAX_PLATE_DEPTH);
            this.startTick = startTick;

            this.minX = Mth.m_14107_(center.f_82479_ - radius);
            this.maxX = Mth.m_14107_(center.f_82479_ + radius);
            // One below the deepest plate level, but never below the level's bottom.
            this.minY = Math.max(levelMinY, craterPlaneY - maxPlateDepth - 1);
            // Height above the center scales with radius × 0.35, kept within 6..64 and below the
            // level top.
            this.maxY = Math.min(levelMaxY - 1, Mth.m_14107_(center.f_82480_ + Math.max(6.0D, Math.min(64.0D, radius * 0.35D))));
            this.minZ = Mth.m_14107_(center.f_82481_ - radius);
            this.maxZ = Mth.m_14107_(center.f_82481_ + radius);

            // The rim square uses rimEnd, so it is wider than the excavation box, which uses only
            // radius.
            this.rimMinX = Mth.m_14107_(center.f_82479_ - rimEnd);
            this.rimMaxX = Mth.m_14107_(center.f_82479_ + rimEnd);
            this.rimMinZ = Mth.m_14107_(center.f_82481_ - rimEnd);
            this.rimMaxZ = Mth.m_14107_(center.f_82481_ + rimEnd);

            this.x = minX;
            this.y = minY;
            this.z = minZ;
            this.rimX = rimMinX;
            this.rimZ = rimMinZ;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private long startTick() {
            return startTick;
        }

        private boolean done() {
            return done;
        }

        /**
         * Every visited position counts as one scan, including skipped ones, so the budget limits
         * positions visited, not blocks changed. Excavation must finish before any rim work
         * starts.
         */
        private int process(ServerLevel level, int maxScans) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            int scans = 0;

            while (!done && scans < maxScans) {
                scans++;
                if (excavating) {
                    cursor.m_122178_(x, y, z);
                    // Columns outside the radius or in chunks that are not loaded are skipped and
                    // never revisited, so parts of the crater can stay intact.
                    if (insideShallowPlate(x, z)
                            && ServerChunkSafety.getLoadedChunk(level, x, z) != null) {
                        BlockState state = level.m_8055_(cursor);
                        if (shouldClearForShallowPlate(level, cursor, state, x, y, z)) {
                            level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 3);
                        }
                    }

                    advanceExcavation();
                } else {
                    buildRaisedRim(level, cursor, rimX, rimZ);
                    advanceRim();
                }
            }

            return scans;
        }

        /**
         * Measures from the block's center and compares squared distances, avoiding a square root.
         */
        private boolean insideShallowPlate(int blockX, int blockZ) {
            double dx = blockX + 0.5D - center.f_82479_;
            double dz = blockZ + 0.5D - center.f_82481_;
            double horizontalSqr = dx * dx + dz * dz;
            return horizontalSqr <= radiusSqr;
        }

        /**
         * A block is cleared if it lies above the plate top and at or below the cleanup top. Loose
         * decoration is also cleared up to DECORATION_CLEANUP_HEIGHT blocks higher. States for
         * which m_60795_ holds are never touched.
         */
        private boolean shouldClearForShallowPlate(ServerLevel level, BlockPos pos, BlockState state, int blockX, int blockY, int blockZ) {
            if (state.m_60795_()) {
                return false;
            }

            // The surface height falls back to craterPlaneY. It is then kept between craterPlaneY
            // and maxY, so low or missing surface data still clears down to the crater plane.
            int localSurfaceY = Math.max(craterPlaneY, ServerChunkSafety.surfaceHeightOr(level, blockX, blockZ, craterPlaneY));
            localSurfaceY = Math.min(localSurfaceY, maxY);
            int targetTopY = targetPlateTopY(blockX, blockZ);
            int domeCleanupTopY = hemisphereCleanupTopY(blockX, blockZ, targetTopY);
            // The higher of the terrain surface and the dome top, capped at maxY. This clears
            // hills that rise above the plate as well as the dome-shaped blast volume.
            int cleanupTopY = Math.min(maxY, Math.max(localSurfaceY, domeCleanupTopY));

            boolean terrainAbovePlate = blockY > targetTopY && blockY <= cleanupTopY;
            boolean looseDecorationAbovePlate = blockY > targetTopY
                    && blockY <= cleanupTopY + DECORATION_CLEANUP_HEIGHT
                    && isLooseDecoration(level, pos, state);
            return terrainAbovePlate || looseDecorationAbovePlate;
        }

        /**
         * Depth falls off with the square of the distance. For example, halfway out, smoothBowl =
         * 1 − 0.25 = 0.75, so a maxPlateDepth of 3 gives 2.25 before it is turned into a whole
         * depth.
         */
        private int targetPlateTopY(int blockX, int blockZ) {
            double dx = blockX + 0.5D - center.f_82479_;
            double dz = blockZ + 0.5D - center.f_82481_;
            // Clamped to 0..1, so columns at or past the radius get zero depth. Math.max(1,
            // radius) keeps the divisor at least 1.
            double normalizedDistance = Mth.m_14008_(Math.sqrt(dx * dx + dz * dz) / Math.max(1.0D, radius), 0.0D, 1.0D);
            double smoothBowl = 1.0D - normalizedDistance * normalizedDistance;
            int depth = Mth.m_14107_(maxPlateDepth * smoothBowl);
            return craterPlaneY - depth;
        }

        /**
         * The dome follows sqrt(1 − d²) times min(64, radius × 0.35). For radius 40 at d = 0.6,
         * that is 14 × 0.8 = 11.2 before rounding to a whole height, added on top of the plate
         * top.
         */
        private int hemisphereCleanupTopY(int blockX, int blockZ, int targetTopY) {
            double dx = blockX + 0.5D - center.f_82479_;
            double dz = blockZ + 0.5D - center.f_82481_;
            double normalizedDistance = Mth.m_14008_(Math.sqrt(dx * dx + dz * dz) / Math.max(1.0D, radius), 0.0D, 1.0D);
            double dome = Math.sqrt(Math.max(0.0D, 1.0D - normalizedDistance * normalizedDistance));
            int domeHeight = Mth.m_14165_(Math.min(64.0D, radius * 0.35D) * dome);
            return targetTopY + domeHeight;
        }

        /**
         * The second test reads the fluid state and the shape at pos, so the result depends on
         * position as well as state.
         */
        private boolean isLooseDecoration(ServerLevel level, BlockPos pos, BlockState state) {
            return state.m_247087_()
                    || (state.m_60819_().m_76178_() && state.m_60812_(level, pos).m_83281_());
        }

        /**
         * Only columns between rimStart and rimEnd get rim blocks. Height tapers from the inner
         * edge outward, and columns in chunks that are not loaded are skipped.
         */
        private void buildRaisedRim(ServerLevel level, BlockPos.MutableBlockPos cursor, int blockX, int blockZ) {
            double dx = blockX + 0.5D - center.f_82479_;
            double dz = blockZ + 0.5D - center.f_82481_;
            double horizontalSqr = dx * dx + dz * dz;
            if (horizontalSqr < rimStart * rimStart || horizontalSqr > rimEndSqr) {
                return;
            }
            if (ServerChunkSafety.getLoadedChunk(level, blockX, blockZ) == null) {
                return;
            }

            double distance = Math.sqrt(horizontalSqr);
            // Example with radius 40 at distance 41.2: (41.2 − 38.4) / 5.6 = 0.5, so progress is
            // 0.5. The height factor is max(1, 1.0) = 1, giving 0.5 before rounding, with the
            // result capped at MAX_RIM_HEIGHT.
            double rimProgress = 1.0D - Mth.m_14008_((distance - rimStart) / Math.max(0.1D, rimEnd - rimStart), 0.0D, 1.0D);
            int rimHeight = Math.min(MAX_RIM_HEIGHT, Mth.m_14165_(Math.max(1.0D, radius * RIM_HEIGHT_FACTOR) * rimProgress));
            if (rimHeight <= 0) {
                return;
            }

            int surfaceY = ServerChunkSafety.surfaceHeightOr(level, blockX, blockZ, craterPlaneY);
            // The clamp keeps the base at least two below the level top, so the first placement
            // can still fit.
            surfaceY = Mth.m_14045_(surfaceY, level.m_141937_(), level.m_151558_() - 2);
            BlockState rimState = rimMaterial(level, cursor, blockX, surfaceY, blockZ);
            // Stacks upward from just above the surface. It only fills positions that are m_60795_
            // or m_247087_, so existing solid blocks are kept.
            for (int i = 1; i <= rimHeight; i++) {
                int placeY = surfaceY + i;
                if (placeY >= level.m_151558_()) {
                    return;
                }

                cursor.m_122178_(blockX, placeY, blockZ);
                BlockState existing = level.m_8055_(cursor);
                if (existing.m_60795_() || existing.m_247087_()) {
                    level.m_7731_(cursor, rimState, 3);
                }
            }
        }

        /**
         * Copies the first non-m_60795_ state found from surfaceY down through surfaceY − 5, so
         * the rim matches the local ground. If none is found, it falls back to Blocks.f_50493_.
         */
        private BlockState rimMaterial(ServerLevel level, BlockPos.MutableBlockPos cursor, int blockX, int surfaceY, int blockZ) {
            for (int y = surfaceY; y >= Math.max(level.m_141937_(), surfaceY - 5); y--) {
                cursor.m_122178_(blockX, y, blockZ);
                BlockState state = level.m_8055_(cursor);
                if (!state.m_60795_()) {
                    return state;
                }
            }
            return Blocks.f_50493_.m_49966_();
        }

        /**
         * x moves fastest, then y, then z. After the last z slice the phase switches to the rim,
         * and the next scan starts at rimMinX/rimMinZ.
         */
        private void advanceExcavation() {
            x++;
            if (x <= maxX) {
                return;
            }

            x = minX;
            y++;
            if (y <= maxY) {
                return;
            }

            y = minY;
            z++;
            if (z <= maxZ) {
                return;
            }

            excavating = false;
        }

        /**
         * Sweeps x within each z row. Passing rimMaxZ marks the job done, and the tick handler
         * then removes it.
         */
        private void advanceRim() {
            rimX++;
            if (rimX <= rimMaxX) {
                return;
            }

            rimX = rimMinX;
            rimZ++;
            if (rimZ <= rimMaxZ) {
                return;
            }

            done = true;
        }
    }
}
