/*
 * Sends a radar's network id, scan radius and damage-only-warhead flag from a client to the
 * server, then replies with the launchers that radar can use. handle has two paths. A loaded
 * RadarBlockEntity is updated through its setters. Otherwise the RadarSavedData snapshot is edited
 * and upserted, after a temporary radar confirms the terminal is unlocked. Both paths end in
 * sendLaunchersForNetwork, which builds the launcher list from live block entities and saved
 * records and sends it back as a SyncLaunchersPacket.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
import com.dorrevio.guidedmissiles.server.RemoteRadarChunkManager;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.NetworkEvent;

public class SetRadarConfigPacket {
    private final BlockPos pos;
    private final String networkId;
    private final int scanRadius;
    private final boolean damageOnlyWarhead;

    /**
     * Defaults damageOnlyWarhead to false.
     */
    public SetRadarConfigPacket(BlockPos pos, String networkId, int scanRadius) {
        this(pos, networkId, scanRadius, false);
    }

    public SetRadarConfigPacket(BlockPos pos, String networkId, int scanRadius, boolean damageOnlyWarhead) {
        this.pos = pos;
        this.networkId = networkId;
        this.scanRadius = scanRadius;
        this.damageOnlyWarhead = damageOnlyWarhead;
    }

    /**
     * Field order here must match toBytes exactly.
     */
    public SetRadarConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.networkId = buf.m_130277_();
        this.scanRadius = buf.readInt();
        this.damageOnlyWarhead = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.m_130070_(this.networkId);
        buf.writeInt(this.scanRadius);
        buf.writeBoolean(this.damageOnlyWarhead);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                BlockEntity be = ServerChunkSafety.getBlockEntityIfLoaded(player.m_284548_(), this.pos);
                if (be instanceof RadarBlockEntity radar) {
                    if (!radar.isTerminalUnlockedFor(player)) {
                        return;
                    }
                    RemoteRadarChunkManager.holdRadarChunk(player.m_284548_(), this.pos, 220);
                    radar.setNetworkId(this.networkId);
                    radar.setScanRadius(this.scanRadius);
                    radar.setDamageOnlyWarhead(this.damageOnlyWarhead);
                    // The network id passed on is read back from the radar after setNetworkId. The
                    // ship id comes from VsCompat for the radar's current position.
                    SetRadarConfigPacket.sendLaunchersForNetwork(player, radar.getNetworkId(), radar.m_58899_(), VsCompat.shipIdAt(player.m_284548_(), radar.m_58899_()));
                } else {
                    RadarSavedData savedData = RadarSavedData.get(player.m_284548_());
                    RadarSavedData.RadarRecord record = savedData.getRadar(player.m_284548_(), this.pos);
                    if (record == null) {
                        return;
                    }
                    RadarBlockEntity snapshotRadar = SetRadarConfigPacket.snapshotRadar(record);
                    if (snapshotRadar == null || !snapshotRadar.isTerminalUnlockedFor(player)) {
                        return;
                    }
                    RemoteRadarChunkManager.holdRadarChunk(player.m_284548_(), this.pos, 220);
                    // The same cleaned id is used for the snapshot, the record key and the
                    // launcher lookup, so all three agree.
                    String cleanNetworkId = SetRadarConfigPacket.cleanNetworkId(this.networkId);
                    CompoundTag snapshot = record.snapshotTag();
                    snapshot.m_128359_("NetworkId", cleanNetworkId);
                    // Scan radius is clamped to 100..10000. For example, 50 becomes 100.
                    snapshot.m_128405_("ScanRadius", Math.max(100, Math.min(10000, this.scanRadius)));
                    snapshot.m_128379_("DamageOnlyWarhead", this.damageOnlyWarhead);
                    Vec3 worldCenter = VsCompat.toWorld(player.m_284548_(), Vec3.m_82512_(this.pos), record.shipId(), record.worldCenter());
                    // The record keeps its existing activeAlert and ship id; only the network id,
                    // world center and snapshot are rewritten.
                    savedData.upsert(player.m_284548_(), this.pos, cleanNetworkId, record.activeAlert(), record.shipId(), worldCenter, snapshot);
                    SetRadarConfigPacket.sendLaunchersForNetwork(player, cleanNetworkId, this.pos, record.shipId());
                }
            }
        });
        context.setPacketHandled(true);
    }

    private static void sendLaunchersForNetwork(ServerPlayer player, String networkId, BlockPos radarPos, long radarShipId) {
        List<SyncLaunchersPacket.LauncherData> launchers = new ArrayList<SyncLaunchersPacket.LauncherData>();
        Set<BlockPos> liveLauncherPositions = new HashSet<BlockPos>();
        // Live launchers on the network come first. Each is refreshed before its record is taken,
        // and its position is remembered so the saved record at the same position is skipped,
        // leaving one entry per launcher.
        for (LauncherBlockEntity launcher : LauncherBlockEntity.collectLaunchers(player.m_284548_(), networkId)) {
            launcher.refreshWorldSnapshot();
            LauncherSavedData.LauncherRecord liveRecord = launcher.createSnapshotRecord(player.m_284548_());
            if (liveRecord == null) continue;
            liveLauncherPositions.add(liveRecord.pos());
            launchers.add(SetRadarConfigPacket.toLauncherData(player, liveRecord));
        }
        // Saved records add launchers on the network whose block entities were not collected
        // above.
        for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(player.m_284548_()).getLaunchers(player.m_9236_(), networkId)) {
            if (liveLauncherPositions.contains(launcher.pos())) continue;
            launchers.add(SetRadarConfigPacket.toLauncherData(player, launcher));
        }
        // No launchers on this network: fall back to launchers on the same ship or nearby shipyard area
        if (launchers.isEmpty() && (radarShipId != Long.MIN_VALUE || SetRadarConfigPacket.isShipyardBlock(player, radarPos))) {
            // This pass scans every live launcher, not just this network's, and keeps those that
            // pass isSameShipOrShipyardArea. A radar whose ship id is Long.MIN_VALUE and that is
            // not at a likely shipyard position gets no fallback.
            for (LauncherBlockEntity launcher : LauncherBlockEntity.collectLaunchers(player.m_284548_())) {
                LauncherSavedData.LauncherRecord liveRecord = launcher.createSnapshotRecord(player.m_284548_());
                if (liveRecord == null || !SetRadarConfigPacket.isSameShipOrShipyardArea(player, radarPos, radarShipId, liveRecord)) continue;
                liveLauncherPositions.add(liveRecord.pos());
                launchers.add(SetRadarConfigPacket.toLauncherData(player, liveRecord));
            }
            for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(player.m_284548_()).getLaunchers(player.m_9236_())) {
                if (liveLauncherPositions.contains(launcher.pos()) || !SetRadarConfigPacket.isSameShipOrShipyardArea(player, radarPos, radarShipId, launcher)) continue;
                launchers.add(SetRadarConfigPacket.toLauncherData(player, launcher));
            }
        }
        // The reply is sent even when the list is empty.
        ModMessages.sendToPlayer(new SyncLaunchersPacket(launchers), player);
    }

    /**
     * A matching ship id is enough when the radar's ship id is not Long.MIN_VALUE. Otherwise radar
     * and launcher must both be at likely shipyard positions, and the m_123331_ value between them
     * must not exceed 262144.0 (512 × 512).
     */
    private static boolean isSameShipOrShipyardArea(ServerPlayer player, BlockPos radarPos, long radarShipId, LauncherSavedData.LauncherRecord launcher) {
        if (radarShipId != Long.MIN_VALUE && launcher.shipId() == radarShipId) {
            return true;
        }
        if (radarPos == null) {
            return false;
        }
        return SetRadarConfigPacket.isShipyardBlock(player, radarPos) && SetRadarConfigPacket.isShipyardBlock(player, launcher.pos()) && radarPos.m_123331_(launcher.pos()) <= 262144.0;
    }

    private static boolean isShipyardBlock(ServerPlayer player, BlockPos pos) {
        return pos != null && VsCompat.isLikelyShipyardPosition(player.m_284548_(), Vec3.m_82512_(pos));
    }

    /**
     * Builds a detached radar from the record so lock checks see the saved state. An empty
     * snapshot gets the record's network id before loading, and the world center is added in every
     * case.
     */
    private static RadarBlockEntity snapshotRadar(RadarSavedData.RadarRecord record) {
        CompoundTag snapshot = record.snapshotTag();
        if (snapshot.m_128456_()) {
            snapshot.m_128359_("NetworkId", record.networkId());
        }
        snapshot.m_128379_("HasLastWorldCenter", true);
        snapshot.m_128347_("LastWorldX", record.worldX());
        snapshot.m_128347_("LastWorldY", record.worldY());
        snapshot.m_128347_("LastWorldZ", record.worldZ());
        RadarBlockEntity radar = new RadarBlockEntity(record.pos(), ModBlocks.RADAR_BLOCK.get().m_49966_());
        radar.m_142466_(snapshot);
        return radar;
    }

    /**
     * Null or blank ids become 1. Other ids are trimmed and cut to 64 characters.
     */
    private static String cleanNetworkId(String rawNetworkId) {
        String clean = rawNetworkId == null ? "" : rawNetworkId.trim();
        if (clean.isBlank()) {
            return "1";
        }
        return clean.length() > 64 ? clean.substring(0, 64) : clean;
    }

    /**
     * An unloaded launcher reports its cached tier, or 1 when the cached value is not above 0. A
     * loaded launcher reads slot 0 of its item handler. The one-element array lets the lambda set
     * the result, and it stays 1 when no handler is present.
     */
    private static int resolveLauncherTier(ServerPlayer player, LauncherSavedData.LauncherRecord launcher) {
        BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(player.m_284548_(), launcher.pos());
        if (blockEntity == null) {
            return launcher.cachedTier() > 0 ? launcher.cachedTier() : 1;
        }
        int[] tier = new int[]{1};
        blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> tier[0] = SetRadarConfigPacket.resolveTier(handler.getStackInSlot(0)));
        return tier[0];
    }

    private static SyncLaunchersPacket.LauncherData toLauncherData(ServerPlayer player, LauncherSavedData.LauncherRecord launcher) {
        // The coordinates sent to the client are world coordinates from VsCompat.toWorld, not the
        // raw block position.
        Vec3 worldCenter = VsCompat.toWorld(player.m_284548_(), Vec3.m_82512_(launcher.pos()), launcher.shipId(), launcher.worldCenter());
        return new SyncLaunchersPacket.LauncherData(launcher.pos(), launcher.batteryId(), launcher.customName(), SetRadarConfigPacket.resolveLauncherTier(player, launcher), worldCenter.f_82479_, worldCenter.f_82480_, worldCenter.f_82481_);
    }

    /**
     * Parses the digits after the last tier_ in the item's string form and clamps the result to
     * 1..8. Examples: a key ending tier_3 gives 3, tier_12 gives 8, tier_3a fails to parse and
     * gives 1, and a key with no marker gives 1.
     */
    private static int resolveTier(ItemStack stack) {
        String key = stack.m_41720_().toString();
        int marker = key.lastIndexOf("tier_");
        if (marker >= 0) {
            try {
                return Mth.m_14045_(Integer.parseInt(key.substring(marker + 5)), 1, 8);
            } catch (NumberFormatException ignored) {
                return 1;
            }
        }
        return 1;
    }
}
