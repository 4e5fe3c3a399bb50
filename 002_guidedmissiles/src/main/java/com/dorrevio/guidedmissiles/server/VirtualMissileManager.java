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
    private static final double CRUISE_SPEED = 1.5434999999999999;
    private static final double CRUISE_ACCELERATION = 0.01568;
    private static final double REENTRY_DISTANCE = 340.0;
    private static final double RENDERED_OBSERVER_LEAD_DISTANCE = 760.0;
    private static final double RENDERED_OBSERVER_MATERIALIZE_DISTANCE = 256.0;
    private static final double RENDERED_OBSERVER_MATERIALIZE_RADIUS = 220.0;
    private static final double RENDERED_OBSERVER_VERTICAL_RANGE = 240.0;
    private static final double OBSERVER_CORRIDOR_LOOKAHEAD = 224.0;
    private static final double OBSERVER_CORRIDOR_STEP = 16.0;
    private static final int OBSERVER_CORRIDOR_MIN_PROBES = 6;
    private static final double WITNESS_REENTRY_DISTANCE = 520.0;
    private static final double WITNESS_REENTRY_DISTANCE_SQR = WITNESS_REENTRY_DISTANCE * WITNESS_REENTRY_DISTANCE;
    private static final double WITNESS_REENTRY_RENDER_RADIUS = 220.0;
    private static final double BOUNDARY_MULTIPART_AVOIDANCE_RADIUS = 96.0;
    private static final int MAX_VIRTUAL_LIFE = 2400;
    private static final int[] REENTRY_DISTANCES = {
            352, 320, 288, 256, 224, 192, 160, 128, 96, 64, 32, 16, 0
    };

    private static final List<VirtualMissile> ACTIVE = new ArrayList<>();
    private static final Map<UUID, Integer> ACTIVE_TARGET_COUNTS = new HashMap<>();
    private static int nextVirtualId = -1;

    private VirtualMissileManager() {
    }

    public static boolean virtualize(ServerLevel level, MissileEntity source, UUID targetId,
                                     Vec3 fixedTarget, Vec3 launchPos, Vec3 position, Vec3 velocity,
                                     int tier, boolean damageOnlyWarhead) {
        return virtualize(level, source, targetId, fixedTarget, launchPos, position, velocity,
                tier, damageOnlyWarhead, MissileWarheadType.STANDARD);
    }

    public static boolean virtualize(ServerLevel level, MissileEntity source, UUID targetId,
                                     Vec3 fixedTarget, Vec3 launchPos, Vec3 position, Vec3 velocity,
                                     int tier, boolean damageOnlyWarhead, MissileWarheadType warheadType) {
        Vec3 target = resolveTarget(level, targetId, fixedTarget);
        if (target == null) {
            return false;
        }
        VirtualMissile missile = new VirtualMissile(nextVirtualId--, level.dimension(), targetId, fixedTarget,
                launchPos, position, velocity, Math.max(velocity.length(), CRUISE_SPEED), tier,
                damageOnlyWarhead, warheadType == null ? MissileWarheadType.STANDARD : warheadType,
                flightProgress(launchPos, target, position), source.getEstimatedImpactTicks());
        ACTIVE.add(missile);
        if (targetId != null) {
            ACTIVE_TARGET_COUNTS.merge(targetId, 1, Integer::sum);
        }
        return true;
    }

    public static boolean hasActiveMissileTracking(UUID targetId) {
        return targetId != null && ACTIVE_TARGET_COUNTS.getOrDefault(targetId, 0) > 0;
    }

    public static List<SyncMissilesPacket.MissileData> telemetry(ServerLevel level) {
        List<SyncMissilesPacket.MissileData> data = new ArrayList<>();
        for (VirtualMissile missile : ACTIVE) {
            if (!missile.dimension.equals(level.dimension())) {
                continue;
            }
            Vec3 target = resolveTarget(level, missile.targetId, missile.fixedTarget);
            boolean hasTarget = target != null;
            data.add(new SyncMissilesPacket.MissileData(
                    missile.id,
                    missile.position.x,
                    missile.position.y,
                    missile.position.z,
                    missile.velocity.x,
                    missile.velocity.z,
                    missile.position.distanceToSqr(hasTarget ? target : missile.position) <= 340.0 * 340.0,
                    missile.tier,
                    missile.impactTicks,
                    hasTarget,
                    hasTarget ? target.x : 0.0,
                    hasTarget ? target.y : 0.0,
                    hasTarget ? target.z : 0.0));
        }
        return data;
    }

    public static int abortAll(ServerLevel level) {
        if (level == null || ACTIVE.isEmpty()) {
            return 0;
        }
        int removed = 0;
        Iterator<VirtualMissile> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            VirtualMissile missile = iterator.next();
            if (missile.dimension.equals(level.dimension())) {
                release(iterator, missile);
                removed++;
            }
        }
        return removed;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
        ACTIVE_TARGET_COUNTS.clear();
    }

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
            if (target == null || ++missile.life > MAX_VIRTUAL_LIFE) {
                release(iterator, missile);
                continue;
            }

            advance(missile, target, level);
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
                            || missile.position.distanceToSqr(target) <= REENTRY_DISTANCE * REENTRY_DISTANCE
                            || missile.progress >= 0.86)
                    && tryReenter(level, missile, target)) {
                release(iterator, missile);
            }
        }
    }

    private static void advance(VirtualMissile missile, Vec3 target, ServerLevel level) {
        double horizontal = Math.max(1.0, horizontalDistance(missile.launchPos, target));
        double arc = missile.warheadType == MissileWarheadType.CLUSTER
                ? Mth.clamp(horizontal * 0.24, 130.0, 280.0)
                : Mth.clamp(horizontal * 0.09, 18.0, 150.0);
        missile.speed = MissileKinematics.nextSpeed(missile.speed, CRUISE_SPEED, CRUISE_ACCELERATION);
        double speedMetresPerTick = missile.speed;
        double approximateLength = Math.max(1.0, parabolicDerivativeLength(missile.launchPos, target, arc, missile.progress));
        missile.progress = Math.min(1.04, missile.progress + speedMetresPerTick / approximateLength);
        Vec3 previous = missile.position;
        missile.position = parabolicPoint(level, missile.launchPos, target, arc, missile.progress);
        missile.velocity = missile.position.subtract(previous);
        missile.impactTicks = stabilizeImpactTicks(missile.impactTicks,
                estimateVirtualProgressTicks(missile, target, level, arc));
    }

    private static boolean tryReenter(ServerLevel level, VirtualMissile missile, Vec3 target) {
        Vec3 spawn = findLoadedReentry(level, missile, target);
        if (spawn == null) {
            return false;
        }
        Vec3 direction = missile.velocity.lengthSqr() > 0.0001
                ? missile.velocity
                : target.subtract(spawn);
        if (direction.lengthSqr() < 0.0001) {
            direction = target.subtract(spawn);
        }
        if (direction.lengthSqr() < 0.0001) {
            direction = new Vec3(0, -1, 0);
        }
        MissileEntity entity = new MissileEntity(level, spawn.x, spawn.y, spawn.z, missile.tier,
                direction.normalize());
        entity.setWarheadType(missile.warheadType);
        entity.resumeTerminalTarget(missile.targetId,
                missile.targetId == null ? target : null,
                missile.damageOnlyWarhead,
                missile.speed);
        entity.setSabotageFallbackTarget(target);
        entity.primeEstimatedImpactTicks(missile.impactTicks);
        level.addFreshEntity(entity);
        return true;
    }

    private static Vec3 findLoadedReentry(ServerLevel level, VirtualMissile missile, Vec3 target) {
        Vec3 observerWindow = observerWindowReentryPoint(level, missile, target);
        if (observerWindow != null) {
            return observerWindow;
        }
        if (missile.life > 8 && isCurrentPathVisibleToPlayer(level, missile)) {
            Vec3 witness = witnessReentryPoint(level, missile.position);
            if (ServerChunkSafety.isEntityTicking(level, BlockPos.containing(witness))
                    && hasStableEntityTickingCorridor(level, witness, target, missile.velocity,
                    OBSERVER_CORRIDOR_LOOKAHEAD, OBSERVER_CORRIDOR_STEP, OBSERVER_CORRIDOR_MIN_PROBES)) {
                return witness;
            }
        }
        Vec3 inbound = missile.position.subtract(target);
        if (inbound.horizontalDistanceSqr() < 1.0) {
            inbound = missile.launchPos.subtract(target);
        }
        if (inbound.horizontalDistanceSqr() < 1.0) {
            inbound = new Vec3(1, 0, 0);
        }
        Vec3 horizontal = new Vec3(inbound.x, 0, inbound.z).normalize();
        for (int distance : REENTRY_DISTANCES) {
            Vec3 candidate = target.add(horizontal.scale(distance));
            candidate = new Vec3(candidate.x, missile.position.y, candidate.z);
            candidate = safeReentryPoint(level, candidate, target);
            double targetDistance = candidate.distanceTo(target);
            // Close to the target, probe a shorter corridor with fewer samples.
            double corridorLookAhead = targetDistance <= 96.0
                    ? Math.max(OBSERVER_CORRIDOR_STEP * 3.5, targetDistance + 26.0)
                    : OBSERVER_CORRIDOR_LOOKAHEAD;
            int corridorMinProbes = targetDistance <= 96.0
                    ? 2
                    : OBSERVER_CORRIDOR_MIN_PROBES;
            if (ServerChunkSafety.isEntityTicking(level, BlockPos.containing(candidate))
                    && hasStableEntityTickingCorridor(level, candidate, target, missile.velocity,
                    corridorLookAhead, OBSERVER_CORRIDOR_STEP, corridorMinProbes)
                    && (!isMultipartEntityNearby(level, candidate, BOUNDARY_MULTIPART_AVOIDANCE_RADIUS)
                    || candidate.distanceToSqr(target) <= 4096.0)) {
                return candidate;
            }
        }
        Vec3 witnessFallback = safeReentryPoint(level, witnessReentryPoint(level, target), target);
        if (ServerChunkSafety.isEntityTicking(level, BlockPos.containing(witnessFallback))
                && !isMultipartEntityNearby(level, witnessFallback, BOUNDARY_MULTIPART_AVOIDANCE_RADIUS)) {
            return witnessFallback;
        }
        return null;
    }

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
        Vec3 direction = missile.velocity.lengthSqr() > 0.0001
                ? missile.velocity.normalize()
                : target.subtract(missile.position).normalize();
        if (direction.lengthSqr() < 0.0001) {
            return null;
        }
        Vec3 horizontalDirection = new Vec3(direction.x, 0, direction.z);
        if (horizontalDirection.lengthSqr() < 0.0001) {
            horizontalDirection = new Vec3(0, 0, 1);
        } else {
            horizontalDirection = horizontalDirection.normalize();
        }

        // Only players within the lateral path radius and the vertical range count.
        double horizontalWindowRadiusSqr = RENDERED_OBSERVER_MATERIALIZE_RADIUS
                * RENDERED_OBSERVER_MATERIALIZE_RADIUS;
        double bestDownrangeDistance = Double.MAX_VALUE;
        Vec3 best = null;
        for (ServerPlayer player : level.players()) {
            if (player == null || player.isRemoved() || !player.isAlive()) {
                continue;
            }
            double dx = player.getX() - missile.position.x;
            double eyeY = player.getEyeY() - missile.position.y;
            double dz = player.getZ() - missile.position.z;
            double downrangeDistance = dx * horizontalDirection.x + dz * horizontalDirection.z;
            if (downrangeDistance < 0.0
                    || downrangeDistance > RENDERED_OBSERVER_LEAD_DISTANCE) {
                continue;
            }
            double horizontalDistanceSqr = dx * dx + dz * dz;
            double horizontalPerpendicularDistanceSqr = Math.max(0.0,
                    horizontalDistanceSqr - downrangeDistance * downrangeDistance);
            if (horizontalPerpendicularDistanceSqr > horizontalWindowRadiusSqr
                    || Math.abs(eyeY) > RENDERED_OBSERVER_VERTICAL_RANGE) {
                continue;
            }

            double stopDistance = Math.max(0.0, downrangeDistance - RENDERED_OBSERVER_MATERIALIZE_DISTANCE);
            Vec3 candidate = missile.position.add(direction.scale(stopDistance));
            candidate = safeReentryPoint(level, witnessReentryPoint(level, candidate), target);
            double requiredProbeDistance = Mth.clamp(
                    downrangeDistance - stopDistance + 128.0,
                    128.0,
                    320.0);
            if (!ServerChunkSafety.isEntityTicking(level, BlockPos.containing(candidate))
                    || !hasStableEntityTickingCorridor(level, candidate, target, missile.velocity,
                    requiredProbeDistance, OBSERVER_CORRIDOR_STEP, OBSERVER_CORRIDOR_MIN_PROBES)) {
                continue;
            }
            // Do not spawn next to multipart entities.
            if (isMultipartEntityNearby(level, candidate, BOUNDARY_MULTIPART_AVOIDANCE_RADIUS)) {
                continue;
            }
            if (downrangeDistance < bestDownrangeDistance) {
                bestDownrangeDistance = downrangeDistance;
                best = candidate;
            }
        }
        return best;
    }

    private static Vec3 witnessReentryPoint(ServerLevel level, Vec3 candidate) {
        int x = Mth.floor(candidate.x);
        int z = Mth.floor(candidate.z);
        double surface = ServerChunkSafety.surfaceHeightOr(level, x, z, Mth.floor(candidate.y));
        // At least 28 blocks above the surface.
        double minimumY = surface + 28.0;
        // Never more than 10 blocks above the current altitude.
        double y = Math.max(candidate.y, minimumY);
        y = Math.min(level.getMaxBuildHeight() - 10.0, Math.min(y, candidate.y + 10.0));
        return new Vec3(candidate.x, y, candidate.z);
    }

    /**
     * Clamps the candidate's height between a minimum clearance above terrain
     * and target and a maximum clearance that grows with horizontal distance
     * to the target.
     */
    private static Vec3 safeReentryPoint(ServerLevel level, Vec3 candidate, Vec3 target) {
        double horizontalDistance = horizontalDistance(candidate, target);
        int x = Mth.floor(candidate.x);
        int z = Mth.floor(candidate.z);
        int targetYFloor = Mth.floor(Math.max(candidate.y, target.y));
        double protectedTerrainHeight = ServerChunkSafety.surfaceHeightOr(level, x, z, targetYFloor);

        double approachClearance = Mth.clamp(22.0 + horizontalDistance * 0.22, 26.0, 80.0);
        double terrainClearance = Mth.clamp(18.0 + horizontalDistance * 0.09, 22.0, 58.0);
        double targetClearance = horizontalDistance <= 18.0
                ? Mth.clamp(8.0 + horizontalDistance * 0.25, 10.0, 15.0)
                : Mth.clamp(14.0 + horizontalDistance * 0.08, 18.0, 64.0);
        double clampedMinimum = Math.max(protectedTerrainHeight + terrainClearance, target.y + targetClearance);

        double protectedHighestY = Math.max(protectedTerrainHeight + approachClearance, target.y + approachClearance);
        double clampedY = Mth.clamp(candidate.y, clampedMinimum, protectedHighestY);
        clampedY = Math.min(level.getMaxBuildHeight() - 10.0, clampedY);
        return new Vec3(candidate.x, clampedY, candidate.z);
    }

    private static boolean isCurrentPathLoaded(ServerLevel level, VirtualMissile missile) {
        return ServerChunkSafety.isEntityTicking(level, BlockPos.containing(missile.position));
    }

    private static boolean isCurrentPathVisibleToPlayer(ServerLevel level, VirtualMissile missile) {
        if (!isCurrentPathLoaded(level, missile)) {
            return false;
        }
        // A nearby multipart entity makes the current path count as not visible.
        if (isMultipartEntityNearby(level, missile.position, BOUNDARY_MULTIPART_AVOIDANCE_RADIUS)) {
            return false;
        }
        for (ServerPlayer player : level.players()) {
            double horizontal = (player.getX() - missile.position.x) * (player.getX() - missile.position.x)
                    + (player.getZ() - missile.position.z) * (player.getZ() - missile.position.z);
            double vertical = Math.abs(player.getY() - missile.position.y);
            if (player.distanceToSqr(missile.position.x, missile.position.y, missile.position.z) <= WITNESS_REENTRY_DISTANCE_SQR
                    || (horizontal <= WITNESS_REENTRY_RENDER_RADIUS * WITNESS_REENTRY_RENDER_RADIUS
                    && vertical <= 220.0)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMultipartEntityNearby(ServerLevel level, Vec3 position, double radius) {
        if (position == null) {
            return false;
        }
        AABB area = new AABB(position.x - radius, position.y - 96.0, position.z - radius,
                position.x + radius, position.y + 96.0, position.z + radius);
        return !level.getEntities((Entity) null, area, VirtualMissileManager::isMultipartEntity).isEmpty();
    }

    private static boolean hasStableEntityTickingCorridor(ServerLevel level, Vec3 start,
                                                          Vec3 target, Vec3 fallbackDirection,
                                                          double maximumLookAhead,
                                                          double sampleSpacing,
                                                          int minimumProbes) {
        // Probe towards the target, or along the fallback direction when already on it.
        Vec3 corridorHeading = target.subtract(start);
        if (corridorHeading.lengthSqr() < 0.0001) {
            corridorHeading = fallbackDirection;
        }
        if (corridorHeading == null || corridorHeading.lengthSqr() < 0.0001) {
            return false;
        }
        Vec3 direction = corridorHeading.normalize();
        // The look-ahead is capped by the distance to the target, but covers at least one step.
        double distanceToTarget = start.distanceTo(target);
        double lookAhead = Math.min(maximumLookAhead, Math.max(sampleSpacing, distanceToTarget));
        int maximumSampleProbes = Math.max(2, Math.min(minimumProbes,
                Mth.ceil(lookAhead / sampleSpacing) + 1));
        int probes = 0;
        for (double distance = 0.0; distance <= lookAhead + 0.0001; distance += sampleSpacing) {
            Vec3 point = start.add(direction.scale(distance));
            if (!ServerChunkSafety.isEntityTicking(level, BlockPos.containing(point))) {
                return false;
            }
            probes++;
        }
        return probes >= maximumSampleProbes;
    }

    private static boolean isMultipartEntity(Entity entity) {
        if (entity instanceof PartEntity<?>) {
            return true;
        }
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("dragonpart") || className.contains("multipart");
    }

    private static Vec3 resolveTarget(ServerLevel level, UUID targetId, Vec3 fixedTarget) {
        if (targetId != null) {
            Entity target = level.getEntity(targetId);
            if (target instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
                    && living.getHealth() > 0.0F) {
                return living.position().add(0, living.getBbHeight() * 0.52, 0);
            }
            return null;
        }
        return fixedTarget;
    }

    private static Vec3 parabolicPoint(ServerLevel level, Vec3 start, Vec3 target, double arc, double progress) {
        progress = Mth.clamp(progress, 0.0, 1.0);
        double x = Mth.lerp(progress, start.x, target.x);
        double z = Mth.lerp(progress, start.z, target.z);
        double base = Mth.lerp(progress, start.y, target.y);
        double y = base + Math.sin(Math.PI * progress) * arc;
        return new Vec3(x, Math.min(level.getMaxBuildHeight() - 8.0, y), z);
    }

    private static double parabolicDerivativeLength(Vec3 start, Vec3 target, double arc, double progress) {
        double dx = target.x - start.x;
        double dz = target.z - start.z;
        double dy = target.y - start.y
                + Math.PI * arc * Math.cos(Math.PI * Mth.clamp(progress, 0.0, 1.0));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double flightProgress(Vec3 start, Vec3 target, Vec3 position) {
        double totalX = target.x - start.x;
        double totalZ = target.z - start.z;
        double totalSquared = totalX * totalX + totalZ * totalZ;
        if (totalSquared < 1.0) {
            return 0.0;
        }
        double offsetX = position.x - start.x;
        double offsetZ = position.z - start.z;
        return Mth.clamp((offsetX * totalX + offsetZ * totalZ) / totalSquared, 0.0, 0.99);
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static int estimateMinimumImpactTicks(VirtualMissile missile, Vec3 target) {
        double detonationRadius = missile.targetId != null ? 5.5 : 3.5;
        double remaining = Math.max(0.0, missile.position.distanceTo(target) - detonationRadius);
        double speedFloor = 1.3891499999999999;
        double effectiveSpeed = Math.max(speedFloor, Math.max(missile.speed, missile.velocity.length()));
        return Mth.ceil(remaining / Math.max(0.1, effectiveSpeed));
    }

    /**
     * Keeps the broadcast countdown close to consecutive: a new estimate may
     * drop freely, but may rise at most four ticks above the previous value
     * minus one.
     */
    private static int stabilizeImpactTicks(int previousTicks, int newEstimate) {
        int stable = Mth.clamp(newEstimate, 0, 9999);
        if (previousTicks >= 9999 || stable >= 9999) {
            return stable;
        }
        int naturalCountdown = Math.max(0, previousTicks - 1);
        if (stable > naturalCountdown) {
            stable = Math.min(stable, naturalCountdown + 4);
        }
        return Mth.clamp(stable, 0, 9999);
    }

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
        Entity entity = level.getEntity(missile.targetId);
        if (!(entity instanceof LivingEntity living) || !living.isAlive()
                || living.isRemoved() || living.getHealth() <= 0.0F) {
            return 0.0;
        }
        Vec3 missileToTarget = target.subtract(missile.position);
        if (missileToTarget.lengthSqr() < 0.0001) {
            return 0.0;
        }
        return Math.max(0.0, entity.getDeltaMovement().dot(missileToTarget.normalize()));
    }

    private static double estimateRemainingPathLength(ServerLevel level, Vec3 start, Vec3 target,
                                                      double arc, double fromProgress) {
        double current = Mth.clamp(fromProgress, 0.0, 1.0);
        if (current >= 0.999) {
            return 0.0;
        }
        int segments = Mth.clamp(Mth.ceil((1.0 - current) * 40.0), 6, 48);
        Vec3 previous = parabolicPoint(level, start, target, arc, current);
        double length = 0.0;
        for (int i = 1; i <= segments; i++) {
            double sample = Mth.lerp((double) i / (double) segments, current, 1.0);
            Vec3 next = parabolicPoint(level, start, target, arc, sample);
            length += previous.distanceTo(next);
            previous = next;
        }
        return length;
    }

    private static boolean shouldDetonateVirtually(VirtualMissile missile, Vec3 target) {
        double detonationRadius = missile.targetId != null ? 5.5 : 3.5;
        return missile.progress >= 0.998
                || missile.impactTicks <= 1
                || missile.position.distanceToSqr(target) <= detonationRadius * detonationRadius;
    }

    private static boolean shouldReleaseClusterVirtually(VirtualMissile missile, Vec3 target) {
        double horizontal = horizontalDistance(missile.position, target);
        return missile.warheadType == MissileWarheadType.CLUSTER
                && missile.position.y >= target.y + 65.0
                && (missile.progress >= 0.74 || horizontal <= 135.0);
    }

    private static void release(Iterator<VirtualMissile> iterator, VirtualMissile missile) {
        iterator.remove();
        if (missile.targetId != null) {
            ACTIVE_TARGET_COUNTS.computeIfPresent(missile.targetId,
                    (ignored, count) -> count <= 1 ? null : count - 1);
        }
    }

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
        private double progress;
        private int impactTicks;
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
