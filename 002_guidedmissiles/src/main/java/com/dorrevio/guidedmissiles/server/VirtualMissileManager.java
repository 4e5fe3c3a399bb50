/*
 * Simulates missiles that have left loaded chunks as records moving on a sine arc from launch
 * point to target, and turns each one back into a real missile entity once an entity-ticking spot
 * is found. virtualize registers a record. Each tickAll pass resolves every record's target and
 * advances it along the arc, then either releases cluster bomblets, detonates the payload in
 * place, or spawns a MissileEntity and drops the record. The static ACTIVE list and the per-target
 * count map are shared state that must change together, so every removal goes through release.
 * telemetry reads the same list to build per-dimension sync data, and server shutdown clears both
 * collections.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.entity.ClusterBombletManager;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.entity.MissileKinematics;
import com.dorrevio.guidedmissiles.entity.MissileWarheadType;
import com.dorrevio.guidedmissiles.network.SyncMissilesPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side simulation for missiles flying outside loaded areas. Flight is
 * computed mathematically along an arc, and a re-entry spawns a full missile
 * entity inside entity-ticking chunks.
 */
@Mod.EventBusSubscriber
public final class VirtualMissileManager {
    /**
     * Speed per tick that the virtual speed is driven towards each tick; virtualize also uses it
     * as the floor for the starting speed.
     */
    private static final double CRUISE_SPEED = 1.5434999999999999;
    private static final double CRUISE_ACCELERATION = 0.01568;
    /**
     * Within this straight-line distance of the target a record is treated as near re-entry:
     * tickAll attempts re-entry, and telemetry raises its flag.
     */
    private static final double REENTRY_DISTANCE = 340.0;
    /**
     * Observer window limits: a player counts only if they are 0 to 760 blocks downrange, within
     * 220 blocks sideways of the ground track and within 240 blocks vertically; the spawn point is
     * placed 256 blocks short of them.
     */
    private static final double RENDERED_OBSERVER_LEAD_DISTANCE = 760.0;
    private static final double RENDERED_OBSERVER_MATERIALIZE_DISTANCE = 256.0;
    private static final double RENDERED_OBSERVER_MATERIALIZE_RADIUS = 220.0;
    private static final double RENDERED_OBSERVER_VERTICAL_RANGE = 240.0;
    /**
     * Default corridor check: sample every 16 blocks for up to 224 blocks, and require at least 6
     * samples.
     */
    private static final double OBSERVER_CORRIDOR_LOOKAHEAD = 224.0;
    private static final double OBSERVER_CORRIDOR_STEP = 16.0;
    private static final int OBSERVER_CORRIDOR_MIN_PROBES = 6;
    /**
     * Squared once here so the per-player visibility test can compare squared distances without a
     * square root.
     */
    private static final double WITNESS_REENTRY_DISTANCE = 520.0;
    private static final double WITNESS_REENTRY_DISTANCE_SQR = WITNESS_REENTRY_DISTANCE * WITNESS_REENTRY_DISTANCE;
    private static final double WITNESS_REENTRY_RENDER_RADIUS = 220.0;
    /**
     * Also used as the fixed vertical half-height of the multipart search box, whatever horizontal
     * radius is passed.
     */
    private static final double BOUNDARY_MULTIPART_AVOIDANCE_RADIUS = 96.0;
    /**
     * Records are released once life exceeds this, counting one per tickAll pass in which the
     * target resolved.
     */
    private static final int MAX_VIRTUAL_LIFE = 2400;
    /**
     * Horizontal offsets from the target, tried farthest first; the final 0 places the candidate
     * over the target itself before height clamping.
     */
    private static final int[] REENTRY_DISTANCES = {
            352, 320, 288, 256, 224, 192, 160, 128, 96, 64, 32, 16, 0
    };

    /**
     * Every in-flight virtual missile across all dimensions; removal must go through release so
     * the target counts stay in step.
     */
    private static final List<VirtualMissile> ACTIVE = new ArrayList<>();
    /**
     * Invariant: each tracked target UUID maps to the number of ACTIVE records aimed at it, and a
     * key is removed rather than left at zero.
     */
    private static final Map<UUID, Integer> ACTIVE_TARGET_COUNTS = new HashMap<>();
    /**
     * Handed out and then decremented, so ids run -1, -2, -3 and so on; nothing resets it, not
     * even server shutdown.
     */
    private static int nextVirtualId = -1;

    private VirtualMissileManager() {
    }

    /**
     * Convenience overload that always uses the standard warhead.
     */
    public static boolean virtualize(ServerLevel level, MissileEntity source, UUID targetId,
                                     Vec3 fixedTarget, Vec3 launchPos, Vec3 position, Vec3 velocity,
                                     int tier, boolean damageOnlyWarhead) {
        return virtualize(level, source, targetId, fixedTarget, launchPos, position, velocity,
                tier, damageOnlyWarhead, MissileWarheadType.STANDARD);
    }

    /**
     * Returns false and registers nothing when the target cannot be resolved, for example when a
     * tracked entity is gone or dead. The caller's entity is only read for its impact estimate.
     */
    public static boolean virtualize(ServerLevel level, MissileEntity source, UUID targetId,
                                     Vec3 fixedTarget, Vec3 launchPos, Vec3 position, Vec3 velocity,
                                     int tier, boolean damageOnlyWarhead, MissileWarheadType warheadType) {
        Vec3 target = resolveTarget(level, targetId, fixedTarget);
        if (target == null) {
            return false;
        }
        // Starting progress is the position's projection onto the launch-to-target ground line, so
        // the arc resumes roughly where the entity left it. Speed never starts below cruise speed.
        VirtualMissile missile = new VirtualMissile(nextVirtualId--, level.m_46472_(), targetId, fixedTarget,
                launchPos, position, velocity, Math.max(velocity.m_82553_(), CRUISE_SPEED), tier,
                damageOnlyWarhead, warheadType == null ? MissileWarheadType.STANDARD : warheadType,
                flightProgress(launchPos, target, position), source.getEstimatedImpactTicks());
        ACTIVE.add(missile);
        // Only tracked-entity targets are counted; fixed-point targets have no UUID.
        if (targetId != null) {
            ACTIVE_TARGET_COUNTS.merge(targetId, 1, Integer::sum);
        }
        return true;
    }

    public static boolean hasActiveMissileTracking(UUID targetId) {
        return targetId != null && ACTIVE_TARGET_COUNTS.getOrDefault(targetId, 0) > 0;
    }

    /**
     * Builds one sync entry per record in this level's dimension. The target is resolved again for
     * each entry, and the target coordinates are zero when it cannot be resolved.
     */
    public static List<SyncMissilesPacket.MissileData> telemetry(ServerLevel level) {
        List<SyncMissilesPacket.MissileData> data = new ArrayList<>();
        for (VirtualMissile missile : ACTIVE) {
            if (!missile.dimension.equals(level.m_46472_())) {
                continue;
            }
            Vec3 target = resolveTarget(level, missile.targetId, missile.fixedTarget);
            boolean hasTarget = target != null;
            data.add(new SyncMissilesPacket.MissileData(
                    missile.id,
                    missile.position.f_82479_,
                    missile.position.f_82480_,
                    missile.position.f_82481_,
                    missile.velocity.f_82479_,
                    missile.velocity.f_82481_,
                    missile.position.m_82557_(hasTarget ? target : missile.position) <= REENTRY_DISTANCE * REENTRY_DISTANCE,
                    missile.tier,
                    missile.impactTicks,
                    hasTarget,
                    hasTarget ? target.f_82479_ : 0.0,
                    hasTarget ? target.f_82480_ : 0.0,
                    hasTarget ? target.f_82481_ : 0.0));
        }
        return data;
    }

    /**
     * Removes every record in this level's dimension and returns how many were removed; a null
     * level or an empty list returns 0 without iterating.
     */
    public static int abortAll(ServerLevel level) {
        if (level == null || ACTIVE.isEmpty()) {
            return 0;
        }
        int removed = 0;
        Iterator<VirtualMissile> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            VirtualMissile missile = iterator.next();
            if (missile.dimension.equals(level.m_46472_())) {
                release(iterator, missile);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Clears both collections together so no target count survives without its record;
     * nextVirtualId keeps counting down.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
        ACTIVE_TARGET_COUNTS.clear();
    }

    /**
     * Runs one simulation step for every record. A record leaves the list at most once per pass:
     * on a missing dimension, a lost target, expired life, cluster release, virtual detonation or
     * successful re-entry.
     */
    public static void tickAll(MinecraftServer server) {
        Iterator<VirtualMissile> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            VirtualMissile missile = iterator.next();
            ServerLevel level = server.m_129880_(missile.dimension);
            if (level == null) {
                release(iterator, missile);
                continue;
            }
            Vec3 target = resolveTarget(level, missile.targetId, missile.fixedTarget);
            // Short-circuit: life is only incremented when the target resolved, and a lost target
            // releases the record straight away.
            if (target == null || ++missile.life > MAX_VIRTUAL_LIFE) {
                release(iterator, missile);
                continue;
            }

            // Advance first so every check below sees the new position, progress and impact
            // estimate.
            advance(missile, target, level);
            // Cluster release is checked before detonation, so a cluster record high above the
            // target scatters bomblets instead of detonating.
            if (shouldReleaseClusterVirtually(missile, target)) {
                ClusterBombletManager.release(level, missile.position, missile.velocity, target, missile.tier);
                release(iterator, missile);
            } else if (shouldDetonateVirtually(missile, target)) {
                Vec3 impactPoint = MissileEntity.resolveServerImpactPoint(level, target);
                MissileEntity.detonateVirtualPayload(level, impactPoint, missile.tier, missile.targetId,
                        missile.damageOnlyWarhead, missile.warheadType);
                release(iterator, missile);
            } else if (((missile.life > 8 && (isCurrentPathVisibleToPlayer(level, missile)
                    || hasObserverWindowAhead(level, missile)))
                            || missile.position.m_82557_(target) <= REENTRY_DISTANCE * REENTRY_DISTANCE
                            || missile.progress >= 0.86)
                    && tryReenter(level, missile, target)) {
                release(iterator, missile);
            }
        }
    }

    /**
     * Moves the record one tick along the arc. Arc height scales with the launch-to-target ground
     * distance: at 1000 blocks a cluster arc is 0.24*1000 = 240, and other warheads get 0.09*1000
     * = 90. At 2000 blocks the standard arc is capped at 150.
     */
    private static void advance(VirtualMissile missile, Vec3 target, ServerLevel level) {
        double horizontal = Math.max(1.0, horizontalDistance(missile.launchPos, target));
        double arc = missile.warheadType == MissileWarheadType.CLUSTER
                ? Mth.m_14008_(horizontal * 0.24, 130.0, 280.0)
                : Mth.m_14008_(horizontal * 0.09, 18.0, 150.0);
        // Progress is advanced by speed divided by the local arc speed. For example, 1.5435 per
        // tick over a derivative length of 1000 gives about 0.0015 progress per tick.
        missile.speed = MissileKinematics.nextSpeed(missile.speed, CRUISE_SPEED, CRUISE_ACCELERATION);
        double speedMetresPerTick = missile.speed;
        double approximateLength = Math.max(1.0, parabolicDerivativeLength(missile.launchPos, target, arc, missile.progress));
        // Capped at 1.04 rather than 1.0; parabolicPoint clamps to 1.0, so any overshoot holds the
        // position at the target while the progress checks still pass.
        missile.progress = Math.min(1.04, missile.progress + speedMetresPerTick / approximateLength);
        Vec3 previous = missile.position;
        missile.position = parabolicPoint(level, missile.launchPos, target, arc, missile.progress);
        // Velocity is the displacement over this tick, not a stored heading, so it follows the
        // curve of the arc.
        missile.velocity = missile.position.m_82546_(previous);
        // The new estimate is smoothed against the previous one so the broadcast countdown does
        // not jump upwards.
        missile.impactTicks = stabilizeImpactTicks(missile.impactTicks,
                estimateVirtualProgressTicks(missile, target, level, arc));
    }

    /**
     * Spawns a real missile at a loaded re-entry point and returns false, leaving the record
     * alive, when no point qualifies.
     */
    private static boolean tryReenter(ServerLevel level, VirtualMissile missile, Vec3 target) {
        Vec3 spawn = findLoadedReentry(level, missile, target);
        if (spawn == null) {
            return false;
        }
        // Heading falls back in order: the current velocity, then the direction to the target,
        // then straight down, so the spawned entity never receives a zero vector to normalise.
        Vec3 direction = missile.velocity.m_82556_() > 0.0001
                ? missile.velocity
                : target.m_82546_(spawn);
        if (direction.m_82556_() < 0.0001) {
            direction = target.m_82546_(spawn);
        }
        if (direction.m_82556_() < 0.0001) {
            direction = new Vec3(0, -1, 0);
        }
        MissileEntity entity = new MissileEntity(level, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, missile.tier,
                direction.m_82541_());
        entity.setWarheadType(missile.warheadType);
        // A fixed point is passed only when there is no tracked target, and the virtual speed
        // carries over so the entity does not restart from rest.
        entity.resumeTerminalTarget(missile.targetId,
                missile.targetId == null ? target : null,
                missile.damageOnlyWarhead,
                missile.speed);
        entity.setSabotageFallbackTarget(target);
        entity.primeEstimatedImpactTicks(missile.impactTicks);
        level.m_7967_(entity);
        return true;
    }

    /**
     * Tries three strategies in order: a window ahead of a watching player, a point near the
     * current position if a player can see it, then fixed offsets back along the inbound ground
     * line from the target. As a last resort it uses a point above the target itself; null means
     * nothing qualified.
     */
    private static Vec3 findLoadedReentry(ServerLevel level, VirtualMissile missile, Vec3 target) {
        Vec3 observerWindow = observerWindowReentryPoint(level, missile, target);
        if (observerWindow != null) {
            return observerWindow;
        }
        if (missile.life > 8 && isCurrentPathVisibleToPlayer(level, missile)) {
            Vec3 witness = witnessReentryPoint(level, missile.position);
            if (ServerChunkSafety.isEntityTicking(level, BlockPos.m_274446_(witness))
                    && hasStableEntityTickingCorridor(level, witness, target, missile.velocity,
                    OBSERVER_CORRIDOR_LOOKAHEAD, OBSERVER_CORRIDOR_STEP, OBSERVER_CORRIDOR_MIN_PROBES)) {
                return witness;
            }
        }
        // Inbound ground direction from target to missile, falling back to the launch direction
        // and then to +x when the horizontal part is under 1 block.
        Vec3 inbound = missile.position.m_82546_(target);
        if (inbound.m_165925_() < 1.0) {
            inbound = missile.launchPos.m_82546_(target);
        }
        if (inbound.m_165925_() < 1.0) {
            inbound = new Vec3(1, 0, 0);
        }
        Vec3 horizontal = new Vec3(inbound.f_82479_, 0, inbound.f_82481_).m_82541_();
        for (int distance : REENTRY_DISTANCES) {
            Vec3 candidate = target.m_82549_(horizontal.m_82490_(distance));
            // Each candidate keeps the missile's current altitude before safeReentryPoint clamps
            // it into the allowed band.
            candidate = new Vec3(candidate.f_82479_, missile.position.f_82480_, candidate.f_82481_);
            candidate = safeReentryPoint(level, candidate, target);
            double targetDistance = candidate.m_82554_(target);
            // Close to the target, probe a shorter corridor with fewer samples.
            double corridorLookAhead = targetDistance <= 96.0
                    ? Math.max(OBSERVER_CORRIDOR_STEP * 3.5, targetDistance + 26.0)
                    : OBSERVER_CORRIDOR_LOOKAHEAD;
            int corridorMinProbes = targetDistance <= 96.0
                    ? 2
                    : OBSERVER_CORRIDOR_MIN_PROBES;
            if (ServerChunkSafety.isEntityTicking(level, BlockPos.m_274446_(candidate))
                    && hasStableEntityTickingCorridor(level, candidate, target, missile.velocity,
                    corridorLookAhead, OBSERVER_CORRIDOR_STEP, corridorMinProbes)
                    && (!isMultipartEntityNearby(level, candidate, BOUNDARY_MULTIPART_AVOIDANCE_RADIUS)
                    || candidate.m_82557_(target) <= 4096.0)) {
                return candidate;
            }
        }
        // Unlike the offset candidates, this fallback requires only its own chunk to be
        // entity-ticking, with no corridor check.
        Vec3 witnessFallback = safeReentryPoint(level, witnessReentryPoint(level, target), target);
        if (ServerChunkSafety.isEntityTicking(level, BlockPos.m_274446_(witnessFallback))
                && !isMultipartEntityNearby(level, witnessFallback, BOUNDARY_MULTIPART_AVOIDANCE_RADIUS)) {
            return witnessFallback;
        }
        return null;
    }

    /**
     * Resolves the target again; a lost target yields null and therefore false.
     */
    private static boolean hasObserverWindowAhead(ServerLevel level, VirtualMissile missile) {
        return observerWindowReentryPoint(level, missile, resolveTarget(level,
                missile.targetId, missile.fixedTarget)) != null;
    }

    /**
     * Finds the nearest player ahead of the missile along its ground track and
     * builds a re-entry point up to 256 blocks before that player, provided the
     * point and its corridor towards the target are entity-ticking.
     */
    private static Vec3 observerWindowReentryPoint(ServerLevel level, VirtualMissile missile, Vec3 target) {
        if (target == null) {
            return null;
        }
        // Direction falls back to the missile-to-target line; if both are zero there is nothing to
        // project onto, so no window is returned.
        Vec3 direction = missile.velocity.m_82556_() > 0.0001
                ? missile.velocity.m_82541_()
                : target.m_82546_(missile.position).m_82541_();
        if (direction.m_82556_() < 0.0001) {
            return null;
        }
        // Only the ground track matters; a purely vertical heading uses +z as an arbitrary
        // horizontal direction.
        Vec3 horizontalDirection = new Vec3(direction.f_82479_, 0, direction.f_82481_);
        if (horizontalDirection.m_82556_() < 0.0001) {
            horizontalDirection = new Vec3(0, 0, 1);
        } else {
            horizontalDirection = horizontalDirection.m_82541_();
        }

        // Only players within the lateral path radius and the vertical range count.
        double horizontalWindowRadiusSqr = RENDERED_OBSERVER_MATERIALIZE_RADIUS
                * RENDERED_OBSERVER_MATERIALIZE_RADIUS;
        double bestDownrangeDistance = Double.MAX_VALUE;
        Vec3 best = null;
        for (ServerPlayer player : level.m_6907_()) {
            if (player == null || player.m_213877_() || !player.m_6084_()) {
                continue;
            }
            double dx = player.m_20185_() - missile.position.f_82479_;
            double eyeY = player.m_20188_() - missile.position.f_82480_;
            double dz = player.m_20189_() - missile.position.f_82481_;
            // Signed distance of the player along the ground track; players behind the missile
            // (negative) or beyond 760 blocks are skipped.
            double downrangeDistance = dx * horizontalDirection.f_82479_ + dz * horizontalDirection.f_82481_;
            if (downrangeDistance < 0.0
                    || downrangeDistance > RENDERED_OBSERVER_LEAD_DISTANCE) {
                continue;
            }
            double horizontalDistanceSqr = dx * dx + dz * dz;
            // Squared sideways distance from the track by Pythagoras; clamped at zero to absorb
            // rounding when the player lies almost exactly on the track.
            double horizontalPerpendicularDistanceSqr = Math.max(0.0,
                    horizontalDistanceSqr - downrangeDistance * downrangeDistance);
            if (horizontalPerpendicularDistanceSqr > horizontalWindowRadiusSqr
                    || Math.abs(eyeY) > RENDERED_OBSERVER_VERTICAL_RANGE) {
                continue;
            }

            // Player 500 blocks downrange: stop = 244, so the spawn sits 256 blocks short of them.
            // At 200 blocks downrange stop = 0, so the spawn is at the missile's current position.
            double stopDistance = Math.max(0.0, downrangeDistance - RENDERED_OBSERVER_MATERIALIZE_DISTANCE);
            Vec3 candidate = missile.position.m_82549_(direction.m_82490_(stopDistance));
            candidate = safeReentryPoint(level, witnessReentryPoint(level, candidate), target);
            // Probe far enough to pass the player plus 128 blocks, within 128 to 320. For a player
            // at 100 blocks downrange: stop 0, 100 + 128 = 228.
            double requiredProbeDistance = Mth.m_14008_(
                    downrangeDistance - stopDistance + 128.0,
                    128.0,
                    320.0);
            if (!ServerChunkSafety.isEntityTicking(level, BlockPos.m_274446_(candidate))
                    || !hasStableEntityTickingCorridor(level, candidate, target, missile.velocity,
                    requiredProbeDistance, OBSERVER_CORRIDOR_STEP, OBSERVER_CORRIDOR_MIN_PROBES)) {
                continue;
            }
            // Do not spawn next to multipart entities.
            if (isMultipartEntityNearby(level, candidate, BOUNDARY_MULTIPART_AVOIDANCE_RADIUS)) {
                continue;
            }
            // Among qualifying players, the one nearest downrange wins, giving the earliest
            // re-entry.
            if (downrangeDistance < bestDownrangeDistance) {
                bestDownrangeDistance = downrangeDistance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Lifts a point to at least 28 blocks above the surface column under it, otherwise keeps its
     * height. Surface 64 and y 100 stays 100; y 50 becomes 92. The result is capped 10 blocks
     * below the level's height limit.
     */
    private static Vec3 witnessReentryPoint(ServerLevel level, Vec3 candidate) {
        int x = Mth.m_14107_(candidate.f_82479_);
        int z = Mth.m_14107_(candidate.f_82481_);
        double surface = ServerChunkSafety.surfaceHeightOr(level, x, z, Mth.m_14107_(candidate.f_82480_));
        // At least 28 blocks above the surface.
        double minimumY = surface + 28.0;
        // Never more than 10 blocks above the current altitude, unless the surface clearance needs more.
        double y = Math.max(candidate.f_82480_, minimumY);
        y = Math.min(level.m_151558_() - 10.0, Math.max(minimumY, Math.min(y, candidate.f_82480_ + 10.0)));
        return new Vec3(candidate.f_82479_, y, candidate.f_82481_);
    }

    /**
     * Clamps the candidate's height between a minimum clearance above terrain
     * and target and a maximum clearance that grows with horizontal distance
     * to the target.
     */
    private static Vec3 safeReentryPoint(ServerLevel level, Vec3 candidate, Vec3 target) {
        // For each distance the minimum stays below the maximum, because the terrain and target
        // clearances are always smaller than the approach clearance. Example at 100 blocks:
        // approach 44, terrain 27, target 22, so y is clamped between max(surface+27, targetY+22)
        // and max(surface+44, targetY+44).
        double horizontalDistance = horizontalDistance(candidate, target);
        int x = Mth.m_14107_(candidate.f_82479_);
        int z = Mth.m_14107_(candidate.f_82481_);
        // The higher of candidate and target height is the fallback handed to surfaceHeightOr for
        // the column.
        int targetYFloor = Mth.m_14107_(Math.max(candidate.f_82480_, target.f_82480_));
        double protectedTerrainHeight = ServerChunkSafety.surfaceHeightOr(level, x, z, targetYFloor);

        double approachClearance = Mth.m_14008_(22.0 + horizontalDistance * 0.22, 26.0, 80.0);
        double terrainClearance = Mth.m_14008_(18.0 + horizontalDistance * 0.09, 22.0, 58.0);
        double targetClearance = horizontalDistance <= 18.0
                ? Mth.m_14008_(8.0 + horizontalDistance * 0.25, 10.0, 15.0)
                : Mth.m_14008_(14.0 + horizontalDistance * 0.08, 18.0, 64.0);
        double clampedMinimum = Math.max(protectedTerrainHeight + terrainClearance, target.f_82480_ + targetClearance);

        double protectedHighestY = Math.max(protectedTerrainHeight + approachClearance, target.f_82480_ + approachClearance);
        double clampedY = Mth.m_14008_(candidate.f_82480_, clampedMinimum, protectedHighestY);
        // The height cap is applied after clamping, so it overrides the clearance minimum near the
        // top of the world.
        clampedY = Math.min(level.m_151558_() - 10.0, clampedY);
        return new Vec3(candidate.f_82479_, clampedY, candidate.f_82481_);
    }

    private static boolean isCurrentPathLoaded(ServerLevel level, VirtualMissile missile) {
        return ServerChunkSafety.isEntityTicking(level, BlockPos.m_274446_(missile.position));
    }

    /**
     * True only if the missile's own chunk is entity-ticking, no multipart entity is near it, and
     * some player is either within 520 blocks in 3D or within 220 blocks horizontally and 220
     * blocks vertically.
     */
    private static boolean isCurrentPathVisibleToPlayer(ServerLevel level, VirtualMissile missile) {
        if (!isCurrentPathLoaded(level, missile)) {
            return false;
        }
        // A nearby multipart entity makes the current path count as not visible.
        if (isMultipartEntityNearby(level, missile.position, BOUNDARY_MULTIPART_AVOIDANCE_RADIUS)) {
            return false;
        }
        for (ServerPlayer player : level.m_6907_()) {
            double horizontal = (player.m_20185_() - missile.position.f_82479_) * (player.m_20185_() - missile.position.f_82479_)
                    + (player.m_20189_() - missile.position.f_82481_) * (player.m_20189_() - missile.position.f_82481_);
            double vertical = Math.abs(player.m_20186_() - missile.position.f_82480_);
            if (player.m_20275_(missile.position.f_82479_, missile.position.f_82480_, missile.position.f_82481_) <= WITNESS_REENTRY_DISTANCE_SQR
                    || (horizontal <= WITNESS_REENTRY_RENDER_RADIUS * WITNESS_REENTRY_RENDER_RADIUS
                    && vertical <= 220.0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null position counts as no multipart entity nearby.
     */
    private static boolean isMultipartEntityNearby(ServerLevel level, Vec3 position, double radius) {
        if (position == null) {
            return false;
        }
        AABB area = new AABB(position.f_82479_ - radius, position.f_82480_ - BOUNDARY_MULTIPART_AVOIDANCE_RADIUS, position.f_82481_ - radius,
                position.f_82479_ + radius, position.f_82480_ + BOUNDARY_MULTIPART_AVOIDANCE_RADIUS, position.f_82481_ + radius);
        // Searches with no excluded entity, filtering by isMultipartEntity.
        return !level.m_6249_((Entity) null, area, VirtualMissileManager::isMultipartEntity).isEmpty();
    }

    /**
     * Walks from start towards the target in fixed steps and fails on the first sample outside
     * entity-ticking chunks. It also fails when too few samples fit, which can happen when the
     * target is close.
     */
    private static boolean hasStableEntityTickingCorridor(ServerLevel level, Vec3 start,
                                                          Vec3 target, Vec3 fallbackDirection,
                                                          double maximumLookAhead,
                                                          double sampleSpacing,
                                                          int minimumProbes) {
        // Probe towards the target, or along the fallback direction when already on it.
        Vec3 corridorHeading = target.m_82546_(start);
        if (corridorHeading.m_82556_() < 0.0001) {
            corridorHeading = fallbackDirection;
        }
        if (corridorHeading == null || corridorHeading.m_82556_() < 0.0001) {
            return false;
        }
        Vec3 direction = corridorHeading.m_82541_();
        // The look-ahead is capped by the distance to the target, but covers at least one step.
        double distanceToTarget = start.m_82554_(target);
        // Example with 224 look-ahead and 16 spacing: ceil(14)+1 = 15 samples possible, capped to
        // the minimum of 6 required, and samples at 0, 16 … 224 give 15.
        double lookAhead = Math.min(maximumLookAhead, Math.max(sampleSpacing, distanceToTarget));
        int requiredProbes = Math.max(2, Math.min(minimumProbes,
                Mth.m_14165_(lookAhead / sampleSpacing) + 1));
        int probes = 0;
        // The small epsilon keeps the endpoint sample when lookAhead is an exact multiple of the
        // spacing.
        for (double distance = 0.0; distance <= lookAhead + 0.0001; distance += sampleSpacing) {
            Vec3 point = start.m_82549_(direction.m_82490_(distance));
            if (!ServerChunkSafety.isEntityTicking(level, BlockPos.m_274446_(point))) {
                return false;
            }
            probes++;
        }
        return probes >= requiredProbes;
    }

    /**
     * Matches Forge part entities, or any class whose lowercased name contains either substring.
     */
    private static boolean isMultipartEntity(Entity entity) {
        if (entity instanceof PartEntity<?>) {
            return true;
        }
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("dragonpart") || className.contains("multipart");
    }

    /**
     * A tracked UUID takes priority: the target is aimed at 52% of the entity's height above its
     * position, and null is returned when the entity is missing, dead, removed or has no health.
     * Without a UUID the fixed point is returned unchanged.
     */
    private static Vec3 resolveTarget(ServerLevel level, UUID targetId, Vec3 fixedTarget) {
        if (targetId != null) {
            Entity target = level.m_8791_(targetId);
            if (target instanceof LivingEntity living && living.m_6084_() && !living.m_213877_()
                    && living.m_21223_() > 0.0F) {
                return living.m_20182_().m_82520_(0, living.m_20206_() * 0.52, 0);
            }
            return null;
        }
        return fixedTarget;
    }

    /**
     * Linear interpolation from start to target, plus sin(pi*progress)*arc; the bulge is zero at
     * both ends and peaks at progress 0.5. Progress is clamped to [0,1] and height is capped 8
     * blocks below the limit.
     */
    private static Vec3 parabolicPoint(ServerLevel level, Vec3 start, Vec3 target, double arc, double progress) {
        progress = Mth.m_14008_(progress, 0.0, 1.0);
        double x = Mth.m_14139_(progress, start.f_82479_, target.f_82479_);
        double z = Mth.m_14139_(progress, start.f_82481_, target.f_82481_);
        double base = Mth.m_14139_(progress, start.f_82480_, target.f_82480_);
        double y = base + Math.sin(Math.PI * progress) * arc;
        return new Vec3(x, Math.min(level.m_151558_() - 8.0, y), z);
    }

    /**
     * Length of the derivative of parabolicPoint with respect to progress, so dividing speed by it
     * turns blocks per tick into progress per tick. At progress 0.5 the cosine term vanishes and
     * this is simply the straight start-to-target distance.
     */
    private static double parabolicDerivativeLength(Vec3 start, Vec3 target, double arc, double progress) {
        double dx = target.f_82479_ - start.f_82479_;
        double dz = target.f_82481_ - start.f_82481_;
        double dy = target.f_82480_ - start.f_82480_
                + Math.PI * arc * Math.cos(Math.PI * Mth.m_14008_(progress, 0.0, 1.0));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Projection onto the ground line: start (0,0), target (100,0), position (25,5) gives
     * 25*100/10000 = 0.25. The result is capped at 0.99, and a ground distance under 1 block
     * returns 0.
     */
    private static double flightProgress(Vec3 start, Vec3 target, Vec3 position) {
        double totalX = target.f_82479_ - start.f_82479_;
        double totalZ = target.f_82481_ - start.f_82481_;
        double totalSquared = totalX * totalX + totalZ * totalZ;
        if (totalSquared < 1.0) {
            return 0.0;
        }
        double offsetX = position.f_82479_ - start.f_82479_;
        double offsetZ = position.f_82481_ - start.f_82481_;
        return Mth.m_14008_((offsetX * totalX + offsetZ * totalZ) / totalSquared, 0.0, 0.99);
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static int estimateMinimumImpactTicks(VirtualMissile missile, Vec3 target) {
        double detonationRadius = missile.targetId != null ? 5.5 : 3.5;
        double remaining = Math.max(0.0, missile.position.m_82554_(target) - detonationRadius);
        double speedFloor = 1.3891499999999999;
        double effectiveSpeed = Math.max(speedFloor, Math.max(missile.speed, missile.velocity.m_82553_()));
        return Mth.m_14165_(remaining / Math.max(0.1, effectiveSpeed));
    }

    /**
     * Keeps the broadcast countdown close to consecutive: a new estimate may
     * drop freely, but may rise at most four ticks above the previous value
     * minus one.
     */
    private static int stabilizeImpactTicks(int previousTicks, int newEstimate) {
        // Estimate 60 after 50 becomes min(60, 49+4) = 53; an estimate of 30 passes through
        // unchanged. A value of 9999 on either side skips smoothing.
        int stable = Mth.m_14045_(newEstimate, 0, 9999);
        if (previousTicks >= 9999 || stable >= 9999) {
            return stable;
        }
        int naturalCountdown = Math.max(0, previousTicks - 1);
        if (stable > naturalCountdown) {
            stable = Math.min(stable, naturalCountdown + 4);
        }
        return Mth.m_14045_(stable, 0, 9999);
    }

    /**
     * Remaining arc length, minus the detonation radius, converted into ticks under acceleration
     * towards cruise speed while the target runs away.
     */
    private static int estimateVirtualProgressTicks(VirtualMissile missile, Vec3 target,
                                                    ServerLevel level, double arc) {
        double detonationRadius = missile.targetId != null ? 5.5 : 3.5;
        double remainingLength = Math.max(0.0,
                estimateRemainingPathLength(level, missile.launchPos, target, arc, missile.progress)
                        - detonationRadius);
        return MissileKinematics.estimateAcceleratingTicksAgainstMovingTarget(remainingLength,
                missile.speed, CRUISE_SPEED, CRUISE_ACCELERATION,
                targetEscapeSpeed(level, missile, target));
    }

    /**
     * Speed at which the tracked target moves away from the missile, or zero
     * when it is approaching or there is no living target.
     */
    private static double targetEscapeSpeed(ServerLevel level, VirtualMissile missile, Vec3 target) {
        if (level == null || missile.targetId == null || target == null) {
            return 0.0;
        }
        Entity entity = level.m_8791_(missile.targetId);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                || living.m_213877_() || living.m_21223_() <= 0.0F) {
            return 0.0;
        }
        Vec3 missileToTarget = target.m_82546_(missile.position);
        if (missileToTarget.m_82556_() < 0.0001) {
            return 0.0;
        }
        // Target velocity dotted with the unit vector from missile to target; only the receding
        // component counts.
        return Math.max(0.0, entity.m_20184_().m_82526_(missileToTarget.m_82541_()));
    }

    /**
     * Sums chord lengths along the rest of the arc with 6 to 48 segments: progress 0.5 gives
     * ceil(20) = 20, and 0.9 gives 4, raised to 6.
     */
    private static double estimateRemainingPathLength(ServerLevel level, Vec3 start, Vec3 target,
                                                      double arc, double fromProgress) {
        double current = Mth.m_14008_(fromProgress, 0.0, 1.0);
        if (current >= 0.999) {
            return 0.0;
        }
        int segments = Mth.m_14045_(Mth.m_14165_((1.0 - current) * 40.0), 6, 48);
        Vec3 previous = parabolicPoint(level, start, target, arc, current);
        double length = 0.0;
        for (int i = 1; i <= segments; i++) {
            double sample = Mth.m_14139_((double) i / (double) segments, current, 1.0);
            Vec3 next = parabolicPoint(level, start, target, arc, sample);
            length += previous.m_82554_(next);
            previous = next;
        }
        return length;
    }

    /**
     * Detonates at the end of the arc, when the countdown reaches 1, or inside the radius (5.5 for
     * tracked targets, 3.5 for fixed points).
     */
    private static boolean shouldDetonateVirtually(VirtualMissile missile, Vec3 target) {
        double detonationRadius = missile.targetId != null ? 5.5 : 3.5;
        return missile.progress >= 0.998
                || missile.impactTicks <= 1
                || missile.position.m_82557_(target) <= detonationRadius * detonationRadius;
    }

    /**
     * Cluster warheads only: at least 65 blocks above the target and either 74% along the arc or
     * within 135 blocks horizontally.
     */
    private static boolean shouldReleaseClusterVirtually(VirtualMissile missile, Vec3 target) {
        double horizontal = horizontalDistance(missile.position, target);
        return missile.warheadType == MissileWarheadType.CLUSTER
                && missile.position.f_82480_ >= target.f_82480_ + 65.0
                && (missile.progress >= 0.74 || horizontal <= 135.0);
    }

    /**
     * Must be called in place of a bare iterator.remove so the target count drops too; a count of
     * 1 removes the key.
     */
    private static void release(Iterator<VirtualMissile> iterator, VirtualMissile missile) {
        iterator.remove();
        if (missile.targetId != null) {
            ACTIVE_TARGET_COUNTS.computeIfPresent(missile.targetId,
                    (ignored, count) -> count <= 1 ? null : count - 1);
        }
    }

    /**
     * Mutable per-missile state; all access is through the manager's static methods.
     */
    private static final class VirtualMissile {
        private final int id;
        private final ResourceKey<Level> dimension;
        private final UUID targetId;
        private final Vec3 fixedTarget;
        private final Vec3 launchPos;
        private final int tier;
        private final boolean damageOnlyWarhead;
        private final MissileWarheadType warheadType;
        private Vec3 position;
        private Vec3 velocity;
        private double speed;
        /**
         * Fraction of the arc covered, from 0 up to the 1.04 cap applied in advance.
         */
        private double progress;
        private int impactTicks;
        /**
         * Ticks spent virtual; compared against MAX_VIRTUAL_LIFE and the 8-tick visibility grace
         * period.
         */
        private int life;

        private VirtualMissile(int id, ResourceKey<Level> dimension, UUID targetId, Vec3 fixedTarget,
                               Vec3 launchPos, Vec3 position, Vec3 velocity, double speed, int tier,
                               boolean damageOnlyWarhead, MissileWarheadType warheadType,
                               double progress, int impactTicks) {
            this.id = id;
            this.dimension = dimension;
            this.targetId = targetId;
            this.fixedTarget = fixedTarget;
            this.launchPos = launchPos;
            this.position = position;
            this.velocity = velocity;
            this.speed = speed;
            this.tier = tier;
            this.damageOnlyWarhead = damageOnlyWarhead;
            this.warheadType = warheadType == null ? MissileWarheadType.STANDARD : warheadType;
            this.progress = progress;
            this.impactTicks = impactTicks;
        }
    }
}
