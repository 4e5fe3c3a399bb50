/*
 * Carries a radar's settings from a client to the server and sends back the list of launchers the
 * radar can reach. The byte-buffer constructor and toBytes must keep the same field order. The
 * server handler applies the settings to the radar's block entity if it is loaded. If it is not
 * loaded, it writes them into the radar's saved snapshot in RadarSavedData. Either way it then
 * builds launcher entries from live block entities and saved records and sends them to the sender
 * as a SyncLaunchersPacket.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
import com.dorrevio.guidedmissiles.registry.ModItems;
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
import net.minecraft.server.level.ServerLevel;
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
    private final int undergroundCoverThreshold;
    /**
     * Optional position the client reports for the radar in world space; null means the server
     * works the position out from VsCompat and the saved record.
     */
    private final Vec3 clientRadarWorldCenter;

    public SetRadarConfigPacket(BlockPos pos, String networkId, int scanRadius) {
        this(pos, networkId, scanRadius, false, null, 0);
    }

    public SetRadarConfigPacket(BlockPos pos, String networkId, int scanRadius, boolean damageOnlyWarhead) {
        this(pos, networkId, scanRadius, damageOnlyWarhead, null, 0);
    }

    public SetRadarConfigPacket(BlockPos pos, String networkId, int scanRadius, boolean damageOnlyWarhead,
            Vec3 clientRadarWorldCenter) {
        this(pos, networkId, scanRadius, damageOnlyWarhead, clientRadarWorldCenter, 0);
    }

    /**
     * All shorter constructors route here, so the cover threshold always passes through
     * Mth.m_14045_ with bounds 0 and 64, and an omitted threshold is 0.
     */
    public SetRadarConfigPacket(BlockPos pos, String networkId, int scanRadius, boolean damageOnlyWarhead,
            Vec3 clientRadarWorldCenter, int undergroundCoverThreshold) {
        this.pos = pos;
        this.networkId = networkId;
        this.scanRadius = scanRadius;
        this.damageOnlyWarhead = damageOnlyWarhead;
        this.clientRadarWorldCenter = clientRadarWorldCenter;
        this.undergroundCoverThreshold = Mth.m_14045_(undergroundCoverThreshold, 0, 64);
    }

    /**
     * Reads fields in exactly the order toBytes writes them; the threshold passes through the same
     * bounds again because it comes off the wire.
     */
    public SetRadarConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.networkId = buf.m_130277_();
        this.scanRadius = buf.readInt();
        this.damageOnlyWarhead = buf.readBoolean();
        this.undergroundCoverThreshold = Mth.m_14045_(buf.m_130242_(), 0, 64);
        this.clientRadarWorldCenter = buf.readBoolean()
                ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                : null;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.m_130070_(this.networkId);
        buf.writeInt(this.scanRadius);
        buf.writeBoolean(this.damageOnlyWarhead);
        buf.m_130130_(this.undergroundCoverThreshold);
        // A presence flag precedes the three coordinates so a null centre costs one boolean and
        // the reader knows whether to read three doubles.
        buf.writeBoolean(this.clientRadarWorldCenter != null);
        if (this.clientRadarWorldCenter != null) {
            buf.writeDouble(this.clientRadarWorldCenter.f_82479_);
            buf.writeDouble(this.clientRadarWorldCenter.f_82480_);
            buf.writeDouble(this.clientRadarWorldCenter.f_82481_);
        }
    }

    /**
     * Work is queued onto the server thread rather than run on the network thread, and only a
     * packet with a sending player is acted on.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            BlockEntity be = ServerChunkSafety.getBlockEntityIfLoaded(player.m_284548_(), this.pos);
            if (be instanceof RadarBlockEntity radar) {
                // A radar whose terminal is locked for this player is left untouched, and no
                // launcher list is sent back.
                if (!radar.isTerminalUnlockedFor(player)) {
                    return;
                }
                // Keeps the radar's chunk held for 220 before changing anything, the same count as
                // in the snapshot branch below.
                RemoteRadarChunkManager.holdRadarChunk(player.m_284548_(), this.pos, 220);
                radar.setNetworkId(this.networkId);
                radar.setScanRadius(this.scanRadius);
                radar.setDamageOnlyWarhead(this.damageOnlyWarhead);
                radar.setUndergroundCoverThreshold(this.undergroundCoverThreshold);
                rememberClientRadarWorldCenter(player, radar);
                // The network id is read back from the radar after setNetworkId, so the launcher
                // lookup uses whatever value the radar actually stored.
                sendLaunchersForNetwork(player, radar.getNetworkId(), radar.m_58899_(),
                        resolveRadarShipId(player, radar.m_58899_()));
                return;
            }

            // Radar is not loaded: apply the settings to its saved snapshot instead
            RadarSavedData savedData = RadarSavedData.get(player.m_284548_());
            RadarSavedData.RadarRecord record = savedData.getRadar(player.m_284548_(), this.pos);
            if (record == null) {
                return;
            }

            // A temporary block entity is rebuilt from the saved record only so the same unlock
            // check as a loaded radar can run.
            RadarBlockEntity snapshotRadar = snapshotRadar(player.m_284548_(), record);
            if (snapshotRadar == null || !snapshotRadar.isTerminalUnlockedFor(player)) {
                return;
            }
            RemoteRadarChunkManager.holdRadarChunk(player.m_284548_(), this.pos, 220);

            // The live setters are not available here, so the id and radius are bounded by hand.
            // For example, a radius of 50 is stored as 100 and 20000 as 10000.
            String cleanNetworkId = cleanNetworkId(this.networkId);
            CompoundTag snapshot = snapshotRadar.m_187482_();
            snapshot.m_128359_("NetworkId", cleanNetworkId);
            snapshot.m_128405_("ScanRadius", Math.max(100, Math.min(10000, this.scanRadius)));
            snapshot.m_128379_("DamageOnlyWarhead", this.damageOnlyWarhead);
            snapshot.m_128405_("UndergroundCoverThreshold", this.undergroundCoverThreshold);

            Vec3 worldCenter = resolveRadarWorldCenter(player, this.pos, record);
            // The alert state and ship id are carried over from the existing record; only the
            // network id, centre and snapshot tag change.
            savedData.upsert(player.m_284548_(), this.pos, cleanNetworkId, record.activeAlert(), record.shipId(),
                    worldCenter, snapshot);
            sendLaunchersForNetwork(player, cleanNetworkId, this.pos, record.shipId());
        });
        context.setPacketHandled(true);
    }

    /**
     * Refreshes the saved record of a loaded radar with the client-supplied centre; a missing or
     * rejected centre leaves the saved data as it was.
     */
    private void rememberClientRadarWorldCenter(ServerPlayer player, RadarBlockEntity radar) {
        Vec3 clientCenter = validClientRadarWorldCenter(player);
        if (clientCenter == null) {
            return;
        }

        RadarSavedData savedData = RadarSavedData.get(player.m_284548_());
        RadarSavedData.RadarRecord previous = savedData.getRadar(player.m_284548_(), radar.m_58899_());
        long shipId = VsCompat.shipIdAt(player.m_284548_(), radar.m_58899_());
        // Long.MIN_VALUE marks "no ship". If the radar is not found on a ship now but was before,
        // the earlier ship id is kept rather than erased.
        if (shipId == Long.MIN_VALUE && previous != null && previous.shipId() != Long.MIN_VALUE) {
            shipId = previous.shipId();
        }
        savedData.upsert(
                player.m_284548_(),
                radar.m_58899_(),
                radar.getNetworkId(),
                radar.isAlertEnabled(),
                shipId,
                clientCenter,
                radar.m_187482_()
        );
    }

    /**
     * A valid client centre wins; otherwise VsCompat derives the centre from the position, the
     * record's ship id and its last stored centre.
     */
    private Vec3 resolveRadarWorldCenter(ServerPlayer player, BlockPos radarPos, RadarSavedData.RadarRecord record) {
        Vec3 clientCenter = validClientRadarWorldCenter(player);
        if (clientCenter != null) {
            return clientCenter;
        }
        return VsCompat.getGlobalBlockCenter(player.m_284548_(), radarPos, record.shipId(), record.worldCenter());
    }

    private Vec3 validClientRadarWorldCenter(ServerPlayer player) {
        // A client centre that VsCompat flags as a likely shipyard position is treated as absent,
        // the same as null.
        return this.clientRadarWorldCenter == null || VsCompat.isLikelyShipyardPosition(player.m_284548_(), this.clientRadarWorldCenter)
                ? null
                : this.clientRadarWorldCenter;
    }

    /**
     * Gathers launchers in two passes. Live block entities on the network are refreshed and
     * snapshotted first, and their positions are noted. Saved records on the same network are then
     * added only for positions not already taken, so a launcher that is both loaded and saved
     * appears once.
     */
    private static void sendLaunchersForNetwork(ServerPlayer player, String networkId, BlockPos radarPos, long radarShipId) {
        List<SyncLaunchersPacket.LauncherData> launchers = new ArrayList<>();
        Set<BlockPos> liveLauncherPositions = new HashSet<>();
        for (LauncherBlockEntity launcher : LauncherBlockEntity.collectLaunchers(player.m_284548_(), networkId)) {
            launcher.refreshWorldSnapshot();
            LauncherSavedData.LauncherRecord liveRecord = launcher.createSnapshotRecord(player.m_284548_());
            if (liveRecord == null) {
                continue;
            }
            liveLauncherPositions.add(liveRecord.pos());
            launchers.add(toLauncherData(player, liveRecord));
        }
        for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(player.m_284548_()).getLaunchers(player.m_9236_(), networkId)) {
            if (liveLauncherPositions.contains(launcher.pos())) {
                continue;
            }
            launchers.add(toLauncherData(player, launcher));
        }
        // Nothing on this network: for ship-mounted radars, fall back to launchers on the same ship
        if (launchers.isEmpty() && (radarShipId != Long.MIN_VALUE || isShipyardBlock(player, radarPos))) {
            for (LauncherBlockEntity launcher : LauncherBlockEntity.collectLaunchers(player.m_284548_())) {
                LauncherSavedData.LauncherRecord liveRecord = launcher.createSnapshotRecord(player.m_284548_());
                if (liveRecord == null || !isSameShipOrShipyardArea(player, radarPos, radarShipId, liveRecord)) {
                    continue;
                }
                liveLauncherPositions.add(liveRecord.pos());
                launchers.add(toLauncherData(player, liveRecord));
            }
            for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(player.m_284548_()).getLaunchers(player.m_9236_())) {
                if (liveLauncherPositions.contains(launcher.pos())
                        || !isSameShipOrShipyardArea(player, radarPos, radarShipId, launcher)) {
                    continue;
                }
                launchers.add(toLauncherData(player, launcher));
            }
        }
        ModMessages.sendToPlayer(new SyncLaunchersPacket(launchers), player);
    }

    private static boolean isSameShipOrShipyardArea(ServerPlayer player, BlockPos radarPos, long radarShipId,
            LauncherSavedData.LauncherRecord launcher) {
        // A matching ship id is enough, but only when the radar actually has one; two launchers
        // without a ship both hold Long.MIN_VALUE and must not match on that.
        if (radarShipId != Long.MIN_VALUE && launcher.shipId() == radarShipId) {
            return true;
        }
        if (radarPos == null) {
            return false;
        }
        // Without a common ship id, both blocks must look like shipyard positions, and m_123331_
        // between them must not exceed 512*512 = 262144.
        return isShipyardBlock(player, radarPos)
                && isShipyardBlock(player, launcher.pos())
                && radarPos.m_123331_(launcher.pos()) <= 512.0D * 512.0D;
    }

    private static boolean isShipyardBlock(ServerPlayer player, BlockPos pos) {
        return pos != null && VsCompat.isLikelyShipyardPosition(player.m_284548_(), Vec3.m_82512_(pos));
    }

    /**
     * Prefers the radar's current ship from VsCompat and falls back to the ship id in its saved
     * record, or Long.MIN_VALUE if there is neither.
     */
    private static long resolveRadarShipId(ServerPlayer player, BlockPos radarPos) {
        long shipId = VsCompat.shipIdAt(player.m_284548_(), radarPos);
        if (shipId != Long.MIN_VALUE) {
            return shipId;
        }
        RadarSavedData.RadarRecord record = RadarSavedData.get(player.m_284548_()).getRadar(player.m_284548_(), radarPos);
        return record == null ? Long.MIN_VALUE : record.shipId();
    }

    /**
     * Builds a detached RadarBlockEntity at the record's position and loads it with the saved tag.
     * The last stored world coordinates are written into that tag first.
     */
    private static RadarBlockEntity snapshotRadar(ServerLevel level, RadarSavedData.RadarRecord record) {
        CompoundTag snapshot = record.snapshotTag();
        // An empty snapshot still gets the record's network id, so the rebuilt radar does not
        // start with no network.
        if (snapshot.m_128456_()) {
            snapshot.m_128359_("NetworkId", record.networkId());
        }
        snapshot.m_128379_("HasLastWorldCenter", true);
        snapshot.m_128347_("LastWorldX", record.worldX());
        snapshot.m_128347_("LastWorldY", record.worldY());
        snapshot.m_128347_("LastWorldZ", record.worldZ());
        RadarBlockEntity radar = new RadarBlockEntity(record.pos(), ModBlocks.RADAR_BLOCK.get().m_49966_());
        radar.m_142339_(level);
        radar.m_142466_(snapshot);
        return radar;
    }

    private static String cleanNetworkId(String rawNetworkId) {
        // A null id becomes empty before trimming; a blank result becomes "1", and anything longer
        // than 64 characters is cut to its first 64. For example, "  alpha  " becomes "alpha".
        String clean = rawNetworkId == null ? "" : rawNetworkId.trim();
        if (clean.isBlank()) {
            return "1";
        }
        return clean.length() > 64 ? clean.substring(0, 64) : clean;
    }

    private static int resolveLauncherTier(ServerPlayer player, LauncherSavedData.LauncherRecord launcher) {
        BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(player.m_284548_(), launcher.pos());
        // An unloaded launcher falls back to its cached tier, and a cached tier of 0 or less is
        // reported as 1.
        if (blockEntity == null) {
            return launcher.cachedTier() > 0 ? launcher.cachedTier() : 1;
        }

        // A one-element array lets the capability lambda write the result. The tier stays 1 if the
        // block entity exposes no item handler.
        int[] tier = new int[] { 1 };
        blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler ->
                tier[0] = resolveTier(handler.getStackInSlot(0))
        );
        return tier[0];
    }

    private static SyncLaunchersPacket.LauncherData toLauncherData(ServerPlayer player,
            LauncherSavedData.LauncherRecord launcher) {
        // The position sent to the client is the launcher's world-space centre, derived from its
        // block position, ship id and last stored centre.
        Vec3 worldCenter = VsCompat.getGlobalBlockCenter(player.m_284548_(), launcher.pos(), launcher.shipId(), launcher.worldCenter());
        return new SyncLaunchersPacket.LauncherData(
                launcher.pos(),
                launcher.batteryId(),
                launcher.customName(),
                resolveLauncherTier(player, launcher),
                worldCenter.f_82479_,
                worldCenter.f_82480_,
                worldCenter.f_82481_
        );
    }

    private static int resolveTier(ItemStack stack) {
        // Named missiles get fixed tiers; this list is checked before the id-based rule and
        // overrides it.
        if (stack.m_150930_(ModItems.MISSILE_HELLFIRE.get())) return 2;
        if (stack.m_150930_(ModItems.MISSILE_INCENDIARY.get())) return 3;
        if (stack.m_150930_(ModItems.MISSILE_CHEMICAL_SMOKE.get())) return 3;
        if (stack.m_150930_(ModItems.MISSILE_CLUSTER.get())) return 4;
        if (stack.m_150930_(ModItems.MISSILE_BUNKER_BUSTER.get())) return 3;

        // Other missiles encode their tier in the item id, e.g. "..._tier_5"
        String key = stack.m_41720_().toString();
        // The last "tier_" in the item's string form is used. For an id ending in "tier_5", the
        // text after the marker is "5", which passes through Mth.m_14045_ with bounds 1 and 9.
        int marker = key.lastIndexOf("tier_");
        if (marker < 0) {
            return 1;
        }

        try {
            return Mth.m_14045_(Integer.parseInt(key.substring(marker + 5)), 1, 9);
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }
}
