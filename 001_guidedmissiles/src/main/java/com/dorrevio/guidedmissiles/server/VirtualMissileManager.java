/*
 * Keeps missiles that have left loaded chunks as lightweight records, flies each one along a
 * computed arc on every tickAll call, and either detonates it in place or respawns a real
 * MissileEntity once a usable point in ticking chunks is found. A record enters through virtualize
 * and is advanced, checked for detonation and then offered for re-entry, in that order, within one
 * tickAll pass. The static ACTIVE list and the per-target counts are shared by all methods and
 * kept in step only through release. telemetry reports the records of one dimension for a sync
 * packet, and abortAll or server stop drop records without detonating them.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.entity.MissileKinematics;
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

@Mod.EventBusSubscriber
public final class VirtualMissileManager {
    /**
     * Target cruise speed in blocks per tick. advance divides it by the arc's derivative length,
     * so each tick moves about this far along the curve. It is also the floor for a new record's
     * starting speed.
     */
    private static final double CRUISE_SPEED = 1.5435D;
    private static final double CRUISE_ACCELERATION = 0.01568D;
    /**
     * Within this straight-line distance of the target, a record may try re-entry without any
     * player nearby, and telemetry marks it as near re-entry.
     */
    private static final double REENTRY_DISTANCE = 340.0D;
    /**
     * Observer window: a living player up to 760 blocks ahead along the horizontal heading, within
     * 220 blocks of the path sideways and 240 blocks vertically, lets the missile re-enter 256
     * blocks before reaching them.
     */
    private static final double PLAYER_OBSERVER_TRIGGER_DISTANCE = 760.0D;
    private static final double PLAYER_OBSERVER_ENTRY_DISTANCE = 256.0D;
    private static final double PLAYER_OBSERVER_PATH_RADIUS = 220.0D;
    private static final double PLAYER_OBSERVER_VERTICAL_DISTANCE = 240.0D;
    /**
     * Corridor probes are 16 blocks apart, look up to 224 blocks toward the target, and need at
     * least 6 ticking samples by default.
     */
    private static final double REENTRY_CORRIDOR_LOOKAHEAD = 224.0D;
    private static final double REENTRY_CORRIDOR_STEP = 16.0D;
    private static final int REENTRY_CORRIDOR_MIN_PROBES = 6;
    /**
     * A player within 520 blocks in 3D, or within 220 blocks horizontally and 220 vertically,
     * counts as seeing the current position.
     */
    private static final double WITNESS_REENTRY_DISTANCE = 520.0D;
    private static final double WITNESS_REENTRY_DISTANCE_SQR = WITNESS_REENTRY_DISTANCE * WITNESS_REENTRY_DISTANCE;
    private static final double WITNESS_HORIZONTAL_DISTANCE = 220.0D;
    /**
     * Used both as the horizontal search radius and as the fixed vertical half-height of the
     * multipart-entity search box.
     */
    private static final double MULTIPART_REENTRY_AVOID_RADIUS = 96.0D;
    /**
     * Hard cap on ticks counted while a target resolves; past it the record is dropped without a
     * blast.
     */
    private static final int MAX_VIRTUAL_LIFE = 2400;
    /**
     * Horizontal offsets from the target along the incoming direction, tried from the farthest to
     * the nearest, so a respawned missile keeps as much visible flight as the loaded chunks allow.
     */
    private static final int[] REENTRY_DISTANCES = {352, 320, 288, 256, 224, 192, 160, 128, 96, 64, 32, 16, 0};

    /**
     * Only modified through iterators and release, apart from add in virtualize and clear on
     * shutdown.
     */
    private static final List<VirtualMissile> ACTIVE = new ArrayList<>();
    /**
     * Number of records per target UUID. release deletes an entry when its count would reach zero,
     * so a present key means at least one live record.
     */
    private static final Map<UUID, Integer> ACTIVE_TARGET_COUNTS = new HashMap<>();
    /**
     * Ids count down from -1, so every virtual id is negative and none is handed out twice in a
     * run.
     */
    private static int nextVirtualId = -1;

    private VirtualMissileManager() {
    }

    /**
     * Returns false and stores nothing when the target can't be resolved, for example when an
     * entity target is dead or gone. Starting progress is the current position projected on the
     * horizontal launch-to-target line: launch x=0, target x=100, current x=40 gives 0.4.
     */
    public static boolean virtualize(ServerLevel level, MissileEntity source, UUID targetId, Vec3 fixedTarget, Vec3 launchPos, Vec3 currentPos, Vec3 velocity, int tier, boolean damageOnlyWarhead) {
        Vec3 targetPos = resolveTarget(level, targetId, fixedTarget);
        if (targetPos == null) return false;

        VirtualMissile missile = new VirtualMissile(
            nextVirtualId--,
            level.dimension(),
            targetId,
            fixedTarget,
            launchPos,
            currentPos,
            velocity,
            Math.max(velocity.length(), CRUISE_SPEED),
            tier,
            damageOnlyWarhead,
            flightProgress(launchPos, targetPos, currentPos),
            source.getEstimatedImpactTicks()
        );
        ACTIVE.add(missile);
        // Must be matched by release for every record with a target, or hasActiveMissileTracking
        // would keep reporting the target.
        if (targetId != null) ACTIVE_TARGET_COUNTS.merge(targetId, 1, Integer::sum);
        return true;
    }

    /**
     * True while at least one virtual record chases this UUID. A null id is never tracked.
     */
    public static boolean hasActiveMissileTracking(UUID targetId) {
        return targetId != null && ACTIVE_TARGET_COUNTS.getOrDefault(targetId, 0) > 0;
    }

    /**
     * Builds one entry per record in this level's dimension, resolving the target afresh each
     * call. Only the horizontal velocity components are sent.
     */
    public static List<SyncMissilesPacket.MissileData> telemetry(ServerLevel level) {
        List<SyncMissilesPacket.MissileData> missiles = new ArrayList<>();
        for (VirtualMissile missile : ACTIVE) {
            if (!missile.dimension.equals(level.dimension())) continue;
            Vec3 target = resolveTarget(level, missile.targetId, missile.fixedTarget);
            boolean hasTarget = target != null;
            // With no resolved target the distance is taken from the position to itself, which is
            // zero, so the near re-entry flag reads true and the target coordinates are sent as
            // zeros.
            missiles.add(new SyncMissilesPacket.MissileData(
                missile.id,
                missile.position.x,
                missile.position.y,
                missile.position.z,
                missile.velocity.x,
                missile.velocity.z,
                missile.position.distanceToSqr(hasTarget ? target : missile.position) <= REENTRY_DISTANCE * REENTRY_DISTANCE,
                missile.tier,
                missile.impactTicks,
                hasTarget,
                hasTarget ? target.x : 0.0D,
                hasTarget ? target.y : 0.0D,
                hasTarget ? target.z : 0.0D
            ));
        }
        return missiles;
    }

    /**
     * Drops every record in this level's dimension without detonating it and returns how many
     * went. A null level or an empty list returns 0 at once.
     */
    public static int abortAll(ServerLevel level) {
        if (level == null || ACTIVE.isEmpty()) return 0;

        int removed = 0;
        Iterator<VirtualMissile> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            VirtualMissile missile = iterator.next();
            if (!missile.dimension.equals(level.dimension())) continue;
            release(iterator, missile);
            removed++;
        }
        return removed;
    }

    /**
     * Per record: drop it if its dimension is no longer loaded or its target is lost or it is too
     * old, otherwise advance, then detonate or try re-entry. A record whose re-entry fails stays
     * and retries on the next call.
     */
    public static void tickAll(MinecraftServer server) {
        Iterator<VirtualMissile> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            VirtualMissile missile = iterator.next();
            ServerLevel level = server.getLevel(missile.dimension);
            if (level == null) {
                release(iterator, missile);
                continue;
            }

            Vec3 target = resolveTarget(level, missile.targetId, missile.fixedTarget);
            // The short-circuit means life only grows on ticks where the target resolves; with a
            // cap of 2400 the record is dropped on its 2401st such tick.
            if (target == null || ++missile.life > MAX_VIRTUAL_LIFE) {
                release(iterator, missile);
                continue;
            }

            // Advancing first means the detonation check and the re-entry search both use this
            // tick's new position and velocity.
            advance(missile, target, level);

            if (shouldDetonateVirtually(missile, target)) {
                // The blast point comes from MissileEntity's server impact resolution around the
                // target, not from the record's own position.
                Vec3 impactPos = MissileEntity.resolveServerImpactPoint(level, target);
                MissileEntity.detonateVirtualPayload(level, impactPos, missile.tier, missile.targetId, missile.damageOnlyWarhead);
                release(iterator, missile);
                continue;
            }

            // Re-entry is attempted when, after the first 8 ticks, a player can see the current
            // position or an observer window lies ahead; or when within REENTRY_DISTANCE of the
            // target; or once 86% of the arc is flown.
            boolean ableToReenter = (missile.life > 8 && (isCurrentPathVisibleToPlayer(level, missile) || hasObserverWindowAhead(level, missile)))
                || missile.position.distanceToSqr(target) <= REENTRY_DISTANCE * REENTRY_DISTANCE
                || missile.progress >= 0.86D;
            // The record is released only when a real entity was actually spawned.
            if (ableToReenter && tryReenter(level, missile, target)) {
                release(iterator, missile);
            }
        }
    }

    /**
     * Records are discarded with no detonation, so nothing virtual survives a restart.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
        ACTIVE_TARGET_COUNTS.clear();
    }

    /**
     * Rebuilds the arc from the fixed launch point to the current target each tick, so a moving
     * target reshapes the whole path and the velocity includes that shift. Arc height is 9% of the
     * horizontal span clamped to 18–150: 1000 blocks give 90, 100 blocks give 18, 3000 give 150.
     */
    private static void advance(VirtualMissile missile, Vec3 target, ServerLevel level) {
        double horizontalDistance = Math.max(1.0, horizontalDistance(missile.launchPos, target));
        double arcHeight = Mth.clamp(horizontalDistance * 0.09D, 18.0D, 150.0D);
        missile.speed = MissileKinematics.nextSpeed(missile.speed, CRUISE_SPEED, CRUISE_ACCELERATION);
        // Turns a speed in blocks into a progress step. With a 1000-block flat span at progress
        // 0.5 the cosine term is zero, the derivative length is 1000, and speed 1.5435 adds about
        // 0.0015.
        double progressDelta = missile.speed / Math.max(1.0D, parabolicDerivativeLength(missile.launchPos, target, arcHeight, missile.progress));
        // Progress may pass 1.0 up to 1.04, but parabolicPoint clamps it, so the position then
        // rests on the target.
        missile.progress = Math.min(1.04D, missile.progress + progressDelta);
        Vec3 previous = missile.position;
        missile.position = parabolicPoint(level, missile.launchPos, target, arcHeight, missile.progress);
        // Velocity is simply this tick's displacement, which tryReenter and the corridor checks
        // reuse as a heading.
        missile.velocity = missile.position.subtract(previous);
        missile.impactTicks = stabilizeImpactTicks(missile.impactTicks, estimateVirtualProgressTicks(missile, target, level, arcHeight));
    }

    /**
     * Spawns a real missile at the chosen point and hands over target, warhead mode, current speed
     * and impact estimate. The heading falls back from the last displacement to the direction
     * toward the target, then to straight down.
     */
    private static boolean tryReenter(ServerLevel level, VirtualMissile missile, Vec3 target) {
        Vec3 spawnPos = findLoadedReentry(level, missile, target);
        if (spawnPos == null) return false;

        Vec3 velocity = missile.velocity.lengthSqr() > 0.0001D ? missile.velocity : target.subtract(spawnPos);
        if (velocity.lengthSqr() < 0.0001D) velocity = target.subtract(spawnPos);
        if (velocity.lengthSqr() < 0.0001D) velocity = new Vec3(0.0D, -1.0D, 0.0D);

        MissileEntity missileEntity = new MissileEntity(level, spawnPos.x, spawnPos.y, spawnPos.z, missile.tier, velocity.normalize());
        // A fixed target is passed only when there is no entity target, so the entity target takes
        // over when present.
        missileEntity.resumeTerminalTarget(missile.targetId, missile.targetId == null ? target : null, missile.damageOnlyWarhead, missile.speed);
        missileEntity.primeEstimatedImpactTicks(missile.impactTicks);
        // Returns true after the add call whatever it reports, so the record is released once this
        // point is reached.
        level.addFreshEntity(missileEntity);
        return true;
    }

    /**
     * Tries, in order: an observer-window point ahead of a player; a point above the current
     * position if a player can see it; the offsets in REENTRY_DISTANCES along the incoming
     * direction; and finally a point above the target. Returns null when none lies in ticking
     * chunks with the required corridor.
     */
    private static Vec3 findLoadedReentry(ServerLevel level, VirtualMissile missile, Vec3 target) {
        Vec3 observerReentry = observerWindowReentryPoint(level, missile, target);
        if (observerReentry != null) return observerReentry;

        if (missile.life > 8 && isCurrentPathVisibleToPlayer(level, missile)) {
            Vec3 safeCandidate = witnessReentryPoint(level, missile.position);
            if (ServerChunkSafety.isEntityTicking(level, BlockPos.containing(safeCandidate))
                && hasStableEntityTickingCorridor(level, safeCandidate, target, missile.velocity, REENTRY_CORRIDOR_LOOKAHEAD, REENTRY_CORRIDOR_STEP, REENTRY_CORRIDOR_MIN_PROBES)) {
                return safeCandidate;
            }
        }

        // The incoming direction is measured horizontally. If the missile is within a block of the
        // target horizontally the launch direction is used, and if that is degenerate too, the +x
        // axis.
        Vec3 incoming = missile.position.subtract(target);
        if (incoming.horizontalDistanceSqr() < 1.0D) incoming = missile.launchPos.subtract(target);
        if (incoming.horizontalDistanceSqr() < 1.0D) incoming = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 horizontal = new Vec3(incoming.x, 0.0D, incoming.z).normalize();

        for (int distance : REENTRY_DISTANCES) {
            Vec3 candidate = target.add(horizontal.scale(distance));
            // Each candidate starts at the missile's current height and is then clamped into the
            // clearance band for its distance.
            candidate = safeReentryPoint(level, new Vec3(candidate.x, missile.position.y, candidate.z), target);
            double targetDistance = candidate.distanceTo(target);
            // Close candidates (96 blocks or less) get a shorter corridor of at least 56 blocks,
            // reaching 26 past the target, and need only 2 probes, so the 0 and 16 offsets can
            // still pass near the target.
            double corridorLookAhead = targetDistance <= 96.0D
                ? Math.max(56.0D, targetDistance + 26.0D)
                : REENTRY_CORRIDOR_LOOKAHEAD;
            int corridorProbes = targetDistance <= 96.0D ? 2 : REENTRY_CORRIDOR_MIN_PROBES;
            // Multipart entities nearby reject a candidate unless it lies within 64 blocks of the
            // target.
            if (ServerChunkSafety.isEntityTicking(level, BlockPos.containing(candidate))
                && hasStableEntityTickingCorridor(level, candidate, target, missile.velocity, corridorLookAhead, REENTRY_CORRIDOR_STEP, corridorProbes)
                && (!isMultipartEntityNearby(level, candidate, MULTIPART_REENTRY_AVOID_RADIUS) || candidate.distanceToSqr(target) <= 64.0D * 64.0D)) {
                return candidate;
            }
        }

        // Last resort: a point raised above the target. It needs a ticking chunk and no multipart
        // entity, but no corridor.
        Vec3 fallback = witnessReentryPoint(level, target);
        fallback = safeReentryPoint(level, fallback, target);
        if (ServerChunkSafety.isEntityTicking(level, BlockPos.containing(fallback)) && !isMultipartEntityNearby(level, fallback, MULTIPART_REENTRY_AVOID_RADIUS)) {
            return fallback;
        }
        return null;
    }

    /**
     * Re-resolves the target and reuses the observer search purely as a yes/no test.
     */
    private static boolean hasObserverWindowAhead(ServerLevel level, VirtualMissile missile) {
        Vec3 target = resolveTarget(level, missile.targetId, missile.fixedTarget);
        return observerWindowReentryPoint(level, missile, target) != null;
    }

    /**
     * Among living players inside the window ahead of the missile, picks the one nearest along the
     * heading and returns a cleared point 256 blocks short of them. Player 600 blocks ahead gives
     * an entry 344 blocks along the heading and a corridor of clamp(384, 128, 320) = 320. Player
     * 100 blocks ahead gives entry 0 and a corridor of 228.
     */
    private static Vec3 observerWindowReentryPoint(ServerLevel level, VirtualMissile missile, Vec3 target) {
        if (target == null) return null;

        Vec3 direction = missile.velocity.lengthSqr() > 0.0001D
            ? missile.velocity.normalize()
            : target.subtract(missile.position).normalize();
        if (direction.lengthSqr() < 0.0001D) return null;

        Vec3 horizontalDirection = new Vec3(direction.x, 0.0D, direction.z);
        // A purely vertical heading has no horizontal part, so +z is used to keep the projection
        // defined.
        if (horizontalDirection.lengthSqr() < 0.0001D) horizontalDirection = new Vec3(0.0D, 0.0D, 1.0D);
        else horizontalDirection = horizontalDirection.normalize();

        double bestAlongDistance = Double.MAX_VALUE;
        Vec3 bestPoint = null;
        double pathRadiusSqr = PLAYER_OBSERVER_PATH_RADIUS * PLAYER_OBSERVER_PATH_RADIUS;
        for (ServerPlayer player : level.players()) {
            if (player == null || player.isRemoved() || !player.isAlive()) continue;

            double relX = player.getX() - missile.position.x;
            double relY = player.getEyeY() - missile.position.y;
            double relZ = player.getZ() - missile.position.z;
            double horizontalAlong = relX * horizontalDirection.x + relZ * horizontalDirection.z;
            if (horizontalAlong < 0.0D || horizontalAlong > PLAYER_OBSERVER_TRIGGER_DISTANCE) continue;

            double horizontalDistanceSqr = relX * relX + relZ * relZ;
            // This is the squared sideways distance from the heading line (Pythagoras), compared
            // against the squared path radius. max(0, …) absorbs rounding below zero.
            double horizontalPerpendicular = Math.max(0.0D, horizontalDistanceSqr - horizontalAlong * horizontalAlong);
            if (horizontalPerpendicular > pathRadiusSqr || Math.abs(relY) > PLAYER_OBSERVER_VERTICAL_DISTANCE) continue;

            // The entry point is stepped along the full 3D heading, not only the horizontal one.
            double entryDistance = Math.max(0.0D, horizontalAlong - PLAYER_OBSERVER_ENTRY_DISTANCE);
            Vec3 observerCandidate = missile.position.add(direction.scale(entryDistance));
            observerCandidate = safeReentryPoint(level, witnessReentryPoint(level, observerCandidate), target);
            double corridorDistance = Mth.clamp(horizontalAlong - entryDistance + 128.0D, 128.0D, 320.0D);
            if (!ServerChunkSafety.isEntityTicking(level, BlockPos.containing(observerCandidate))
                || !hasStableEntityTickingCorridor(level, observerCandidate, target, missile.velocity, corridorDistance, REENTRY_CORRIDOR_STEP, REENTRY_CORRIDOR_MIN_PROBES)
                || isMultipartEntityNearby(level, observerCandidate, MULTIPART_REENTRY_AVOID_RADIUS)) {
                continue;
            }

            // Strictly smaller wins, so among ties the first player in the list is kept.
            if (horizontalAlong < bestAlongDistance) {
                bestAlongDistance = horizontalAlong;
                bestPoint = observerCandidate;
            }
        }

        return bestPoint;
    }

    /**
     * Raises a point to at least 28 blocks above the surface height at its column, never lowers
     * it, and caps it 10 below the build limit. Desired y 70 over ground 64 gives 92. Desired y
     * 200 over ground 64 stays 200.
     */
    private static Vec3 witnessReentryPoint(ServerLevel level, Vec3 desired) {
        int blockX = Mth.floor(desired.x);
        int blockZ = Mth.floor(desired.z);
        // The floored desired y is passed as the second height argument to
        // ServerChunkSafety.surfaceHeightOr.
        double groundY = ServerChunkSafety.surfaceHeightOr(level, blockX, blockZ, Mth.floor(desired.y));
        double visibleFloorY = groundY + 28.0D;
        double clampedY = Math.max(desired.y, visibleFloorY);
        double maxVisibleY = Math.min(Math.max(desired.y + 10.0D, visibleFloorY), level.getMaxBuildHeight() - 10.0D);
        clampedY = Math.min(clampedY, maxVisibleY);
        return new Vec3(desired.x, clampedY, desired.z);
    }

    /**
     * Clamps height into a band that depends on horizontal distance to the target: above terrain
     * and target by a clearance, but no more than a camera limit over either. At 200 blocks this
     * is max(terrain+36, target+30) to max(terrain+66, target+66). At 0 blocks it is
     * max(terrain+22, target+10) to 26 over the higher of the two. For any distance the upper
     * limit stays above the lower one.
     */
    private static Vec3 safeReentryPoint(ServerLevel level, Vec3 desired, Vec3 target) {
        double distanceToTarget = horizontalDistance(desired, target);
        int blockX = Mth.floor(desired.x);
        int blockZ = Mth.floor(desired.z);
        double terrainY = ServerChunkSafety.surfaceHeightOr(level, blockX, blockZ, Mth.floor(Math.max(desired.y, target.y)));

        double terrainClearance = Mth.clamp(18.0D + distanceToTarget * 0.09D, 22.0D, 58.0D);
        double targetClearance = distanceToTarget <= 18.0D
            ? Mth.clamp(8.0D + distanceToTarget * 0.25D, 10.0D, 15.0D)
            : Mth.clamp(14.0D + distanceToTarget * 0.08D, 18.0D, 64.0D);
        double minimumY = Math.max(terrainY + terrainClearance, target.y + targetClearance);

        double maxCameraY = Mth.clamp(22.0D + distanceToTarget * 0.22D, 26.0D, 80.0D);
        double maximumY = Math.max(terrainY + maxCameraY, target.y + maxCameraY);
        double clampedY = Mth.clamp(desired.y, minimumY, maximumY);
        // The build-height cap comes last, so near the top of the world it can pull the point
        // below the clearance band.
        clampedY = Math.min(level.getMaxBuildHeight() - 10.0D, clampedY);
        return new Vec3(desired.x, clampedY, desired.z);
    }

    /**
     * Checks only the single block at the record's current position.
     */
    private static boolean isCurrentPathLoaded(ServerLevel level, VirtualMissile missile) {
        return ServerChunkSafety.isEntityTicking(level, BlockPos.containing(missile.position));
    }

    /**
     * A position counts as visible only if its chunk is ticking, no multipart entity is near, and
     * some player is within the witness distances. Unlike the observer search, removed or dead
     * players are not skipped here.
     */
    private static boolean isCurrentPathVisibleToPlayer(ServerLevel level, VirtualMissile missile) {
        if (!isCurrentPathLoaded(level, missile)) return false;
        if (isMultipartEntityNearby(level, missile.position, MULTIPART_REENTRY_AVOID_RADIUS)) return false;

        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - missile.position.x;
            double dz = player.getZ() - missile.position.z;
            double horizontalDistanceSqr = dx * dx + dz * dz;
            double verticalDistance = Math.abs(player.getY() - missile.position.y);
            // The vertical limit uses the player's feet y, while the observer search uses eye
            // height.
            if (player.distanceToSqr(missile.position.x, missile.position.y, missile.position.z) <= WITNESS_REENTRY_DISTANCE_SQR
                || horizontalDistanceSqr <= WITNESS_HORIZONTAL_DISTANCE * WITNESS_HORIZONTAL_DISTANCE && verticalDistance <= 220.0D) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMultipartEntityNearby(ServerLevel level, Vec3 center, double radius) {
        if (center == null) return false;
        // Horizontal half-width follows the radius argument, while the vertical half-height is
        // always MULTIPART_REENTRY_AVOID_RADIUS.
        AABB checked = new AABB(
            center.x - radius,
            center.y - MULTIPART_REENTRY_AVOID_RADIUS,
            center.z - radius,
            center.x + radius,
            center.y + MULTIPART_REENTRY_AVOID_RADIUS,
            center.z + radius
        );
        // No entity is excluded from the search.
        return !level.getEntities((Entity) null, checked, VirtualMissileManager::isMultipartEntity).isEmpty();
    }

    /**
     * Samples points from start toward the target every step blocks and fails on the first one not
     * reported as entity-ticking. With start 500 blocks away, lookahead 224 and step 16, it probes
     * 15 points (0 to 224) and needs 6.
     */
    private static boolean hasStableEntityTickingCorridor(ServerLevel level, Vec3 start, Vec3 target, Vec3 velocity, double lookAheadDistance, double step, int requiredProbes) {
        Vec3 direction = target.subtract(start);
        // When start sits on the target, the given velocity supplies the direction. A null or
        // near-zero one ends the check with false.
        if (direction.lengthSqr() < 0.0001D) direction = velocity;
        if (direction == null || direction.lengthSqr() < 0.0001D) return false;
        direction = direction.normalize();

        // At least one step is probed even when start is within a step of the target.
        double maxDistance = Math.min(lookAheadDistance, Math.max(step, start.distanceTo(target)));
        // The required count never falls below 2 and never exceeds requiredProbes or the number of
        // samples the distance allows.
        int requiredSteps = Math.max(2, Math.min(requiredProbes, Mth.ceil(maxDistance / step) + 1));
        int validSteps = 0;
        // The small tolerance keeps the endpoint when maxDistance is an exact multiple of step
        // despite floating-point sums.
        for (double distance = 0.0D; distance <= maxDistance + 0.0001D; distance += step) {
            Vec3 probe = start.add(direction.scale(distance));
            if (!ServerChunkSafety.isEntityTicking(level, BlockPos.containing(probe))) return false;
            validSteps++;
        }
        return validSteps >= requiredSteps;
    }

    /**
     * Accepts Forge's PartEntity and any class whose name contains either substring. Locale.ROOT
     * keeps lower-casing independent of the server's default locale.
     */
    private static boolean isMultipartEntity(Entity entity) {
        if (entity instanceof PartEntity<?>) return true;
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("dragonpart") || className.contains("multipart");
    }

    /**
     * An entity target resolves to a point at 52% of its bounding-box height, and only while it is
     * a living entity that is alive, not removed and above zero health. Otherwise it gives null,
     * even if a fixed target is stored. Without an entity target the fixed target is returned,
     * which may itself be null.
     */
    private static Vec3 resolveTarget(ServerLevel level, UUID targetId, Vec3 fixedTarget) {
        if (targetId != null) {
            Entity entity = level.getEntity(targetId);
            if (entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved() && living.getHealth() > 0.0F) {
                return living.position().add(0.0D, living.getBbHeight() * 0.52D, 0.0D);
            }
            return null;
        }
        return fixedTarget;
    }

    /**
     * A straight line from launch to target plus a sine bump, so the arc starts and ends on that
     * line and peaks mid-flight. Progress 0.5 with arc height 90 gives the midpoint raised by 90.
     * Height is capped 8 below the build limit.
     */
    private static Vec3 parabolicPoint(ServerLevel level, Vec3 launchPos, Vec3 target, double arcHeight, double progress) {
        progress = Mth.clamp(progress, 0.0D, 1.0D);
        double x = Mth.lerp(progress, launchPos.x, target.x);
        double z = Mth.lerp(progress, launchPos.z, target.z);
        double baseY = Mth.lerp(progress, launchPos.y, target.y);
        double y = baseY + Math.sin(Math.PI * progress) * arcHeight;
        return new Vec3(x, Math.min(level.getMaxBuildHeight() - 8.0D, y), z);
    }

    /**
     * Length of the derivative of parabolicPoint with respect to progress. The line contributes
     * target minus launch on each axis, and the sine term adds π·arcHeight·cos(π·progress) to y.
     * The build-height cap is not taken into account.
     */
    private static double parabolicDerivativeLength(Vec3 launchPos, Vec3 target, double arcHeight, double progress) {
        double dx = target.x - launchPos.x;
        double dz = target.z - launchPos.z;
        double dy = target.y - launchPos.y + Math.PI * arcHeight * Math.cos(Math.PI * Mth.clamp(progress, 0.0D, 1.0D));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Projects the current position onto the horizontal launch-to-target line.
     */
    private static double flightProgress(Vec3 launchPos, Vec3 target, Vec3 current) {
        double dx = target.x - launchPos.x;
        double dz = target.z - launchPos.z;
        double totalSqr = dx * dx + dz * dz;
        // A span under one block would make the division unstable, so the flight starts at 0.
        if (totalSqr < 1.0D) return 0.0D;
        double cx = current.x - launchPos.x;
        double cz = current.z - launchPos.z;
        // The cap at 0.99 keeps a new record below the 0.998 detonation threshold.
        return Mth.clamp((cx * dx + cz * dz) / totalSqr, 0.0D, 0.99D);
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Straight-line distance minus the detonation radius, divided by the larger of current speed
     * and displacement, with a floor of 1.38915 blocks per tick. The result is rounded up.
     */
    private static int estimateMinimumImpactTicks(VirtualMissile missile, Vec3 target) {
        double detonationRadius = missile.targetId != null ? 5.5D : 3.5D;
        double remainingDistance = Math.max(0.0D, missile.position.distanceTo(target) - detonationRadius);
        double acceleratedSpeed = Math.max(1.38915D, Math.max(missile.speed, missile.velocity.length()));
        return Mth.ceil(remainingDistance / Math.max(0.10D, acceleratedSpeed));
    }

    /**
     * Lets the estimate drop freely but rise by at most 3 ticks over the previous value. Previous
     * 50 and estimate 70 give 53, while estimate 30 gives 30.
     */
    private static int stabilizeImpactTicks(int previousTicks, int nextEstimate) {
        int clampedNext = Mth.clamp(nextEstimate, 0, 9999);
        // 9999 acts as a ceiling value that is passed straight through on either side.
        if (previousTicks >= 9999 || clampedNext >= 9999) return clampedNext;

        int decremented = Math.max(0, previousTicks - 1);
        if (clampedNext > decremented) clampedNext = Math.min(clampedNext, decremented + 4);
        return Mth.clamp(clampedNext, 0, 9999);
    }

    /**
     * Remaining arc length, minus the detonation radius, and the target's speed away from the
     * missile are handed to MissileKinematics together with current speed, cruise speed and
     * acceleration.
     */
    private static int estimateVirtualProgressTicks(VirtualMissile missile, Vec3 target, ServerLevel level, double arcHeight) {
        double detonationRadius = missile.targetId != null ? 5.5D : 3.5D;
        double remainingPathLength = Math.max(0.0D, estimateRemainingPathLength(level, missile.launchPos, target, arcHeight, missile.progress) - detonationRadius);
        double escapeSpeed = targetEscapeSpeed(level, missile, target);
        return MissileKinematics.estimateAcceleratingTicksAgainstMovingTarget(
            remainingPathLength,
            missile.speed,
            CRUISE_SPEED,
            CRUISE_ACCELERATION,
            escapeSpeed
        );
    }

    /**
     * The part of the target's movement that points away from the missile along the chase line. A
     * target moving toward the missile counts as 0, as does any target that fails the same living
     * checks as resolveTarget.
     */
    private static double targetEscapeSpeed(ServerLevel level, VirtualMissile missile, Vec3 target) {
        if (level == null || missile.targetId == null || target == null) return 0.0D;

        Entity entity = level.getEntity(missile.targetId);
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isRemoved() || living.getHealth() <= 0.0F) {
            return 0.0D;
        }

        Vec3 chaseDirection = target.subtract(missile.position);
        if (chaseDirection.lengthSqr() < 0.0001D) return 0.0D;
        return Math.max(0.0D, entity.getDeltaMovement().dot(chaseDirection.normalize()));
    }

    /**
     * Measures the arc from the given progress to 1.0 as a chain of straight segments: about 40
     * per full flight, clamped to 6–48. From 0.5 that is 20 segments, and from 0.9 it is 6. At
     * 0.999 or beyond it is 0.
     */
    private static double estimateRemainingPathLength(ServerLevel level, Vec3 launchPos, Vec3 target, double arcHeight, double fromProgress) {
        double startProgress = Mth.clamp(fromProgress, 0.0D, 1.0D);
        if (startProgress >= 0.999D) return 0.0D;

        int steps = Mth.clamp(Mth.ceil((1.0D - startProgress) * 40.0D), 6, 48);
        Vec3 previous = parabolicPoint(level, launchPos, target, arcHeight, startProgress);
        double length = 0.0D;
        for (int i = 1; i <= steps; i++) {
            double progress = Mth.lerp((double) i / steps, startProgress, 1.0D);
            Vec3 point = parabolicPoint(level, launchPos, target, arcHeight, progress);
            length += previous.distanceTo(point);
            previous = point;
        }
        return length;
    }

    /**
     * Detonates once the arc is essentially finished, when the impact estimate is down to one tick
     * or less, or when within 5.5 blocks of an entity target or 3.5 blocks of a fixed one.
     */
    private static boolean shouldDetonateVirtually(VirtualMissile missile, Vec3 target) {
        double detonationRadius = missile.targetId != null ? 5.5D : 3.5D;
        return missile.progress >= 0.998D
            || missile.impactTicks <= 1
            || missile.position.distanceToSqr(target) <= detonationRadius * detonationRadius;
    }

    /**
     * Every removal from ACTIVE while iterating goes through here, so the list shrinks through the
     * iterator without a concurrent-modification error and the target count is decremented in
     * step.
     */
    private static void release(Iterator<VirtualMissile> iterator, VirtualMissile missile) {
        iterator.remove();
        if (missile.targetId != null) {
            // A count of 1 maps to null, which removes the key instead of storing 0.
            ACTIVE_TARGET_COUNTS.computeIfPresent(missile.targetId, (ignored, count) -> count <= 1 ? null : count - 1);
        }
    }

    /**
     * Mutable flight state for one virtual missile. advance rewrites position, velocity, speed,
     * progress and impactTicks, and tickAll increments life.
     */
    private static final class VirtualMissile {
        private final int id;
        private final ResourceKey<Level> dimension;
        private final UUID targetId;
        private final Vec3 fixedTarget;
        private final Vec3 launchPos;
        private final int tier;
        private final boolean damageOnlyWarhead;
        private Vec3 position;
        private Vec3 velocity;
        private double speed;
        private double progress;
        private int impactTicks;
        private int life;

        private VirtualMissile(
            int id,
            ResourceKey<Level> dimension,
            UUID targetId,
            Vec3 fixedTarget,
            Vec3 launchPos,
            Vec3 position,
            Vec3 velocity,
            double speed,
            int tier,
            boolean damageOnlyWarhead,
            double progress,
            int impactTicks
        ) {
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
            this.progress = progress;
            this.impactTicks = impactTicks;
        }
    }
}
