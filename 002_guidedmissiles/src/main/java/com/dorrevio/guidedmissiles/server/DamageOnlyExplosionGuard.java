/*
 * Either cancels an explosion outright or strips its block damage when it goes off near points
 * chosen by callers, for a short window. Callers queue a guard holding a dimension, center, radius
 * and expiry tick. At explosion start, a guard with cancelStart set cancels the explosion. At
 * detonation, any covering guard empties the affected-block list after recording those blocks'
 * current states. At the end of every server tick, recorded states are written back wherever the
 * block has changed, and then expired guards are dropped. All handlers share the static guard
 * list, which is emptied when the server stops.
 */
package com.dorrevio.guidedmissiles.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "guidedmissiles")
public final class DamageOnlyExplosionGuard {
    /**
     * Radius is compared squared, so 7 covers explosion centers up to 7 blocks away, which is 49
     * in squared distance.
     */
    private static final double DEFAULT_GUARD_RADIUS = 7.0d;
    /**
     * Guards are not removed when they match, so one entry covers every explosion in its radius
     * and dimension until it expires.
     */
    private static final List<GuardedExplosion> GUARDED_EXPLOSIONS = new ArrayList<>();

    private DamageOnlyExplosionGuard() {
    }

    public static void protectNextExplosion(ServerLevel level, Vec3 center) {
        // With a window of 8 ticks, a guard created at time 100 gets expireTick 108 and still
        // matches at 108, since expiry needs now > expireTick.
        protectNextExplosion(level, center, DEFAULT_GUARD_RADIUS, 8L);
    }

    public static void protectNextExplosion(ServerLevel level, Vec3 center, double radius, long ticks) {
        if (level == null || center == null) {
            return;
        }
        // Radius and window are clamped to at least 1, so zero or negative inputs still give a
        // one-block, one-tick guard. The true flag lets this guard cancel explosions at start.
        GUARDED_EXPLOSIONS.add(new GuardedExplosion(
                level.m_46472_(),
                center,
                Math.max(1.0d, radius),
                level.m_46467_() + Math.max(1L, ticks),
                true));
    }

    public static void protectNextExplosionBlocksOnly(ServerLevel level, Vec3 center, double radius, long ticks) {
        if (level == null || center == null) {
            return;
        }
        // With cancelStart false, the explosion still starts, and only its block list is emptied
        // and recorded.
        GUARDED_EXPLOSIONS.add(new GuardedExplosion(
                level.m_46472_(),
                center,
                Math.max(1.0d, radius),
                level.m_46467_() + Math.max(1L, ticks),
                false));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionStart(ExplosionEvent.Start event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // At HIGHEST priority the cancel lands before lower-priority listeners see the start. Only
        // guards created with cancelStart true count here.
        if (isProtected(level, event.getExplosion().getPosition(), true)) {
            event.setCanceled(true);
        }
    }

    /**
     * Clearing at both HIGHEST and LOWEST priority catches blocks that listeners in between add
     * back to the list after the first pass.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonateEarly(ExplosionEvent.Detonate event) {
        clearBlocksIfProtected(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonateLate(ExplosionEvent.Detonate event) {
        clearBlocksIfProtected(event);
    }

    private static void clearBlocksIfProtected(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = event.getExplosion().getPosition();
        if (isProtected(level, center)) {
            // States are recorded before the list is cleared, while those blocks are still intact,
            // so the tick handler can undo later changes at those positions.
            rememberAffectedBlocks(level, event.getAffectedBlocks());
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This runs once per server tick, in the END phase only. Restoring before pruning gives a
        // guard that has just passed expiry one last restore pass before removal.
        if (event.phase == TickEvent.Phase.END) {
            restoreSnapshots(event.getServer());
            pruneExpired(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Dropping all guards here keeps entries from one server run out of the next.
        GUARDED_EXPLOSIONS.clear();
    }

    private static boolean isProtected(ServerLevel level, Vec3 center) {
        return isProtected(level, center, false);
    }

    private static boolean isProtected(ServerLevel level, Vec3 center, boolean requireStartCancel) {
        if (level == null || center == null) {
            return false;
        }
        long now = level.m_46467_();
        ResourceKey<Level> dimension = level.m_46472_();
        Iterator<GuardedExplosion> iterator = GUARDED_EXPLOSIONS.iterator();
        while (iterator.hasNext()) {
            GuardedExplosion guarded = iterator.next();
            // Expired guards are also removed during this scan, so the list can shrink between
            // ticks. The first covering guard ends the scan.
            if (now > guarded.expireTick()) {
                iterator.remove();
                continue;
            }
            if (!guarded.dimension().equals(dimension)) {
                continue;
            }
            if (requireStartCancel && !guarded.cancelStart()) {
                continue;
            }
            // The check compares squared distance with squared radius, so a center exactly on the
            // radius counts as covered.
            if (guarded.center().m_82557_(center) <= guarded.radius() * guarded.radius()) {
                return true;
            }
        }
        return false;
    }

    private static void pruneExpired(MinecraftServer server) {
        if (server == null || GUARDED_EXPLOSIONS.isEmpty()) {
            return;
        }
        GUARDED_EXPLOSIONS.removeIf(guarded -> {
            // A guard is also dropped when the server returns no level for its dimension.
            ServerLevel level = server.m_129880_(guarded.dimension());
            return level == null || level.m_46467_() > guarded.expireTick();
        });
    }

    private static void rememberAffectedBlocks(ServerLevel level, List<BlockPos> affectedBlocks) {
        if (affectedBlocks.isEmpty()) {
            return;
        }
        // Every guard in the dimension whose sphere contains the block records it, not only the
        // guard that matched the explosion, so overlapping guards each keep their own copy.
        for (GuardedExplosion guarded : GUARDED_EXPLOSIONS) {
            if (!guarded.dimension().equals(level.m_46472_())) {
                continue;
            }
            for (BlockPos pos : affectedBlocks) {
                if (Vec3.m_82512_(pos).m_82557_(guarded.center()) <= guarded.radius() * guarded.radius()) {
                    // putIfAbsent keeps the first recorded state, so a second explosion over an
                    // already recorded position cannot overwrite it.
                    guarded.snapshot().putIfAbsent(pos.m_7949_(), level.m_8055_(pos));
                }
            }
        }
    }

    private static void restoreSnapshots(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (GuardedExplosion guarded : GUARDED_EXPLOSIONS) {
            if (guarded.snapshot().isEmpty()) {
                continue;
            }
            ServerLevel level = server.m_129880_(guarded.dimension());
            if (level == null) {
                continue;
            }
            for (Map.Entry<BlockPos, BlockState> entry : guarded.snapshot().entrySet()) {
                BlockPos pos = entry.getKey();
                BlockState expected = entry.getValue();
                // Blocks are written only where the current state differs, so an unchanged
                // position costs one comparison per tick.
                if (!level.m_8055_(pos).equals(expected)) {
                    level.m_7731_(pos, expected, 3);
                }
            }
        }
    }

    /**
     * Every component is fixed except the snapshot map, which is filled in place while the guard
     * lives.
     */
    private record GuardedExplosion(
            ResourceKey<Level> dimension,
            Vec3 center,
            double radius,
            long expireTick,
            boolean cancelStart,
            Map<BlockPos, BlockState> snapshot
    ) {
        private GuardedExplosion(
                ResourceKey<Level> dimension,
                Vec3 center,
                double radius,
                long expireTick,
                boolean cancelStart
        ) {
            // Each new guard starts with its own empty map for recorded states.
            this(dimension, center, radius, expireTick, cancelStart, new HashMap<>());
        }
    }
}
