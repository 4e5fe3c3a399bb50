/*
 * Client-side cache of missile tracks, fed by SyncMissilesPacket data and read by radar displays.
 * Each update is a full snapshot: tracks are created or refreshed by missile id and extend their
 * position trail, and ids absent from the list are dropped. Reads also drop tracks not refreshed
 * within STALE_MS of wall-clock time, so tracks vanish when updates stop even without an empty
 * snapshot. All state is static and shared by every caller.
 */
package com.dorrevio.guidedmissiles.client.gui;

import com.dorrevio.guidedmissiles.client.sound.TacticalUiSoundPlayer;
import com.dorrevio.guidedmissiles.network.SyncMissilesPacket;
import com.dorrevio.guidedmissiles.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public final class RadarMissileTelemetry {
    private static final int TRAIL_LIMIT = 90;
    private static final long STALE_MS = 2500L;
    private static final int ROUTE_AUDIO_GRACE_TICKS = 90;

    /**
     * LinkedHashMap keeps first-seen order, so tracks() lists missiles in the order they first
     * appeared.
     */
    private static final Map<Integer, Track> TRACKS = new LinkedHashMap<>();
    private static int routeAudioGraceTicks;

    private RadarMissileTelemetry() {}

    public static void update(List<SyncMissilesPacket.MissileData> missiles) {
        long now = System.currentTimeMillis();
        Set<Integer> alive = new HashSet<>();

        for (SyncMissilesPacket.MissileData data : missiles) {
            alive.add(data.id());
            Track track = TRACKS.computeIfAbsent(data.id(), ignored -> new Track());
            track.data = data;
            track.lastUpdateMs = now;
            track.addPoint(new Vec3(data.x(), data.y(), data.z()));
        }

        // An empty list therefore removes every track.
        TRACKS.keySet().removeIf(id -> !alive.contains(id));
    }

    public static List<TrackView> tracks() {
        pruneStale();
        List<TrackView> views = new ArrayList<>(TRACKS.size());
        for (Track track : TRACKS.values()) {
            if (track.data != null) {
                // The history is copied, so a returned view does not change as later updates add
                // points.
                views.add(new TrackView(track.data, new ArrayList<>(track.history)));
            }
        }
        return views;
    }

    public static void primeRouteAudio() {
        routeAudioGraceTicks = 0;
    }

    public static void updateRouteAudio(boolean tacticalViewActive) {
        routeAudioGraceTicks = 0;
    }

    public static int nearestImpactTicks() {
        pruneStale();
        int best = Integer.MAX_VALUE;
        for (Track track : TRACKS.values()) {
            if (track.data != null) {
                best = Math.min(best, track.data.impactTicks());
            }
        }
        // Returns -1 when no track remains after pruning.
        return best == Integer.MAX_VALUE ? -1 : best;
    }

    public static String formatEta(int impactTicks) {
        // Negative values or values of 9999 and above show as --. Otherwise 250 ticks is 12.5
        // seconds and shows as 13s, while 150 ticks shows as 7.5s.
        if (impactTicks < 0 || impactTicks >= 9999) {
            return "--";
        }
        double seconds = impactTicks / 20.0;
        if (seconds >= 10.0) {
            return Math.round(seconds) + "s";
        }
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }

    public static boolean contains(int id) {
        pruneStale();
        return TRACKS.containsKey(id);
    }

    public static void clear() {
        TRACKS.clear();
        routeAudioGraceTicks = 0;
        TacticalUiSoundPlayer.stopIfPlaying(ModSounds.MISSILE_LAUNCH_CONFIRMED.get());
    }

    private static void pruneStale() {
        long now = System.currentTimeMillis();
        // Pruning happens lazily on each read rather than on a timer.
        TRACKS.values().removeIf(track -> now - track.lastUpdateMs > STALE_MS);
    }

    public record TrackView(SyncMissilesPacket.MissileData data, List<Vec3> history) {}

    private static final class Track {
        private SyncMissilesPacket.MissileData data;
        private final ArrayDeque<Vec3> history = new ArrayDeque<>();
        private long lastUpdateMs;

        private void addPoint(Vec3 point) {
            Vec3 last = history.peekLast();
            // Only record a new point once the missile has moved more than 1.5 blocks
            if (last == null || last.m_82557_(point) > 2.25) {
                history.addLast(point);
            }
            // Drops the oldest points so the trail keeps at most TRAIL_LIMIT positions, which is
            // 90.
            while (history.size() > TRAIL_LIMIT) {
                history.removeFirst();
            }
        }
    }
}
