/*
 * Carries a player's request to fire missiles at a list of target locks, using launchers from
 * chosen batteries on a named network, and carries it out on the server. The handler first
 * requires a source radar whose terminal is unlocked for the sender. That radar is checked either
 * as the live block entity or as one rebuilt from saved data, and its chunk is then held. Launch
 * resolution gathers launchers with ammo from loaded launchers, then from saved records, and
 * failing both from launchers on the radar's ship. It then filters the targets and spreads
 * launches round-robin over the launchers. Each launch goes to LaunchScheduler with a per-battery
 * stagger, and resolution is retried later while launchers are still loading.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.NetworkEvent;

public class LaunchMissilePacket {

	/** Posición del radar que dispara (opcional). */
	private final BlockPos sourceRadarPos;

	/**
	 * Network whose launchers may fire; matched against both loaded launchers and saved launcher
	 * records.
	 */
	private final String networkId;
	/**
	 * Each lock names an entity, a position, or both; the entity id wins when present, and a lock
	 * with neither is dropped during resolution.
	 */
	private final List<TargetLock> targets;
	/**
	 * Only launchers whose battery id is in this array are used; duplicates collapse when copied
	 * into a set in handle.
	 */
	private final int[] batteryIds;
	/**
	 * Can only add warhead-only mode: the server ORs in the radar's own setting, so a radar with
	 * it on forces it whatever this flag says.
	 */
	private final boolean damageOnlyWarhead;

	public record TargetLock(UUID targetId, Vec3 targetPos) {}
	/**
	 * One candidate launcher; availableCount is already capped at the number of requested targets,
	 * and expandLauncherSlots emits the launcher once per available missile.
	 */
	private record LauncherSelection(BlockPos pos, int batteryId, int tier, int availableCount) {}

	/** Constructor basado solo en Network ID. */
	public LaunchMissilePacket(String networkId, List<TargetLock> targets, int[] batteryIds) {
		this(null, networkId, targets, batteryIds, false);
	}

	/** Constructor con radar de origen. */
	public LaunchMissilePacket(BlockPos sourceRadarPos, String networkId,
							   List<TargetLock> targets, int[] batteryIds) {
		this(sourceRadarPos, networkId, targets, batteryIds, false);
	}

	/**
	 * The shorter constructors delegate here with damageOnlyWarhead false.
	 */
	public LaunchMissilePacket(BlockPos sourceRadarPos, String networkId,
							   List<TargetLock> targets, int[] batteryIds,
							   boolean damageOnlyWarhead) {
		this.sourceRadarPos = sourceRadarPos != null ? sourceRadarPos.m_7949_() : null;
		this.networkId = networkId;
		this.targets = targets;
		this.batteryIds = batteryIds;
		this.damageOnlyWarhead = damageOnlyWarhead;
	}

	/**
	 * Reads fields in the exact order toBytes writes them; each optional radar position, target id
	 * and target position is preceded by a presence boolean.
	 */
	public LaunchMissilePacket(FriendlyByteBuf buf) {
		this.sourceRadarPos = buf.readBoolean() ? buf.m_130135_() : null;
		this.networkId = buf.m_130277_();
		int size = buf.m_130242_();
		this.targets = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			UUID targetId = buf.readBoolean() ? buf.m_130259_() : null;
			Vec3 targetPos = buf.readBoolean()
					? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
					: null;
			this.targets.add(new TargetLock(targetId, targetPos));
		}
		this.batteryIds = buf.m_130100_();
		this.damageOnlyWarhead = buf.readBoolean();
	}

	/**
	 * Any change to field order or presence flags here must be mirrored in the buffer constructor,
	 * or every following field decodes misaligned.
	 */
	public void toBytes(FriendlyByteBuf buf) {
		buf.writeBoolean(this.sourceRadarPos != null);
		if (this.sourceRadarPos != null) buf.m_130064_(this.sourceRadarPos);
		buf.m_130070_(this.networkId);
		buf.m_130130_(this.targets.size());
		for (TargetLock target : this.targets) {
			buf.writeBoolean(target.targetId() != null);
			if (target.targetId() != null) buf.m_130077_(target.targetId());
			buf.writeBoolean(target.targetPos() != null);
			if (target.targetPos() != null) {
				buf.writeDouble(target.targetPos().f_82479_);
				buf.writeDouble(target.targetPos().f_82480_);
				buf.writeDouble(target.targetPos().f_82481_);
			}
		}
		buf.m_130089_(this.batteryIds);
		buf.writeBoolean(this.damageOnlyWarhead);
	}

	/**
	 * Work is queued for the server thread, and the packet is marked handled right away, before
	 * the queued work runs.
	 */
	public void handle(Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// A missing radar position ends the request, so launches always go through a radar.
			if (player == null || this.targets.isEmpty() || this.sourceRadarPos == null) return;

			ServerLevel level = player.m_284548_();

			boolean effectiveDamageOnlyWarhead = this.damageOnlyWarhead;

			if (this.sourceRadarPos != null) {
				BlockEntity liveRadarBe = ServerChunkSafety.getBlockEntityIfLoaded(level, this.sourceRadarPos);
				// With the radar loaded its live state decides; otherwise a detached radar is
				// rebuilt from the saved record, so an unloaded radar can still authorize
				// launches.
				if (liveRadarBe instanceof RadarBlockEntity radar) {
					if (!radar.isTerminalUnlockedFor(player)) {
						return;
					}
					// The OR means the radar can force warhead-only mode but a packet cannot clear
					// it.
					effectiveDamageOnlyWarhead = effectiveDamageOnlyWarhead || radar.isDamageOnlyWarhead();
				} else {
					RadarSavedData.RadarRecord record = RadarSavedData.get(level).getRadar(level, this.sourceRadarPos);
					RadarBlockEntity snapshotRadar = record == null ? null : snapshotRadar(record);
					if (snapshotRadar == null || !snapshotRadar.isTerminalUnlockedFor(player)) {
						return;
					}
					effectiveDamageOnlyWarhead = effectiveDamageOnlyWarhead || snapshotRadar.isDamageOnlyWarhead();
				}
				// Keeps the radar chunk held for 220 ticks while launches resolve.
				RemoteRadarChunkManager.holdRadarChunk(level, this.sourceRadarPos, 220);
			}

			Set<Integer> selectedBatteries = new HashSet<>();
			Arrays.stream(this.batteryIds).forEach(selectedBatteries::add);

			// 4 is the number of deferred retries allowed while launchers are still loading.
			resolveAndScheduleLaunches(level, this.sourceRadarPos, this.networkId, this.targets,
					selectedBatteries, effectiveDamageOnlyWarhead, 4);
		});
		context.setPacketHandled(true);
	}

	/**
	 * Resolution runs in stages: loaded launchers, then saved records not seen loaded, then
	 * same-ship launchers if still nothing, then target filtering, slot expansion and scheduling.
	 * Deferred retries call back in with one fewer attempt.
	 */
	private static void resolveAndScheduleLaunches(ServerLevel level,
												   BlockPos sourceRadarPos,
												   String networkId,
												   List<TargetLock> targets,
												   Set<Integer> selectedBatteries,
												   boolean effectiveDamageOnlyWarhead,
												   int loadAttemptsRemaining) {
		List<LauncherSelection> launchersWithAmmo = new ArrayList<>();
		Set<BlockPos> liveLauncherPositions = new HashSet<>();
		boolean waitingForLauncherLoad = false;

		for (LauncherBlockEntity launcher : LauncherBlockEntity.collectLaunchers(level, networkId)) {
			// The snapshot record is built from fresh world state, so the cached counts and tier
			// reflect the current inventory.
			launcher.refreshWorldSnapshot();
			LauncherSavedData.LauncherRecord liveRecord = launcher.createSnapshotRecord(level);
			if (liveRecord == null || !selectedBatteries.contains(liveRecord.batteryId())) continue;

			// Recorded before the ammo check, so an empty loaded launcher is still not read again
			// from saved data below.
			liveLauncherPositions.add(liveRecord.pos());

			int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(level, liveRecord.pos());
			// Missiles already queued for this launcher are subtracted, so repeated requests do
			// not overbook it.
			int availableCount = liveRecord.cachedMissilesAvailable(queuedForLauncher);
			if (availableCount <= 0 || liveRecord.cachedTier() <= 0) continue;

			launchersWithAmmo.add(new LauncherSelection(liveRecord.pos(), liveRecord.batteryId(),
					liveRecord.cachedTier(), Math.min(availableCount, targets.size())));
		}

		List<LauncherSavedData.LauncherRecord> allLaunchers =
				LauncherSavedData.get(level).getLaunchers(level, networkId);
		for (LauncherSavedData.LauncherRecord saved : allLaunchers) {
			if (!selectedBatteries.contains(saved.batteryId())) continue;
			if (liveLauncherPositions.contains(saved.pos())) continue;

			// Held for 180 ticks so the launcher's chunk can load for this launch or a later
			// retry.
			LaunchScheduler.holdLauncherChunk(level, saved.pos(), 180);

			BlockEntity fallbackLauncherBe = ServerChunkSafety.getBlockEntityIfLoaded(level, saved.pos());
			// For an unloaded launcher the cached counts are trusted; if they show nothing, a
			// retry is armed, since the chunk may load with ammo.
			if (fallbackLauncherBe == null) {
				int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(level, saved.pos());
				int availableCount = saved.cachedMissilesAvailable(queuedForLauncher);
				if (availableCount > 0 && saved.cachedTier() > 0) {
					launchersWithAmmo.add(new LauncherSelection(saved.pos(), saved.batteryId(),
							saved.cachedTier(), Math.min(availableCount, targets.size())));
				} else {
					waitingForLauncherLoad = true;
				}
				continue;
			}

			// A launcher that is loaded but not found by collectLaunchers has slot 0 of its item
			// handler read directly. Queued launches are subtracted and the tier is parsed from
			// the item; for example, 5 items with 2 queued gives 3.
			fallbackLauncherBe.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
				ItemStack slot = handler.getStackInSlot(0);
				int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(level, saved.pos());
				int availableCount =
						!slot.m_41619_()
								&& handler.isItemValid(0, slot)
								? Math.max(0, slot.m_41613_() - queuedForLauncher)
								: 0;
				if (availableCount > 0) {
					launchersWithAmmo.add(new LauncherSelection(saved.pos(), saved.batteryId(),
							resolveTier(slot), Math.min(availableCount, targets.size())));
				}
			});
		}

		// The same-ship search runs only when the network and saved lookups found nothing; the
		// ship id comes from the saved radar record, else from VsCompat at the radar position.
		if (launchersWithAmmo.isEmpty() && sourceRadarPos != null) {
			RadarSavedData.RadarRecord radarRecord = RadarSavedData.get(level).getRadar(level, sourceRadarPos);
			long shipId = radarRecord != null ? radarRecord.shipId() : VsCompat.shipIdAt(level, sourceRadarPos);
			addSameShipLaunchers(level, sourceRadarPos, shipId, selectedBatteries, targets.size(), launchersWithAmmo, liveLauncherPositions);
		}

		if (launchersWithAmmo.isEmpty()) {
			// Example: the first pass finds an unloaded launcher with an empty cache, so it defers
			// by 5 with 3 attempts left, and so on until 0. Inputs are copied so the deferred call
			// does not depend on the caller's collections.
			if (waitingForLauncherLoad && loadAttemptsRemaining > 0) {
				final List<TargetLock> deferredTargets = List.copyOf(targets);
				final Set<Integer> deferredBatteries = Set.copyOf(selectedBatteries);
				LaunchScheduler.defer(level, 5L,
						() -> resolveAndScheduleLaunches(level, sourceRadarPos, networkId, deferredTargets,
								deferredBatteries, effectiveDamageOnlyWarhead, loadAttemptsRemaining - 1));
			}
			return;
		}

		List<TargetLock> launchTargets = new ArrayList<>();
		Set<UUID> reservedEntityTargets = new HashSet<>();
		// Entity targets are skipped if the id does not resolve to a living entity, the entity is
		// not active, the id repeats in this packet, a flying missile already tracks it, or a
		// launch is already queued for it. Position targets are adjusted to the surface.
		for (TargetLock target : targets) {
			if (target.targetId() != null) {
				LivingEntity entityTarget = level.m_8791_(target.targetId()) instanceof LivingEntity living ? living : null;
				if (entityTarget == null || !isActiveTarget(entityTarget)) continue;
				if (!reservedEntityTargets.add(target.targetId())) continue;
				if (MissileEntity.hasActiveMissileTracking(target.targetId())) continue;
				if (LaunchScheduler.hasQueuedLaunchForTarget(level, target.targetId())) continue;
				launchTargets.add(target);
			} else if (target.targetPos() != null) {
				launchTargets.add(new TargetLock(null, resolveSurfaceTarget(level, target.targetPos())));
			}
		}
		if (launchTargets.isEmpty()) return;

		// Slot order decides which launcher takes which target: target i goes to slot i.
		List<LauncherSelection> launcherSlots = expandLauncherSlots(level, networkId, launchersWithAmmo, launchTargets.size());
		if (launcherSlots.isEmpty()) return;

		long now = level.m_46467_();
		Map<Integer, Integer> launchIndexByBattery = new HashMap<>();

		// Targets beyond the slot count get no launch this time.
		int launchesToSchedule = Math.min(launchTargets.size(), launcherSlots.size());
		for (int i = 0; i < launchesToSchedule; i++) {
			TargetLock target = launchTargets.get(i);
			LauncherSelection launcher = launcherSlots.get(i);

			// Zero-based launch counter per battery; a launcher used twice takes two indexes.
			int launchIndex = launchIndexByBattery.merge(launcher.batteryId(), 1, Integer::sum) - 1;
			int totalInBattery = countLaunchersInBattery(launchersWithAmmo, launcher.batteryId());
			int baseDelayTicks = LauncherSavedData.get(level).getBatteryLaunchDelay(level, networkId, launcher.batteryId());
			// Reparte el tiempo configurado entre todos los lanzadores de la batería.
			long stepTicks = launchSpacingTicks(baseDelayTicks, totalInBattery);
			// Example: delay 20 with 3 launchers in the battery gives a step of 7, so launches
			// happen at now, now+7 and now+14.
			long launchAt = now + (launchIndex * stepTicks);

			LaunchScheduler.schedule(level, launcher.pos(), launcher.tier(), target.targetId(), target.targetPos(),
					launchAt, effectiveDamageOnlyWarhead);
		}
	}

	/**
	 * Adds launchers in selected batteries that share the radar's ship, or sit within range in the
	 * shipyard with it, ignoring network id. Positions found loaded go into liveLauncherPositions
	 * so the saved pass skips them.
	 */
	private static void addSameShipLaunchers(ServerLevel level, BlockPos sourceRadarPos,
											 long radarShipId,
											 Set<Integer> selectedBatteries, int targetCount,
											 List<LauncherSelection> launchersWithAmmo,
											 Set<BlockPos> liveLauncherPositions) {
		// MIN_VALUE is treated as no ship; without a ship id and off the shipyard, nothing can
		// match.
		if (radarShipId == Long.MIN_VALUE && !isShipyardBlock(level, sourceRadarPos)) return;

		for (LauncherBlockEntity launcher : LauncherBlockEntity.collectLaunchers(level)) {
			LauncherSavedData.LauncherRecord liveRecord = launcher.createSnapshotRecord(level);
			if (liveRecord == null || !selectedBatteries.contains(liveRecord.batteryId())) continue;
			if (!isSameShipOrShipyardArea(level, sourceRadarPos, radarShipId, liveRecord)) continue;

			liveLauncherPositions.add(liveRecord.pos());
			int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(level, liveRecord.pos());
			int availableCount = liveRecord.cachedMissilesAvailable(queuedForLauncher);
			if (availableCount <= 0 || liveRecord.cachedTier() <= 0) continue;

			launchersWithAmmo.add(new LauncherSelection(liveRecord.pos(), liveRecord.batteryId(),
					liveRecord.cachedTier(), Math.min(availableCount, targetCount)));
		}

		List<LauncherSavedData.LauncherRecord> allLaunchers =
				LauncherSavedData.get(level).getLaunchers(level);
		for (LauncherSavedData.LauncherRecord saved : allLaunchers) {
			if (liveLauncherPositions.contains(saved.pos())) continue;
			if (!selectedBatteries.contains(saved.batteryId())) continue;
			if (!isSameShipOrShipyardArea(level, sourceRadarPos, radarShipId, saved)) continue;

			int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(level, saved.pos());
			int availableCount = saved.cachedMissilesAvailable(queuedForLauncher);
			if (availableCount <= 0 || saved.cachedTier() <= 0) continue;

			launchersWithAmmo.add(new LauncherSelection(saved.pos(), saved.batteryId(),
					saved.cachedTier(), Math.min(availableCount, targetCount)));
		}
	}

	/**
	 * Matches on an equal ship id when the radar has one. Otherwise, or on a mismatch, both
	 * positions must be shipyard positions and within the 512 limit, compared as a squared value.
	 */
	private static boolean isSameShipOrShipyardArea(ServerLevel level, BlockPos sourceRadarPos,
													long radarShipId,
													LauncherSavedData.LauncherRecord launcher) {
		if (radarShipId != Long.MIN_VALUE && launcher.shipId() == radarShipId) return true;
		return sourceRadarPos != null
				&& isShipyardBlock(level, sourceRadarPos)
				&& isShipyardBlock(level, launcher.pos())
				&& sourceRadarPos.m_123331_(launcher.pos()) <= 512.0 * 512.0;
	}

	private static boolean isShipyardBlock(ServerLevel level, BlockPos pos) {
		return pos != null && VsCompat.isLikelyShipyardPosition(level, Vec3.m_82512_(pos));
	}

	/**
	 * Builds a radar block entity that is not placed in the world, loading the saved tag with the
	 * record's network id and last world center. This lets the terminal lock and warhead setting
	 * be read while the radar chunk is unloaded.
	 */
	@SuppressWarnings("deprecation")
	private static RadarBlockEntity snapshotRadar(RadarSavedData.RadarRecord record) {
		CompoundTag tag = record.snapshotTag();
		if (tag.m_128456_()) {
			tag.m_128359_("NetworkId", record.networkId());
		}
		tag.m_128379_("HasLastWorldCenter", true);
		tag.m_128347_("LastWorldX", record.worldX());
		tag.m_128347_("LastWorldY", record.worldY());
		tag.m_128347_("LastWorldZ", record.worldZ());
		RadarBlockEntity radar = new RadarBlockEntity(record.pos(), ModBlocks.RADAR_BLOCK.get().m_49966_());
		radar.m_142466_(tag);
		return radar;
	}

	/**
	 * Orders each battery's launchers from a rotating offset reserved in LaunchScheduler, then
	 * deals one missile per launcher per round until the targets are covered. Example: A has 2, B
	 * has 1, offset 1, 3 targets: ordered B, A; round 0 gives B, A; round 1 gives A; slots are B,
	 * A, A.
	 */
	private static List<LauncherSelection> expandLauncherSlots(ServerLevel level, String networkId,
														   List<LauncherSelection> launchers,
														   int targetCount) {
		// LinkedHashMap keeps batteries in the order their launchers were found.
		Map<Integer, List<LauncherSelection>> byBattery = new LinkedHashMap<>();
		for (LauncherSelection launcher : launchers) {
			byBattery.computeIfAbsent(launcher.batteryId(), ignored -> new ArrayList<>()).add(launcher);
		}

		List<LauncherSelection> ordered = new ArrayList<>();
		for (var batteryEntry : byBattery.entrySet()) {
			List<LauncherSelection> batteryLaunchers = batteryEntry.getValue();
			// Cada ataque empieza rotando desde otro lanzador y vuelve a recorrer todos.
			// Así no se gastan siempre el primero/segundo lanzador de cada batería.
			int offset = LaunchScheduler.reserveLauncherOffset(level, networkId, batteryEntry.getKey(), batteryLaunchers.size());
			for (int i = 0; i < batteryLaunchers.size(); i++) {
				ordered.add(batteryLaunchers.get((offset + i) % batteryLaunchers.size()));
			}
		}

		List<LauncherSelection> slots = new ArrayList<>();
		int maxAmmo = ordered.stream().mapToInt(LauncherSelection::availableCount).max().orElse(0);
		for (int round = 0; round < maxAmmo && slots.size() < targetCount; round++) {
			for (LauncherSelection launcher : ordered) {
				if (round < launcher.availableCount()) {
					slots.add(launcher);
					if (slots.size() >= targetCount) break;
				}
			}
		}
		return slots;
	}

	/**
	 * Counts launchers, not missiles, for a battery; never below 1, so the spacing division is
	 * safe.
	 */
	private static int countLaunchersInBattery(List<LauncherSelection> launchers, int batteryId) {
		int count = 0;
		for (LauncherSelection launcher : launchers) {
			if (launcher.batteryId() == batteryId) count++;
		}
		return Math.max(1, count);
	}

	/**
	 * Splits the battery delay across its launchers, with a minimum of 2 ticks. Example: delay 1
	 * with 3 launchers rounds 0.33 to 0, which is raised to 2.
	 */
	private static long launchSpacingTicks(int batteryDelayTicks, int launchersInBattery) {
		int delay = Math.max(1, batteryDelayTicks);
		int count = Math.max(1, launchersInBattery);
		return Math.max(2L, Math.round(delay / (double) count));
	}

	/**
	 * Parses the number after the last "tier_" in the item's string form, clamped to 1..8;
	 * "tier_12" gives 8, and no number gives 1.
	 */
	private static int resolveTier(ItemStack stack) {
		String key = stack.m_41720_().toString();
		int idx = key.lastIndexOf("tier_");
		if (idx >= 0) {
			try { return Math.max(1, Math.min(8, Integer.parseInt(key.substring(idx + 5)))); }
			catch (NumberFormatException ignored) { return 1; }
		}
		return 1;
	}

	/**
	 * Example: surface 64 gives groundY 64.35; a requested Y of 66 is within 3 of it and snaps to
	 * 64.35, while Y 70 stays.
	 */
	private static Vec3 resolveSurfaceTarget(ServerLevel level, Vec3 requested) {
		int x = Mth.m_14107_(requested.f_82479_);
		int z = Mth.m_14107_(requested.f_82481_);
		double groundY = ServerChunkSafety.surfaceHeightOrEntityY(level, requested.f_82480_, x, z) + 0.35D;
		// Si el punto está cerca de la superficie, se ajusta a la altura del suelo.
		return requested.f_82480_ <= groundY + 3.0D
				? new Vec3(requested.f_82479_, groundY, requested.f_82481_)
				: requested;
	}

	/**
	 * Health must also be above zero; entity locks failing any of the three checks are dropped.
	 */
	private static boolean isActiveTarget(LivingEntity target) {
		return target.m_6084_()
				&& !target.m_213877_()
				&& target.m_21223_() > 0.0F;
	}
}
