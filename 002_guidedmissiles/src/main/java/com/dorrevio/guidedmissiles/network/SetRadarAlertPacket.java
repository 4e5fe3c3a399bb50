/*
 * Carries a radar's alert settings from a client to the server and applies them there. The buffer
 * constructor and toBytes mirror each other field by field, with a presence flag before each
 * optional vector and a count before the zone list, so the two must change together. On the
 * server, handle checks the sender against the radar terminal and holds the radar's chunk through
 * RemoteRadarChunkManager. A loaded radar is reconfigured directly, after a usable client-reported
 * world center is recorded in RadarSavedData. A radar that is not loaded is edited through its
 * saved snapshot, which receives the clamped alert keys and zones and is upserted back.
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
     * Explicit alert center; null means none was given, and the buffer format encodes that with a
     * false presence flag.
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
    /**
     * World position of the radar as reported by the client; it is used only when
     * validClientRadarWorldCenter accepts it.
     */
    private final Vec3 clientRadarWorldCenter;
    private final java.util.List<RadarBlockEntity.AlertZone> zones;

    public SetRadarAlertPacket(BlockPos pos,
                               boolean enabled,
                               boolean autoLaunch,
                               boolean blacklist,
                               boolean useRadarCenter,
                               Vec3 center,
                               int radius,
                               int warningRadius,
                               String filter,
                               int launchDelaySeconds,
                               int defenseRadius,
                               int alertBatteryId,
                               String warningMessage,
                               String insideMessage,
                               boolean ignoreTamedPets) {
        // Delegates with no client world center and an empty zone list.
        this(pos, enabled, autoLaunch, blacklist, useRadarCenter, center, radius, warningRadius, filter, launchDelaySeconds, defenseRadius, alertBatteryId, warningMessage, insideMessage, ignoreTamedPets, null, java.util.List.of());
    }



    public SetRadarAlertPacket(BlockPos pos,
                               boolean enabled,
                               boolean autoLaunch,
                               boolean blacklist,
                               boolean useRadarCenter,
                               Vec3 center,
                               int radius,
                               int warningRadius,
                               String filter,
                               int launchDelaySeconds,
                               int defenseRadius,
                               int alertBatteryId,
                               String warningMessage,
                               String insideMessage,
                               boolean ignoreTamedPets,
                               Vec3 clientRadarWorldCenter) {
        // Delegates with an empty zone list, so only the single center or radar-center settings
        // describe the alert area.
        this(pos, enabled, autoLaunch, blacklist, useRadarCenter, center, radius, warningRadius, filter, launchDelaySeconds, defenseRadius, alertBatteryId, warningMessage, insideMessage, ignoreTamedPets, clientRadarWorldCenter, java.util.List.of());
    }

    public SetRadarAlertPacket(BlockPos pos,
                               boolean enabled,
                               boolean autoLaunch,
                               boolean blacklist,
                               boolean useRadarCenter,
                               Vec3 center,
                               int radius,
                               int warningRadius,
                               String filter,
                               int launchDelaySeconds,
                               int defenseRadius,
                               int alertBatteryId,
                               String warningMessage,
                               String insideMessage,
                               boolean ignoreTamedPets,
                               Vec3 clientRadarWorldCenter,
                               java.util.List<RadarBlockEntity.AlertZone> zones) {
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
        // Null messages become empty strings so toBytes can write them without a null check;
        // filter is left as given and is normalized at write time instead.
        this.warningMessage = warningMessage == null ? "" : warningMessage;
        this.insideMessage = insideMessage == null ? "" : insideMessage;
        this.ignoreTamedPets = ignoreTamedPets;
        this.clientRadarWorldCenter = clientRadarWorldCenter;
        // The zone list is copied into a new ArrayList, so later edits to the caller's list do not
        // change this packet; null becomes an empty list.
        this.zones = zones == null ? java.util.List.of() : new java.util.ArrayList<>(zones);
    }

    /**
     * Reads fields in exactly the order toBytes writes them; inserting or reordering a field on
     * one side only would misalign every later read.
     */
    public SetRadarAlertPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.enabled = buf.readBoolean();
        this.autoLaunch = buf.readBoolean();
        this.blacklist = buf.readBoolean();
        this.useRadarCenter = buf.readBoolean();

        // A boolean presence flag comes before the three coordinates, matching the center != null
        // check in toBytes.
        boolean hasCenter = buf.readBoolean();
        this.center = hasCenter
                ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                : null;

        this.radius = buf.m_130242_();
        this.warningRadius = buf.m_130242_();
        this.filter = buf.m_130277_();
        this.launchDelaySeconds = buf.m_130242_();
        this.defenseRadius = buf.m_130242_();
        this.alertBatteryId = buf.m_130242_();
        // The 180 length limit here matches the limit passed when the message is written.
        this.warningMessage = buf.m_130136_(180);
        this.insideMessage = buf.m_130136_(180);
        this.ignoreTamedPets = buf.readBoolean();

        boolean hasClientRadarWorldCenter = buf.readBoolean();
        this.clientRadarWorldCenter = hasClientRadarWorldCenter
                ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                : null;

        // The zone list is count-prefixed; each entry is decoded by readZone in the layout that
        // writeZone produces.
        int zoneCount = buf.m_130242_();
        this.zones = new java.util.ArrayList<>();
        for (int i = 0; i < zoneCount; i++) {
            this.zones.add(readZone(buf));
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeBoolean(enabled);
        buf.writeBoolean(autoLaunch);
        buf.writeBoolean(blacklist);
        buf.writeBoolean(useRadarCenter);

        buf.writeBoolean(center != null);
        if (center != null) {
            buf.writeDouble(center.f_82479_);
            buf.writeDouble(center.f_82480_);
            buf.writeDouble(center.f_82481_);
        }

        buf.m_130130_(radius);
        buf.m_130130_(warningRadius);
        // A null filter is sent as an empty string so the reader always gets a string;
        // writeAlertSnapshot later turns a blank filter into "player".
        buf.m_130070_(filter == null ? "" : filter);
        buf.m_130130_(launchDelaySeconds);
        buf.m_130130_(defenseRadius);
        buf.m_130130_(alertBatteryId);
        buf.m_130072_(warningMessage, 180);
        buf.m_130072_(insideMessage, 180);
        buf.writeBoolean(ignoreTamedPets);

        buf.writeBoolean(clientRadarWorldCenter != null);
        if (clientRadarWorldCenter != null) {
            buf.writeDouble(clientRadarWorldCenter.f_82479_);
            buf.writeDouble(clientRadarWorldCenter.f_82480_);
            buf.writeDouble(clientRadarWorldCenter.f_82481_);
        }

        buf.m_130130_(zones.size());
        for (RadarBlockEntity.AlertZone zone : zones) {
            writeZone(buf, zone);
        }
    }

    /**
     * The work is queued through enqueueWork, and the packet is marked handled straight after
     * queuing rather than after the work has run.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Without a sending player there is no one to check the terminal unlock against, so
            // the packet is dropped.
            if (player == null) {
                return;
            }

            // Anything other than a RadarBlockEntity here, including no block entity, falls
            // through to the saved-data path below.
            BlockEntity be = ServerChunkSafety.getBlockEntityIfLoaded(player.m_284548_(), pos);
            if (be instanceof RadarBlockEntity radar) {
                if (!radar.isTerminalUnlockedFor(player)) {
                    return;
                }

                // The radar's chunk is held before the new settings are applied; the same call
                // with 220 is made on the saved-data path.
                RemoteRadarChunkManager.holdRadarChunk(player.m_284548_(), pos, 220);

                // Runs before configureAlert, so the record it upserts carries the radar's enabled
                // flag and tag as they stood before this packet's settings.
                rememberClientRadarWorldCenter(player, radar);

                radar.configureAlert(
                        enabled,
                        autoLaunch,
                        blacklist,
                        useRadarCenter,
                        center,
                        radius,
                        warningRadius,
                        filter,
                        launchDelaySeconds,
                        defenseRadius,
                        alertBatteryId,
                        warningMessage,
                        insideMessage,
                        ignoreTamedPets,
                        zones
                );
                return;
            }

            // Fallback for a radar whose block entity is not available: its stored record is
            // edited instead, and an unknown position ends the handling with no change.
            RadarSavedData data = RadarSavedData.get(player.m_284548_());
            RadarSavedData.RadarRecord record = data.getRadar(player.m_284548_(), pos);
            if (record == null) {
                return;
            }

            // The record's stored world coordinates are added to the snapshot so the temporary
            // radar below loads with a last-known world center.
            CompoundTag snapshot = record.snapshotTag();
            snapshot.m_128379_("HasLastWorldCenter", true);
            snapshot.m_128347_("LastWorldX", record.worldX());
            snapshot.m_128347_("LastWorldY", record.worldY());
            snapshot.m_128347_("LastWorldZ", record.worldZ());

            // This temporary radar exists only to load the saved snapshot and run the same unlock
            // check that the loaded path uses.
            RadarBlockEntity snapshotRadar = new RadarBlockEntity(record.pos(), ModBlocks.RADAR_BLOCK.get().m_49966_());
            snapshotRadar.m_142339_(player.m_284548_());
            snapshotRadar.m_142466_(snapshot);

            if (!snapshotRadar.isTerminalUnlockedFor(player)) {
                return;
            }

            RemoteRadarChunkManager.holdRadarChunk(player.m_284548_(), pos, 220);

            // The tag is re-read from the temporary radar, and writeAlertSnapshot then overwrites
            // its alert keys with this packet's clamped values.
            snapshot = snapshotRadar.m_187482_();
            Vec3 worldCenter = resolveRadarWorldCenter(player, record);
            writeAlertSnapshot(snapshot, worldCenter);
            // The stored enabled flag is alertWillBeActive, not the raw enabled field, so an alert
            // with no area is saved as inactive.
            data.upsert(
                    player.m_284548_(),
                    pos,
                    record.networkId(),
                    alertWillBeActive(),
                    record.shipId(),
                    worldCenter,
                    snapshot
            );
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Stores the client-reported world center for a loaded radar, but only if
     * validClientRadarWorldCenter accepts it. Long.MIN_VALUE is treated as no ship id: if the live
     * lookup yields it while the old record holds a real id, the old id is kept rather than being
     * overwritten.
     */
    private void rememberClientRadarWorldCenter(ServerPlayer player, RadarBlockEntity radar) {
        Vec3 clientCenter = validClientRadarWorldCenter(player);
        if (clientCenter == null) {
            return;
        }

        RadarSavedData data = RadarSavedData.get(player.m_284548_());
        RadarSavedData.RadarRecord old = data.getRadar(player.m_284548_(), radar.m_58899_());
        long shipId = VsCompat.shipIdAt(player.m_284548_(), radar.m_58899_());
        if (shipId == Long.MIN_VALUE && old != null && old.shipId() != Long.MIN_VALUE) {
            shipId = old.shipId();
        }

        data.upsert(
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
     * Prefers a usable client-reported center; otherwise VsCompat computes one from the packet
     * position, the record's ship id and its stored world center.
     */
    private Vec3 resolveRadarWorldCenter(ServerPlayer player, RadarSavedData.RadarRecord record) {
        Vec3 clientCenter = validClientRadarWorldCenter(player);
        if (clientCenter != null) {
            return clientCenter;
        }

        return VsCompat.getGlobalBlockCenter(player.m_284548_(), pos, record.shipId(), record.worldCenter());
    }

    /**
     * Returns null when no center was sent or when VsCompat judges the position to be a likely
     * shipyard position, so callers fall back to other sources.
     */
    private Vec3 validClientRadarWorldCenter(ServerPlayer player) {
        if (clientRadarWorldCenter == null) {
            return null;
        }
        if (VsCompat.isLikelyShipyardPosition(player.m_284548_(), clientRadarWorldCenter)) {
            return null;
        }
        return clientRadarWorldCenter;
    }

    /**
     * An alert counts as active only when enabled and some area is defined. For example,
     * enabled=true with no zones, useRadarCenter=false and center=null gives false.
     */
    private boolean alertWillBeActive() {
        return enabled && (!zones.isEmpty() || useRadarCenter || center != null);
    }

    private void writeAlertSnapshot(CompoundTag tag, Vec3 radarWorldCenter) {
        tag.m_128379_("AlertEnabled", alertWillBeActive());
        tag.m_128379_("AlertAutoLaunch", autoLaunch);
        tag.m_128379_("AlertBlacklist", blacklist);
        tag.m_128379_("AlertUseRadarCenter", useRadarCenter);
        tag.m_128379_("AlertIgnoreTamedPets", ignoreTamedPets);
        // The radius is clamped to 4..10000, so 2 becomes 4 and 20000 becomes 10000.
        tag.m_128405_("AlertRadius", Math.max(4, Math.min(10000, radius)));
        int safeRadius = Math.max(4, Math.min(10000, radius));
        // A warning radius of zero or less means no warning ring and is stored as 0. Otherwise it
        // is capped at 12000 and never smaller than the clamped radius: with radius 50, a warning
        // of 30 becomes 50 and a warning of 15000 becomes 12000.
        int safeWarningRadius = warningRadius <= 0 ? 0 : Math.max(safeRadius, Math.min(12000, warningRadius));
        tag.m_128405_("AlertWarningRadius", safeWarningRadius);
        tag.m_128359_("AlertFilter", filter == null || filter.isBlank() ? "player" : filter.trim());
        // Further clamps: launch delay 0..120, defense radius 0..512, and battery id 1..9999, so 0
        // becomes 1.
        tag.m_128405_("AlertLaunchDelaySeconds", Math.max(0, Math.min(120, launchDelaySeconds)));
        tag.m_128405_("RadarDefenseRadius", Math.max(0, Math.min(512, defenseRadius)));
        tag.m_128405_("AlertBatteryId", Math.max(1, Math.min(9999, alertBatteryId)));
        // Blank messages get fixed fallback texts; the inside message's fallback contains a
        // {seconds} placeholder.
        tag.m_128359_("AlertWarningMessage", cleanAlertMessage(warningMessage, "ESPACO PROTEGIDO PROXIMO - AFASTE-SE"));
        tag.m_128359_("AlertInsideMessage", cleanAlertMessage(insideMessage, "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s"));

        // Old center and offset keys are removed first so that a cleared center leaves no stale
        // values behind; they are written again below only for an explicit center.
        tag.m_128473_("HasAlertCenter");
        tag.m_128473_("AlertX");
        tag.m_128473_("AlertY");
        tag.m_128473_("AlertZ");
        tag.m_128473_("HasAlertCenterOffset");
        tag.m_128473_("AlertOffsetX");
        tag.m_128473_("AlertOffsetY");
        tag.m_128473_("AlertOffsetZ");

        net.minecraft.nbt.ListTag saveZones = new net.minecraft.nbt.ListTag();
        // When no zones were sent but a radar-center or single center was, one zone is built from
        // those settings with no offset. Its radius and warning radius are clamped later in
        // saveZone.
        java.util.List<RadarBlockEntity.AlertZone> realZones = zones.isEmpty() && (useRadarCenter || center != null)
                ? java.util.List.of(new RadarBlockEntity.AlertZone(useRadarCenter, center, null, radius, warningRadius))
                : zones;
        for (RadarBlockEntity.AlertZone zone : realZones) {
            CompoundTag zoneTag = saveZone(zone, radarWorldCenter);
            if (!zoneTag.m_128456_()) {
                saveZones.add(zoneTag);
            }
        }
        tag.m_128365_("AlertZones", saveZones);

        // The top-level center keys are written only for an explicit, non-radar-centered center.
        // An offset relative to the radar is added only when a world center is known and is not
        // judged to be a shipyard position.
        if (!useRadarCenter && center != null) {
            tag.m_128379_("HasAlertCenter", true);
            tag.m_128347_("AlertX", center.f_82479_);
            tag.m_128347_("AlertY", center.f_82480_);
            tag.m_128347_("AlertZ", center.f_82481_);

            if (radarWorldCenter != null && !VsCompat.isLikelyShipyardPosition(null, radarWorldCenter)) {
                Vec3 offset = center.m_82546_(radarWorldCenter);
                tag.m_128379_("HasAlertCenterOffset", true);
                tag.m_128347_("AlertOffsetX", offset.f_82479_);
                tag.m_128347_("AlertOffsetY", offset.f_82480_);
                tag.m_128347_("AlertOffsetZ", offset.f_82481_);
            }
        }
    }

    /**
     * Mirrors writeZone: radar-center flag, optional center, optional offset, radius, then warning
     * radius.
     */
    private static RadarBlockEntity.AlertZone readZone(FriendlyByteBuf buf) {
        boolean useCenter = buf.readBoolean();
        Vec3 center = buf.readBoolean() ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null;
        Vec3 offset = buf.readBoolean() ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null;
        int r = buf.m_130242_();
        int warn = buf.m_130242_();
        return new RadarBlockEntity.AlertZone(useCenter, center, offset, r, warn);
    }

    private static void writeZone(FriendlyByteBuf buf, RadarBlockEntity.AlertZone zone) {
        buf.writeBoolean(zone.useRadarCenter());
        buf.writeBoolean(zone.center() != null);
        if (zone.center() != null) {
            buf.writeDouble(zone.center().f_82479_);
            buf.writeDouble(zone.center().f_82480_);
            buf.writeDouble(zone.center().f_82481_);
        }
        buf.writeBoolean(zone.centerOffset() != null);
        if (zone.centerOffset() != null) {
            buf.writeDouble(zone.centerOffset().f_82479_);
            buf.writeDouble(zone.centerOffset().f_82480_);
            buf.writeDouble(zone.centerOffset().f_82481_);
        }
        // Values are clamped before sending; for example, radius 20000 with warning 15000 is sent
        // as 10000 and 12000.
        buf.m_130130_(Math.max(4, Math.min(10000, zone.radius())));
        buf.m_130130_(zone.warningRadius() <= 0 ? 0 : Math.max(zone.radius(), Math.min(12000, zone.warningRadius())));
    }

    /**
     * Uses the same radius and warning clamps as writeAlertSnapshot. A zone's own offset wins;
     * otherwise one is derived from its center only when the zone is not radar-centered and the
     * radar world center is known and not judged to be a shipyard position.
     */
    private static CompoundTag saveZone(RadarBlockEntity.AlertZone zone, Vec3 radarWorldCenter) {
        CompoundTag tag = new CompoundTag();
        int r = Math.max(4, Math.min(10000, zone.radius()));
        int warn = zone.warningRadius() <= 0 ? 0 : Math.max(r, Math.min(12000, zone.warningRadius()));
        tag.m_128379_("UseRadarCenter", zone.useRadarCenter());
        tag.m_128405_("Radius", r);
        tag.m_128405_("WarningRadius", warn);
        if (zone.center() != null) {
            tag.m_128379_("HasCenter", true);
            tag.m_128347_("CenterX", zone.center().f_82479_);
            tag.m_128347_("CenterY", zone.center().f_82480_);
            tag.m_128347_("CenterZ", zone.center().f_82481_);
        }
        Vec3 offset = zone.centerOffset();
        if (offset == null && !zone.useRadarCenter() && zone.center() != null && radarWorldCenter != null && !VsCompat.isLikelyShipyardPosition(null, radarWorldCenter)) {
            offset = zone.center().m_82546_(radarWorldCenter);
        }
        if (offset != null) {
            tag.m_128379_("HasCenterOffset", true);
            tag.m_128347_("OffsetX", offset.f_82479_);
            tag.m_128347_("OffsetY", offset.f_82480_);
            tag.m_128347_("OffsetZ", offset.f_82481_);
        }
        return tag;
    }

    /**
     * Trims the text, and null or blank input yields the fallback. Longer text is cut to its first
     * 160 characters, so a 200-character message keeps 160.
     */
    private static String cleanAlertMessage(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return fallback;
        return clean.length() > 160 ? clean.substring(0, 160) : clean;
    }
}
