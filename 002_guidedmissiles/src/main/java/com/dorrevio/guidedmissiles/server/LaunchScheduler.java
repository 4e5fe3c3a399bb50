/*
 * Queues missile launches requested for launcher blocks and fires each one from the server tick
 * once its scheduled tick arrives, keeping the launcher's chunk force-loaded while it waits. A due
 * launch is first checked against its target. It then either fires from the launcher's saved
 * record, used for ship-mounted or unloaded launchers, or goes through a live two-stage sequence:
 * open the silo, wait 18 ticks, then take the missile item and spawn the entity. Spawn positions
 * and directions come from VsCompat, falling back to stored world data and then to the block's
 * local muzzle, and a missile that cannot be spawned is passed to VirtualMissileManager. All state
 * is held in static collections shared by every level: the launch queue, deferred tasks,
 * per-battery launcher indices and chunk tickets, which are released when they expire or when the
 * server stops.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.block.LauncherBlock;
import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.entity.MissileWarheadType;
import com.dorrevio.guidedmissiles.registry.ModSounds;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Coordinates the silo-style delay before a requested launch spawns its missile. */
@Mod.EventBusSubscriber
public class LaunchScheduler {
    /**
     * Only players within this many blocks of the spawn point hear the launch sound. The squared
     * form is compared against squared distances, so players out of range are skipped without
     * taking a square root.
     */
    private static final double LAUNCH_SOUND_RADIUS = 60.0D;
    private static final double LAUNCH_SOUND_RADIUS_SQR = LAUNCH_SOUND_RADIUS * LAUNCH_SOUND_RADIUS;
    /**
     * Distance from the block centre along the facing for non-ship muzzles. For example, a
     * launcher at (10,64,10) facing up gives (10.5, 65.65, 10.5).
     */
    private static final double MISSILE_SPAWN_OFFSET = 1.15D;
    /**
     * Each failed attempt re-queues the launch 5 ticks later with one attempt fewer, so a launch
     * that keeps failing is dropped after about 24 retries, roughly 120 ticks.
     */
    private static final int DEFAULT_LOAD_ATTEMPTS = 24;
    /**
     * Minimum force-load time for a launcher chunk. It is also added on top of the remaining wait
     * when a launch is scheduled.
     */
    private static final int LAUNCHER_CHUNK_HOLD_TICKS = 140;
    /**
     * Pending launches from every level. Entries are replaced in place as they change stage or
     * retry, and are matched to a level by reference.
     */
    private static final List<ScheduledLaunch> QUEUE = new ArrayList<>();
    private static final List<DeferredTask> DEFERRED_TASKS = new ArrayList<>();
    /**
     * Round-robin cursor for each battery, holding the index that the next reservation will hand
     * out.
     */
    private static final Map<BatteryKey, Integer> NEXT_LAUNCHER_INDEX = new HashMap<>();
    /**
     * One entry per dimension and chunk. Later holds on the same chunk only push its expiry
     * forward and add no further tickets.
     */
    private static final Map<LauncherTicketKey, LauncherTicket> LAUNCHER_TICKETS = new HashMap<>();

    public static void schedule(ServerLevel level,
                                BlockPos launcherPos,
                                int tier,
                                UUID targetId,
                                Vec3 targetPos,
                                long executeTick) {
        // Defaults to a warhead that is not damage-only.
        schedule(level, launcherPos, tier, targetId, targetPos, executeTick, false);
    }

    public static void schedule(ServerLevel level,
                                BlockPos launcherPos,
                                int tier,
                                UUID targetId,
                                Vec3 targetPos,
                                long executeTick,
                                boolean damageOnlyWarhead) {
        // Defaults to the standard warhead type.
        schedule(level, launcherPos, tier, targetId, targetPos, executeTick, damageOnlyWarhead, MissileWarheadType.STANDARD);
    }

    public static void schedule(ServerLevel level,
                                BlockPos launcherPos,
                                int tier,
                                UUID targetId,
                                Vec3 targetPos,
                                long executeTick,
                                boolean damageOnlyWarhead,
                                MissileWarheadType warheadType) {
        // Holds the chunk for the remaining wait plus 140 ticks. For example, a launch 100 ticks
        // ahead asks for 240 ticks, and a launch whose tick has already passed asks for 140.
        // holdLauncherChunk clamps the request to 40–600, so a long wait is covered by the holds
        // refreshed on later ticks.
        long holdTicks = Math.max((long) LAUNCHER_CHUNK_HOLD_TICKS, executeTick - level.m_46467_() + LAUNCHER_CHUNK_HOLD_TICKS);
        holdLauncherChunk(level, launcherPos, (int) holdTicks);
        // New entries start with the silo closed and the full attempt budget. A null warhead type
        // is stored as STANDARD.
        QUEUE.add(new ScheduledLaunch(level, launcherPos.m_7949_(), tier, targetId, targetPos, executeTick, false, damageOnlyWarhead, warheadType == null ? MissileWarheadType.STANDARD : warheadType, DEFAULT_LOAD_ATTEMPTS));
    }

    /** Cancels every launch still queued for the given level. */
    public static void abortQueued(ServerLevel level) {
        // Levels are compared by reference, so only entries scheduled with this same level object
        // are removed.
        QUEUE.removeIf(launch -> launch.level() == level);
    }

    /** Runs a task on the server tick once the given number of ticks (at least one) has passed. */
    public static void defer(ServerLevel level, long delayTicks, Runnable action) {
        if (level == null || action == null) {
            return;
        }
        // Delays below one are raised to one, so a task never runs in the tick in which it was
        // queued.
        DEFERRED_TASKS.add(new DeferredTask(level, level.m_46467_() + Math.max(1L, delayTicks), action));
    }

    /** Keeps a launcher's chunk force-loaded for a clamped number of ticks. */
    public static boolean holdLauncherChunk(ServerLevel level, BlockPos launcherPos, int holdTicks) {
        if (level == null || launcherPos == null) {
            return false;
        }
        // Tickets are tracked per chunk, so every launcher position in the same chunk shares one
        // ticket.
        ChunkPos chunk = new ChunkPos(launcherPos);
        LauncherTicketKey key = new LauncherTicketKey(level.m_46472_(), chunk.f_45578_, chunk.f_45579_);
        // The requested hold is clamped to 40–600 ticks. At tick 1000, a request of 80 expires at
        // 1080 and a request of 5000 expires at 1600.
        long expireTick = level.m_46467_() + Mth.m_14045_(holdTicks, 40, 600);
        LauncherTicket existing = LAUNCHER_TICKETS.get(key);
        // An existing ticket only has its expiry raised and keeps its first owner position, so the
        // region ticket and the Forge force-load are added once per chunk until the ticket is
        // released.
        if (existing != null) {
            existing.extend(expireTick);
            return true;
        }
        // Adds a region ticket and a Forge force-load with ticking enabled. It then asks the chunk
        // source for the chunk with its load flag set, so the chunk is brought in now rather than
        // on a later tick.
        level.m_7726_().addRegionTicket(TicketType.f_9445_, chunk, 2, chunk, true);
        ForgeChunkManager.forceChunk(level, "guidedmissiles", launcherPos.m_7949_(), chunk.f_45578_, chunk.f_45579_, true, true);
        level.m_7726_().m_7587_(chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62326_, true);
        // The owner position is stored so that releaseTicket can undo the force-load with the same
        // owner it was made with.
        LAUNCHER_TICKETS.put(key, new LauncherTicket(expireTick, launcherPos.m_7949_()));
        return true;
    }

    public static boolean hasQueuedLaunchForTarget(ServerLevel level, UUID targetId) {
        // A null target id never matches. Only launches in this exact level object count.
        return targetId != null && QUEUE.stream().anyMatch(launch -> launch.level() == level && targetId.equals(launch.targetId()));
    }

    public static int countQueuedForLauncher(ServerLevel level, BlockPos launcherPos) {
        if (launcherPos == null) {
            return 0;
        }
        // Counts every stage of every entry for this position, including the launch currently
        // being processed, which is why the cached-record paths subtract one.
        return (int) QUEUE.stream().filter(launch -> launch.level() == level && launch.launcherPos().equals(launcherPos)).count();
    }

    /**
     * Hands out launcher offsets in a cycle within a battery. With a count of 3, successive calls
     * return 0, 1, 2, 0. If the count changes, floorMod wraps the stored index into the new range:
     * a stored 2 with a new count of 2 returns 0. A count of one or less always returns 0 and
     * leaves the cursor untouched, and a null network id shares a cursor with an empty one.
     */
    public static int reserveLauncherOffset(ServerLevel level, String networkId, int batteryId, int launcherCount) {
        if (level == null || launcherCount <= 1) {
            return 0;
        }
        BatteryKey key = new BatteryKey(level.m_46472_().m_135782_().toString(), networkId == null ? "" : networkId, batteryId);
        int offset = Math.floorMod(NEXT_LAUNCHER_INDEX.getOrDefault(key, 0), launcherCount);
        NEXT_LAUNCHER_INDEX.put(key, (offset + 1) % launcherCount);
        return offset;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires for both the start and end phases. Handling only the end phase runs
        // this work once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Deferred tasks run before the queue is walked, so a task that schedules a launch adds it
        // before the iterator is created.
        drainDeferredTasks();

        // A ListIterator allows entries to be replaced with set or removed while the queue is
        // being walked.
        ListIterator<ScheduledLaunch> iterator = QUEUE.listIterator();
        while (iterator.hasNext()) {
            ScheduledLaunch launch = iterator.next();
            // Entries that are not yet due are left exactly as they are.
            if (launch.level().m_46467_() < launch.executeTick()) {
                continue;
            }
            // A launch whose living target is dead, or which has no target at all, is dropped for
            // good rather than retried.
            if (!isLaunchTargetStillValid(launch)) {
                iterator.remove();
                continue;
            }
            LauncherSavedData.LauncherRecord cachedRecord = LauncherSavedData.get(launch.level()).getLauncher(launch.level(), launch.launcherPos());
            // Ship-mounted launchers whose live block cannot be used fire from the saved record. A
            // failure retries 5 ticks later with one attempt fewer, and the launch is dropped when
            // no attempts remain.
            if (shouldLaunchFromCachedShipRecord(launch, cachedRecord)) {
                if (launchFromCachedRecord(launch)) {
                    iterator.remove();
                } else if (launch.loadAttempts() > 0) {
                    iterator.set(new ScheduledLaunch(launch.level(), launch.launcherPos(), launch.tier(), launch.targetId(), launch.targetPos(), launch.level().m_46467_() + 5L, launch.siloOpened(), launch.damageOnlyWarhead(), launch.warheadType(), launch.loadAttempts() - 1));
                } else {
                    iterator.remove();
                }
                continue;
            }
            // Renews the chunk hold each tick a due launch reaches the live path, so the block
            // entity stays loaded across retries.
            holdLauncherChunk(launch.level(), launch.launcherPos(), LAUNCHER_CHUNK_HOLD_TICKS);
            // The block entity is only read if its chunk is already loaded. When it is missing,
            // the saved record is tried first, and then the same 5-tick retry applies.
            var blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(launch.level(), launch.launcherPos());
            if (!(blockEntity instanceof LauncherBlockEntity launcher)) {
                if (launchFromCachedRecord(launch)) {
                    iterator.remove();
                } else if (launch.loadAttempts() > 0) {
                    iterator.set(new ScheduledLaunch(launch.level(), launch.launcherPos(), launch.tier(), launch.targetId(), launch.targetPos(), launch.level().m_46467_() + 5L, launch.siloOpened(), launch.damageOnlyWarhead(), launch.warheadType(), launch.loadAttempts() - 1));
                } else {
                    iterator.remove();
                }
                continue;
            }

            // Stage one: a launcher with an empty or invalid slot 0 drops the launch. Otherwise
            // the block entity starts its launch sequence and the entry returns 18 ticks later
            // with the silo marked open and its attempt budget reset to 24.
            if (!launch.siloOpened()) {
                if (!launcherHasMissileReady(launcher)) {
                    iterator.remove();
                    continue;
                }
                launcher.beginLaunchSequence();
                iterator.set(new ScheduledLaunch(launch.level(), launch.launcherPos(), launch.tier(), launch.targetId(), launch.targetPos(), launch.level().m_46467_() + 18L, true, launch.damageOnlyWarhead(), launch.warheadType(), DEFAULT_LOAD_ATTEMPTS));
                continue;
            }

            if (!isLaunchTargetStillValid(launch)) {
                iterator.remove();
                continue;
            }

            // The missile can leave the slot during the 18-tick silo delay, in which case the
            // launch is dropped.
            if (!launcherHasMissileReady(launcher)) {
                iterator.remove();
                continue;
            }

            // A single-element array lets the lambda report success, because locals captured by a
            // lambda must be effectively final.
            boolean[] launched = new boolean[]{false};
            launcher.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                // Uses the block state's FACING when the state has it, and otherwise points
                // straight up.
                Direction facing = launcher.m_58900_().m_61138_(LauncherBlock.FACING)
                        ? launcher.m_58900_().m_61143_(LauncherBlock.FACING)
                        : Direction.UP;
                LauncherSavedData.LauncherRecord record = LauncherSavedData.get(launch.level()).getLauncher(launch.level(), launcher.m_58899_());
                // When the block is not found on a ship at this moment, the ship id stored in the
                // saved record is used instead.
                long shipId = VsCompat.shipIdAt(launch.level(), launcher.m_58899_());
                if (shipId == Long.MIN_VALUE && record != null && record.shipId() != Long.MIN_VALUE) {
                    shipId = record.shipId();
                }
                // The stored world centre is only used as a fallback when it does not lie in
                // shipyard space.
                Vec3 fallbackCenter = record != null && !VsCompat.isLikelyShipyardPosition(launch.level(), record.worldCenter()) ? record.worldCenter() : null;
                Vec3 fallbackDirection = record == null ? null : record.worldDirection();
                Vec3 launchDirection = resolveLiveLaunchDirection(launch.level(), launcher, facing, shipId, fallbackDirection);
                Vec3 launchPos = resolveLiveLaunchMuzzle(launch.level(), launcher, facing, shipId, fallbackCenter, launchDirection);
                Vec3 loadedFallbackPos = localMuzzle(launcher.m_58899_(), facing, MISSILE_SPAWN_OFFSET);
                // A null or shipyard muzzle is replaced by the local muzzle in the launcher's own
                // block coordinates.
                Vec3 initialSpawnPos = isInvalidLaunchPosition(launch.level(), launchPos) ? loadedFallbackPos : launchPos;
                if (initialSpawnPos == null) {
                    return;
                }
                // Simulated extraction confirms an item is available without removing it. The real
                // extraction happens only after the missile is activated, so a failed spawn leaves
                // the item in the slot for the retry.
                ItemStack stack = handler.extractItem(0, 1, true);
                if (stack.m_41619_()) {
                    return;
                }

                // The missile tier comes from the launch request, not from the extracted item.
                MissileEntity missile = new MissileEntity(launch.level(), initialSpawnPos.f_82479_, initialSpawnPos.f_82480_, initialSpawnPos.f_82481_, launch.tier(), launchDirection);
                missile.setDamageOnlyWarhead(launch.damageOnlyWarhead());
                missile.setWarheadType(launch.warheadType());
                applyLaunchTarget(launch, missile);
                // Keeps the chunk at the spawn point loaded for 80 ticks so the new entity is not
                // unloaded straight away.
                holdLauncherChunk(launch.level(), BlockPos.m_274446_(initialSpawnPos), 80);
                // A failed activation returns with launched still false, so the entry is retried
                // and the item stays in the slot.
                if (!activateMissile(launch, missile, launchDirection, loadedFallbackPos, launchPos, launch.tier())) {
                    return;
                }
                handler.extractItem(0, 1, false);
                holdLauncherChunk(launch.level(), launch.launcherPos(), 80);

                // For tier 4 and a random value r scaled by 0.28, the pitch is 0.86 + 0.28r. Each
                // tier above 4 adds 0.01, so tier 10 adds 0.06. The result is then clamped to
                // 0.78–1.22.
                float pitch = 0.86F + launch.level().f_46441_.m_188501_() * 0.28F + (launch.tier() - 4) * 0.01F;
                playLaunchSound(launch.level(), initialSpawnPos, launch.tier(), Mth.m_14036_(pitch, 0.78F, 1.22F));
                launched[0] = true;
            });
            // If the item-handler capability is absent, the lambda never runs, and the launch
            // takes the same retry path as a failed spawn while keeping the silo open.
            if (launched[0]) {
                iterator.remove();
            } else if (launch.loadAttempts() > 0) {
                iterator.set(new ScheduledLaunch(launch.level(), launch.launcherPos(), launch.tier(), launch.targetId(), launch.targetPos(), launch.level().m_46467_() + 5L, launch.siloOpened(), launch.damageOnlyWarhead(), launch.warheadType(), launch.loadAttempts() - 1));
            } else {
                iterator.remove();
            }
        }
        // Tickets are checked after the queue, so holds renewed during this tick are already in
        // place before anything expires.
        releaseExpiredTickets(event.getServer());
    }

    /**
     * Fires a missile using only the saved launcher record, without touching the block entity or
     * its inventory. Tier and warhead type come from the record's cached missile, which is
     * consumed only after the missile is active.
     */
    private static boolean launchFromCachedRecord(ScheduledLaunch launch) {
        LauncherSavedData savedData = LauncherSavedData.get(launch.level());
        LauncherSavedData.LauncherRecord record = savedData.getLauncher(launch.level(), launch.launcherPos());
        // The launch being processed is excluded from the count, so the record must have a cached
        // missile for it beyond those needed by the other queued launches. With 3 entries queued
        // for this launcher, 2 are counted as others.
        int otherQueuedForLauncher = Math.max(0, countQueuedForLauncher(launch.level(), launch.launcherPos()) - 1);
        if (record == null || !record.hasCachedMissileAvailable(otherQueuedForLauncher)) {
            return false;
        }
        if (!isLaunchTargetStillValid(launch)) {
            return false;
        }
        Direction facing = record.facing();
        // A record with no stored world direction falls back to its facing as a unit vector.
        Vec3 recordWorldDirection = record.worldDirection() == null
                ? new Vec3(facing.m_122429_(), facing.m_122430_(), facing.m_122431_())
                : record.worldDirection();
        Vec3 fallbackCenter = VsCompat.isLikelyShipyardPosition(launch.level(), record.worldCenter()) ? null : record.worldCenter();
        Vec3 launchDirection = resolveCachedLaunchDirection(launch.level(), record, facing, recordWorldDirection);
        Vec3 launchPos = resolveLaunchMuzzle(launch.level(), record.pos(), facing, record.shipId(), fallbackCenter, launchDirection);
        Vec3 loadedFallbackPos = localMuzzle(record.pos(), facing, MISSILE_SPAWN_OFFSET);
        Vec3 initialSpawnPos = isInvalidLaunchPosition(launch.level(), launchPos) ? loadedFallbackPos : launchPos;
        if (initialSpawnPos == null) {
            return false;
        }

        MissileEntity missile = new MissileEntity(launch.level(), initialSpawnPos.f_82479_, initialSpawnPos.f_82480_, initialSpawnPos.f_82481_, record.cachedTier(), launchDirection);
        missile.setDamageOnlyWarhead(launch.damageOnlyWarhead());
        // Only the damage-only flag comes from the launch request. Tier and warhead type describe
        // the cached missile.
        missile.setWarheadType(MissileWarheadType.byId(record.cachedWarheadType()));
        applyLaunchTarget(launch, missile);
        holdLauncherChunk(launch.level(), BlockPos.m_274446_(initialSpawnPos), 80);
        if (!activateMissile(launch, missile, launchDirection, loadedFallbackPos, launchPos, record.cachedTier())) {
            return false;
        }
        // If the saved data yields no tier, the already-spawned missile is flagged as an expected
        // removal and discarded, and false is returned so the caller retries or drops the launch.
        int cachedTier = savedData.consumeCachedMissile(launch.level(), launch.launcherPos());
        if (cachedTier <= 0) {
            missile.markExpectedRemoval();
            missile.m_146870_();
            return false;
        }

        float pitch = 0.86F + launch.level().f_46441_.m_188501_() * 0.28F + (cachedTier - 4) * 0.01F;
        playLaunchSound(launch.level(), initialSpawnPos, cachedTier, Mth.m_14036_(pitch, 0.78F, 1.22F));
        return true;
    }

    /**
     * Returns true only for a ship-mounted record that has a spare cached missile and whose live
     * launcher cannot be used: its global centre is missing or still in shipyard space, its block
     * entity is not loaded, or its position is not entity-ticking.
     */
    private static boolean shouldLaunchFromCachedShipRecord(ScheduledLaunch launch, LauncherSavedData.LauncherRecord record) {
        if (launch == null || record == null || !isShipMountedRecord(launch.level(), record)) {
            return false;
        }
        int otherQueuedForLauncher = Math.max(0, countQueuedForLauncher(launch.level(), launch.launcherPos()) - 1);
        if (!record.hasCachedMissileAvailable(otherQueuedForLauncher)) {
            return false;
        }
        Vec3 liveShipCenter = VsCompat.getGlobalBlockCenter(launch.level(), record.pos(), record.shipId(), null);
        if (isInvalidLaunchPosition(launch.level(), liveShipCenter)) {
            return true;
        }
        var liveBlockEntity = ServerChunkSafety.getBlockEntityIfLoaded(launch.level(), record.pos());
        return !(liveBlockEntity instanceof LauncherBlockEntity) || !ServerChunkSafety.isEntityTicking(launch.level(), record.pos());
    }

    /**
     * A ship id of Long.MIN_VALUE means "no ship" throughout this code. A record also counts as
     * ship-mounted when its block centre or stored world centre lies in shipyard space.
     */
    private static boolean isShipMountedRecord(ServerLevel level, LauncherSavedData.LauncherRecord record) {
        return record != null && (record.shipId() != Long.MIN_VALUE
                || VsCompat.isLikelyShipyardPosition(level, Vec3.m_82512_(record.pos()))
                || VsCompat.isLikelyShipyardPosition(level, record.worldCenter()));
    }

    /**
     * Starts from the stored direction, scaled to unit length when it is not near zero, or
     * otherwise from the facing. A shipyard position with no known ship id returns that value
     * unchanged. Otherwise the facing is transformed into world space, and a null or near-zero
     * result falls back to the stored direction.
     */
    private static Vec3 resolveCachedLaunchDirection(ServerLevel level, LauncherSavedData.LauncherRecord record, Direction facing, Vec3 recordWorldDirection) {
        Vec3 fallback = recordWorldDirection != null && recordWorldDirection.m_82556_() > 1.0E-6D
                ? recordWorldDirection.m_82541_()
                : new Vec3(facing.m_122429_(), facing.m_122430_(), facing.m_122431_());
        if (record.shipId() == Long.MIN_VALUE && VsCompat.isLikelyShipyardPosition(level, Vec3.m_82512_(record.pos()))) {
            return fallback;
        }
        Vec3 transformed = VsCompat.localDirectionToWorldDirection(level, record.pos(), facing, record.shipId(), fallback);
        return transformed != null && transformed.m_82556_() > 1.0E-6D ? transformed.m_82541_() : fallback;
    }

    /**
     * A direction remembered by the block entity from an earlier launch wins over a fresh
     * transform of the facing.
     */
    private static Vec3 resolveLiveLaunchDirection(ServerLevel level, LauncherBlockEntity launcher, Direction facing, long shipId, Vec3 fallbackDirection) {
        Vec3 remembered = launcher.getLastLaunchDirectionWorld();
        if (remembered != null && remembered.m_82556_() > 1.0E-6D) {
            return remembered.m_82541_();
        }
        return VsCompat.localDirectionToWorldDirection(level, launcher.m_58899_(), facing, shipId, fallbackDirection);
    }

    /**
     * A remembered muzzle outside shipyard space is pushed 1.45 blocks along the direction on a
     * ship, or 0.85 blocks otherwise, before obstruction clearing. A missing or shipyard muzzle
     * falls through to the full resolution.
     */
    private static Vec3 resolveLiveLaunchMuzzle(ServerLevel level, LauncherBlockEntity launcher, Direction facing, long shipId, Vec3 fallbackCenter, Vec3 launchDirection) {
        Vec3 remembered = launcher.getLastLaunchMuzzleWorld();
        Vec3 direction = launchDirection != null && launchDirection.m_82556_() > 1.0E-6D
                ? launchDirection.m_82541_()
                : new Vec3(facing.m_122429_(), facing.m_122430_(), facing.m_122431_());
        if (!isInvalidLaunchPosition(level, remembered)) {
            double offset = shipId != Long.MIN_VALUE ? 1.45D : 0.85D;
            return keepShipLaunchVisualClear(level, remembered.m_82549_(direction.m_82490_(offset)), direction, shipId);
        }
        return resolveLaunchMuzzle(level, launcher.m_58899_(), facing, shipId, fallbackCenter, direction);
    }

    /**
     * Tries three sources in order: the block's live global centre, the stored world centre, and
     * the global transform of the local muzzle. The first two are pushed 2.0 blocks along the
     * direction on a ship or 1.15 off one. For example, a ground launcher centred at (10.5, 64.5,
     * 10.5) firing up gives (10.5, 65.65, 10.5).
     */
    private static Vec3 resolveLaunchMuzzle(ServerLevel level, BlockPos launcherPos, Direction facing, long shipId, Vec3 fallbackCenter, Vec3 launchDirection) {
        Vec3 direction = launchDirection != null && launchDirection.m_82556_() > 1.0E-6D
                ? launchDirection.m_82541_()
                : new Vec3(facing.m_122429_(), facing.m_122430_(), facing.m_122431_());
        // A fallback centre that itself lies in shipyard space is discarded, so it can never
        // become the spawn point.
        Vec3 safeFallbackCenter = fallbackCenter == null || VsCompat.isLikelyShipyardPosition(level, fallbackCenter) ? null : fallbackCenter;
        Vec3 worldCenter = VsCompat.getGlobalBlockCenter(level, launcherPos, shipId, safeFallbackCenter);
        if (isInvalidLaunchPosition(level, worldCenter) && safeFallbackCenter != null) {
            worldCenter = safeFallbackCenter;
        }
        if (!isInvalidLaunchPosition(level, worldCenter)) {
            double offset = shipId != Long.MIN_VALUE ? 2.0D : MISSILE_SPAWN_OFFSET;
            return keepShipLaunchVisualClear(level, worldCenter.m_82549_(direction.m_82490_(offset)), direction, shipId);
        }
        double offset = shipId != Long.MIN_VALUE ? 2.0D : MISSILE_SPAWN_OFFSET;
        Vec3 localMuzzle = localMuzzle(launcherPos, facing, offset);
        Vec3 fallbackMuzzle = safeFallbackCenter == null ? null : safeFallbackCenter.m_82549_(direction.m_82490_(offset));
        return keepShipLaunchVisualClear(level, VsCompat.getGlobalPosition(level, launcherPos, localMuzzle, shipId, fallbackMuzzle), direction, shipId);
    }

    /**
     * On a ship, steps forward 0.56 blocks at a time while the block at the candidate has a
     * non-empty collision shape. After at most six steps, which is 3.36 blocks, the last candidate
     * is returned. Positions off a ship, or invalid ones, are returned unchanged.
     */
    private static Vec3 keepShipLaunchVisualClear(ServerLevel level, Vec3 pos, Vec3 direction, long shipId) {
        if (shipId == Long.MIN_VALUE || isInvalidLaunchPosition(level, pos)) {
            return pos;
        }
        Vec3 dir = direction != null && direction.m_82556_() > 1.0E-6D ? direction.m_82541_() : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 candidate = pos;
        for (int i = 0; i < 6 && isLaunchVisualObstructed(level, candidate); i++) {
            candidate = candidate.m_82549_(dir.m_82490_(0.56D));
        }
        return candidate;
    }

    /**
     * A position in an unloaded chunk counts as clear, so this check never causes a chunk to load.
     */
    private static boolean isLaunchVisualObstructed(ServerLevel level, Vec3 pos) {
        if (pos == null) {
            return false;
        }
        BlockPos blockPos = BlockPos.m_274446_(pos);
        if (ServerChunkSafety.getLoadedChunk(level, blockPos.m_123341_(), blockPos.m_123343_()) == null) {
            return false;
        }
        return !ServerChunkSafety.getBlockStateIfLoaded(level, blockPos).m_60812_(level, blockPos).m_83281_();
    }

    /**
     * Tries to add the entity at its current spot, then at 0.95, 1.9 and 2.85 blocks further along
     * the direction, holding each chunk first. It then tries the loaded fallback if that lies more
     * than 0.01 blocks from the original spot. When the fallback succeeds, the pose is moved to
     * the desired position if that position is valid. If every try fails, the missile is flagged
     * as an expected removal and discarded.
     */
    private static boolean spawnMissile(ServerLevel level, MissileEntity missile, Vec3 launchDirection, Vec3 loadedFallbackPos, Vec3 desiredWorldPos) {
        if (level.m_7967_(missile)) {
            return true;
        }
        Vec3 base = missile.m_20182_();
        Vec3 direction = launchDirection != null && launchDirection.m_82556_() > 1.0E-6D ? launchDirection.m_82541_() : new Vec3(0.0D, 1.0D, 0.0D);
        for (int attempt = 1; attempt <= 3; attempt++) {
            Vec3 retryPos = base.m_82549_(direction.m_82490_(attempt * 0.95D));
            holdLauncherChunk(level, BlockPos.m_274446_(retryPos), 80);
            missile.m_6034_(retryPos.f_82479_, retryPos.f_82480_, retryPos.f_82481_);
            if (level.m_7967_(missile)) {
                return true;
            }
        }
        if (loadedFallbackPos != null && loadedFallbackPos.m_82557_(base) > 1.0E-4D) {
            holdLauncherChunk(level, BlockPos.m_274446_(loadedFallbackPos), 80);
            missile.resetLaunchPose(loadedFallbackPos, launchDirection);
            if (level.m_7967_(missile)) {
                if (!isInvalidLaunchPosition(level, desiredWorldPos)) {
                    missile.resetLaunchPose(desiredWorldPos, launchDirection);
                }
                return true;
            }
        }
        missile.markExpectedRemoval();
        missile.m_146870_();
        return false;
    }

    /**
     * When the entity cannot be spawned, the missile is handed to VirtualMissileManager at the
     * desired position, or else at the missile's last position. Its velocity is the unit direction
     * times 1.25. If neither position is valid, nothing is virtualized and false is returned.
     */
    private static boolean activateMissile(ScheduledLaunch launch, MissileEntity missile, Vec3 launchDirection, Vec3 loadedFallbackPos, Vec3 desiredWorldPos, int tier) {
        if (spawnMissile(launch.level(), missile, launchDirection, loadedFallbackPos, desiredWorldPos)) {
            return true;
        }
        Vec3 direction = launchDirection != null && launchDirection.m_82556_() > 1.0E-6D
                ? launchDirection.m_82541_()
                : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 launchPos = !isInvalidLaunchPosition(launch.level(), desiredWorldPos)
                ? desiredWorldPos
                : (!isInvalidLaunchPosition(launch.level(), missile.m_20182_()) ? missile.m_20182_() : null);
        if (launchPos == null) {
            return false;
        }
        return VirtualMissileManager.virtualize(launch.level(), missile, launch.targetId(), launch.targetPos(), launchPos, launchPos, direction.m_82490_(1.25D), tier, launch.damageOnlyWarhead(), launch.warheadType());
    }

    /**
     * Both null and shipyard-space positions count as unusable spawn points.
     */
    private static boolean isInvalidLaunchPosition(ServerLevel level, Vec3 pos) {
        return pos == null || VsCompat.isLikelyShipyardPosition(level, pos);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates over a copy of the keys because releaseTicket removes entries from the map.
        for (LauncherTicketKey key : new ArrayList<>(LAUNCHER_TICKETS.keySet())) {
            releaseTicket(event.getServer(), key);
        }
        // Clearing all static state means a server started later in the same process begins with
        // no leftover launches, tasks or tickets.
        LAUNCHER_TICKETS.clear();
        DEFERRED_TASKS.clear();
        QUEUE.clear();
    }

    private static void drainDeferredTasks() {
        // Walking backwards lets remove(i) run without shifting entries not yet visited. Tasks
        // added while running land past i and wait for a later tick.
        for (int i = DEFERRED_TASKS.size() - 1; i >= 0; i--) {
            DeferredTask task = DEFERRED_TASKS.get(i);
            if (task.level().m_46467_() < task.executeTick()) {
                continue;
            }
            // The task is removed before it runs, so one that throws is not retried. Runtime
            // exceptions are swallowed so that the remaining tasks still run.
            DEFERRED_TASKS.remove(i);
            try {
                task.action().run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void releaseExpiredTickets(MinecraftServer server) {
        if (server == null || LAUNCHER_TICKETS.isEmpty()) {
            return;
        }
        for (LauncherTicketKey key : new ArrayList<>(LAUNCHER_TICKETS.keySet())) {
            ServerLevel level = server.m_129880_(key.dimension());
            LauncherTicket ticket = LAUNCHER_TICKETS.get(key);
            // A ticket is released when its dimension is no longer available or its expiry tick
            // has been reached.
            if (level == null || ticket == null || level.m_46467_() >= ticket.expireTick()) {
                releaseTicket(server, key);
            }
        }
    }

    private static void releaseTicket(MinecraftServer server, LauncherTicketKey key) {
        // The map entry is removed first, so the ticket is forgotten even when the server or level
        // cannot be reached.
        LauncherTicket ticket = LAUNCHER_TICKETS.remove(key);
        if (server == null) {
            return;
        }
        ServerLevel level = server.m_129880_(key.dimension());
        if (level == null) {
            return;
        }
        ChunkPos chunk = new ChunkPos(key.chunkX(), key.chunkZ());
        // Removes the region ticket with the same arguments it was added with. The force-load is
        // cleared for both the ticking and non-ticking flags. If no ticket record exists, the
        // chunk's corner block is used as the owner.
        level.m_7726_().removeRegionTicket(TicketType.f_9445_, chunk, 2, chunk, true);
        BlockPos owner = ticket == null ? new BlockPos(key.chunkX() << 4, 0, key.chunkZ() << 4) : ticket.owner();
        ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, false, true);
        ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, false, false);
    }

    private static Vec3 localMuzzle(BlockPos pos, Direction facing) {
        return localMuzzle(pos, facing, 0.55D);
    }

    /**
     * Block centre plus an offset along the facing, in the block's own coordinates with no ship
     * transform. A null facing points up.
     */
    private static Vec3 localMuzzle(BlockPos pos, Direction facing, double offset) {
        Direction direction = facing == null ? Direction.UP : facing;
        return new Vec3(
                pos.m_123341_() + 0.5D + direction.m_122429_() * offset,
                pos.m_123342_() + 0.5D + direction.m_122430_() * offset,
                pos.m_123343_() + 0.5D + direction.m_122431_() * offset
        );
    }

    /**
     * Ready only when slot 0 holds a non-empty stack that the handler accepts. A launcher without
     * the capability is never ready.
     */
    private static boolean launcherHasMissileReady(LauncherBlockEntity launcher) {
        boolean[] ready = new boolean[]{false};
        launcher.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
            ItemStack stack = handler.getStackInSlot(0);
            ready[0] = !stack.m_41619_() && handler.isItemValid(0, stack);
        });
        return ready[0];
    }

    /**
     * A launch with no target id is valid only if it has a position. A living target must be
     * alive, not removed, and have health above zero, with no fallback to the position. A target
     * that is missing or not living falls back to whether a position exists.
     */
    private static boolean isLaunchTargetStillValid(ScheduledLaunch launch) {
        if (launch.targetId() == null) {
            return launch.targetPos() != null;
        }
        Entity entity = launch.level().m_8791_(launch.targetId());
        if (entity instanceof LivingEntity living) {
            return living.m_6084_() && !living.m_213877_() && living.m_21223_() > 0.0F;
        }
        return launch.targetPos() != null;
    }

    /**
     * The sabotage fallback is always set to the target position, even when that is null. The
     * entity target is used only while it is alive; otherwise the position is used if one exists.
     */
    private static void applyLaunchTarget(ScheduledLaunch launch, MissileEntity missile) {
        missile.setSabotageFallbackTarget(launch.targetPos());
        if (launch.targetId() != null && launch.level().m_8791_(launch.targetId()) instanceof LivingEntity living) {
            if (living.m_6084_() && !living.m_213877_() && living.m_21223_() > 0.0F) {
                missile.setTarget(launch.targetId());
                return;
            }
        }
        if (launch.targetPos() != null) {
            missile.setTargetPos(launch.targetPos());
        }
    }

    /**
     * Sends the sound packet to each player within 60 blocks, scaled by proximity p, which runs
     * from 1 at the source to 0 at the edge. For tier 4 at 30 blocks, p = 0.5, so volume is 0.72 +
     * 0.775 + 0.1 = 1.595 and pitch is the base pitch minus 0.025. Volume is clamped to 0.55–2.45
     * and pitch to 0.72–1.26.
     */
    private static void playLaunchSound(ServerLevel level, Vec3 launchPos, int tier, float basePitch) {
        for (ServerPlayer player : level.m_6907_()) {
            double distanceSqr = player.m_20275_(launchPos.f_82479_, launchPos.f_82480_, launchPos.f_82481_);
            if (distanceSqr > LAUNCH_SOUND_RADIUS_SQR) {
                continue;
            }
            double distance = Math.sqrt(distanceSqr);
            float proximity = 1.0F - Mth.m_14036_((float) (distance / LAUNCH_SOUND_RADIUS), 0.0F, 1.0F);
            float volume = Mth.m_14036_(0.72F + proximity * 1.55F + tier * 0.025F, 0.55F, 2.45F);
            float pitch = Mth.m_14036_(basePitch - (1.0F - proximity) * 0.10F + proximity * 0.05F, 0.72F, 1.26F);
            player.f_8906_.m_9829_(new ClientboundSoundPacket(
                    BuiltInRegistries.f_256894_.m_263177_(ModSounds.MISSILE_LAUNCH.get()),
                    SoundSource.BLOCKS,
                    launchPos.f_82479_,
                    launchPos.f_82480_,
                    launchPos.f_82481_,
                    volume,
                    pitch,
                    level.f_46441_.m_188505_()
            ));
        }
    }

    /**
     * Immutable queue entry. A stage change or retry replaces it with a new entry. siloOpened
     * marks the second stage, and loadAttempts is the number of retries left.
     */
    private record ScheduledLaunch(ServerLevel level, BlockPos launcherPos, int tier, UUID targetId, Vec3 targetPos, long executeTick, boolean siloOpened, boolean damageOnlyWarhead, MissileWarheadType warheadType, int loadAttempts) {
    }

    /**
     * Identifies a battery by the dimension id string, network id and battery number.
     */
    private record BatteryKey(String dimension, String networkId, int batteryId) {
    }

    private record DeferredTask(ServerLevel level, long executeTick, Runnable action) {
    }

    /**
     * Mutable expiry for a chunk hold, together with the owner position used when the force-load
     * is undone.
     */
    private static final class LauncherTicket {
        private long expireTick;
        private final BlockPos owner;

        private LauncherTicket(long expireTick, BlockPos owner) {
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
         * Keeps the later of the two expiries, so an extension can never shorten a hold.
         */
        private void extend(long expireTick) {
            this.expireTick = Math.max(this.expireTick, expireTick);
        }
    }

    private record LauncherTicketKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
    }

}
