/*
 * Holds delayed shockwaves per dimension and fires them from that dimension's end-of-tick event
 * once game time reaches their trigger tick. Each dimension has an unordered list; each due entry
 * is passed to MissileShockwaveUtil.apply and removed, and a list is dropped once it is empty.
 * Everything still pending is discarded when the server stops.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.entity.MissileShockwaveUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies shockwave damage once its scheduled delay has passed.
 */
@Mod.EventBusSubscriber
public final class ShockwaveDamageManager {
    /**
     * The map is keyed by dimension, and a key stays present only while its list has entries,
     * because onLevelTick removes emptied lists.
     */
    private static final Map<ResourceKey<Level>, List<PendingShockwave>> PENDING = new HashMap<>();

    private ShockwaveDamageManager() {
    }

    /**
     * A null level or center, or a negative delay, is dropped silently. At game time 1000 with
     * delay 5 the trigger tick is 1005, so the entry fires in the first end-of-tick pass at 1005
     * or later; a delay of 0 fires on the next pass.
     */
    public static void schedule(ServerLevel level, Vec3 center, int tier, UUID directTargetId, int delayTicks) {
        if (level == null || center == null || delayTicks < 0) {
            return;
        }

        long triggerTick = level.m_46467_() + delayTicks;
        PENDING.computeIfAbsent(level.m_46472_(), ignored -> new ArrayList<>())
                .add(new PendingShockwave(triggerTick, center, tier, directTargetId));
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        List<PendingShockwave> pending = PENDING.get(level.m_46472_());
        if (pending == null || pending.isEmpty()) {
            return;
        }

        long gameTime = level.m_46467_();
        Iterator<PendingShockwave> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingShockwave shockwave = iterator.next();
            // Entries stay in insertion order, not trigger order, so the whole list is scanned,
            // since a later entry may already be due.
            if (shockwave.triggerTick() > gameTime) {
                continue;
            }

            MissileShockwaveUtil.apply(level, shockwave.center(), shockwave.tier(), shockwave.directTargetId());
            // Removal goes through the iterator so the list can shrink while it is being walked.
            iterator.remove();
        }

        if (pending.isEmpty()) {
            PENDING.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Pending shockwaves are discarded rather than applied when the server stops.
        PENDING.clear();
    }

    /**
     * directTargetId is handed to MissileShockwaveUtil.apply unchanged and may be null, since
     * schedule does not check it.
     */
    private record PendingShockwave(long triggerTick, Vec3 center, int tier, UUID directTargetId) {
    }
}
