/*
 * Turns a client's launch request into missile launches scheduled on the server. The packet
 * carries an optional radar position, a network id, a list of target locks, the selected battery
 * ids and a damage-only flag, and the buffer constructor reads them in the order toBytes writes
 * them. handle checks that the sender may use the radar terminal, then resolveAndScheduleLaunches
 * gathers launchers with ammunition from live block entities, saved records and same-ship records.
 * It filters the targets, expands the launchers into ordered slots, and pairs slots with targets
 * for LaunchScheduler. When nothing can fire yet but unloaded launchers are being brought in, the
 * resolution defers itself and retries a bounded number of times.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.entity.MissileWarheadType;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
import com.dorrevio.guidedmissiles.registry.ModItems;
import com.dorrevio.guidedmissiles.server.LaunchScheduler;
import com.dorrevio.guidedmissiles.server.RemoteRadarChunkManager;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent from client to server to launch missiles at locked targets.
 * The server assigns one missile per valid target across the launchers of the
 * selected batteries, spacing launches inside a battery by the battery delay
 * divided by its launcher count.
 */
public class LaunchMissilePacket {

    /**
     * Either component may be null. An entity id is used while that entity is alive, and the
     * position is used otherwise, or when there is no id.
     */
    public record TargetLock(UUID targetId, Vec3 targetPos) {
    }

    /**
     * One entry per launcher that can fire. availableCount is already capped at the number of
     * requested targets, and expandLauncherSlots later repeats an entry once per missile it may
     * supply.
     */
    private record LauncherSelection(
            BlockPos pos,
            int batteryId,
            int tier,
            int availableCount,
            MissileWarheadType warheadType
    ) {}

    private final String networkId;
    private final List<TargetLock> targets;
    private final int[] batteryIds;
    private final BlockPos sourceRadarPos;
    /**
     * In handle this is ORed with the radar's own damage-only setting, so either the client or the
     * radar can force it on.
     */
    private final boolean damageOnlyWarhead;

    /**
     * Leaves the radar position null, and handle drops any packet that has no radar position, so a
     * packet built this way never launches anything.
     */
    public LaunchMissilePacket(String networkId, List<TargetLock> targets, int[] batteryIds) {
        this(null, networkId, targets, batteryIds, false);
    }

    public LaunchMissilePacket(BlockPos sourceRadarPos, String networkId, List<TargetLock> targets, int[] batteryIds) {
        this(sourceRadarPos, networkId, targets, batteryIds, false);
    }

    public LaunchMissilePacket(BlockPos sourceRadarPos, String networkId, List<TargetLock> targets, int[] batteryIds, boolean damageOnlyWarhead) {
        this.sourceRadarPos = sourceRadarPos == null ? null : sourceRadarPos.m_7949_();
        this.networkId = networkId;
        this.targets = targets;
        this.batteryIds = batteryIds;
        this.damageOnlyWarhead = damageOnlyWarhead;
    }

    /**
     * Fields must be read in exactly the order toBytes writes them: radar flag and position,
     * network id, target count, then per target an id flag and id and a position flag and three
     * doubles, then the battery id array and the damage flag.
     */
    public LaunchMissilePacket(FriendlyByteBuf buf) {
        this.sourceRadarPos = buf.readBoolean() ? buf.m_130135_() : null;
        this.networkId = buf.m_130277_();
        int targetCount = buf.m_130242_();
        this.targets = new ArrayList<>();
        for (int i = 0; i < targetCount; i++) {
            // A boolean presence flag comes before each optional value, so a null id or position
            // costs one byte on the wire.
            UUID targetId = buf.readBoolean() ? buf.m_130259_() : null;
            Vec3 targetPos = buf.readBoolean()
                    ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                    : null;
            this.targets.add(new TargetLock(targetId, targetPos));
        }
        this.batteryIds = buf.m_130100_();
        this.damageOnlyWarhead = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(sourceRadarPos != null);
        if (sourceRadarPos != null) {
            buf.m_130064_(sourceRadarPos);
        }
        buf.m_130070_(networkId);
        // The count is written before the entries so the reading constructor knows how many target
        // locks to loop over.
        buf.m_130130_(targets.size());
        for (TargetLock target : targets) {
            buf.writeBoolean(target.targetId() != null);
            if (target.targetId() != null) {
                buf.m_130077_(target.targetId());
            }
            buf.writeBoolean(target.targetPos() != null);
            if (target.targetPos() != null) {
                buf.writeDouble(target.targetPos().f_82479_);
                buf.writeDouble(target.targetPos().f_82480_);
                buf.writeDouble(target.targetPos().f_82481_);
            }
        }
        buf.m_130089_(batteryIds);
        buf.writeBoolean(damageOnlyWarhead);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work runs through the network context's enqueueWork, so the level and the block
        // entities are touched on the server thread rather than the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A missing sender, an empty target list or a missing radar position ends the request
            // silently, without scheduling anything.
            if (player == null || targets.isEmpty() || sourceRadarPos == null) return;

            ServerLevel serverLevel = player.m_284548_();
            boolean effectiveDamageOnlyWarhead = damageOnlyWarhead;
            if (sourceRadarPos != null) {
                // A loaded radar is checked directly. If its terminal is locked for this player,
                // nothing is launched.
                if (ServerChunkSafety.getBlockEntityIfLoaded(serverLevel, sourceRadarPos) instanceof RadarBlockEntity radar) {
                    if (!radar.isTerminalUnlockedFor(player)) {
                        return;
                    }
                    effectiveDamageOnlyWarhead = effectiveDamageOnlyWarhead || radar.isDamageOnlyWarhead();
                } else {
                    // Radar not loaded: check access against a radar rebuilt from its saved record
                    RadarSavedData.RadarRecord radarRecord = RadarSavedData.get(serverLevel).getRadar(serverLevel, sourceRadarPos);
                    // snapshotRadar rebuilds a detached radar from the saved record only so that
                    // the same unlock check and damage-only setting apply when the radar's chunk
                    // is not loaded.
                    RadarBlockEntity fallbackRadar = radarRecord == null ? null : snapshotRadar(serverLevel, radarRecord);
                    if (fallbackRadar == null || !fallbackRadar.isTerminalUnlockedFor(player)) {
                        return;
                    }
                    effectiveDamageOnlyWarhead = effectiveDamageOnlyWarhead || fallbackRadar.isDamageOnlyWarhead();
                }
                // Asks RemoteRadarChunkManager to hold the radar's chunk, with a duration argument
                // of 220, after access has been confirmed.
                RemoteRadarChunkManager.holdRadarChunk(serverLevel, sourceRadarPos, 220);
            }

            // Collecting into a set drops duplicate battery ids, so listing the same battery twice
            // selects it only once.
            Set<Integer> selectedBatteries = new HashSet<>();
            Arrays.stream(batteryIds).forEach(selectedBatteries::add);
            // The final argument, 4, is the number of deferred retries allowed while unloaded
            // launchers are still loading.
            resolveAndScheduleLaunches(serverLevel, sourceRadarPos, networkId, targets, selectedBatteries, effectiveDamageOnlyWarhead, 4);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Builds the candidate list in up to three passes (live launchers on the network, saved
     * records not seen live, then launchers on the radar's ship) and then assigns targets. It
     * reschedules itself through LaunchScheduler.defer, decrementing loadAttemptsRemaining each
     * time.
     */
    private static void resolveAndScheduleLaunches(ServerLevel serverLevel, BlockPos sourceRadarPos, String networkId, List<TargetLock> targets, Set<Integer> selectedBatteries, boolean effectiveDamageOnlyWarhead, int loadAttemptsRemaining) {
        List<LauncherSelection> launchersWithAmmo = new ArrayList<>();
        Set<BlockPos> liveLauncherPositions = new HashSet<>();
        boolean waitingForLauncherLoad = false;

        LauncherSavedData launcherData = LauncherSavedData.get(serverLevel);

        for (LauncherBlockEntity launcher : LauncherBlockEntity.collectLaunchers(serverLevel, networkId)) {
            // The saved record is read before refreshWorldSnapshot, so it still holds the cached
            // values from before this refresh and can serve as a fallback for ship-mounted
            // launchers.
            LauncherSavedData.LauncherRecord oldRecord = launcherData.getLauncher(serverLevel, launcher.m_58899_());
            launcher.refreshWorldSnapshot();
            LauncherSavedData.LauncherRecord liveRecord = launcher.createSnapshotRecord(serverLevel);
            // A launcher whose live battery is not selected is skipped without recording its
            // position, so the second pass may still pick up its saved record.
            if (liveRecord == null || !selectedBatteries.contains(liveRecord.batteryId())) {
                continue;
            }

            // Missiles already queued for this launcher are passed in as reserved, so ammunition
            // committed to earlier requests is not offered twice.
            int reserved = LaunchScheduler.countQueuedForLauncher(serverLevel, liveRecord.pos());
            int cachedAvailableCount = liveRecord.cachedMissilesAvailable(reserved);
            if (cachedAvailableCount > 0 && liveRecord.cachedTier() > 0) {
                launchersWithAmmo.add(new LauncherSelection(
                        liveRecord.pos(),
                        liveRecord.batteryId(),
                        liveRecord.cachedTier(),
                        Math.min(cachedAvailableCount, targets.size()),
                        MissileWarheadType.byId(liveRecord.cachedWarheadType())
                ));
                liveLauncherPositions.add(liveRecord.pos());
                continue;
            }

            // When the live snapshot shows no usable ammunition but the launcher's previous record
            // is ship-mounted and had some, that earlier cached record is used instead.
            if (oldRecord != null && selectedBatteries.contains(oldRecord.batteryId()) && isShipMountedRecord(serverLevel, oldRecord)) {
                int oldCachedAvailableCount = oldRecord.cachedMissilesAvailable(reserved);
                if (oldCachedAvailableCount > 0 && oldRecord.cachedTier() > 0) {
                    launchersWithAmmo.add(new LauncherSelection(
                            oldRecord.pos(),
                            oldRecord.batteryId(),
                            oldRecord.cachedTier(),
                            Math.min(oldCachedAvailableCount, targets.size()),
                            MissileWarheadType.byId(oldRecord.cachedWarheadType())
                    ));
                    liveLauncherPositions.add(oldRecord.pos());
                    continue;
                }
            }

            // The position is recorded even when the launcher cannot fire, so the second pass does
            // not re-add it from its saved record.
            liveLauncherPositions.add(liveRecord.pos());
        }

        // Second pass: saved records on this network for the selected batteries that the live scan
        // did not already cover.
        for (LauncherSavedData.LauncherRecord record : launcherData.getLaunchers(serverLevel, networkId)) {
            if (!selectedBatteries.contains(record.batteryId())) continue;
            if (liveLauncherPositions.contains(record.pos())) continue;
            int reserved = LaunchScheduler.countQueuedForLauncher(serverLevel, record.pos());
            int cachedAvailableCount = record.cachedMissilesAvailable(reserved);
            boolean shipMounted = isShipMountedRecord(serverLevel, record);
            // A ship-mounted record with cached ammunition is accepted straight away, without
            // holding or reading its chunk.
            if (shipMounted && cachedAvailableCount > 0 && record.cachedTier() > 0) {
                launchersWithAmmo.add(new LauncherSelection(
                        record.pos(),
                        record.batteryId(),
                        record.cachedTier(),
                        Math.min(cachedAvailableCount, targets.size()),
                        MissileWarheadType.byId(record.cachedWarheadType())
                ));
                continue;
            }
            // Holds the launcher's chunk through LaunchScheduler, with a duration argument of 180,
            // so that a later retry can read the live inventory.
            LaunchScheduler.holdLauncherChunk(serverLevel, record.pos(), 180);

            BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(serverLevel, record.pos());
            // When no block entity is available, positive cached counts are trusted. Otherwise the
            // request is marked as waiting for this launcher to load, which is what allows the
            // deferred retry.
            if (blockEntity == null) {
                if (cachedAvailableCount > 0 && record.cachedTier() > 0) {
                    launchersWithAmmo.add(new LauncherSelection(
                            record.pos(),
                            record.batteryId(),
                            record.cachedTier(),
                            Math.min(cachedAvailableCount, targets.size()),
                            MissileWarheadType.byId(record.cachedWarheadType())
                    ));
                } else {
                    waitingForLauncherLoad = true;
                }
                continue;
            }

            // A one-element array, because the capability lambda cannot assign to a local
            // variable.
            final boolean[] addedFromLiveInventory = {false};
            blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                ItemStack stack = handler.getStackInSlot(0);
                // An empty or invalid slot counts as zero, and Math.max stops a negative count
                // when more missiles are queued than the stack holds. For example, 8 missiles with
                // 3 queued gives 5, which is then capped at the target count.
                int availableCount = stack.m_41619_() || !handler.isItemValid(0, stack)
                        ? 0
                        : Math.max(0, stack.m_41613_() - reserved);
                if (availableCount > 0) {
                    launchersWithAmmo.add(new LauncherSelection(
                            record.pos(),
                            record.batteryId(),
                            resolveTier(stack),
                            Math.min(availableCount, targets.size()),
                            resolveWarheadType(stack)
                    ));
                    addedFromLiveInventory[0] = true;
                }
            });
            // When the live inventory added nothing, a ship-mounted launcher still falls back to
            // its cached record.
            if (!addedFromLiveInventory[0] && shipMounted && cachedAvailableCount > 0 && record.cachedTier() > 0) {
                launchersWithAmmo.add(new LauncherSelection(
                        record.pos(),
                        record.batteryId(),
                        record.cachedTier(),
                        Math.min(cachedAvailableCount, targets.size()),
                        MissileWarheadType.byId(record.cachedWarheadType())
                ));
            }
        }

        // Third pass, only when nothing was found on the network: launchers that share the radar's
        // ship or lie in the shipyard area near it.
        if (launchersWithAmmo.isEmpty()) {
            if (sourceRadarPos != null) {
                RadarSavedData.RadarRecord radarRecord = RadarSavedData.get(serverLevel).getRadar(serverLevel, sourceRadarPos);
                // The ship id stored in the radar's saved record is preferred, and VsCompat is
                // asked directly only when no record exists.
                long radarShipId = radarRecord == null
                        ? VsCompat.shipIdAt(serverLevel, sourceRadarPos)
                        : radarRecord.shipId();
                addSameShipLaunchers(serverLevel, sourceRadarPos, radarShipId, selectedBatteries, targets.size(), launchersWithAmmo, liveLauncherPositions);
            }
        }

        if (launchersWithAmmo.isEmpty()) {
            // Retry a few times while unloaded launchers are being brought in
            if (waitingForLauncherLoad && loadAttemptsRemaining > 0) {
                // The lists are copied into immutable collections so the deferred run works on
                // fixed inputs. Starting from 4, a request can run up to five times in total: the
                // first attempt plus deferred retries with 3, 2, 1 and 0 attempts remaining.
                List<TargetLock> retryTargets = List.copyOf(targets);
                Set<Integer> retryBatteries = Set.copyOf(selectedBatteries);
                LaunchScheduler.defer(serverLevel, 5L, () -> resolveAndScheduleLaunches(
                        serverLevel,
                        sourceRadarPos,
                        networkId,
                        retryTargets,
                        retryBatteries,
                        effectiveDamageOnlyWarhead,
                        loadAttemptsRemaining - 1
                ));
            }
            return;
        }

        List<TargetLock> validTargets = new ArrayList<>();
        Set<UUID> seenTargets = new HashSet<>();
        // The first lock seen for an entity id wins. Later duplicates are skipped even if that
        // first lock is then dropped.
        for (TargetLock targetLock : targets) {
            if (targetLock.targetId() != null) {
                if (!seenTargets.add(targetLock.targetId())) {
                    continue;
                }
                Entity raw = serverLevel.m_8791_(targetLock.targetId());
                if (raw instanceof LivingEntity living && isActiveTarget(living)) {
                    // A live target that already has a tracking missile or a queued launch is
                    // dropped entirely, not turned into a position strike, so no target gets a
                    // second missile from a repeated request.
                    if (!MissileEntity.hasActiveMissileTracking(targetLock.targetId())
                            && !LaunchScheduler.hasQueuedLaunchForTarget(serverLevel, targetLock.targetId())) {
                        validTargets.add(targetLock);
                    }
                } else if (targetLock.targetPos() != null) {
                    validTargets.add(new TargetLock(null, resolveSurfaceTarget(serverLevel, targetLock.targetPos())));
                }
            } else if (targetLock.targetPos() != null) {
                validTargets.add(new TargetLock(null, resolveSurfaceTarget(serverLevel, targetLock.targetPos())));
            }
        }

        if (validTargets.isEmpty()) {
            return;
        }

        List<LauncherSelection> launchSlots = expandLauncherSlots(serverLevel, networkId, launchersWithAmmo, validTargets.size());
        if (launchSlots.isEmpty()) {
            return;
        }

        long now = serverLevel.m_46467_();
        Map<Integer, Integer> batteryFireCounts = new HashMap<>();
        // Targets beyond the number of slots stay unassigned, and extra slots are ignored.
        int launchCount = Math.min(validTargets.size(), launchSlots.size());
        for (int i = 0; i < launchCount; i++) {
            TargetLock target = validTargets.get(i);
            LauncherSelection launcher = launchSlots.get(i);
            // The index counts missiles per battery across all rounds, so the nth missile from a
            // battery fires n-1 spacings after now.
            int indexInBattery = batteryFireCounts.merge(launcher.batteryId(), 1, Integer::sum) - 1;
            int launchersInBattery = countLaunchersInBattery(launchersWithAmmo, launcher.batteryId());
            int batteryDelayTicks = LauncherSavedData.get(serverLevel).getBatteryLaunchDelay(serverLevel, networkId, launcher.batteryId());
            // For example, a battery delay of 20 ticks with 4 launchers gives a spacing of 5, so
            // that battery's third missile is scheduled at now plus 10.
            long launchSpacingTicks = launchSpacingTicks(batteryDelayTicks, launchersInBattery);
            long launchAt = now + ((long) indexInBattery * launchSpacingTicks);
            LaunchScheduler.schedule(
                    serverLevel,
                    launcher.pos(),
                    launcher.tier(),
                    target.targetId(),
                    target.targetPos(),
                    launchAt,
                    effectiveDamageOnlyWarhead,
                    launcher.warheadType()
            );
        }
    }

    /**
     * Searches launchers of every network, not just the packet's network, but only those tied to
     * the radar by ship id or by the shipyard area. Long.MIN_VALUE marks "no ship", and in that
     * case a radar outside the shipyard ends the search at once.
     */
    private static void addSameShipLaunchers(ServerLevel serverLevel, BlockPos sourceRadarPos, long radarShipId, Set<Integer> selectedBatteries, int targetCount, List<LauncherSelection> launchersWithAmmo, Set<BlockPos> liveLauncherPositions) {
        if (radarShipId == Long.MIN_VALUE && !isShipyardBlock(serverLevel, sourceRadarPos)) {
            return;
        }
        for (LauncherBlockEntity launcher : LauncherBlockEntity.collectLaunchers(serverLevel)) {
            LauncherSavedData.LauncherRecord liveRecord = launcher.createSnapshotRecord(serverLevel);
            if (liveRecord == null
                    || !selectedBatteries.contains(liveRecord.batteryId())
                    || !isSameShipOrShipyardArea(serverLevel, sourceRadarPos, radarShipId, liveRecord)) {
                continue;
            }
            // The position is recorded before the ammunition check, so the saved-record loop below
            // skips every live launcher that matched, including those without ammunition.
            liveLauncherPositions.add(liveRecord.pos());
            int reserved = LaunchScheduler.countQueuedForLauncher(serverLevel, liveRecord.pos());
            int cachedAvailableCount = liveRecord.cachedMissilesAvailable(reserved);
            if (cachedAvailableCount > 0 && liveRecord.cachedTier() > 0) {
                launchersWithAmmo.add(new LauncherSelection(
                        liveRecord.pos(),
                        liveRecord.batteryId(),
                        liveRecord.cachedTier(),
                        Math.min(cachedAvailableCount, targetCount),
                        MissileWarheadType.byId(liveRecord.cachedWarheadType())
                ));
            }
        }
        LauncherSavedData saved = LauncherSavedData.get(serverLevel);
        for (LauncherSavedData.LauncherRecord record : saved.getLaunchers(serverLevel)) {
            if (liveLauncherPositions.contains(record.pos())) continue;
            if (!selectedBatteries.contains(record.batteryId())) continue;
            if (!isSameShipOrShipyardArea(serverLevel, sourceRadarPos, radarShipId, record)) continue;
            int reserved = LaunchScheduler.countQueuedForLauncher(serverLevel, record.pos());
            int cachedAvailableCount = record.cachedMissilesAvailable(reserved);
            if (cachedAvailableCount > 0 && record.cachedTier() > 0) {
                launchersWithAmmo.add(new LauncherSelection(
                        record.pos(),
                        record.batteryId(),
                        record.cachedTier(),
                        Math.min(cachedAvailableCount, targetCount),
                        MissileWarheadType.byId(record.cachedWarheadType())
                ));
            }
        }
    }

    /**
     * A launcher matches when it shares the radar's ship id, or when both positions are shipyard
     * blocks and the value from m_123331_ is within 512 squared (262144).
     */
    private static boolean isSameShipOrShipyardArea(ServerLevel serverLevel, BlockPos sourceRadarPos, long radarShipId, LauncherSavedData.LauncherRecord launcher) {
        if (radarShipId != Long.MIN_VALUE && launcher.shipId() == radarShipId) return true;
        return sourceRadarPos != null
                && isShipyardBlock(serverLevel, sourceRadarPos)
                && isShipyardBlock(serverLevel, launcher.pos())
                && sourceRadarPos.m_123331_(launcher.pos()) <= 512.0 * 512.0;
    }

    private static boolean isShipyardBlock(ServerLevel serverLevel, BlockPos pos) {
        return pos != null && VsCompat.isLikelyShipyardPosition(serverLevel, Vec3.m_82512_(pos));
    }

    /**
     * A record counts as ship-mounted if it has a ship id, if its block position is in the
     * shipyard, or if its stored world center is in the shipyard.
     */
    private static boolean isShipMountedRecord(ServerLevel serverLevel, LauncherSavedData.LauncherRecord record) {
        return record != null && (record.shipId() != Long.MIN_VALUE
                || isShipyardBlock(serverLevel, record.pos())
                || VsCompat.isLikelyShipyardPosition(serverLevel, record.worldCenter()));
    }

    /**
     * Adds the record's last world coordinates, with HasLastWorldCenter set, to the saved tag, and
     * adds its NetworkId when the m_128456_ check holds. The result is loaded into a new radar
     * block entity that exists only in memory for the access check.
     */
    private static RadarBlockEntity snapshotRadar(ServerLevel serverLevel, RadarSavedData.RadarRecord record) {
        CompoundTag tag = record.snapshotTag();
        if (tag.m_128456_()) {
            tag.m_128359_("NetworkId", record.networkId());
        }
        tag.m_128379_("HasLastWorldCenter", true);
        tag.m_128347_("LastWorldX", record.worldX());
        tag.m_128347_("LastWorldY", record.worldY());
        tag.m_128347_("LastWorldZ", record.worldZ());
        RadarBlockEntity radar = new RadarBlockEntity(record.pos(), ModBlocks.RADAR_BLOCK.get().m_49966_());
        radar.m_142339_(serverLevel);
        radar.m_142466_(tag);
        return radar;
    }

    /**
     * Groups the launchers by battery in first-seen order and rotates each group by the offset
     * from LaunchScheduler.reserveLauncherOffset, so successive requests can start at different
     * launchers. It then takes one missile per launcher per round until the target count is
     * reached.
     */
    private static List<LauncherSelection> expandLauncherSlots(ServerLevel serverLevel, String networkId, List<LauncherSelection> launchersWithAmmo, int targetCount) {
        Map<Integer, List<LauncherSelection>> launchersByBattery = new LinkedHashMap<>();
        for (LauncherSelection launcher : launchersWithAmmo) {
            launchersByBattery.computeIfAbsent(launcher.batteryId(), ignored -> new ArrayList<>()).add(launcher);
        }

        List<LauncherSelection> orderedLaunchers = new ArrayList<>();
        for (Map.Entry<Integer, List<LauncherSelection>> entry : launchersByBattery.entrySet()) {
            List<LauncherSelection> batteryLaunchers = entry.getValue();
            int offset = LaunchScheduler.reserveLauncherOffset(serverLevel, networkId, entry.getKey(), batteryLaunchers.size());
            for (int i = 0; i < batteryLaunchers.size(); i++) {
                // For example, 3 launchers with offset 1 are ordered L1, L2, L0.
                orderedLaunchers.add(batteryLaunchers.get((offset + i) % batteryLaunchers.size()));
            }
        }

        List<LauncherSelection> slots = new ArrayList<>();
        int maxRounds = 0;
        for (LauncherSelection launcher : orderedLaunchers) {
            maxRounds = Math.max(maxRounds, launcher.availableCount());
        }
        // For example, launcher A with 2 missiles and B with 1, against 3 targets: round 0 gives A
        // then B, round 1 gives A, so the slots are A, B, A.
        for (int round = 0; round < maxRounds && slots.size() < targetCount; round++) {
            for (LauncherSelection launcher : orderedLaunchers) {
                if (round >= launcher.availableCount()) continue;
                slots.add(launcher);
                if (slots.size() >= targetCount) break;
            }
        }
        return slots;
    }

    private static int countLaunchersInBattery(List<LauncherSelection> launchers, int batteryId) {
        int count = 0;
        for (LauncherSelection launcher : launchers) {
            if (launcher.batteryId() == batteryId) {
                count++;
            }
        }
        // Never returns less than 1, which keeps the spacing division defined when a battery has
        // no entries.
        return Math.max(1, count);
    }

    private static long launchSpacingTicks(int batteryDelayTicks, int launchersInBattery) {
        // The delay is split evenly across the battery's launchers, rounded, and never below 2
        // ticks. For example, 20 over 3 launchers gives 6.67, rounded to 7, and a delay of 0 gives
        // 2.
        return Math.max(2L, Math.round((double) batteryDelayTicks / Math.max(1, launchersInBattery)));
    }

    /**
     * Special missile items have fixed tiers. Any other item takes the number after the last
     * "tier_" in its string form, clamped to 1 through 9, so a suffix of 12 gives 9, while a
     * suffix that is not a number, or no "tier_" at all, gives 1.
     */
    private static int resolveTier(ItemStack stack) {
        if (stack.m_150930_(ModItems.MISSILE_HELLFIRE.get())) {
            return 2;
        }
        if (stack.m_150930_(ModItems.MISSILE_INCENDIARY.get())) {
            return 3;
        }
        if (stack.m_150930_(ModItems.MISSILE_CHEMICAL_SMOKE.get())) {
            return 3;
        }
        if (stack.m_150930_(ModItems.MISSILE_CLUSTER.get())) {
            return 4;
        }
        if (stack.m_150930_(ModItems.MISSILE_BUNKER_BUSTER.get())) {
            return 3;
        }
        String id = stack.m_41720_().toString();
        int index = id.lastIndexOf("tier_");
        if (index >= 0) {
            try {
                return Math.max(1, Math.min(9, Integer.parseInt(id.substring(index + 5))));
            } catch (NumberFormatException ignored) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Only the five special missile items map to their own warheads, and every other stack is
     * treated as STANDARD.
     */
    private static MissileWarheadType resolveWarheadType(ItemStack stack) {
        if (stack.m_150930_(ModItems.MISSILE_HELLFIRE.get())) {
            return MissileWarheadType.HELLFIRE;
        }
        if (stack.m_150930_(ModItems.MISSILE_BUNKER_BUSTER.get())) {
            return MissileWarheadType.BUNKER_BUSTER;
        }
        if (stack.m_150930_(ModItems.MISSILE_CLUSTER.get())) {
            return MissileWarheadType.CLUSTER;
        }
        if (stack.m_150930_(ModItems.MISSILE_INCENDIARY.get())) {
            return MissileWarheadType.INCENDIARY;
        }
        if (stack.m_150930_(ModItems.MISSILE_CHEMICAL_SMOKE.get())) {
            return MissileWarheadType.CHEMICAL_SMOKE;
        }
        return MissileWarheadType.STANDARD;
    }

    /**
     * A target that lies within 3 blocks above the ground is snapped down to it. For example, with
     * a surface value of 64 the ground is 64.35, so a requested y of 66 becomes 64.35 while a
     * requested y of 70 is kept as is.
     */
    private static Vec3 resolveSurfaceTarget(ServerLevel serverLevel, Vec3 requested) {
        int x = Mth.m_14107_(requested.f_82479_);
        int z = Mth.m_14107_(requested.f_82481_);
        double groundY = ServerChunkSafety.surfaceHeightOrEntityY(serverLevel, requested.f_82480_, x, z) + 0.35D;
        if (requested.f_82480_ <= groundY + 3.0D) {
            return new Vec3(requested.f_82479_, groundY, requested.f_82481_);
        }
        return requested;
    }

    /**
     * All three checks must pass: m_6084_ is true, m_213877_ is false, and the m_21223_ value is
     * above zero.
     */
    private static boolean isActiveTarget(LivingEntity target) {
        return target.m_6084_() && !target.m_213877_() && target.m_21223_() > 0.0F;
    }
}
