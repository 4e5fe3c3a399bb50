/*
 * Carries a radar's alert-zone settings from a client to the server and applies them to the radar
 * at pos. The buffer constructor and toBytes define the wire layout, and they must read and write
 * the fields in the same order. On the server, handle first looks for a loaded RadarBlockEntity
 * and calls configureAlert on it. Otherwise it falls back to the RadarSavedData record: it
 * rebuilds a temporary radar from the record's snapshot to check the terminal lock, then writes
 * clamped alert fields into the snapshot and upserts it. Both paths stop early for a player whose
 * terminal is not unlocked.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
import com.dorrevio.guidedmissiles.server.RemoteRadarChunkManager;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class SetRadarAlertPacket {
    private final BlockPos pos;
    private final boolean enabled;
    private final boolean autoLaunch;
    private final boolean blacklist;
    private final boolean useRadarCenter;
    /**
     * Optional explicit alert center. Null is allowed and is sent as a false presence flag with no
     * coordinates.
     */
    private final Vec3 center;
    private final int radius;
    private final int warningRadius;
    private final String filter;
    private final int launchDelaySeconds;
    private final int defenseRadius;
    private final int alertBatteryId;
    private final String warningMessage;
    private final String insideMessage;
    private final boolean ignoreTamedPets;

    public SetRadarAlertPacket(BlockPos pos, boolean enabled, boolean autoLaunch, boolean blacklist, boolean useRadarCenter, Vec3 center, int radius, int warningRadius, String filter, int launchDelaySeconds, int defenseRadius, int alertBatteryId, String warningMessage, String insideMessage, boolean ignoreTamedPets) {
        this.pos = pos.m_7949_();
        this.enabled = enabled;
        this.autoLaunch = autoLaunch;
        this.blacklist = blacklist;
        this.useRadarCenter = useRadarCenter;
        this.center = center;
        this.radius = radius;
        this.warningRadius = warningRadius;
        this.filter = filter;
        this.launchDelaySeconds = launchDelaySeconds;
        this.defenseRadius = defenseRadius;
        this.alertBatteryId = alertBatteryId;
        // Null messages become empty strings so toBytes always has a string to write. On the
        // saved-record path an empty message is later replaced by fallback text in
        // cleanAlertMessage.
        this.warningMessage = warningMessage == null ? "" : warningMessage;
        this.insideMessage = insideMessage == null ? "" : insideMessage;
        this.ignoreTamedPets = ignoreTamedPets;
    }

    public SetRadarAlertPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.enabled = buf.readBoolean();
        this.autoLaunch = buf.readBoolean();
        this.blacklist = buf.readBoolean();
        this.useRadarCenter = buf.readBoolean();
        // The three coordinates are read only when the preceding flag is true, matching the
        // conditional write in toBytes.
        this.center = buf.readBoolean() ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null;
        this.radius = buf.m_130242_();
        this.warningRadius = buf.m_130242_();
        this.filter = buf.m_130277_();
        this.launchDelaySeconds = buf.m_130242_();
        this.defenseRadius = buf.m_130242_();
        this.alertBatteryId = buf.m_130242_();
        // The 180 limit here must match the one in toBytes. Messages are only cut to 160
        // characters when written into a saved snapshot.
        this.warningMessage = buf.m_130136_(180);
        this.insideMessage = buf.m_130136_(180);
        this.ignoreTamedPets = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.writeBoolean(this.enabled);
        buf.writeBoolean(this.autoLaunch);
        buf.writeBoolean(this.blacklist);
        buf.writeBoolean(this.useRadarCenter);
        buf.writeBoolean(this.center != null);
        if (this.center != null) {
            buf.writeDouble(this.center.f_82479_);
            buf.writeDouble(this.center.f_82480_);
            buf.writeDouble(this.center.f_82481_);
        }
        buf.m_130130_(this.radius);
        buf.m_130130_(this.warningRadius);
        // A null filter is sent as an empty string, so the receiver never reads null.
        buf.m_130070_(this.filter == null ? "" : this.filter);
        buf.m_130130_(this.launchDelaySeconds);
        buf.m_130130_(this.defenseRadius);
        buf.m_130130_(this.alertBatteryId);
        buf.m_130072_(this.warningMessage, 180);
        buf.m_130072_(this.insideMessage, 180);
        buf.writeBoolean(this.ignoreTamedPets);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork runs the body on the server's main thread, so world and block-entity access
        // happens there rather than on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // If this yields a RadarBlockEntity, the settings are applied to it directly.
            // Otherwise the saved-record path below is tried.
            BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(player.m_284548_(), this.pos);
            if (blockEntity instanceof RadarBlockEntity radar) {
                if (!radar.isTerminalUnlockedFor(player)) {
                    return;
                }
                // The chunk hold comes after the unlock check, so a rejected player never triggers
                // holdRadarChunk.
                RemoteRadarChunkManager.holdRadarChunk(player.m_284548_(), this.pos, 220);
                radar.configureAlert(this.enabled, this.autoLaunch, this.blacklist, this.useRadarCenter, this.center, this.radius, this.warningRadius, this.filter, this.launchDelaySeconds, this.defenseRadius, this.alertBatteryId, this.warningMessage, this.insideMessage, this.ignoreTamedPets);
                return;
            }
            RadarSavedData savedData = RadarSavedData.get(player.m_284548_());
            RadarSavedData.RadarRecord record = savedData.getRadar(player.m_284548_(), this.pos);
            if (record == null) {
                return;
            }
            CompoundTag snapshot = record.snapshotTag();
            // The record's world position is added before the snapshot is loaded, so the temporary
            // radar built from it has a last world center.
            snapshot.m_128379_("HasLastWorldCenter", true);
            snapshot.m_128347_("LastWorldX", record.worldX());
            snapshot.m_128347_("LastWorldY", record.worldY());
            snapshot.m_128347_("LastWorldZ", record.worldZ());
            // A detached RadarBlockEntity, never added to the world, is used only to run
            // isTerminalUnlockedFor against the saved state.
            RadarBlockEntity snapshotRadar = new RadarBlockEntity(record.pos(), ModBlocks.RADAR_BLOCK.get().m_49966_());
            snapshotRadar.m_142466_(snapshot);
            if (!snapshotRadar.isTerminalUnlockedFor(player)) {
                return;
            }
            RemoteRadarChunkManager.holdRadarChunk(player.m_284548_(), this.pos, 220);
            // The snapshot is replaced by the temporary radar's own saved form, and the alert
            // fields below are written on top of it.
            snapshot = snapshotRadar.m_187482_();
            // The world center comes from VsCompat.toWorld, using the record's ship id and stored
            // center. It serves as the reference point for the alert offset and as the position
            // stored by upsert.
            Vec3 worldCenter = VsCompat.toWorld(player.m_284548_(), Vec3.m_82512_(this.pos), record.shipId(), record.worldCenter());
            this.writeAlertSnapshot(snapshot, worldCenter);
            // The active flag stored with the record is alertWillBeActive, which is the same value
            // written as AlertEnabled.
            savedData.upsert(player.m_284548_(), this.pos, record.networkId(), this.alertWillBeActive(), record.shipId(), worldCenter, snapshot);
        });
        context.setPacketHandled(true);
    }

    /**
     * An alert counts as active only when it is enabled and has a center, either the radar's own
     * or an explicit one. Example: enabled=true, useRadarCenter=false, center=null gives false.
     */
    private boolean alertWillBeActive() {
        return this.enabled && (this.useRadarCenter || this.center != null);
    }

    private void writeAlertSnapshot(CompoundTag snapshot, Vec3 radarWorldCenter) {
        snapshot.m_128379_("AlertEnabled", this.alertWillBeActive());
        snapshot.m_128379_("AlertAutoLaunch", this.autoLaunch);
        snapshot.m_128379_("AlertBlacklist", this.blacklist);
        snapshot.m_128379_("AlertUseRadarCenter", this.useRadarCenter);
        snapshot.m_128379_("AlertIgnoreTamedPets", this.ignoreTamedPets);
        // Radius is clamped to 4..10000. For example, 2 becomes 4 and 20000 becomes 10000.
        snapshot.m_128405_("AlertRadius", Math.max(4, Math.min(10000, this.radius)));
        // A warning radius of 0 or less stays 0. Otherwise it is capped at 12000 and never set
        // below the clamped radius. Example: radius 50 with warning 30 gives 50; radius 50 with
        // warning 15000 gives 12000.
        int safeWarningRadius = this.warningRadius <= 0 ? 0 : Math.max(Math.max(4, Math.min(10000, this.radius)), Math.min(12000, this.warningRadius));
        snapshot.m_128405_("AlertWarningRadius", safeWarningRadius);
        // A null or blank filter falls back to player; any other filter is stored trimmed.
        snapshot.m_128359_("AlertFilter", this.filter != null && !this.filter.isBlank() ? this.filter.trim() : "player");
        // Delay is clamped to 0..120, defense radius to 0..512 and battery id to 1..9999. For
        // example, a battery id of 0 is stored as 1.
        snapshot.m_128405_("AlertLaunchDelaySeconds", Math.max(0, Math.min(120, this.launchDelaySeconds)));
        snapshot.m_128405_("RadarDefenseRadius", Math.max(0, Math.min(512, this.defenseRadius)));
        snapshot.m_128405_("AlertBatteryId", Math.max(1, Math.min(9999, this.alertBatteryId)));
        snapshot.m_128359_("AlertWarningMessage", SetRadarAlertPacket.cleanAlertMessage(this.warningMessage, "ESPACO PROTEGIDO PROXIMO - AFASTE-SE"));
        // The inside fallback contains a {seconds} token, which this code passes through
        // unchanged.
        snapshot.m_128359_("AlertInsideMessage", SetRadarAlertPacket.cleanAlertMessage(this.insideMessage, "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s"));
        // All center and offset keys are removed first. This way, switching to the radar's own
        // center leaves no stale explicit center or offset in the snapshot.
        snapshot.m_128473_("HasAlertCenter");
        snapshot.m_128473_("AlertX");
        snapshot.m_128473_("AlertY");
        snapshot.m_128473_("AlertZ");
        snapshot.m_128473_("HasAlertCenterOffset");
        snapshot.m_128473_("AlertOffsetX");
        snapshot.m_128473_("AlertOffsetY");
        snapshot.m_128473_("AlertOffsetZ");
        if (!this.useRadarCenter && this.center != null) {
            snapshot.m_128379_("HasAlertCenter", true);
            snapshot.m_128347_("AlertX", this.center.f_82479_);
            snapshot.m_128347_("AlertY", this.center.f_82480_);
            snapshot.m_128347_("AlertZ", this.center.f_82481_);
            // An offset from the radar's world center is stored only when that center is known and
            // is not a likely shipyard position.
            if (radarWorldCenter != null && !VsCompat.isLikelyShipyardPosition(null, radarWorldCenter)) {
                Vec3 offset = this.center.m_82546_(radarWorldCenter);
                snapshot.m_128379_("HasAlertCenterOffset", true);
                snapshot.m_128347_("AlertOffsetX", offset.f_82479_);
                snapshot.m_128347_("AlertOffsetY", offset.f_82480_);
                snapshot.m_128347_("AlertOffsetZ", offset.f_82481_);
            }
        }
    }

    /**
     * Trims the message, replaces a null or blank one with the fallback, and cuts anything longer
     * than 160 characters. For example, a 200-character text keeps its first 160 characters.
     */
    private static String cleanAlertMessage(String message, String fallback) {
        String clean = message == null ? "" : message.trim();
        if (clean.isBlank()) {
            return fallback;
        }
        return clean.length() > 160 ? clean.substring(0, 160) : clean;
    }
}
