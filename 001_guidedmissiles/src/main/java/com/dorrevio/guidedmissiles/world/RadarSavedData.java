/*
 * Keeps a per-level, persisted list of radar entries, each keyed by dimension name and block
 * position, carrying a network id, an alert flag, a ship id, a world-space center and a free-form
 * snapshot tag. Callers obtain the shared instance through get, write entries with upsert, drop
 * them with remove, and read them back filtered by network or by alert state. upsert first
 * resolves a world center outside the shipyard through VsCompat and then replaces any entry at the
 * same position, so a dimension and position pair holds at most one entry when written through
 * upsert.
 */
package com.dorrevio.guidedmissiles.world;

import com.dorrevio.guidedmissiles.compat.VsCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public class RadarSavedData extends SavedData {
    private static final String DATA_NAME = "guidedmissiles_radars";

    private final List<RadarRecord> radars = new ArrayList<>();

    /**
     * Looks up the store under DATA_NAME, passing load and the no-argument constructor as the two
     * factories.
     */
    public static RadarSavedData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                RadarSavedData::load,
                RadarSavedData::new,
                DATA_NAME
        );
    }

    public static RadarSavedData load(CompoundTag tag) {
        RadarSavedData data = new RadarSavedData();

        // Absent keys fall back per field: ShipId becomes Long.MIN_VALUE, each World coordinate
        // becomes the block coordinate plus 0.5 (X=3 gives 3.5), and Snapshot becomes an empty
        // tag.
        ListTag list = tag.m_128437_("Radars", 10);
        for (var raw : list) {
            CompoundTag radar = (CompoundTag) raw;

            data.radars.add(new RadarRecord(
                    radar.m_128461_("Dimension"),
                    new BlockPos(
                            radar.m_128451_("X"),
                            radar.m_128451_("Y"),
                            radar.m_128451_("Z")
                    ),
                    radar.m_128461_("NetworkId"),
                    radar.m_128471_("ActiveAlert"),
                    radar.m_128441_("ShipId") ? radar.m_128454_("ShipId") : Long.MIN_VALUE,
                    radar.m_128441_("WorldX") ? radar.m_128459_("WorldX") : radar.m_128451_("X") + 0.5D,
                    radar.m_128441_("WorldY") ? radar.m_128459_("WorldY") : radar.m_128451_("Y") + 0.5D,
                    radar.m_128441_("WorldZ") ? radar.m_128459_("WorldZ") : radar.m_128451_("Z") + 0.5D,
                    radar.m_128425_("Snapshot", 10) ? radar.m_128469_("Snapshot") : new CompoundTag()
            ));
        }

        return data;
    }

    /**
     * Default form: no alert, ship id Long.MIN_VALUE, the position from Vec3.m_82512_ as the
     * candidate center, and an empty snapshot.
     */
    public void upsert(Level level, BlockPos pos, String networkId) {
        upsert(level, pos, networkId, false, Long.MIN_VALUE, Vec3.m_82512_(pos), new CompoundTag());
    }

    public void upsert(Level level, BlockPos pos, String networkId, boolean activeAlert, long shipId, Vec3 worldCenter) {
        upsert(level, pos, networkId, activeAlert, shipId, worldCenter, new CompoundTag());
    }

    public void upsert(Level level, BlockPos pos, String networkId, boolean activeAlert, long shipId,
                       Vec3 worldCenter, CompoundTag snapshot) {
        RadarRecord previous = getRadar(level, pos);
        Vec3 safeWorldCenter = sanitizeWorldCenter(level, pos, shipId, worldCenter, previous);
        // When no usable center is found the call returns early, so any existing entry at this
        // position stays unchanged.
        if (safeWorldCenter == null) return;

        // Removing before adding replaces rather than duplicates the entry for this dimension and
        // position.
        remove(level, pos);
        CompoundTag safeSnapshot = withWorldCenter(snapshot, safeWorldCenter);
        radars.add(new RadarRecord(
                level.m_46472_().m_135782_().toString(),
                pos.m_7949_(),
                cleanNetwork(networkId),
                activeAlert,
                shipId,
                safeWorldCenter.f_82479_,
                safeWorldCenter.f_82480_,
                safeWorldCenter.f_82481_,
                safeSnapshot
        ));

        m_77762_();
    }

    // Picks a world-space center that is not inside the shipyard, or null if none can be found.
    private static Vec3 sanitizeWorldCenter(Level level, BlockPos pos, long shipId, Vec3 worldCenter, RadarRecord previous) {
        // A previous center is only kept as a fallback if it is not itself a likely shipyard
        // position.
        Vec3 previousCenter = previous == null ? null : previous.worldCenter();
        Vec3 fallback = previousCenter != null && !VsCompat.isLikelyShipyardPosition(level, previousCenter) ? previousCenter : null;
        Vec3 localCenter = Vec3.m_82512_(pos);

        // Candidates are tried in order: the given center, the local center passed through
        // VsCompat.toWorld with the ship id, the previous center, then the local center itself;
        // each is rejected if it looks like a shipyard position.
        if (worldCenter != null && !VsCompat.isLikelyShipyardPosition(level, worldCenter)) {
            return worldCenter;
        }

        Vec3 transformed = VsCompat.toWorld(level, localCenter, shipId, fallback);
        if (transformed != null && !VsCompat.isLikelyShipyardPosition(level, transformed)) {
            return transformed;
        }

        if (fallback != null) return fallback;

        // Returns null only when every candidate, including the local center, looks like a
        // shipyard position.
        return VsCompat.isLikelyShipyardPosition(level, localCenter) ? null : localCenter;
    }

    private static CompoundTag withWorldCenter(CompoundTag snapshot, Vec3 worldCenter) {
        // A null snapshot starts as an empty tag; the chosen center is then written as
        // HasLastWorldCenter plus LastWorldX, LastWorldY and LastWorldZ.
        CompoundTag safeSnapshot = snapshot == null ? new CompoundTag() : snapshot.m_6426_();
        if (worldCenter != null) {
            safeSnapshot.m_128379_("HasLastWorldCenter", true);
            safeSnapshot.m_128347_("LastWorldX", worldCenter.f_82479_);
            safeSnapshot.m_128347_("LastWorldY", worldCenter.f_82480_);
            safeSnapshot.m_128347_("LastWorldZ", worldCenter.f_82481_);
        }
        return safeSnapshot;
    }

    public void remove(Level level, BlockPos pos) {
        String dimension = level.m_46472_().m_135782_().toString();

        // Matches on both the dimension string and the position, so the same position in another
        // dimension is kept.
        boolean removed = radars.removeIf(record ->
                record.dimension.equals(dimension)
                        && record.pos.equals(pos)
        );

        // m_77762_ is called only when at least one entry was removed.
        if (removed) {
            m_77762_();
        }
    }

    /**
     * The network id is normalised the same way as on write, so a null or blank argument selects
     * network "1".
     */
    public List<RadarRecord> getRadars(Level level, String networkId) {
        String dimension = level.m_46472_().m_135782_().toString();
        String cleanNetwork = cleanNetwork(networkId);

        // Entries are ordered by x, then y, then z, so (1,5,0) comes before (2,0,0); Stream.toList
        // gives an unmodifiable list.
        return radars.stream()
                .filter(record -> record.dimension.equals(dimension))
                .filter(record -> record.networkId.equals(cleanNetwork))
                .sorted(Comparator.comparingInt((RadarRecord record) -> record.pos.m_123341_())
                        .thenComparingInt(record -> record.pos.m_123342_())
                        .thenComparingInt(record -> record.pos.m_123343_()))
                .toList();
    }

    /**
     * Unlike getRadars this ignores network ids and returns only entries with activeAlert set in
     * this dimension.
     */
    public List<RadarRecord> getActiveRadars(Level level) {
        String dimension = level.m_46472_().m_135782_().toString();

        return radars.stream()
                .filter(record -> record.dimension.equals(dimension))
                .filter(RadarRecord::activeAlert)
                .sorted(Comparator.comparingInt((RadarRecord record) -> record.pos.m_123341_())
                        .thenComparingInt(record -> record.pos.m_123342_())
                        .thenComparingInt(record -> record.pos.m_123343_()))
                .toList();
    }

    /**
     * Linear scan returning the first entry matching dimension and position, or null when none
     * does.
     */
    public RadarRecord getRadar(Level level, BlockPos pos) {
        String dimension = level.m_46472_().m_135782_().toString();

        for (RadarRecord record : radars) {
            if (record.dimension.equals(dimension) && record.pos.equals(pos)) {
                return record;
            }
        }

        return null;
    }

    private static String cleanNetwork(String networkId) {
        // Blank or null ids map to "1"; others are trimmed, so " 7 " becomes "7".
        return networkId == null || networkId.isBlank() ? "1" : networkId.trim();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();

        // Every field is written for every entry, so the fallbacks in load only apply to tags
        // lacking these keys.
        for (RadarRecord record : radars) {
            CompoundTag radar = new CompoundTag();
            radar.m_128359_("Dimension", record.dimension);
            radar.m_128405_("X", record.pos.m_123341_());
            radar.m_128405_("Y", record.pos.m_123342_());
            radar.m_128405_("Z", record.pos.m_123343_());
            radar.m_128359_("NetworkId", record.networkId);
            radar.m_128379_("ActiveAlert", record.activeAlert);
            radar.m_128356_("ShipId", record.shipId);
            radar.m_128347_("WorldX", record.worldX);
            radar.m_128347_("WorldY", record.worldY);
            radar.m_128347_("WorldZ", record.worldZ);
            radar.m_128365_("Snapshot", record.snapshotTag());

            list.add(radar);
        }

        tag.m_128365_("Radars", list);
        return tag;
    }

    /**
     * One radar entry; the dimension is the level key's string form as used by every lookup in
     * this class.
     */
    public record RadarRecord(
            String dimension,
            BlockPos pos,
            String networkId,
            boolean activeAlert,
            long shipId,
            double worldX,
            double worldY,
            double worldZ,
            CompoundTag snapshot
    ) {
        public RadarRecord {
            // A null snapshot becomes an empty tag, so snapshot is never null inside the record.
            snapshot = snapshot == null ? new CompoundTag() : snapshot.m_6426_();
        }

        public Vec3 worldCenter() {
            return new Vec3(worldX, worldY, worldZ);
        }

        /**
         * Callers receive the result of m_6426_ on the stored snapshot rather than the field
         * itself.
         */
        public CompoundTag snapshotTag() {
            return snapshot.m_6426_();
        }
    }
}
