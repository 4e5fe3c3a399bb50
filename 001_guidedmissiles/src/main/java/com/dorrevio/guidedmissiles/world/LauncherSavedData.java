package com.dorrevio.guidedmissiles.world;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/** Launcher registry, stored in the Overworld's data storage. */
public class LauncherSavedData extends SavedData {
    private static final String DATA_NAME = "guidedmissiles_launchers";

    /**
     * There is at most one record per dimension and position, because upsert removes the old
     * record before adding. Battery delays are keyed as "dimension|network|battery".
     */
    private final List<LauncherRecord> launchers = new ArrayList<>();
    private final Map<String, Integer> batteryLaunchDelays = new HashMap<>();

    /**
     * This always uses the Overworld's storage, whatever level is passed. Every dimension shares
     * one registry, and records are told apart by their dimension string.
     */
    public static LauncherSavedData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                LauncherSavedData::load, LauncherSavedData::new, DATA_NAME);
    }

    public static LauncherSavedData load(CompoundTag tag) {
        LauncherSavedData data = new LauncherSavedData();
        // Type 10 is compound. A missing list reads as empty.
        ListTag list = tag.m_128437_("Launchers", 10);
        for (Tag element : list) {
            CompoundTag ct = (CompoundTag) element;
            // Older entries that lack a field get defaults: the block center as world position,
            // Long.MIN_VALUE as ship id, an upward direction, and -1 for the unknown cache values.
            data.launchers.add(new LauncherRecord(
                    ct.m_128461_("Dimension"),
                    new BlockPos(ct.m_128451_("X"), ct.m_128451_("Y"), ct.m_128451_("Z")),
                    ct.m_128461_("NetworkId"),
                    ct.m_128451_("BatteryId"),
                    ct.m_128461_("CustomName"),
                    ct.m_128441_("BatteryLaunchDelayTicks") ? ct.m_128451_("BatteryLaunchDelayTicks") : LauncherBlockEntity.DEFAULT_LAUNCH_DELAY_TICKS,
                    ct.m_128441_("ShipId") ? ct.m_128454_("ShipId") : Long.MIN_VALUE,
                    ct.m_128441_("WorldX") ? ct.m_128459_("WorldX") : ct.m_128451_("X") + 0.5D,
                    ct.m_128441_("WorldY") ? ct.m_128459_("WorldY") : ct.m_128451_("Y") + 0.5D,
                    ct.m_128441_("WorldZ") ? ct.m_128459_("WorldZ") : ct.m_128451_("Z") + 0.5D,
                    ct.m_128441_("DirX") ? ct.m_128459_("DirX") : 0.0D,
                    ct.m_128441_("DirY") ? ct.m_128459_("DirY") : 1.0D,
                    ct.m_128441_("DirZ") ? ct.m_128459_("DirZ") : 0.0D,
                    ct.m_128441_("Facing") ? ct.m_128451_("Facing") : Direction.UP.ordinal(),
                    ct.m_128441_("CachedTier") ? ct.m_128451_("CachedTier") : -1,
                    ct.m_128441_("CachedMissileCount") ? ct.m_128451_("CachedMissileCount") : -1,
                    ct.m_128441_("CachedWarheadType") ? ct.m_128461_("CachedWarheadType") : "standard"));
        }
        // Type 9 is list. Saves without this list rely only on the per-launcher delays below.
        if (tag.m_128425_("BatteryDelays", 9)) {
            ListTag delays = tag.m_128437_("BatteryDelays", 10);
            for (Tag element : delays) {
                CompoundTag ct = (CompoundTag) element;
                String key = batteryKey(ct.m_128461_("Dimension"), ct.m_128461_("NetworkId"), ct.m_128451_("BatteryId"));
                data.batteryLaunchDelays.put(key, clampLaunchDelayTicks(ct.m_128451_("LaunchDelayTicks")));
            }
        }
        // A battery with no explicit delay takes the delay of its first launcher in list order.
        // Explicit entries are never overwritten here.
        for (LauncherRecord launcher : data.launchers) {
            data.batteryLaunchDelays.putIfAbsent(
                    batteryKey(launcher.dimension(), launcher.networkId(), launcher.batteryId()),
                    launcher.launchDelayTicks());
        }
        return data;
    }

    /**
     * This records a launcher with no ship, the block center, facing up and unknown caches. The
     * warhead type is carried over from any previous record by the next overload.
     */
    public void upsert(Level level, BlockPos pos, String networkId, int batteryId, String customName, int launchDelayTicks) {
        upsert(level, pos, networkId, batteryId, customName, launchDelayTicks,
                Long.MIN_VALUE, Vec3.m_82512_(pos), new Vec3(0D, 1D, 0D), Direction.UP, -1, -1);
    }

    public void upsert(Level level, BlockPos pos, String networkId, int batteryId, String customName, int launchDelayTicks,
                       long shipId, Vec3 worldCenter, Vec3 worldDirection, Direction facing,
                       int cachedTier, int cachedMissileCount) {
        // Reusing the previous warhead type keeps updates that don't supply one from resetting it
        // to "standard".
        LauncherRecord previous = getLauncher(level, pos);
        upsert(level, pos, networkId, batteryId, customName, launchDelayTicks, shipId, worldCenter, worldDirection,
                facing, cachedTier, cachedMissileCount, previous == null ? "standard" : previous.cachedWarheadType());
    }

    public void upsert(Level level, BlockPos pos, String networkId, int batteryId, String customName, int launchDelayTicks,
                       long shipId, Vec3 worldCenter, Vec3 worldDirection, Direction facing,
                       int cachedTier, int cachedMissileCount, String cachedWarheadType) {
        LauncherRecord previous = getLauncher(level, pos);
        String dim = level.m_46472_().m_135782_().toString();
        // The position is checked before removal, so when no usable position exists, the existing
        // record stays untouched.
        Vec3 safeWorldCenter = sanitizeWorldCenter(level, pos, shipId, worldCenter, previous);
        if (safeWorldCenter == null) {
            return;
        }
        // Removing and re-adding moves the record to the end of the list, which changes which
        // launcher load() treats as the battery's first.
        remove(level, pos);
        // A null or near-zero direction (squared length up to 1e-6, so length up to 0.001) becomes
        // straight up.
        Vec3 dir = worldDirection != null && worldDirection.m_82556_() > 1.0E-6D
                ? worldDirection.m_82541_()
                : new Vec3(0D, 1D, 0D);
        Direction safeFacing = facing == null ? Direction.UP : facing;
        launchers.add(new LauncherRecord(
                dim,
                pos.m_7949_(),
                networkId,
                batteryId,
                customName,
                clampLaunchDelayTicks(launchDelayTicks),
                shipId,
                safeWorldCenter.f_82479_,
                safeWorldCenter.f_82480_,
                safeWorldCenter.f_82481_,
                dir.f_82479_,
                dir.f_82480_,
                dir.f_82481_,
                safeFacing.ordinal(),
                cachedTier,
                cachedMissileCount,
                cachedWarheadType));
        // upsert never changes a battery delay that already exists. Only setBatteryLaunchDelay
        // overrides one.
        batteryLaunchDelays.putIfAbsent(batteryKey(dim, networkId, batteryId), clampLaunchDelayTicks(launchDelayTicks));
        m_77762_();
    }

    /** Picks a world position outside the shipyard, or null when none can be found. */
    private static Vec3 sanitizeWorldCenter(Level level, BlockPos pos, long shipId, Vec3 worldCenter,
                                            LauncherRecord previous) {
        Vec3 previousWorld = previous == null ? null : previous.worldCenter();
        Vec3 fallback = previousWorld != null && !VsCompat.isLikelyShipyardPosition(level, previousWorld)
                ? previousWorld
                : null;
        Vec3 localCenter = Vec3.m_82512_(pos);
        // Candidates are tried in order: the supplied center, then the ship transform of the block
        // center, then the previous stored position, then the block center itself. The first one
        // outside the shipyard wins.
        if (worldCenter != null && !VsCompat.isLikelyShipyardPosition(level, worldCenter)) {
            return worldCenter;
        }
        Vec3 transformed = VsCompat.toWorld(level, localCenter, shipId, fallback);
        if (transformed != null && !VsCompat.isLikelyShipyardPosition(level, transformed)) {
            return transformed;
        }
        if (fallback != null) {
            return fallback;
        }
        return VsCompat.isLikelyShipyardPosition(level, localCenter) ? null : localCenter;
    }

    public void setBatteryLaunchDelay(Level level, String networkId, int batteryId, int launchDelayTicks) {
        batteryLaunchDelays.put(
                batteryKey(level.m_46472_().m_135782_().toString(), networkId, batteryId),
                clampLaunchDelayTicks(launchDelayTicks));
        m_77762_();
    }

    /**
     * An explicit battery delay wins. Otherwise the smallest delay among that battery's launchers
     * is used, then the default when it has none.
     */
    public int getBatteryLaunchDelay(Level level, String networkId, int batteryId) {
        String dim = level.m_46472_().m_135782_().toString();
        Integer configured = batteryLaunchDelays.get(batteryKey(dim, networkId, batteryId));
        if (configured != null) {
            return configured;
        }
        return launchers.stream()
                .filter(l -> l.dimension().equals(dim))
                .filter(l -> l.networkId().equals(networkId))
                .filter(l -> l.batteryId() == batteryId)
                .mapToInt(LauncherRecord::launchDelayTicks)
                .min()
                .orElse(LauncherBlockEntity.DEFAULT_LAUNCH_DELAY_TICKS);
    }

    public void remove(Level level, BlockPos pos) {
        String dim = level.m_46472_().m_135782_().toString();
        if (launchers.removeIf(l -> l.dimension().equals(dim) && l.pos().equals(pos))) {
            m_77762_();
        }
    }

    /**
     * Results are sorted by battery id, then by case-insensitive name. Stream.toList returns an
     * unmodifiable list.
     */
    public List<LauncherRecord> getLaunchers(Level level, String networkId) {
        String dim = level.m_46472_().m_135782_().toString();
        return launchers.stream()
                .filter(l -> l.dimension().equals(dim))
                .filter(l -> l.networkId().equals(networkId))
                .sorted(Comparator
                        .comparingInt((LauncherRecord l) -> l.batteryId())
                        .thenComparing(LauncherRecord::customName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Results are sorted by network id, then by battery id, then by name.
     */
    public List<LauncherRecord> getLaunchers(Level level) {
        String dim = level.m_46472_().m_135782_().toString();
        return launchers.stream()
                .filter(l -> l.dimension().equals(dim))
                .sorted(Comparator
                        .comparing(LauncherRecord::networkId, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(LauncherRecord::batteryId)
                        .thenComparing(LauncherRecord::customName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public LauncherRecord getLauncher(Level level, BlockPos pos) {
        String dim = level.m_46472_().m_135782_().toString();
        for (LauncherRecord record : launchers) {
            if (record.dimension().equals(dim) && record.pos().equals(pos)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Returns the tier of the missile taken, or -1 when no launcher is at pos, nothing is cached,
     * or the tier is unknown.
     */
    public int consumeCachedMissile(Level level, BlockPos pos) {
        String dim = level.m_46472_().m_135782_().toString();
        for (int i = 0; i < launchers.size(); i++) {
            LauncherRecord record = launchers.get(i);
            if (!record.dimension().equals(dim) || !record.pos().equals(pos)) {
                continue;
            }
            // A tier of 0 or below, including the -1 default, counts as no usable cache.
            if (record.cachedMissileCount() <= 0 || record.cachedTier() <= 0) {
                return -1;
            }
            launchers.set(i, record.withCachedMissileCount(record.cachedMissileCount() - 1));
            m_77762_();
            return record.cachedTier();
        }
        return -1;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (LauncherRecord record : launchers) {
            CompoundTag ct = new CompoundTag();
            ct.m_128359_("Dimension", record.dimension());
            ct.m_128405_("X", record.pos().m_123341_());
            ct.m_128405_("Y", record.pos().m_123342_());
            ct.m_128405_("Z", record.pos().m_123343_());
            ct.m_128359_("NetworkId", record.networkId());
            ct.m_128405_("BatteryId", record.batteryId());
            ct.m_128359_("CustomName", record.customName());
            ct.m_128405_("BatteryLaunchDelayTicks", record.launchDelayTicks());
            ct.m_128356_("ShipId", record.shipId());
            ct.m_128347_("WorldX", record.worldX());
            ct.m_128347_("WorldY", record.worldY());
            ct.m_128347_("WorldZ", record.worldZ());
            ct.m_128347_("DirX", record.dirX());
            ct.m_128347_("DirY", record.dirY());
            ct.m_128347_("DirZ", record.dirZ());
            ct.m_128405_("Facing", record.facingOrdinal());
            ct.m_128405_("CachedTier", record.cachedTier());
            ct.m_128405_("CachedMissileCount", record.cachedMissileCount());
            ct.m_128359_("CachedWarheadType", record.cachedWarheadType());
            list.add(ct);
        }
        tag.m_128365_("Launchers", list);

        ListTag delays = new ListTag();
        for (Map.Entry<String, Integer> entry : batteryLaunchDelays.entrySet()) {
            // The limit of 3 keeps everything after the second '|' in the last part. Entries whose
            // last part isn't an integer are left out of the save.
            String[] parts = entry.getKey().split("\\|", 3);
            if (parts.length != 3) {
                continue;
            }
            CompoundTag ct = new CompoundTag();
            ct.m_128359_("Dimension", parts[0]);
            ct.m_128359_("NetworkId", parts[1]);
            try {
                ct.m_128405_("BatteryId", Integer.parseInt(parts[2]));
            } catch (NumberFormatException ignored) {
                continue;
            }
            ct.m_128405_("LaunchDelayTicks", clampLaunchDelayTicks(entry.getValue()));
            delays.add(ct);
        }
        tag.m_128365_("BatteryDelays", delays);
        return tag;
    }

    /**
     * Keeps delays within 2..200 ticks; for example 0 becomes 2 and 500 becomes 200.
     */
    private static int clampLaunchDelayTicks(int ticks) {
        return Math.max(2, Math.min(200, ticks));
    }

    /**
     * A null dimension or network becomes an empty string, so it shares a key with an empty one.
     */
    private static String batteryKey(String dimension, String networkId, int batteryId) {
        return (dimension == null ? "" : dimension)
                + "|" + (networkId == null ? "" : networkId)
                + "|" + batteryId;
    }

    public record LauncherRecord(String dimension, BlockPos pos, String networkId, int batteryId,
                                 String customName, int launchDelayTicks, long shipId,
                                 double worldX, double worldY, double worldZ,
                                 double dirX, double dirY, double dirZ,
                                 int facingOrdinal,
                                 int cachedTier, int cachedMissileCount, String cachedWarheadType) {
        public Vec3 worldCenter() {
            return new Vec3(worldX, worldY, worldZ);
        }

        public Vec3 worldDirection() {
            Vec3 dir = new Vec3(dirX, dirY, dirZ);
            // The direction is normalized on read and falls back to up when it is near zero, the
            // same rule upsert applies.
            return dir.m_82556_() > 1.0E-6D ? dir.m_82541_() : new Vec3(0D, 1D, 0D);
        }

        public Direction facing() {
            Direction[] dirs = Direction.values();
            // An ordinal outside the Direction range falls back to UP.
            return facingOrdinal >= 0 && facingOrdinal < dirs.length ? dirs[facingOrdinal] : Direction.UP;
        }

        public boolean hasCachedMissileAvailable(int reservedCount) {
            // Negative reservations count as 0. For example, 3 cached with 2 reserved leaves 1
            // available.
            return cachedTier > 0 && (cachedMissileCount - Math.max(0, reservedCount)) > 0;
        }

        public int cachedMissilesAvailable(int reservedCount) {
            return Math.max(0, cachedMissileCount - Math.max(0, reservedCount));
        }

        /**
         * The count is kept at 0 or above, so repeated consumption never goes negative.
         */
        private LauncherRecord withCachedMissileCount(int newCount) {
            return new LauncherRecord(
                    dimension,
                    pos,
                    networkId,
                    batteryId,
                    customName,
                    launchDelayTicks,
                    shipId,
                    worldX,
                    worldY,
                    worldZ,
                    dirX,
                    dirY,
                    dirZ,
                    facingOrdinal,
                    cachedTier,
                    Math.max(0, newCount),
                    cachedWarheadType);
        }
    }
}
