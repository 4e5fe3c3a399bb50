/*
 * Queues missile launches and fires them on the server tick once each launch's execute tick
 * arrives. A due launch first opens the silo, then spawns a MissileEntity from the launcher's item
 * slot 18 ticks later; if the launcher block entity isn't loaded, it fires from the cached record
 * in LauncherSavedData instead. While a launch is pending, the launcher's chunk is held loaded by
 * a region ticket plus a Forge forced chunk, tracked in LAUNCHER_TICKETS and released once its
 * expire tick passes. All state sits in static collections shared by every level and cleared when
 * the server stops.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.block.LauncherBlock;
import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class LaunchScheduler {
    /**
     * Players farther than this many blocks get no launch sound; the squared form lets the range
     * check skip a square root.
     */
    private static final double LAUNCH_SOUND_RADIUS = 60.0;
    private static final double LAUNCH_SOUND_RADIUS_SQR = LAUNCH_SOUND_RADIUS * LAUNCH_SOUND_RADIUS;
    /**
     * Retry budget for launches that can't fire yet; each retry waits 5 ticks, so 24 attempts give
     * about 120 ticks.
     */
    private static final int DEFAULT_LOAD_ATTEMPTS = 24;
    /**
     * Base hold length in ticks; holdLauncherChunk clamps every requested length to 40..600.
     */
    private static final int LAUNCHER_CHUNK_HOLD_TICKS = 140;
    /**
     * Pending launches for all levels. Entries are immutable records, so rescheduling replaces an
     * entry through iterator.set. Nothing here is synchronized, so it is only touched from the
     * server thread.
     */
    private static final List<ScheduledLaunch> QUEUE = new ArrayList<>();
    private static final List<DeferredTask> DEFERRED_TASKS = new ArrayList<>();
    /**
     * Round-robin cursor per dimension, network and battery, read and advanced by
     * reserveLauncherOffset.
     */
    private static final Map<BatteryKey, Integer> NEXT_LAUNCHER_INDEX = new HashMap<>();
    /**
     * One entry per dimension and chunk, so launchers sharing a chunk share one ticket, and the
     * first caller's position is kept as owner.
     */
    private static final Map<LauncherTicketKey, LauncherTicket> LAUNCHER_TICKETS = new HashMap<>();
    /**
     * Same as the full overload with damageOnlyWarhead set to false.
     */
    public static void schedule(ServerLevel level, BlockPos launcherPos, int tier, UUID targetId, Vec3 targetPos, long executeTick) {
        schedule(level, launcherPos, tier, targetId, targetPos, executeTick, false);
    }

    public static void schedule(ServerLevel level, BlockPos launcherPos, int tier, UUID targetId, Vec3 targetPos, long executeTick, boolean damageOnlyWarhead) {
        // The hold covers the wait plus 140 ticks: now 1000 and executeTick 1100 give 240. A past
        // executeTick still gets at least 140, and anything over 600 is clamped later.
        holdLauncherChunk(level, launcherPos, (int) Math.max((long) LAUNCHER_CHUNK_HOLD_TICKS, executeTick - level.m_46467_() + LAUNCHER_CHUNK_HOLD_TICKS));
        QUEUE.add(new ScheduledLaunch(level, launcherPos.m_7949_(), tier, targetId, targetPos,
                executeTick, false, damageOnlyWarhead, DEFAULT_LOAD_ATTEMPTS));
    }

    /**
     * Drops every queued launch for this level whatever its launcher; chunk tickets are left to
     * expire on their own.
     */
    public static void abortQueued(ServerLevel level) {
        QUEUE.removeIf(launch -> launch.level() == level);
    }

    /**
     * Runs the task on a later server tick, never the same one: a delay of 0 or less becomes 1. A
     * null level or task is ignored.
     */
    public static void defer(ServerLevel level, long delayTicks, Runnable task) {
        if (level == null || task == null) {
            return;
        }
        DEFERRED_TASKS.add(new DeferredTask(level, level.m_46467_() + Math.max(1L, delayTicks), task));
    }

    /**
     * Returns false only for null arguments. An existing ticket for the chunk is only extended,
     * never shortened. Otherwise the chunk gets a radius-2 region ticket, a ticking Forge forced
     * chunk and an immediate load request.
     */
    public static boolean holdLauncherChunk(ServerLevel level, BlockPos launcherPos, int ticks) {
        if (level == null || launcherPos == null) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(launcherPos);
        LauncherTicketKey key = new LauncherTicketKey(level.m_46472_(), chunk.f_45578_, chunk.f_45579_);
        // Requested length is clamped: 1000 ticks becomes 600, and 10 becomes 40.
        long expireTick = level.m_46467_() + Mth.m_14045_(ticks, 40, 600);
        LauncherTicket existing = LAUNCHER_TICKETS.get(key);
        if (existing != null) {
            existing.extend(expireTick);
            return true;
        }
        level.m_7726_().addRegionTicket(TicketType.f_9445_, chunk, 2, chunk, true);
        ForgeChunkManager.forceChunk(level, "guidedmissiles", launcherPos.m_7949_(), chunk.f_45578_, chunk.f_45579_, true, true);
        // The final flag asks the chunk source to load the chunk now rather than wait for the
        // tickets to take effect.
        level.m_7726_().m_7587_(chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62326_, true);
        LAUNCHER_TICKETS.put(key, new LauncherTicket(expireTick, launcherPos.m_7949_()));
        return true;
    }

    public static boolean hasQueuedLaunchForTarget(ServerLevel level, UUID targetId) {
        // Only launches aimed at an entity can match; position-only launches have a null targetId.
        return targetId != null && QUEUE.stream().anyMatch(launch -> launch.level() == level && targetId.equals(launch.targetId()));
    }

    public static int countQueuedForLauncher(ServerLevel level, BlockPos launcherPos) {
        if (launcherPos == null) {
            return 0;
        }
        // Counts launches in every phase, including those whose silo is already open.
        return (int) QUEUE.stream().filter(launch -> launch.level() == level && launch.launcherPos().equals(launcherPos)).count();
    }

    /**
     * Hands out launcher indices round-robin: with 3 launchers, calls return 0, 1, 2, 0. floorMod
     * handles a stored index left from a larger count: stored 5 with count 3 returns 2 and stores
     * 0. A single launcher returns 0 without touching the map, and a null networkId shares its key
     * with "".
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
        // The event fires in both START and END phases; acting only on END runs this once per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Deferred tasks due this tick run before any launch is processed.
        drainDeferredTasks();

        ListIterator<ScheduledLaunch> iterator = QUEUE.listIterator();
        while (iterator.hasNext()) {
            ScheduledLaunch launch = iterator.next();
            // Compared with the launch's own level time, since levels are ticked from one shared
            // queue.
            if (launch.level().m_46467_() < launch.executeTick()) {
                continue;
            }
            // A dead or missing target drops the launch before any missile is consumed.
            if (!isLaunchTargetStillValid(launch)) {
                iterator.remove();
                continue;
            }
            holdLauncherChunk(launch.level(), launch.launcherPos(), LAUNCHER_CHUNK_HOLD_TICKS);

            // Only read the block entity if its chunk is loaded; otherwise fall back to the saved record.
            BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(launch.level(), launch.launcherPos());
            if (!(blockEntity instanceof LauncherBlockEntity launcher)) {
                // Block entity not readable, so the saved record is tried as a fallback.
                if (launchFromCachedRecord(launch)) {
                    iterator.remove();
                    continue;
                }
                // Retry in 5 ticks with one fewer attempt; once attempts reach 0 the launch is
                // dropped.
                if (launch.loadAttempts() > 0) {
                    iterator.set(new ScheduledLaunch(launch.level(), launch.launcherPos(), launch.tier(),
                            launch.targetId(), launch.targetPos(), launch.level().m_46467_() + 5L,
                            launch.siloOpened(), launch.damageOnlyWarhead(), launch.loadAttempts() - 1));
                    continue;
                }
                iterator.remove();
                continue;
            }
            // Phase one: an empty launcher drops the launch, otherwise the silo starts opening and
            // the launch returns 18 ticks later with siloOpened set and a fresh retry budget.
            if (!launch.siloOpened()) {
                if (!launcherHasMissileReady(launcher)) {
                    iterator.remove();
                    continue;
                }
                launcher.beginLaunchSequence();
                iterator.set(new ScheduledLaunch(launch.level(), launch.launcherPos(), launch.tier(), launch.targetId(),
                        launch.targetPos(), launch.level().m_46467_() + 18L, true, launch.damageOnlyWarhead(),
                        DEFAULT_LOAD_ATTEMPTS));
                continue;
            }
            // Both checks are repeated because 18 ticks have passed since the silo opened.
            if (!isLaunchTargetStillValid(launch) || !launcherHasMissileReady(launcher)) {
                iterator.remove();
                continue;
            }

            // Report whether the launch actually went out; if not, reschedule a few ticks
            // out until the retries run out, then drop it.
            boolean[] launched = {false};
            // A lambda can't assign a local, so the one-element array carries the result out. With
            // no item-handler capability, launched stays false and the retry path runs.
            launcher.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                // A block state without FACING fires straight up.
                Direction facing = launcher.m_58900_().m_61138_(LauncherBlock.FACING)
                        ? launcher.m_58900_().m_61143_(LauncherBlock.FACING)
                        : Direction.UP;
                LauncherSavedData.LauncherRecord record = LauncherSavedData.get(launch.level())
                        .getLauncher(launch.level(), launcher.m_58899_());
                // Long.MIN_VALUE means no ship at the live position; the recorded ship id is used
                // instead when it has one.
                long shipId = VsCompat.shipIdAt(launch.level(), launcher.m_58899_());
                if (shipId == Long.MIN_VALUE && record != null && record.shipId() != Long.MIN_VALUE) {
                    shipId = record.shipId();
                }
                // The record's world center is used as a fallback only when it is not a shipyard
                // position.
                Vec3 fallbackCenter = record == null || VsCompat.isLikelyShipyardPosition(launch.level(), record.worldCenter())
                        ? null
                        : record.worldCenter();
                Vec3 fallbackDirection = record == null ? null : record.worldDirection();
                Vec3 localMuzzle = localMuzzle(launcher.m_58899_(), facing);
                Vec3 worldDirectionFallback = fallbackDirection == null
                        ? new Vec3(facing.m_122429_(), facing.m_122430_(), facing.m_122431_())
                        : fallbackDirection;
                // Fallback muzzle sits 0.55 blocks along the firing direction from the center, the
                // same offset localMuzzle uses.
                Vec3 fallbackMuzzle = fallbackCenter == null ? null : fallbackCenter.m_82549_(worldDirectionFallback.m_82490_(0.55));
                Vec3 launchPos = VsCompat.toWorld(launch.level(), localMuzzle, shipId, fallbackMuzzle);
                // Returning before extraction keeps the missile in the slot and sends the launch
                // to the retry path.
                if (isInvalidLaunchPosition(launch.level(), launchPos)) {
                    return;
                }
                Vec3 launchDirection = VsCompat.localDirectionToWorldDirection(
                        launch.level(), launcher.m_58899_(), facing, shipId, fallbackDirection);
                // A real extraction; an empty result means the slot emptied after the readiness
                // check.
                ItemStack stack = handler.extractItem(0, 1, false);
                if (stack.m_41619_()) {
                    return;
                }
                MissileEntity missile = new MissileEntity(launch.level(), launchPos.f_82479_, launchPos.f_82480_, launchPos.f_82481_, launch.tier(), launchDirection);
                missile.setDamageOnlyWarhead(launch.damageOnlyWarhead());
                // An entity target takes precedence; targetPos is used only when targetId is null.
                if (launch.targetId() != null) missile.setTarget(launch.targetId());
                else if (launch.targetPos() != null) missile.setTargetPos(launch.targetPos());
                launch.level().m_7967_(missile);
                // Holds the chunk 80 more ticks after the missile leaves.
                holdLauncherChunk(launch.level(), launch.launcherPos(), 80);
                // Tier 4 with a random value of 0.5 gives 0.86 + 0.14 = 1.00; each tier above 4
                // adds 0.01, then the result is clamped to 0.78..1.22.
                float pitch = 0.86F + launch.level().f_46441_.m_188501_() * 0.28F + (launch.tier() - 4) * 0.01F;
                playLaunchSound(launch.level(), launchPos, launch.tier(), Mth.m_14036_(pitch, 0.78F, 1.22F));
                launched[0] = true;
            });
            if (launched[0]) {
                iterator.remove();
            } else if (launch.loadAttempts() > 0) {
                iterator.set(new ScheduledLaunch(launch.level(), launch.launcherPos(), launch.tier(), launch.targetId(),
                        launch.targetPos(), launch.level().m_46467_() + 5L, launch.siloOpened(),
                        launch.damageOnlyWarhead(), launch.loadAttempts() - 1));
            } else {
                iterator.remove();
            }
        }
        // Runs after the queue so tickets just extended this tick are not released.
        releaseExpiredTickets(event.getServer());
    }

    /**
     * Fires from saved data when the block entity isn't loaded. The queue count includes this
     * launch, so 1 is subtracted: 3 queued means 2 others, which the record must have enough
     * cached missiles for. The cached missile is consumed only after the position is validated,
     * and its tier replaces launch.tier.
     */
    private static boolean launchFromCachedRecord(ScheduledLaunch launch) {
        LauncherSavedData savedData = LauncherSavedData.get(launch.level());
        LauncherSavedData.LauncherRecord record = savedData.getLauncher(launch.level(), launch.launcherPos());
        int otherQueuedForLauncher = Math.max(0, countQueuedForLauncher(launch.level(), launch.launcherPos()) - 1);
        if (record == null || !record.hasCachedMissileAvailable(otherQueuedForLauncher)) {
            return false;
        }
        if (!isLaunchTargetStillValid(launch)) {
            return false;
        }

        // Muzzle is derived from the record the same way localMuzzle does it for a live launcher.
        Direction facing = record.facing();
        Vec3 localMuzzle = new Vec3(
                record.pos().m_123341_() + 0.5 + facing.m_122429_() * 0.55,
                record.pos().m_123342_() + 0.5 + facing.m_122430_() * 0.55,
                record.pos().m_123343_() + 0.5 + facing.m_122431_() * 0.55
        );
        Vec3 recordWorldDirection = record.worldDirection() == null
                ? new Vec3(facing.m_122429_(), facing.m_122430_(), facing.m_122431_())
                : record.worldDirection();
        Vec3 fallbackCenter = VsCompat.isLikelyShipyardPosition(launch.level(), record.worldCenter())
                ? null
                : record.worldCenter();
        Vec3 fallbackMuzzle = fallbackCenter == null ? null : fallbackCenter.m_82549_(recordWorldDirection.m_82490_(0.55));
        Vec3 launchPos = VsCompat.toWorld(launch.level(), localMuzzle, record.shipId(), fallbackMuzzle);
        if (isInvalidLaunchPosition(launch.level(), launchPos)) {
            return false;
        }
        int cachedTier = savedData.consumeCachedMissile(launch.level(), launch.launcherPos());
        // A tier of 0 or less means no cached missile could be consumed.
        if (cachedTier <= 0) {
            return false;
        }
        Vec3 launchDirection = VsCompat.localDirectionToWorldDirection(
                launch.level(), record.pos(), facing, record.shipId(), record.worldDirection());
        MissileEntity missile = new MissileEntity(launch.level(), launchPos.f_82479_, launchPos.f_82480_, launchPos.f_82481_, cachedTier, launchDirection);
        missile.setDamageOnlyWarhead(launch.damageOnlyWarhead());
        if (launch.targetId() != null) missile.setTarget(launch.targetId());
        else if (launch.targetPos() != null) missile.setTargetPos(launch.targetPos());
        launch.level().m_7967_(missile);
        float pitch = 0.86F + launch.level().f_46441_.m_188501_() * 0.28F + (cachedTier - 4) * 0.01F;
        playLaunchSound(launch.level(), launchPos, cachedTier, Mth.m_14036_(pitch, 0.78F, 1.22F));
        return true;
    }

    private static boolean isInvalidLaunchPosition(ServerLevel level, Vec3 pos) {
        // Null means no world position could be resolved; shipyard positions are rejected too.
        return pos == null || VsCompat.isLikelyShipyardPosition(level, pos);
    }

    /**
     * Releases every ticket so no forced chunks outlive the server, then clears all pending
     * launches and tasks, which are discarded.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (LauncherTicketKey key : new ArrayList<>(LAUNCHER_TICKETS.keySet())) {
            releaseTicket(event.getServer(), key);
        }
        LAUNCHER_TICKETS.clear();
        DEFERRED_TASKS.clear();
        QUEUE.clear();
    }

    private static void drainDeferredTasks() {
        // Walking backwards lets remove(i) run without shifting entries not yet visited; tasks
        // added by a running task go to the end and wait for the next tick.
        for (int i = DEFERRED_TASKS.size() - 1; i >= 0; i--) {
            DeferredTask task = DEFERRED_TASKS.get(i);
            if (task.level().m_46467_() < task.executeTick()) {
                continue;
            }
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
        // Keys are copied because releaseTicket removes from the map. A ticket goes once its level
        // is gone or its expire tick is reached.
        for (LauncherTicketKey key : new ArrayList<>(LAUNCHER_TICKETS.keySet())) {
            ServerLevel level = server.m_129880_(key.dimension());
            LauncherTicket ticket = LAUNCHER_TICKETS.get(key);
            if (level != null && ticket != null && level.m_46467_() < ticket.expireTick()) {
                continue;
            }
            releaseTicket(server, key);
        }
    }

    private static void releaseTicket(MinecraftServer server, LauncherTicketKey key) {
        // The entry is removed first, so map state clears even when the level is unavailable.
        LauncherTicket ticket = LAUNCHER_TICKETS.remove(key);
        if (server == null) {
            return;
        }
        ServerLevel level = server.m_129880_(key.dimension());
        if (level == null) {
            return;
        }
        ChunkPos chunk = new ChunkPos(key.chunkX(), key.chunkZ());
        level.m_7726_().removeRegionTicket(TicketType.f_9445_, chunk, 2, chunk, true);
        // Without a ticket record, the chunk origin stands in as owner: chunk (3, -2) gives (48,
        // 0, -32).
        BlockPos owner = ticket == null ? new BlockPos(key.chunkX() << 4, 0, key.chunkZ() << 4) : ticket.owner();
        // Unforced with both ticking flags, covering either way the chunk might be forced.
        ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, false, true);
        ForgeChunkManager.forceChunk(level, "guidedmissiles", owner, chunk.f_45578_, chunk.f_45579_, false, false);
    }

    /**
     * Block center moved 0.55 along facing, just past the face: (10, 64, 10) facing up gives
     * (10.5, 65.05, 10.5). A null facing counts as up.
     */
    private static Vec3 localMuzzle(BlockPos pos, Direction facing) {
        Direction direction = facing == null ? Direction.UP : facing;
        return new Vec3(
                pos.m_123341_() + 0.5 + direction.m_122429_() * 0.55,
                pos.m_123342_() + 0.5 + direction.m_122430_() * 0.55,
                pos.m_123343_() + 0.5 + direction.m_122431_() * 0.55
        );
    }
    /**
     * Ready only when slot 0 is non-empty and the handler accepts that stack there; no capability
     * means not ready.
     */
    private static boolean launcherHasMissileReady(LauncherBlockEntity launcher) {
        boolean[] ready = {false};
        launcher.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
            ItemStack stack = handler.getStackInSlot(0);
            ready[0] = !stack.m_41619_() && handler.isItemValid(0, stack);
        });
        return ready[0];
    }

    /**
     * A position target is valid whenever non-null; an entity target must be a living entity in
     * this level that is alive, not removed and above 0 health. Both null is invalid.
     */
    private static boolean isLaunchTargetStillValid(ScheduledLaunch launch) {
        if (launch.targetId() == null) {
            return launch.targetPos() != null;
        }
        Entity entity = launch.level().m_8791_(launch.targetId());
        return entity instanceof LivingEntity living && living.m_6084_() && !living.m_213877_() && living.m_21223_() > 0.0F;
    }

    /**
     * Sent per player so volume and pitch follow distance. At 30 blocks proximity is 0.5, so tier
     * 4 gets volume 0.72 + 0.775 + 0.1 = 1.595 and pitch basePitch - 0.05 + 0.025. A player
     * exactly at 60 blocks still hears it with proximity 0.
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
            float pitch = Mth.m_14036_(basePitch - (1.0F - proximity) * 0.1F + proximity * 0.05F, 0.72F, 1.26F);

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
     * siloOpened marks the second phase, and loadAttempts is the retries left before the launch is
     * dropped.
     */
    private record ScheduledLaunch(ServerLevel level, BlockPos launcherPos, int tier, UUID targetId, Vec3 targetPos, long executeTick, boolean siloOpened, boolean damageOnlyWarhead, int loadAttempts) {
    }

    /**
     * The dimension is kept as its id string.
     */
    private record BatteryKey(String dimension, String networkId, int batteryId) {
    }

    private record DeferredTask(ServerLevel level, long executeTick, Runnable action) {
    }

    private record LauncherTicketKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
    }

    /**
     * Mutable so extend can move the expiry without replacing the map entry.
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

        private void extend(long expireTick) {
            // Keeps the later expiry, so a shorter hold never cuts an existing one.
            this.expireTick = Math.max(this.expireTick, expireTick);
        }
    }
}
