/*
 * Client-to-server request for the targets a radar can see, answered with a SyncRadarPacket sent
 * only to the requester. The server uses the loaded radar block entity if present, otherwise
 * rebuilds a detached one from RadarSavedData. It refuses when there is no radar or its terminal
 * is locked for the requester, then holds the radar chunk. It lists every qualifying player in the
 * level with a deep-underground flag, plus up to MAX_SYNCED_MOBS non-player living entities
 * nearest the radar that are not hidden underground.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
import com.dorrevio.guidedmissiles.server.RemoteRadarChunkManager;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class RequestRadarTargetsPacket {
    /**
     * Caps only the mob list; the player list has no limit.
     */
    private static final int MAX_SYNCED_MOBS = 384;
    private final BlockPos radarPos;

    public RequestRadarTargetsPacket(BlockPos radarPos) {
        this.radarPos = radarPos.m_7949_();
    }

    public RequestRadarTargetsPacket(FriendlyByteBuf buf) {
        this.radarPos = buf.m_130135_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(this.radarPos);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer operator = context.getSender();
            // getSender is null unless the packet arrived from a player's connection, so nothing
            // happens then.
            if (operator == null) {
                return;
            }

            ServerLevel level = operator.m_284548_();
            // Looked up even when the block entity is loaded, because its ship id and world center
            // are used further down.
            RadarSavedData.RadarRecord record = RadarSavedData.get(level).getRadar(level, this.radarPos);
            RadarBlockEntity radar;
            BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(level, this.radarPos);
            if (blockEntity instanceof RadarBlockEntity realRadar) {
                // Refreshed before getLastWorldCenter is read below, so the center reflects the
                // current world state.
                realRadar.refreshWorldSnapshot(level);
                radar = realRadar;
            } else {
                // Radar chunk not loaded: rebuild a detached radar from the saved record.
                radar = snapshotRadar(record);
            }
            // radar is null only when the chunk is unloaded and no saved record exists. For a
            // detached radar, the unlock check uses the state loaded from the saved snapshot.
            if (radar == null || !radar.isTerminalUnlockedFor(operator)) {
                return;
            }
            RemoteRadarChunkManager.holdRadarChunk(level, this.radarPos, 160);

            List<SyncRadarPacket.PlayerTargetData> players = new ArrayList<>();
            for (ServerPlayer target : level.m_6907_()) {
                if (!target.m_6084_() || target.m_213877_() || target.m_21223_() <= 0.0F) {
                    continue;
                }
                // The reported point is raised by half of m_20206_() above the entity's position.
                Vec3 pos = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
                players.add(new SyncRadarPacket.PlayerTargetData(
                        target.m_20148_(),
                        target.m_36316_().getName(),
                        pos.f_82479_,
                        pos.f_82480_,
                        pos.f_82481_,
                        isDeepUnderground(level, target)));
            }

            // Prefers the saved record's ship id and center. Without a record, the ship id is
            // looked up with VsCompat and the center falls back to the middle of the radar block.
            long shipId = record == null ? VsCompat.shipIdAt(level, this.radarPos) : record.shipId();
            Vec3 fallbackCenter = record == null ? Vec3.m_82512_(this.radarPos) : record.worldCenter();
            // The radar's last world center is used unless it is null or VsCompat flags it as a
            // likely shipyard position. Otherwise the block center is converted with
            // VsCompat.toWorld.
            Vec3 radarCenter = radar.getLastWorldCenter() != null && !VsCompat.isLikelyShipyardPosition(level, radar.getLastWorldCenter())
                    ? radar.getLastWorldCenter()
                    : VsCompat.toWorld(level, Vec3.m_82512_(this.radarPos), shipId, fallbackCenter);
            List<SyncRadarPacket.MobTargetData> mobs = collectLoadedMobs(level, radarCenter);

            ModMessages.sendToPlayer(new SyncRadarPacket(players, mobs), operator);
        });
        context.setPacketHandled(true);
    }

    /**
     * Returns null without a record. Otherwise it builds a RadarBlockEntity at the record's
     * position with a state from ModBlocks.RADAR_BLOCK, not attached to any level, and loads the
     * snapshot into it.
     */
    private static RadarBlockEntity snapshotRadar(RadarSavedData.RadarRecord record) {
        if (record == null) {
            return null;
        }
        CompoundTag snapshot = snapshotFromRecord(record);
        RadarBlockEntity radar = new RadarBlockEntity(record.pos(), ModBlocks.RADAR_BLOCK.get().m_49966_());
        radar.m_142466_(snapshot);
        return radar;
    }

    private static CompoundTag snapshotFromRecord(RadarSavedData.RadarRecord record) {
        CompoundTag snapshot = record.snapshotTag();
        // Only under this check are NetworkId and AlertEnabled filled from the record. The
        // last-world-center keys below are always overwritten, so the detached radar reports the
        // saved world position.
        if (snapshot.m_128456_()) {
            snapshot.m_128359_("NetworkId", record.networkId());
            snapshot.m_128379_("AlertEnabled", record.activeAlert());
        }
        snapshot.m_128379_("HasLastWorldCenter", true);
        snapshot.m_128347_("LastWorldX", record.worldX());
        snapshot.m_128347_("LastWorldY", record.worldY());
        snapshot.m_128347_("LastWorldZ", record.worldZ());
        return snapshot;
    }

    private static List<SyncRadarPacket.MobTargetData> collectLoadedMobs(ServerLevel level, Vec3 radarCenter) {
        List<MobCandidate> candidates = new ArrayList<>();
        // Players are skipped here because they are already listed separately.
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof LivingEntity living) || living instanceof ServerPlayer || !living.m_6084_() || living.m_213877_() || living.m_21223_() <= 0.0F) {
                continue;
            }

            // Distance is horizontal only; height is ignored. For example, dx 3 and dz 4 give a
            // squared distance of 25.
            double dx = living.m_20185_() - radarCenter.f_82479_;
            double dz = living.m_20189_() - radarCenter.f_82481_;
            candidates.add(new MobCandidate(living, dx * dx + dz * dz));
        }

        // Nearest first, so the cap keeps the closest mobs.
        candidates.sort(Comparator.comparingDouble(MobCandidate::distanceSqr));

        // The initial capacity is the smaller of the cap and the candidate count.
        List<SyncRadarPacket.MobTargetData> mobs = new ArrayList<>(Math.min(MAX_SYNCED_MOBS, candidates.size()));
        for (MobCandidate candidate : candidates) {
            LivingEntity entity = candidate.entity();
            // Filtering happens after sorting and before the cap check, so hidden mobs never use a
            // slot. The result can hold up to 384 visible mobs even when nearer hidden ones exist.
            if (isUndergroundMob(level, entity, 4.0)) {
                continue;
            }

            Vec3 pos = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
            mobs.add(new SyncRadarPacket.MobTargetData(
                    entity.m_20148_(),
                    mobLabel(entity),
                    pos.f_82479_,
                    pos.f_82480_,
                    pos.f_82481_,
                    entity instanceof Enemy ? 2 : 0));
            if (mobs.size() >= MAX_SYNCED_MOBS) {
                break;
            }
        }
        return mobs;
    }

    /**
     * Uses the text from m_5446_ when it is non-blank, otherwise the entity type's registry id.
     * Either label is cut to its first 96 characters.
     */
    private static String mobLabel(LivingEntity entity) {
        String custom = entity.m_5446_().getString();
        if (custom != null && !custom.isBlank()) {
            return custom.length() > 96 ? custom.substring(0, 96) : custom;
        }
        String id = EntityType.m_20613_(entity.m_6095_()).toString();
        return id.length() > 96 ? id.substring(0, 96) : id;
    }

    private static boolean isDeepUnderground(ServerLevel level, ServerPlayer player) {
        int x = Mth.m_14107_(player.m_20185_());
        int z = Mth.m_14107_(player.m_20189_());
        int surfaceY = ServerChunkSafety.surfaceHeightOrEntityY(level, player.m_20186_(), x, z);
        // Deep means the surface plus 0.35 sits more than 20 blocks above the player's y. With the
        // surface at 70, y 49 gives 21.35 (deep) and y 50.5 gives 19.85 (not deep).
        return surfaceY + 0.35 - player.m_20186_() > 20.0;
    }

    private static boolean isUndergroundMob(ServerLevel level, LivingEntity entity, double maxDepth) {
        int x = Mth.m_14107_(entity.m_20185_());
        int z = Mth.m_14107_(entity.m_20189_());
        // A mob in an unloaded chunk counts as hidden and is dropped.
        if (ServerChunkSafety.getLoadedChunk(level, x, z) == null) {
            return true;
        }
        int surfaceY = ServerChunkSafety.surfaceHeightOrEntityY(level, entity.m_20186_(), x, z);
        // With maxDepth 4 and the surface at 64, y 60 gives 4.35 and is hidden. y 60.5 gives 3.85
        // and goes on to the column scan.
        if (surfaceY + 0.35 - entity.m_20186_() > maxDepth) {
            return true;
        }

        // Any solid, non-leaf block between the mob's head and the surface hides it.
        int fromY = Mth.m_14107_(entity.m_20186_() + entity.m_20206_() + 0.2);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans upward through surfaceY inclusive. When fromY is already above surfaceY the loop
        // does not run and the mob counts as visible.
        for (int y = fromY; y <= surfaceY; y++) {
            cursor.m_122178_(x, y, z);
            BlockState state = ServerChunkSafety.getBlockStateIfLoaded(level, cursor);
            if (!state.m_60795_()
                    && !state.m_204336_(BlockTags.f_13035_)
                    && !state.m_60812_(level, cursor).m_83281_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs each mob with its squared distance, so the distance is computed once per mob rather
     * than on every sort comparison.
     */
    private record MobCandidate(LivingEntity entity, double distanceSqr) {
    }
}
