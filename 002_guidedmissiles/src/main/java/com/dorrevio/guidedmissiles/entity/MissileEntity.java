/*
 * Flies a guided missile from a launch point toward either a tracked living entity or a fixed
 * coordinate, and detonates a payload scaled by its tier. On each server tick, tickServer resolves
 * the target and lifts it onto loaded terrain. It then picks a flight phase (takeoff, parabolic
 * arc or terminal dive, with a separately tuned path for short shots) and steers velocity through
 * applyGuidance. Stall recovery, hand-off to VirtualMissileManager when the missile is far out and
 * unwatched, and a forced chunk window around the flight path run after guidance. Clients only
 * damp late pull-ups and spawn exhaust particles. Any kill or discard not flagged through
 * markExpectedRemoval fires the payload at the last known target, if one is known.
 */
package com.dorrevio.guidedmissiles.entity;

import com.dorrevio.guidedmissiles.MissileBlastProfile;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.registry.ModEntities;
import com.dorrevio.guidedmissiles.registry.ModParticles;
import com.dorrevio.guidedmissiles.server.DamageOnlyExplosionGuard;
import com.dorrevio.guidedmissiles.server.MissileBlockBreakOverride;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.server.ShockwaveParticleManager;
import com.dorrevio.guidedmissiles.server.TerrainImpactSyncManager;
import com.dorrevio.guidedmissiles.server.VirtualImpactChunkTracker;
import com.dorrevio.guidedmissiles.server.VirtualMissileManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

public class MissileEntity extends Entity {
    /**
     * Phases reach clients as a synced ordinal, so reordering these constants changes what
     * isTerminalPhase reads on the client. The saved tag stores the name instead.
     */
    private enum FlightPhase {TAKEOFF, ARC, TERMINAL}

    /**
     * Three integers are synced to clients: the tier, the phase ordinal and the estimated ticks to
     * impact. Throughout the class, 9999 in the impact slot means no usable estimate.
     */
    private static final EntityDataAccessor<Integer> DATA_TIER = SynchedEntityData.m_135353_(MissileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.m_135353_(MissileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_IMPACT_TICKS = SynchedEntityData.m_135353_(MissileEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Indexed by tier minus one. setTier keeps the tier within 1..9, which matches the nine
     * entries, so explodeAt can index with getTier directly. detonateVirtualPayload clamps its raw
     * tier argument before indexing.
     */
    private static final int[] TNT_EQUIVALENT = {1, 1, 3, 6, 12, 20, 32, 48, 84};
    /**
     * Speeds and accelerations come in pairs that are handed to applyGuidance as minSpeed and
     * acceleration. There the current speed is first raised to at least the phase speed, then
     * passed with the acceleration to MissileKinematics.nextSpeed.
     */
    private static final double TAKEOFF_SPEED = 0.882D;
    private static final double TAKEOFF_ACCELERATION = 0.0294D;
    private static final double CRUISE_SPEED = 1.5434999999999999D;
    private static final double CRUISE_ACCELERATION = 0.01568D;
    // Kept above cruise speed.
    private static final double TERMINAL_SPEED = 1.6415D;
    private static final double TERMINAL_ACCELERATION = 0.0196D;
    /**
     * The CLOSE_ pairs serve shots whose launch point lies within CLOSE_TARGET_DISTANCE of the
     * target horizontally. They are used by tickCloseLaunchShot and by the close-shot branch of
     * estimateRouteTicks.
     */
    private static final double CLOSE_LAUNCH_SPEED = 1.1025D;
    private static final double CLOSE_LAUNCH_ACCELERATION = 0.0392D;
    private static final double CLOSE_CRUISE_SPEED = 1.3475D;
    private static final double CLOSE_CRUISE_ACCELERATION = 0.02156D;
    private static final double CLOSE_TERMINAL_SPEED = 1.4945D;
    private static final double CLOSE_TERMINAL_ACCELERATION = 0.026949999999999998D;
    /**
     * Used only while climbing toward a sky detonation point, for steering and for the impact
     * estimate.
     */
    private static final double SKY_SPEED = 2.0825D;
    private static final double SKY_ACCELERATION = 0.034300000000000004D;

    /**
     * Ticks of life spent flying along launchDirection before target guidance starts on the long
     * path. Until this age passes, tryVirtualizeTransit also refuses to hand the missile off.
     */
    private static final int TAKEOFF_TICKS = 12;
    /**
     * Horizontal distance at which long shots switch to terminal guidance. resumeTerminalTarget
     * adds 18 blocks to it, so a missile resumed between 140 and 158 blocks out still starts in
     * TERMINAL.
     */
    private static final int TERMINAL_DISTANCE = 140;
    /**
     * Commit, intercept and dive distances are all horizontal. Tracked targets commit from farther
     * out and, unlike coordinate targets, without the clear-line check in
     * shouldCommitDirectToFinalTarget.
     */
    private static final double TRACKED_TARGET_DIRECT_COMMIT_DISTANCE = 72.0D;
    private static final double TRACKED_TARGET_DIRECT_COMMIT_DISTANCE_CLOSE = 56.0D;
    private static final double TRACKED_TARGET_INTERCEPT_DISTANCE = 42.0D;
    private static final double TRACKED_TARGET_INTERCEPT_DISTANCE_CLOSE = 34.0D;
    private static final double COORDINATE_DIRECT_COMMIT_DISTANCE = 56.0D;
    private static final double COORDINATE_DIRECT_COMMIT_DISTANCE_CLOSE = 38.0D;
    private static final double COORDINATE_INTERCEPT_DISTANCE = 44.0D;
    private static final double COORDINATE_INTERCEPT_DISTANCE_CLOSE = 30.0D;
    private static final double TRACKED_TARGET_DIVE_DISTANCE = 64.0D;
    private static final double TRACKED_TARGET_DIVE_DISTANCE_CLOSE = 46.0D;
    /**
     * Number of consecutive terminal ticks over which smoothTerminalAimPoint moves its aim from a
     * point ahead along the current velocity to the real guidance point.
     */
    private static final int TERMINAL_BLEND_TICKS = 18;
    private static final int CLOSE_TERMINAL_BLEND_TICKS = 11;
    /**
     * Inside this horizontal range, smoothTerminalAimPoint returns the aim point unchanged and
     * forceTerminalDive points the velocity straight at the target.
     */
    private static final double TERMINAL_FINAL_SNAP_DISTANCE = 9.5D;
    private static final double CLOSE_TERMINAL_FINAL_SNAP_DISTANCE = 7.0D;
    /**
     * A launch-to-target horizontal distance below this selects the close-shot path. The same
     * value scales closeTerminalTurnRate and sets the obstacle look distance for the close arc.
     */
    private static final double CLOSE_TARGET_DISTANCE = 72.0D;
    /**
     * Used both as a tick count and as a distance in blocks along the launch axis. A close shot
     * keeps climbing out while either its life or that distance is under 22.
     */
    private static final int CLOSE_SAFE_TAKEOFF_TICKS = 22;
    /**
     * Once life exceeds this many ticks, the flight paths detonate at the resolved impact point
     * whatever the remaining distance.
     */
    private static final int MAX_LIFE = 2600;
    /**
     * An aim point is lifted to the terrain surface only when that surface is more than 3 blocks
     * above it. Smaller differences keep the original Y.
     */
    private static final double SURFACE_IMPACT_MARGIN = 3.0D;
    /**
     * Arc height is 9% of the launch-to-target horizontal distance, kept within 18..150, unless
     * obstacle clearance needs more (see calculateArcHeight). For example, 1000 blocks gives a
     * 90-block arc.
     */
    private static final double ARC_DISTANCE_FACTOR = 0.09D;
    private static final double ARC_MIN_HEIGHT = 18.0D;
    private static final double ARC_MAX_HEIGHT = 150.0D;
    /**
     * Height kept above the highest surface sampled between launch and target when sizing arcs and
     * close-shot apexes.
     */
    private static final double OBSTACLE_CLEARANCE = 28.0D;
    /**
     * Transit virtualization needs more than 420 blocks left to the target. Its probes then step
     * 16 blocks ahead at a time, out to at most 320 blocks.
     */
    private static final double VIRTUAL_TRANSIT_MIN_DISTANCE = 420.0D;
    private static final double VIRTUAL_LOOKAHEAD_BLOCKS = 320.0D;
    private static final double VIRTUAL_LOOKAHEAD_STEP = 16.0D;
    /**
     * Radius of the box searched around lookahead probes for multipart entities. The same value is
     * reused as the vertical half-height of that box and as the hold radius in the final-window
     * witness check.
     */
    private static final double MULTIPART_ENTITY_AVOID_RADIUS = 96.0D;
    private static final double MULTIPART_VIRTUALIZE_MIN_DISTANCE = 340.0D;
    /**
     * Radii and lookahead used by hasWitnessPlayerAlongPath to decide whether a player could see
     * the missile. Any player within the close-pass radius horizontally counts at once.
     */
    private static final double PLAYER_VISIBILITY_HOLD_RADIUS = 320.0D;
    private static final double PLAYER_VISIBILITY_PATH_RADIUS = 180.0D;
    private static final double PLAYER_VISIBILITY_PATH_LOOKAHEAD = 480.0D;
    private static final double PLAYER_VISIBILITY_RELEASE_BUFFER = 48.0D;
    private static final double PLAYER_VISIBILITY_CLOSE_PASS_RADIUS = 72.0D;
    /**
     * Ticks after resumeTerminalTarget during which tryVirtualizeTransit declines, so a re-spawned
     * missile is not virtualized again straight away.
     */
    private static final int REENTRY_VIRTUALIZE_COOLDOWN_TICKS = 8;
    /**
     * Step, range and probe bounds for the forced chunk window built by collectEmergencyChunks and
     * checked by shouldRescueUpcomingChunkBoundary.
     */
    private static final double EMERGENCY_CHUNK_RESCUE_DISTANCE = 64.0D;
    private static final double EMERGENCY_CHUNK_RESCUE_STEP = 16.0D;
    private static final int EMERGENCY_CHUNK_RESCUE_PROBES = 2;
    private static final int EMERGENCY_CHUNK_MIN_DYNAMIC_PROBES = 4;
    private static final int EMERGENCY_CHUNK_MAX_DYNAMIC_PROBES = 20;
    private static final double EMERGENCY_CHUNK_LOOKAHEAD_BASE = 64.0D;
    private static final double EMERGENCY_CHUNK_LOOKAHEAD_SPEED_FACTOR = 8.0D;
    private static final double EMERGENCY_CHUNK_LOOKAHEAD_RESCUE_BONUS = 48.0D;
    /**
     * A stall is five server ticks in a row in which the missile moved no more than 0.05 blocks
     * (0.0025 squared) while its velocity stayed above the 0.09 threshold. Recovery then widens
     * the chunk window for 28 ticks.
     */
    private static final int STALL_RECOVERY_TICKS = 5;
    private static final int STALL_RECOVERY_FORCE_DURATION_TICKS = 28;
    private static final double STALL_MOVEMENT_EPSILON_SQR = 0.0025D;
    /**
     * How long the forced chunk window stays up after a player sighting or a boundary rescue stops
     * asking for it.
     */
    private static final int PLAYER_CHUNK_WINDOW_HOLD_TICKS = 18;
    private static final int RESCUE_CHUNK_WINDOW_HOLD_TICKS = 10;
    private static final boolean FORCE_MISSILE_CHUNKS = false;
    /**
     * Count of live missile entities per tracked target UUID, shared by every instance. An entry
     * is removed instead of reaching zero, so presence alone marks a target as hunted.
     */
    private static final Map<UUID, Integer> ACTIVE_TARGET_COUNTS = new HashMap<>();
    private UUID targetUUID;
    /**
     * The UUID this instance has currently counted in ACTIVE_TARGET_COUNTS. It can differ from
     * targetUUID until updateTargetRegistration reconciles the two.
     */
    private UUID registeredTargetUUID;
    private Vec3 targetPos;
    /**
     * Position used if the missile is removed unexpectedly. For tracked targets it is refreshed
     * with the entity's centre on every successful resolve, so it holds the last place the target
     * was seen.
     */
    private Vec3 sabotageImpactTargetPos;
    /**
     * Non-null once divertToSkyDetonation has run. It then overrides target guidance and turns off
     * virtualization, stall recovery and the inactive-chunk finish.
     */
    private Vec3 skyDetonationTarget;
    /**
     * Origin of the arc. flightProgress and parabolicPoint measure from here, so changing it
     * re-bases the whole remaining trajectory.
     */
    private Vec3 launchPos = Vec3.f_82478_;
    private Vec3 launchDirection = new Vec3(0.0D, 1.0D, 0.0D);
    private int life;
    private int skyDetonationTicks;
    private boolean damageOnlyWarhead;
    private MissileWarheadType warheadType = MissileWarheadType.STANDARD;
    private boolean clusterReleased;
    private boolean bunkerPenetrating;
    private Vec3 bunkerPenetrationStart;
    /**
     * Set before every self-initiated removal so that m_142687_ does not treat the removal as
     * sabotage.
     */
    private boolean expectedRemoval;
    /**
     * Set once the fallback payload has fired, so a further removal call on this instance does not
     * fire it again.
     */
    private boolean handlingSabotageRemoval;

    /**
     * Chunks this missile currently holds through ForgeChunkManager. updateChunkLoading compares
     * them with the new window, and removal releases every one of them.
     */
    private final Set<ChunkPos> loadedChunks = new HashSet<>();
    private final Set<ChunkPos> tickingChunks = new HashSet<>();
    private ChunkPos currentChunkPos;
    /**
     * Avoidance aim point reused for a few ticks, so steering holds a steady climb instead of
     * re-ray-casting each tick. tickAvoidanceState and each reuse in avoidObstacleAhead both count
     * it down.
     */
    private Vec3 cachedAvoidPoint;
    private int cachedAvoidTicks;
    private int virtualizeCooldownTicks;
    /**
     * The shared constant Vec3.f_82478_ serves as the unset marker here. recoverFromStall compares
     * against it by reference, not by value.
     */
    private Vec3 lastServerPosition = Vec3.f_82478_;
    private int stallTicks;
    private int emergencyChunkForceTicks;
    private int playerChunkWindowTicks;
    /**
     * State for the terminal loop guard: the last horizontal distance and a counter that rises
     * while the missile is not closing in.
     */
    private double lastTerminalHorizontalDistance = Double.POSITIVE_INFINITY;
    private int terminalWobbleTicks;
    /**
     * Consecutive TERMINAL ticks, capped at 58 by setFlightPhase. smoothTerminalAimPoint uses it
     * as an age-based blend weight.
     */
    private int terminalGuidanceTicks;
    /**
     * Previous stabilized impact estimate. 9999 means there is none, which lets the next estimate
     * jump freely.
     */
    private int lastImpactEstimate = 9999;
    private FlightPhase phase = FlightPhase.TAKEOFF;

    /**
     * f_19794_ starts false. Bunker penetration sets it true while tunnelling and clears it when
     * the missile detonates or leaves that mode.
     */
    public MissileEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = false;
    }

    public MissileEntity(Level level, double x, double y, double z, int tier) {
        this(level, x, y, z, tier, new Vec3(0.0D, 1.0D, 0.0D));
    }

    /**
     * The position set here is captured as launchPos. Initial velocity is the normalized launch
     * direction times TAKEOFF_SPEED.
     */
    public MissileEntity(Level level, double x, double y, double z, int tier, Vec3 launchDirection) {
        this(ModEntities.MISSILE.get(), level);
        this.m_6034_(x, y, z);
        this.launchPos = this.m_20182_();
        this.setLaunchDirection(launchDirection);
        this.setTier(tier);
        this.m_20256_(this.launchDirection.m_82490_(TAKEOFF_SPEED));
    }

    /**
     * Defaults are tier 1, phase 0 (the TAKEOFF ordinal) and 9999 impact ticks, meaning no
     * estimate yet.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_TIER, 1);
        this.f_19804_.m_135372_(DATA_PHASE, 0);
        this.f_19804_.m_135372_(DATA_IMPACT_TICKS, 9999);
    }

    /**
     * Clamped to 1..9 so that TNT_EQUIVALENT[getTier() - 1] stays in range. For example, 0 becomes
     * 1 and 12 becomes 9.
     */
    public void setTier(int tier) {
        this.f_19804_.m_135381_(DATA_TIER, Math.max(1, Math.min(9, tier)));
    }

    public int getTier() {
        return this.f_19804_.m_135370_(DATA_TIER);
    }

    /**
     * Reads the synced ordinal, not the phase field. Only server-side code advances the phase
     * field, so this is the value clients can rely on.
     */
    public boolean isTerminalPhase() {
        return this.f_19804_.m_135370_(DATA_PHASE) == FlightPhase.TERMINAL.ordinal();
    }

    /**
     * Staying in TERMINAL counts up terminalGuidanceTicks, capped at 58. Any real phase change
     * resets that count, which restarts the age blend in smoothTerminalAimPoint. The synced
     * ordinal is written on every call, even when nothing changed.
     */
    private void setFlightPhase(FlightPhase nextPhase) {
        if (this.phase == nextPhase) {
            if (nextPhase == FlightPhase.TERMINAL) {
                this.terminalGuidanceTicks = Math.min(58, this.terminalGuidanceTicks + 1);
            }
        } else {
            this.phase = nextPhase;
            this.terminalGuidanceTicks = 0;
        }
        this.f_19804_.m_135381_(DATA_PHASE, this.phase.ordinal());
    }

    public int getEstimatedImpactTicks() {
        return this.f_19804_.m_135370_(DATA_IMPACT_TICKS);
    }

    /**
     * Sets both the synced value and lastImpactEstimate, so the next stabilizeImpactEstimate
     * treats this value as the previous countdown. Input is clamped to 0..9999.
     */
    public void primeEstimatedImpactTicks(int impactTicks) {
        this.lastImpactEstimate = Mth.m_14045_(impactTicks, 0, 9999);
        this.f_19804_.m_135381_(DATA_IMPACT_TICKS, this.lastImpactEstimate);
    }

    public void setDamageOnlyWarhead(boolean damageOnlyWarhead) {
        this.damageOnlyWarhead = damageOnlyWarhead;
    }

    public boolean isDamageOnlyWarhead() {
        return this.damageOnlyWarhead;
    }

    /**
     * A null type falls back to STANDARD, so warheadType is not null after construction.
     */
    public void setWarheadType(MissileWarheadType warheadType) {
        this.warheadType = warheadType == null ? MissileWarheadType.STANDARD : warheadType;
    }

    public MissileWarheadType getWarheadType() {
        return this.warheadType;
    }

    public UUID getTrackedTargetId() {
        return this.targetUUID;
    }

    /**
     * A null direction, or one under the 1.0E-6 threshold, falls back to straight up. Otherwise
     * the direction is normalized before it is stored.
     */
    public void setLaunchDirection(Vec3 direction) {
        if (direction == null || direction.m_82556_() < 1.0E-6D) {
            this.launchDirection = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            this.launchDirection = direction.m_82541_();
        }
    }

    /**
     * A null position leaves the missile untouched. Otherwise the missile is placed there with the
     * f_19854_..f_19856_ fields set to the same coordinates. launchPos is re-based and velocity
     * restarts at TAKEOFF_SPEED along the new direction.
     */
    public void resetLaunchPose(Vec3 position, Vec3 direction) {
        if (position == null) {
            return;
        }
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.f_19854_ = position.f_82479_;
        this.f_19855_ = position.f_82480_;
        this.f_19856_ = position.f_82481_;
        this.launchPos = position;
        this.setLaunchDirection(direction);
        this.m_20256_(this.launchDirection.m_82490_(TAKEOFF_SPEED));
        this.f_19864_ = true;
    }

    /**
     * Switching to an entity target drops the coordinate target and any cached avoidance point,
     * and restarts in TAKEOFF. life is not reset, so an older missile leaves takeoff on the next
     * tick. Registration runs at once instead of waiting for the next tick.
     */
    public void setTarget(UUID targetUUID) {
        this.targetUUID = targetUUID;
        this.targetPos = null;
        this.setFlightPhase(FlightPhase.TAKEOFF);
        this.clearCachedAvoidance();
        this.updateTargetRegistration();
    }

    /**
     * A coordinate target also becomes the sabotage fallback and clears any entity target, which
     * updateTargetRegistration then uncounts.
     */
    public void setTargetPos(Vec3 targetPos) {
        this.targetPos = targetPos;
        this.targetUUID = null;
        this.sabotageImpactTargetPos = targetPos;
        this.setFlightPhase(FlightPhase.TAKEOFF);
        this.clearCachedAvoidance();
        this.updateTargetRegistration();
    }

    /**
     * Null is ignored, so an existing fallback is never erased through this setter.
     */
    public void setSabotageFallbackTarget(Vec3 targetPos) {
        if (targetPos != null) {
            this.sabotageImpactTargetPos = targetPos;
        }
    }

    /**
     * Must be called before any self-removal. Without it, m_142687_ treats a KILLED or DISCARDED
     * removal as unexpected and fires the payload at the fallback target.
     */
    public void markExpectedRemoval() {
        this.expectedRemoval = true;
    }

    public void resumeTerminalTarget(UUID targetUUID, Vec3 targetPos, boolean damageOnlyWarhead) {
        this.resumeTerminalTarget(targetUUID, targetPos, damageOnlyWarhead, 0.0D);
    }

    /**
     * Re-arms a missile brought back into the world mid-flight. launchPos becomes the current
     * position and life is pushed past takeoff. Unregistering first makes updateTargetRegistration
     * count the new target afresh. The 8-tick virtualization cooldown keeps it from being handed
     * off again at once.
     */
    public void resumeTerminalTarget(UUID targetUUID, Vec3 targetPos, boolean damageOnlyWarhead, double carriedSpeed) {
        this.unregisterTarget();
        this.targetUUID = targetUUID;
        this.targetPos = targetPos;
        this.sabotageImpactTargetPos = targetPos;
        this.damageOnlyWarhead = damageOnlyWarhead;
        this.launchPos = this.m_20182_();
        this.life = Math.max(this.life, TAKEOFF_TICKS + 1);
        this.clearCachedAvoidance();
        Vec3 resumeTarget = this.resolveImpactPoint(this.resolveTargetPos());
        double resumeHorizontalDistance = resumeTarget == null ? 0.0D : this.horizontalDistanceTo(resumeTarget);
        // Beyond 158 horizontal blocks (140 + 18) the missile resumes in ARC, otherwise in
        // TERMINAL. Without a resolvable target the distance is taken as 0, which also gives
        // TERMINAL.
        this.setFlightPhase(resumeHorizontalDistance > TERMINAL_DISTANCE + 18.0D ? FlightPhase.ARC : FlightPhase.TERMINAL);
        // Keeps the current heading if there is any motion, else uses launchDirection. Speed is
        // the larger of carriedSpeed and the phase floor; for example, carriedSpeed 1.2 in ARC
        // becomes 1.5435.
        Vec3 motion = this.m_20184_().m_82556_() > 0.0001D ? this.m_20184_().m_82541_() : this.launchDirection;
        double resumeFloor = this.phase == FlightPhase.ARC ? CRUISE_SPEED : TERMINAL_SPEED;
        double resumeSpeed = Math.max(carriedSpeed, resumeFloor);
        this.m_20256_(motion.m_82490_(resumeSpeed));
        virtualizeCooldownTicks = REENTRY_VIRTUALIZE_COOLDOWN_TICKS;
        faceMovement();
        this.updateTargetRegistration();
    }

    /**
     * On the server, registration and guidance come first. The tick then ends early if guidance
     * removed the missile, stall recovery handed it off, or transit virtualization succeeded, so
     * only a missile still present reaches the chunk window and the steps below.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        this.life++;

        if (!this.m_9236_().f_46443_) {
            this.updateTargetRegistration();
            this.tickServer();
            if (this.m_213877_()) {
                return;
            }
            if (this.recoverFromStall()) {
                return;
            }
            if (this.tryVirtualizeTransit()) {
                return;
            }
            this.updateChunkLoading();
            this.f_19864_ = true;
        } else {
            // Clients do not steer. They only damp a late upward drift and draw the exhaust,
            // moving with the velocity the server sent.
            this.suppressClientTerminalPullUp();
            this.spawnTrail(this.m_9236_());
        }

        this.m_6478_(MoverType.SELF, this.m_20184_());
        this.m_20101_();
        // The move above can cross into another chunk. Rebuilding the window in the same tick
        // keeps the forced chunks under the missile's new position.
        if (!this.m_9236_().f_46443_ && !this.m_213877_()) {
            ChunkPos chunkAfterMove = new ChunkPos(this.m_20183_());
            if (!chunkAfterMove.equals(this.currentChunkPos)) {
                this.updateChunkLoading();
            }
        }
        // A collision flag left by the step above (m_20096_, f_19862_ or f_19863_) hands off to
        // handleCollisionExplosion, which decides whether this counts as reaching the target.
        if (!this.m_9236_().f_46443_ && (this.m_20096_() || this.f_19862_ || this.f_19863_)) {
            this.handleCollisionExplosion();
        }
    }

    /**
     * Guidance steps in priority order: a sky detonation, bunker tunnelling, cluster flight, a
     * virtual finish in an inactive impact chunk, the close-shot path, and then the long path's
     * takeoff, terminal or arc branch. Each earlier handler that claims the tick returns before
     * the later ones run.
     */
    private void tickServer() {
        this.normalizeLaunchOriginAfterVsRelocation();
        this.tickAvoidanceState();

        if (this.skyDetonationTarget != null) {
            this.tickSkyDetonation();
            return;
        }

        // With no resolvable target, an entity target with no stored coordinate climbs to explode
        // in the sky above the current position. A missile with neither keeps 98.5% of its speed
        // per tick and explodes once older than 40 ticks and under the 0.01 motion threshold.
        Vec3 rawTarget = this.resolveTargetPos();
        if (rawTarget == null) {
            if (this.targetUUID != null) {
                this.divertToSkyDetonation(this.m_20182_(), 260.0D);
                return;
            }
            this.m_20256_(this.m_20184_().m_82490_(0.985D));
            if (this.life > 40 && this.m_20184_().m_82556_() < 0.01D) {
                this.explode();
            }
            return;
        }

        Vec3 resolvedTarget = this.resolveImpactPoint(rawTarget);
        double horizontalDistance = this.horizontalDistanceTo(resolvedTarget);
        double totalDistance = resolvedTarget.m_82554_(this.m_20182_());
        // Closeness is judged from launchPos, not from the current position. A long shot therefore
        // stays on the long path as it nears the target, while a launch 60 blocks from the target
        // takes the close path from its first tick.
        boolean closeLaunchShot = this.horizontalDistanceBetween(this.launchPos, resolvedTarget) < CLOSE_TARGET_DISTANCE;

        if (this.bunkerPenetrating && this.tickBunkerPenetration(resolvedTarget, totalDistance)) {
            return;
        }

        if (this.warheadType == MissileWarheadType.CLUSTER && this.tickClusterBallistic(resolvedTarget,
                horizontalDistance, totalDistance)) {
            return;
        }

        // When the impact chunk is not entity-ticking, the missile is in its final window and no
        // player is close, the payload fires at the server-resolved surface point instead of
        // flying into that chunk.
        if (this.m_9236_() instanceof ServerLevel serverLevel
                && this.shouldFinishVirtuallyInInactiveImpactChunk(serverLevel, resolvedTarget, totalDistance,
                horizontalDistance)) {
            detonateVirtualPayload(serverLevel, resolveServerImpactPoint(serverLevel, resolvedTarget),
                    this.getTier(), this.targetUUID, this.damageOnlyWarhead, this.warheadType);
            // Flagging the removal first stops m_142687_ from firing a second, sabotage payload.
            this.markExpectedRemoval();
            this.m_142687_(RemovalReason.KILLED);
            return;
        }

        if (closeLaunchShot) {
            this.tickCloseLaunchShot(resolvedTarget, horizontalDistance, totalDistance);
            return;
        }

        // During takeoff the aim is 48 blocks ahead along the launch axis with a high 0.80 turn
        // rate, so the missile straightens onto that axis quickly whatever the target.
        if (this.life < TAKEOFF_TICKS) {
            this.resetTerminalLoopGuard();
            this.setFlightPhase(FlightPhase.TAKEOFF);
            this.applyGuidance(this.m_20182_().m_82549_(this.launchDirection.m_82490_(48.0D)), 0.80D, TAKEOFF_SPEED, TAKEOFF_ACCELERATION);
        } else if (this.phase == FlightPhase.TERMINAL || horizontalDistance < TERMINAL_DISTANCE) {
            this.setFlightPhase(FlightPhase.TERMINAL);
            // Before steering, the missile checks whether it should burst now rather than climb
            // back or keep circling. The burst radius is 7.5 blocks for entity targets and 5 for
            // coordinates.
            if (this.shouldDetonateInsteadOfClimbing(resolvedTarget, this.targetUUID != null ? 7.5D : 5.0D)
                    || this.shouldDetonateOnTerminalLoop(resolvedTarget)) {
                this.explodeAtImpact(resolvedTarget);
                return;
            }
            Vec3 terminalCruiseAim = this.terminalCruiseAimPoint(resolvedTarget, horizontalDistance, false);
            // A direct commit skips obstacle avoidance. Otherwise the avoidance ray reaches
            // horizontalDistance + 20, kept within 52..180; for example, 100 blocks out gives a
            // 120-block ray.
            boolean directCommit = this.shouldCommitDirectToFinalTarget(resolvedTarget, horizontalDistance, false);
            GuidanceAim terminalAim = directCommit
                    ? new GuidanceAim(terminalCruiseAim, false)
                    : this.avoidObstacleAhead(terminalCruiseAim, resolvedTarget,
                    Math.min(180.0D, Math.max(52.0D, horizontalDistance + 20.0D)), 30.0D);
            // Turn strength is the most radians per tick that applyGuidance may rotate. Avoiding
            // uses 0.18, otherwise terminalTurnRate gives 0.14..0.26 by distance. A direct commit
            // raises the floor to 0.66 inside 16 blocks and 0.38 beyond; an uncommitted approach
            // raises it to 0.34 inside 34 blocks.
            double terminalTurnStrength = terminalAim.avoidingObstacle()
                    ? 0.18D
                    : this.terminalTurnRate(horizontalDistance);
            if (directCommit) {
                terminalTurnStrength = Math.max(terminalTurnStrength, horizontalDistance < 16.0D ? 0.66D : 0.38D);
            } else if (!terminalAim.avoidingObstacle() && horizontalDistance < 34.0D) {
                terminalTurnStrength = Math.max(terminalTurnStrength, 0.34D);
            }
            // A point returned by obstacle avoidance is used raw, so the climb over terrain is not
            // delayed by the forward-anchor blend.
            Vec3 guidedAim = terminalAim.avoidingObstacle()
                    ? terminalAim.point()
                    : this.smoothTerminalAimPoint(terminalAim.point(), resolvedTarget, horizontalDistance, directCommit, false);
            this.applyGuidance(guidedAim, terminalTurnStrength,
                    TERMINAL_SPEED, TERMINAL_ACCELERATION);
            // These run after applyGuidance so they have the final say on the vertical component.
            // They are skipped while avoiding, so a terrain climb is not pushed down.
            if (!terminalAim.avoidingObstacle()) {
                this.clampTerminalPullUp(horizontalDistance);
                if (directCommit) {
                    this.forceTerminalDive(resolvedTarget, horizontalDistance, false);
                }
            }
            this.updateTerminalLoopGuard(resolvedTarget, horizontalDistance, false, terminalAim.avoidingObstacle(), directCommit);
        } else {
            // Arc height and aim are recomputed from launchPos on every tick, so a moving target
            // or a changed launchPos reshapes the rest of the curve.
            this.resetTerminalLoopGuard();
            this.setFlightPhase(FlightPhase.ARC);
            double totalHorizontal = this.horizontalDistanceBetween(this.launchPos, resolvedTarget);
            double arcHeight = this.calculateArcHeight(resolvedTarget, totalHorizontal);
            // Obstacle avoidance here uses a weaker 0.085 turn rate, and plain arc tracking just
            // 0.035, which gives the arc its wide, gentle turns.
            Vec3 arcAim = this.parabolicAimPoint(resolvedTarget, arcHeight);
            GuidanceAim guidedArcAim = this.avoidObstacleAhead(arcAim, resolvedTarget, 110.0D, 34.0D);
            this.applyGuidance(guidedArcAim.point(), guidedArcAim.avoidingObstacle() ? 0.085D : 0.035D,
                    CRUISE_SPEED, CRUISE_ACCELERATION);
        }

        // Reached only on ticks where no branch above detonated or returned, so the synced
        // countdown is not refreshed after a detonation.
        this.updateImpactEstimate(resolvedTarget, resolvedTarget.m_82554_(this.m_20182_()), closeLaunchShot);

        // Proximity checks run after steering, using the velocity just set. Any one of an approach
        // hit, a passed target, closeness under 4 blocks or an expired life detonates the payload.
        if (this.shouldDetonateOnApproach(resolvedTarget, this.targetUUID != null ? 5.5D : 3.5D)) {
            this.explodeAtImpact(resolvedTarget);
            return;
        }

        if (this.phase == FlightPhase.TERMINAL && this.hasPassedTerminalTarget(resolvedTarget)) {
            this.explodeAtImpact(resolvedTarget);
            return;
        }

        if (totalDistance < 4.0D || this.life > MAX_LIFE) {
            this.explodeAtImpact(resolvedTarget);
        }
    }

    /**
     * When launchPos lies where VsCompat reports a shipyard position but the missile no longer
     * does, launchPos is moved to the current position. Arc progress is then measured in the same
     * space as the missile.
     */
    private void normalizeLaunchOriginAfterVsRelocation() {
        if (VsCompat.isLikelyShipyardPosition(this.m_9236_(), this.launchPos)
                && !VsCompat.isLikelyShipyardPosition(this.m_9236_(), this.m_20182_())) {
            this.launchPos = this.m_20182_();
        }
    }

    /**
     * Hands the missile to VirtualMissileManager when all of the following hold: it is
     * server-side, past takeoff, not cooling down, more than 420 blocks from the resolved target,
     * above the 0.04 velocity threshold, unseen by players along its path, and facing unloaded
     * chunks or multipart entities ahead.
     */
    private boolean tryVirtualizeTransit() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || this.skyDetonationTarget != null || this.life <= TAKEOFF_TICKS) {
            return false;
        }
        if (this.virtualizeCooldownTicks > 0) {
            return false;
        }

        Vec3 rawTarget = this.resolveTargetPos();
        Vec3 resolvedTarget = this.resolveImpactPoint(rawTarget);
        if (resolvedTarget == null || this.m_20182_().m_82557_(resolvedTarget) <= VIRTUAL_TRANSIT_MIN_DISTANCE * VIRTUAL_TRANSIT_MIN_DISTANCE) {
            return false;
        }

        Vec3 velocity = this.m_20184_();
        if (velocity.m_82556_() < 0.04D) {
            return false;
        }

        if (this.hasWitnessPlayerAlongPath(serverLevel, velocity, PLAYER_VISIBILITY_HOLD_RADIUS,
                PLAYER_VISIBILITY_PATH_RADIUS, PLAYER_VISIBILITY_PATH_LOOKAHEAD)) {
            return false;
        }

        if (!this.shouldVirtualizeAhead(serverLevel, resolvedTarget, velocity)) {
            return false;
        }

        // Entity targets pass the stored targetPos instead of the led entity position, which the
        // virtual manager presumably re-resolves from the UUID; coordinate targets pass the
        // surface-resolved point.
        Vec3 fixedVirtualTarget = this.targetUUID == null ? resolvedTarget : this.targetPos;
        // Only a successful hand-off removes the entity. It is removed as DISCARDED with
        // expectedRemoval set, so no sabotage payload fires.
        if (VirtualMissileManager.virtualize(serverLevel, this, this.targetUUID, fixedVirtualTarget,
                this.launchPos, this.m_20182_(), velocity, this.getTier(), this.damageOnlyWarhead,
                this.warheadType)) {
            this.markExpectedRemoval();
            this.m_142687_(RemovalReason.DISCARDED);
            return true;
        }
        return false;
    }

    /**
     * Flies the cluster variant up a ballistic column over the target and releases bomblets from
     * altitude. Whenever it has a target on a server it returns true, so tickServer skips the
     * normal guidance for that tick. Release altitude is 72 + 7 × tier, kept within 82..145: tier
     * 1 gives 82, tier 5 gives 107 and tier 9 gives 135.
     */
    private boolean tickClusterBallistic(Vec3 resolvedTarget, double horizontalDistance, double totalDistance) {
        if (resolvedTarget == null) {
            return false;
        }
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }

        double targetY = resolvedTarget.f_82480_;
        double releaseAltitude = Mth.m_14008_(72.0D + (double) this.getTier() * 7.0D, 82.0D, 145.0D);
        boolean highEnough = this.m_20186_() >= targetY + releaseAltitude * 0.76D;
        boolean overTargetColumn = horizontalDistance <= 125.0D;
        // The normal release needs more than 30 ticks of life, a height of at least 76% of the
        // release altitude above the target, and a horizontal distance of 125 blocks or less.
        if (!this.clusterReleased && this.life > TAKEOFF_TICKS + 18 && highEnough && overTargetColumn) {
            this.releaseClusterPayload(serverLevel, resolvedTarget);
            return true;
        }

        // Fallback release once within 28 blocks in total, so a missile that never gained height
        // still scatters its payload.
        if (!this.clusterReleased && totalDistance <= 28.0D) {
            this.releaseClusterPayload(serverLevel, resolvedTarget);
            return true;
        }

        if (this.life < TAKEOFF_TICKS + 10) {
            this.resetTerminalLoopGuard();
            this.setFlightPhase(FlightPhase.TAKEOFF);
            this.applyGuidance(this.m_20182_().m_82549_(this.launchDirection.m_82490_(58.0D)), 0.78D, TAKEOFF_SPEED, TAKEOFF_ACCELERATION);
        } else {
            this.resetTerminalLoopGuard();
            // Climb height is 40% of the horizontal distance, kept within 110..240, with the apex
            // capped 12 below the level's m_151558_ value. For example, 400 blocks out aims 160
            // above the target.
            double climbHeight = Mth.m_14008_(horizontalDistance * 0.40D, 110.0D, 240.0D);
            double apexY = Math.min(this.m_9236_().m_151558_() - 12.0D, targetY + climbHeight);
            // Within 155 blocks and above 55% of the release altitude, the missile levels off
            // toward the release point above the target. Otherwise it keeps climbing toward the
            // apex over the target column.
            if (horizontalDistance <= 155.0D && this.m_20186_() >= targetY + releaseAltitude * 0.55D) {
                this.setFlightPhase(FlightPhase.TERMINAL);
                Vec3 releasePoint = new Vec3(resolvedTarget.f_82479_, targetY + releaseAltitude, resolvedTarget.f_82481_);
                this.applyGuidance(releasePoint, 0.22D, 1.5430099999999998D, TERMINAL_ACCELERATION);
                this.clampTerminalPullUp(horizontalDistance);
            } else {
                this.setFlightPhase(FlightPhase.ARC);
                Vec3 ballisticPoint = new Vec3(resolvedTarget.f_82479_, apexY, resolvedTarget.f_82481_);
                this.applyGuidance(ballisticPoint, 0.06D, CRUISE_SPEED, CRUISE_ACCELERATION);
            }
        }

        // The payload leaves at release altitude, so that height is taken off the distance before
        // the countdown is estimated.
        this.updateImpactEstimate(resolvedTarget, Math.max(0.0D, totalDistance - releaseAltitude), false);
        if (this.life > MAX_LIFE) {
            this.releaseClusterPayload(serverLevel, resolvedTarget);
        }
        return true;
    }

    /**
     * Sets the flag before hand-off and flags the removal, so the bomblets from
     * ClusterBombletManager are the only payload and no sabotage detonation follows.
     */
    private void releaseClusterPayload(ServerLevel serverLevel, Vec3 resolvedTarget) {
        this.clusterReleased = true;
        ClusterBombletManager.release(serverLevel, this.m_20182_(), this.m_20184_(), resolvedTarget, this.getTier());
        this.markExpectedRemoval();
        this.m_142687_(RemovalReason.DISCARDED);
    }

    /**
     * Active only after handleCollisionExplosion has started penetration. The missile tunnels
     * toward the target with f_19794_ set, and detonates after 30 blocks of depth, within 4 blocks
     * of the target, or once past it. A changed warhead or a lost target cancels the mode and
     * clears f_19794_.
     */
    private boolean tickBunkerPenetration(Vec3 resolvedTarget, double totalDistance) {
        if (this.warheadType != MissileWarheadType.BUNKER_BUSTER || resolvedTarget == null) {
            this.bunkerPenetrating = false;
            this.f_19794_ = false;
            return false;
        }

        this.f_19794_ = true;
        if (this.bunkerPenetrationStart == null) {
            this.bunkerPenetrationStart = this.m_20182_();
        }

        double depth = this.m_20182_().m_82554_(this.bunkerPenetrationStart);
        if (depth >= 30.0D || totalDistance <= 4.0D || this.hasPassedTerminalTarget(resolvedTarget)) {
            this.f_19794_ = false;
            this.explodeAtImpact(resolvedTarget);
            return true;
        }

        this.setFlightPhase(FlightPhase.TERMINAL);
        this.applyGuidance(resolvedTarget, 0.72D, 1.723575D, 0.022539999999999998D);
        this.updateImpactEstimate(resolvedTarget, Math.max(0.0D, totalDistance - 4.0D), false);
        return true;
    }

    /**
     * Decides whether to finish with the virtual payload because the impact chunk is not
     * entity-ticking. The window opens in TERMINAL, within 176 horizontal blocks, or within a
     * speed-based total distance. Narrower witness radii are used than for transit, so a player
     * watching the impact keeps the real missile.
     */
    private boolean shouldFinishVirtuallyInInactiveImpactChunk(ServerLevel serverLevel, Vec3 resolvedTarget,
                                                               double totalDistance, double horizontalDistance) {
        if (resolvedTarget == null || this.skyDetonationTarget != null) {
            return false;
        }

        BlockPos targetPos = BlockPos.m_274446_(resolvedTarget);
        if (ServerChunkSafety.isEntityTicking(serverLevel, targetPos)) {
            return false;
        }

        // The window is 28 ticks of travel at the current speed but never under 188 blocks. It
        // exceeds 188 only at speeds above about 6.7 blocks per tick.
        double speedAwareWindow = Math.max(188.0D, this.m_20184_().m_82553_() * 28.0D);
        boolean inFinalWindow = this.phase == FlightPhase.TERMINAL
                || horizontalDistance <= TERMINAL_DISTANCE + 36.0D
                || totalDistance <= speedAwareWindow;
        if (!inFinalWindow) {
            return false;
        }

        return !this.hasWitnessPlayerAlongPath(serverLevel, this.m_20184_(),
                MULTIPART_ENTITY_AVOID_RADIUS, PLAYER_VISIBILITY_CLOSE_PASS_RADIUS, 160.0D);
    }

    /**
     * Counts down per-tick timers once per server tick and drops the cached avoidance point when
     * its ticks run out. avoidObstacleAhead also decrements while reusing the point, so the cache
     * can expire up to twice as fast.
     */
    private void tickAvoidanceState() {
        if (this.cachedAvoidTicks > 0) {
            this.cachedAvoidTicks--;
        }
        if (this.cachedAvoidTicks <= 0 && this.cachedAvoidPoint != null) {
            this.clearCachedAvoidance();
        }
        if (this.virtualizeCooldownTicks > 0) {
            this.virtualizeCooldownTicks--;
        }
        if (this.emergencyChunkForceTicks > 0) {
            this.emergencyChunkForceTicks--;
        }
        if (this.playerChunkWindowTicks > 0) {
            this.playerChunkWindowTicks--;
        }
    }

    /**
     * Detects a missile that should be moving but is not, and forces it back toward the target. It
     * returns true only when the recovery ended in a transit hand-off, in which case the entity is
     * already removed.
     */
    private boolean recoverFromStall() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || this.skyDetonationTarget != null || this.m_213877_()) {
            return false;
        }
        // Takeoff and the first 15 ticks are ignored, and the reference position keeps tracking,
        // so slow climbs out of a launcher do not count as stalls.
        if (this.life <= TAKEOFF_TICKS + 3 || this.phase == FlightPhase.TAKEOFF) {
            this.lastServerPosition = this.m_20182_();
            this.stallTicks = 0;
            return false;
        }

        Vec3 currentPos = this.m_20182_();
        if (this.lastServerPosition == Vec3.f_82478_) {
            this.lastServerPosition = currentPos;
            this.stallTicks = 0;
            return false;
        }

        Vec3 velocity = this.m_20184_();
        double movedSqr = currentPos.m_82557_(this.lastServerPosition);
        this.lastServerPosition = currentPos;
        // A velocity under the 0.09 threshold is a deliberate slow-down, not a stall, so the
        // counter resets.
        if (velocity.m_82556_() < 0.09D) {
            this.stallTicks = 0;
            return false;
        }
        if (movedSqr <= STALL_MOVEMENT_EPSILON_SQR) {
            this.stallTicks++;
        } else {
            this.stallTicks = 0;
        }
        if (this.stallTicks < STALL_RECOVERY_TICKS) {
            return false;
        }

        // On a stall, the chunk window widens for at least 28 ticks and the virtualization
        // cooldown is cleared, so the next hand-off attempt can run at once.
        this.stallTicks = 0;
        this.emergencyChunkForceTicks = Math.max(this.emergencyChunkForceTicks, STALL_RECOVERY_FORCE_DURATION_TICKS);
        this.virtualizeCooldownTicks = 0;

        // The missile is pointed straight at the target, or along its current velocity if there is
        // none, at no less than the phase floor. For example, a stalled ARC missile at speed 0.8
        // restarts at 1.5435.
        Vec3 target = this.resolveImpactPoint(this.resolveTargetPos());
        Vec3 recoverDirection = target == null ? velocity : target.m_82546_(currentPos);
        if (recoverDirection.m_82556_() > 1.0E-4D) {
            double recoverFloor = this.phase == FlightPhase.TERMINAL ? TERMINAL_SPEED : CRUISE_SPEED;
            double recoverSpeed = Math.max(recoverFloor, velocity.m_82553_());
            this.m_20256_(recoverDirection.m_82541_().m_82490_(recoverSpeed));
            faceMovement();
        }

        // A target more than 420 blocks away gives the hand-off a try right away instead of
        // waiting for the next tick.
        if (target != null && currentPos.m_82557_(target) > VIRTUAL_TRANSIT_MIN_DISTANCE * VIRTUAL_TRANSIT_MIN_DISTANCE) {
            return this.tryVirtualizeTransit();
        }
        return false;
    }

    private void clearCachedAvoidance() {
        this.cachedAvoidPoint = null;
        this.cachedAvoidTicks = 0;
    }

    /**
     * Answers whether a living player could see the missile now or along its path ahead. Any
     * player within 72 blocks horizontally counts at once. Others count when they are no more than
     * 48 blocks behind, no farther ahead horizontally than the larger of currentRadius and
     * lookAheadDistance, within pathRadius sideways and within 240 blocks vertically.
     */
    private boolean hasWitnessPlayerAlongPath(ServerLevel serverLevel, Vec3 velocity,
                                              double currentRadius, double pathRadius, double lookAheadDistance) {
        double pathRadiusSqr = pathRadius * pathRadius;
        // Without velocity the check falls back to launchDirection. A vertical heading has no
        // horizontal part, so the +Z axis is used for the horizontal track.
        Vec3 direction = velocity.m_82556_() < 1.0E-4D ? this.launchDirection : velocity.m_82541_();
        Vec3 horizontalDirection = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (horizontalDirection.m_82556_() < 1.0E-4D) {
            horizontalDirection = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            horizontalDirection = horizontalDirection.m_82541_();
        }

        for (Player player : serverLevel.m_6907_()) {
            if (player == null || player.m_213877_() || !player.m_6084_()) {
                continue;
            }
            double dx = player.m_20185_() - this.m_20185_();
            double dy = player.m_20188_() - this.m_20186_();
            double dz = player.m_20189_() - this.m_20189_();
            double distanceSqr = dx * dx + dy * dy + dz * dz;

            Vec3 toPlayer = new Vec3(dx, dy, dz);
            double alongTrack = toPlayer.m_82526_(direction);
            double horizontalAlongTrack = dx * horizontalDirection.f_82479_ + dz * horizontalDirection.f_82481_;
            double horizontalDistanceSqr = dx * dx + dz * dz;
            double horizontalPerpendicularSqr = Math.max(0.0D, horizontalDistanceSqr - horizontalAlongTrack * horizontalAlongTrack);
            // Behind means more than 48 blocks back, either along the 3D heading or along the
            // horizontal track.
            boolean playerBehindMissile = alongTrack < -48.0D || horizontalAlongTrack < -48.0D;

            if (Math.sqrt(horizontalDistanceSqr) <= PLAYER_VISIBILITY_CLOSE_PASS_RADIUS) {
                return true;
            }
            if (playerBehindMissile) {
                continue;
            }
            if (horizontalAlongTrack > Math.max(currentRadius, lookAheadDistance)) {
                continue;
            }
            // Example with the transit radii: a player 200 blocks ahead and 150 to the side is
            // within 480 ahead and 180 across, so they count and the missile stays real.
            if (horizontalPerpendicularSqr <= pathRadiusSqr && Math.abs(dy) <= 240.0D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Probes every 16 blocks along the velocity, up to min(320, max(16, remaining − 420)). For
     * example, 600 blocks remaining gives a 180-block reach and probes at 16, 32, …, 176. Two
     * non-ticking probes in a row trigger virtualization; a ticking probe resets the run.
     */
    private boolean shouldVirtualizeAhead(ServerLevel serverLevel, Vec3 resolvedTarget, Vec3 velocity) {
        Vec3 direction = velocity.m_82541_();
        double remainingDistance = this.m_20182_().m_82554_(resolvedTarget);
        double maxLookAhead = Math.min(VIRTUAL_LOOKAHEAD_BLOCKS,
                Math.max(VIRTUAL_LOOKAHEAD_STEP, remainingDistance - VIRTUAL_TRANSIT_MIN_DISTANCE));
        boolean farFromImpact = remainingDistance > MULTIPART_VIRTUALIZE_MIN_DISTANCE;
        int unloadedProbeCount = 0;

        for (double distance = VIRTUAL_LOOKAHEAD_STEP; distance <= maxLookAhead; distance += VIRTUAL_LOOKAHEAD_STEP) {
            Vec3 probe = this.m_20182_().m_82549_(direction.m_82490_(distance));
            BlockPos probePos = BlockPos.m_274446_(probe);
            if (!ServerChunkSafety.isEntityTicking(serverLevel, probePos)) {
                unloadedProbeCount++;
                if (unloadedProbeCount >= 2) {
                    return true;
                }
                continue;
            }
            unloadedProbeCount = 0;
            // Beyond 340 blocks from impact, a multipart entity near a ticking probe also triggers
            // the hand-off, so the real missile does not fly through it.
            if (farFromImpact && this.hasMultipartEntityNearby(probe, MULTIPART_ENTITY_AVOID_RADIUS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The vertical half-height uses MULTIPART_ENTITY_AVOID_RADIUS whatever radius is passed, so
     * only the horizontal extent varies with the argument.
     */
    private boolean hasMultipartEntityNearby(Vec3 center, double radius) {
        if (!(this.m_9236_() instanceof ServerLevel) || center == null) {
            return false;
        }
        AABB area = new AABB(
                center.f_82479_ - radius,
                center.f_82480_ - MULTIPART_ENTITY_AVOID_RADIUS,
                center.f_82481_ - radius,
                center.f_82479_ + radius,
                center.f_82480_ + MULTIPART_ENTITY_AVOID_RADIUS,
                center.f_82481_ + radius);
        return !this.m_9236_().m_6249_(this, area, MissileEntity::isMultipartEntity).isEmpty();
    }

    /**
     * Matches PartEntity instances, or any class whose lower-cased fully qualified name contains
     * one of the two substrings. This also covers other part types that do not extend PartEntity.
     */
    private static boolean isMultipartEntity(Entity entity) {
        if (entity instanceof PartEntity<?>) {
            return true;
        }
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("dragonpart") || className.contains("multipart");
    }

    /**
     * The close-shot counterpart of tickServer's long path. It uses a higher arc apex, tighter
     * commit and snap distances and faster turn rates, and it has the same detonation checks and
     * order.
     */
    private void tickCloseLaunchShot(Vec3 resolvedTarget, double horizontalDistance, double totalDistance) {
        double apexY = this.closeShotApexY(resolvedTarget, horizontalDistance);
        // Distance travelled along the launch axis, found by projecting the displacement from
        // launchPos onto launchDirection. Sideways drift does not count toward clearing the
        // launcher.
        double launchAxisDistance = this.m_20182_().m_82546_(this.launchPos).m_82526_(this.launchDirection);
        boolean clearingLauncher = this.phase == FlightPhase.TAKEOFF
                && (this.life < CLOSE_SAFE_TAKEOFF_TICKS || launchAxisDistance < CLOSE_SAFE_TAKEOFF_TICKS);

        if (clearingLauncher) {
            this.resetTerminalLoopGuard();
            this.setFlightPhase(FlightPhase.TAKEOFF);
            this.applyGuidance(this.m_20182_().m_82549_(this.launchDirection.m_82490_(54.0D)),
                    0.34D, CLOSE_LAUNCH_SPEED, CLOSE_LAUNCH_ACCELERATION);
        } else if (this.phase == FlightPhase.TERMINAL || (flightProgress(resolvedTarget) >= 0.78D && horizontalDistance <= 18.0D)) {
            this.setFlightPhase(FlightPhase.TERMINAL);
            if (this.shouldDetonateInsteadOfClimbing(resolvedTarget, this.targetUUID != null ? 7.5D : 5.0D)
                    || this.shouldDetonateOnTerminalLoop(resolvedTarget)) {
                this.explodeAtImpact(resolvedTarget);
                return;
            }
            Vec3 terminalCruiseAim = this.terminalCruiseAimPoint(resolvedTarget, horizontalDistance, true);
            boolean directCommit = this.shouldCommitDirectToFinalTarget(resolvedTarget, horizontalDistance, true);
            GuidanceAim terminalAim = directCommit
                    ? new GuidanceAim(terminalCruiseAim, false)
                    : this.avoidObstacleAhead(terminalCruiseAim, resolvedTarget,
                    Math.min(110.0D, Math.max(30.0D, horizontalDistance + 14.0D)), 28.0D);
            double closeTerminalTurn = terminalAim.avoidingObstacle()
                    ? 0.30D
                    : this.closeTerminalTurnRate(horizontalDistance);
            if (directCommit) {
                closeTerminalTurn = Math.max(closeTerminalTurn, horizontalDistance < 11.0D ? 0.78D : 0.46D);
            } else if (!terminalAim.avoidingObstacle() && horizontalDistance < 26.0D) {
                closeTerminalTurn = Math.max(closeTerminalTurn, 0.52D);
            }
            Vec3 guidedAim = terminalAim.avoidingObstacle()
                    ? terminalAim.point()
                    : this.smoothTerminalAimPoint(terminalAim.point(), resolvedTarget, horizontalDistance, directCommit, true);
            this.applyGuidance(guidedAim, closeTerminalTurn,
                    CLOSE_TERMINAL_SPEED, CLOSE_TERMINAL_ACCELERATION);
            if (!terminalAim.avoidingObstacle()) {
                this.clampTerminalPullUp(horizontalDistance);
                if (directCommit) {
                    this.forceTerminalDive(resolvedTarget, horizontalDistance, true);
                }
            }
            this.updateTerminalLoopGuard(resolvedTarget, horizontalDistance, true, terminalAim.avoidingObstacle(), directCommit);
        } else {
            this.resetTerminalLoopGuard();
            this.setFlightPhase(FlightPhase.ARC);
            // Height above the higher of launch and target Y, at least 28. For example, an apex at
            // Y 126 with launch Y 64 and target Y 70 gives 56.
            double closeArcHeight = Math.max(28.0D, apexY - Math.max(this.launchPos.f_82480_, resolvedTarget.f_82480_));
            Vec3 arcAim = this.parabolicAimPoint(resolvedTarget, closeArcHeight);
            GuidanceAim guidedArcAim = this.avoidObstacleAhead(arcAim, resolvedTarget, CLOSE_TARGET_DISTANCE, 30.0D);
            this.applyGuidance(guidedArcAim.point(), guidedArcAim.avoidingObstacle() ? 0.18D : 0.10D,
                    CLOSE_CRUISE_SPEED, CLOSE_CRUISE_ACCELERATION);
        }

        this.updateImpactEstimate(resolvedTarget, resolvedTarget.m_82554_(this.m_20182_()), true);

        if (this.shouldDetonateOnApproach(resolvedTarget, this.targetUUID != null ? 5.5D : 3.5D)) {
            this.explodeAtImpact(resolvedTarget);
            return;
        }

        if (this.phase == FlightPhase.TERMINAL && this.hasPassedTerminalTarget(resolvedTarget)) {
            this.explodeAtImpact(resolvedTarget);
            return;
        }

        if (totalDistance < 4.0D || this.life > MAX_LIFE) {
            this.explodeAtImpact(resolvedTarget);
        }
    }

    /**
     * Apex Y is the higher of launch and target Y plus 55% of the horizontal distance plus 34,
     * kept within 42..96. It is raised to clear scanned terrain by 36 and capped 12 below the
     * level's m_151558_ value. For example, 40 blocks with ends at Y 64 and 70 gives 70 + 56 =
     * 126.
     */
    private double closeShotApexY(Vec3 resolvedTarget, double horizontalDistance) {
        double baseApex = Math.max(this.launchPos.f_82480_, resolvedTarget.f_82480_)
                + Mth.m_14008_(horizontalDistance * 0.55D + 34.0D, 42.0D, 96.0D);
        double obstacleApex = this.scanObstacleHeight(resolvedTarget) + OBSTACLE_CLEARANCE + 8.0D;
        return Math.min(this.m_9236_().m_151558_() - 12.0D, Math.max(baseApex, obstacleApex));
    }

    public boolean isSkyDetonationArmed() {
        return this.skyDetonationTarget != null;
    }

    /**
     * Abandons the target and climbs to burst in the sky above protectedCenter. It does nothing on
     * the client or with a null centre. The climb is at least 220 blocks: a centre at Y 64 with a
     * 260 request and the missile at Y 100 gives max(190, 324) = 324, capped 16 below the level's
     * m_151558_ value.
     */
    public void divertToSkyDetonation(Vec3 protectedCenter, double climbHeight) {
        if (this.m_9236_().f_46443_ || protectedCenter == null) {
            return;
        }
        this.unregisterTarget();
        this.targetUUID = null;
        this.targetPos = null;
        double requestedClimb = Math.max(220.0D, climbHeight);
        double skyY = Math.min(this.m_9236_().m_151558_() - 16.0D,
                Math.max(this.m_20186_() + 90.0D, protectedCenter.f_82480_ + requestedClimb));
        this.skyDetonationTarget = new Vec3(protectedCenter.f_82479_, skyY, protectedCenter.f_82481_);
        this.skyDetonationTicks = 0;
        this.setFlightPhase(FlightPhase.TAKEOFF);
        // Most of the old velocity is dropped (15% kept) and 3.6 is added upward, so the missile
        // turns into a near-vertical climb at once.
        this.m_20256_(this.m_20184_().m_82490_(0.15D).m_82520_(0.0D, 3.6D, 0.0D));
        faceMovement();
    }

    /**
     * Steers to the sky point at sky speed and bursts within 7 blocks of it (49 squared) or after
     * 160 ticks, whichever comes first.
     */
    private void tickSkyDetonation() {
        this.skyDetonationTicks++;
        this.setFlightPhase(FlightPhase.TAKEOFF);
        this.applyGuidance(this.skyDetonationTarget, 0.62D, SKY_SPEED, SKY_ACCELERATION);
        this.updateImpactEstimate(this.skyDetonationTarget, this.skyDetonationTarget.m_82554_(this.m_20182_()), false);
        if (this.m_20182_().m_82557_(this.skyDetonationTarget) < 49.0D || this.skyDetonationTicks > 160) {
            this.explodeAt(this.skyDetonationTarget);
        }
    }

    /**
     * True while a real missile in this class counts the UUID or VirtualMissileManager reports one
     * in flight. A null id is false.
     */
    public static boolean hasActiveMissileTracking(UUID targetId) {
        return targetId != null && (ACTIVE_TARGET_COUNTS.getOrDefault(targetId, 0) > 0
                || VirtualMissileManager.hasActiveMissileTracking(targetId));
    }

    /**
     * Runs every server tick but does nothing unless the counted UUID differs from targetUUID. A
     * switch is then an uncount of the old UUID and a count of the new one.
     */
    private void updateTargetRegistration() {
        if (this.m_9236_().f_46443_ || Objects.equals(this.registeredTargetUUID, this.targetUUID)) {
            return;
        }
        this.unregisterTarget();
        if (this.targetUUID != null) {
            ACTIVE_TARGET_COUNTS.merge(this.targetUUID, 1, Integer::sum);
            this.registeredTargetUUID = this.targetUUID;
        }
    }

    private void unregisterTarget() {
        if (this.registeredTargetUUID == null) {
            return;
        }
        // A count of 1 or less removes the entry rather than storing zero, which keeps
        // hasActiveMissileTracking's lookup by presence correct.
        ACTIVE_TARGET_COUNTS.computeIfPresent(this.registeredTargetUUID, (ignored, count) -> count <= 1 ? null : count - 1);
        this.registeredTargetUUID = null;
    }

    /**
     * Sky detonations are estimated as a straight run at sky speed, everything else through the
     * route model. The result is then stabilized so the synced countdown does not jump around.
     */
    private void updateImpactEstimate(Vec3 target, double totalDistance, boolean closeLaunchShot) {
        if (target == null) {
            this.f_19804_.m_135381_(DATA_IMPACT_TICKS, 9999);
            this.lastImpactEstimate = 9999;
            return;
        }
        int estimate;
        if (this.skyDetonationTarget != null) {
            estimate = this.estimateDirectTicks(target, 7.0D, SKY_SPEED, SKY_ACCELERATION);
        } else {
            estimate = this.estimateRouteTicks(target, closeLaunchShot);
        }
        estimate = this.stabilizeImpactEstimate(estimate);
        this.f_19804_.m_135381_(DATA_IMPACT_TICKS, Mth.m_14045_(estimate, 0, 9999));
    }

    /**
     * Stops the countdown from jumping upward. When both the previous and new values are real
     * estimates, anything above previous − 1 is capped at previous + 3; for example, last 50 and
     * new 60 gives 53. Lower values pass through unchanged, and 9999 on either side resets the
     * tracking.
     */
    private int stabilizeImpactEstimate(int estimate) {
        estimate = Mth.m_14045_(estimate, 0, 9999);
        if (this.lastImpactEstimate < 9999 && estimate < 9999) {
            int naturalCountdown = Math.max(0, this.lastImpactEstimate - 1);
            if (estimate > naturalCountdown) {
                estimate = Math.min(estimate, naturalCountdown + 4);
            }
            this.lastImpactEstimate = estimate;
            return estimate;
        } else {
            this.lastImpactEstimate = estimate;
            return estimate;
        }
    }

    /**
     * Models the rest of the flight as phases. The remaining takeoff ticks come first, then the
     * parabola from the current progress to the terminal start at cruise speed, then a straight
     * terminal run that allows for a fleeing target. The total is scaled by the turn penalty.
     * Missiles already terminal or within 140 blocks use the direct estimate.
     */
    private int estimateRouteTicks(Vec3 target, boolean closeLaunchShot) {
        double detonationRadius = this.targetUUID != null ? 5.5D : 3.5D;
        double horizontalDistance = this.horizontalDistanceTo(target);
        if (this.phase == FlightPhase.TERMINAL || horizontalDistance < TERMINAL_DISTANCE) {
            return this.estimateDirectTicks(target, detonationRadius,
                    closeLaunchShot ? CLOSE_TERMINAL_SPEED : TERMINAL_SPEED,
                    closeLaunchShot ? CLOSE_TERMINAL_ACCELERATION : TERMINAL_ACCELERATION);
        }

        double totalHorizontal = Math.max(1.0D, this.horizontalDistanceBetween(this.launchPos, target));
        double currentProgress = this.flightProgress(target);
        // The terminal start as a fraction of the route. Long shots use 1 − 140 / total, so 1000
        // blocks gives 0.86; close shots use at least 0.78. The result is kept between the current
        // progress and 0.995, so the arc part is never negative.
        double terminalProgress = closeLaunchShot
                ? Math.max(0.78D, 1.0D - 18.0D / totalHorizontal)
                : 1.0D - TERMINAL_DISTANCE / totalHorizontal;
        terminalProgress = Mth.m_14008_(terminalProgress, currentProgress, 0.995D);
        int totalTicks = 0;
        double simulatedSpeed = Math.max(0.05D, this.m_20184_().m_82553_());

        // While still in takeoff, the ticks left by age and, for close shots, by distance along
        // the launch axis are added first. The simulated speed is carried forward through them.
        if (this.phase == FlightPhase.TAKEOFF) {
            double launchAxisDistance = this.m_20182_().m_82546_(this.launchPos).m_82526_(this.launchDirection);
            double ticksByLife = closeLaunchShot ? Math.max(0.0D, CLOSE_SAFE_TAKEOFF_TICKS - this.life) : Math.max(0.0D, TAKEOFF_TICKS - this.life);
            double ticksByClearance = closeLaunchShot
                    ? Math.max(0.0D, CLOSE_SAFE_TAKEOFF_TICKS - launchAxisDistance) / Math.max(1.0D, CLOSE_LAUNCH_SPEED)
                    : 0.0D;
            int launchClearTicks = Mth.m_14165_(Math.max(ticksByLife, ticksByClearance));
            totalTicks += launchClearTicks;
            simulatedSpeed = MissileKinematics.speedAfterTicks(simulatedSpeed, TAKEOFF_SPEED, TAKEOFF_ACCELERATION, launchClearTicks);
        }

        double arcHeight = closeLaunchShot
                ? Math.max(28.0D, this.closeShotApexY(target, horizontalDistance) - Math.max(this.launchPos.f_82480_, target.f_82480_))
                : this.calculateArcHeight(target, totalHorizontal);
        double arcLength = this.estimateParabolicLength(target, arcHeight, currentProgress, terminalProgress);
        Vec3 terminalStart = this.parabolicPoint(target, arcHeight, terminalProgress);
        double terminalLength = Math.max(0.0D, terminalStart.m_82554_(target) - detonationRadius);
        // 18% of the distance between the missile and its ideal curve point is added, as a rough
        // cost for rejoining the curve.
        double correctionLength = this.m_20182_().m_82554_(this.parabolicPoint(target, arcHeight, currentProgress)) * 0.18D;
        double cruiseSpeed = closeLaunchShot ? CLOSE_CRUISE_SPEED : CRUISE_SPEED;
        double cruiseAcceleration = closeLaunchShot ? CLOSE_CRUISE_ACCELERATION : CRUISE_ACCELERATION;
        int arcTicks = MissileKinematics.estimateAcceleratingTicks(arcLength + correctionLength, simulatedSpeed,
                cruiseSpeed, cruiseAcceleration);
        totalTicks += arcTicks;
        simulatedSpeed = MissileKinematics.speedAfterTicks(simulatedSpeed, cruiseSpeed, cruiseAcceleration, arcTicks);

        double terminalSpeed = closeLaunchShot ? CLOSE_TERMINAL_SPEED : TERMINAL_SPEED;
        double terminalAcceleration = closeLaunchShot ? CLOSE_TERMINAL_ACCELERATION : TERMINAL_ACCELERATION;
        totalTicks += MissileKinematics.estimateAcceleratingTicksAgainstMovingTarget(terminalLength, simulatedSpeed,
                terminalSpeed, terminalAcceleration, this.targetEscapeSpeed(target));
        return Mth.m_14165_(totalTicks * estimateTurnPenalty(target));
    }

    /**
     * Straight-line estimate to within detonationRadius of the target, using the current speed,
     * the given phase speed and the target's escape speed, then scaled by the turn penalty.
     */
    private int estimateDirectTicks(Vec3 target, double detonationRadius, double desiredSpeed, double acceleration) {
        double distance = Math.max(0.0D, this.m_20182_().m_82554_(target) - detonationRadius);
        int ticks = MissileKinematics.estimateAcceleratingTicksAgainstMovingTarget(distance, this.m_20184_().m_82553_(),
                desiredSpeed, acceleration, this.targetEscapeSpeed(target));
        return Mth.m_14165_(ticks * estimateTurnPenalty(target));
    }

    /**
     * Speed of a live tracked target along the missile-to-target line, counting only movement
     * away. A target moving sideways or toward the missile adds nothing to the estimate.
     */
    private double targetEscapeSpeed(Vec3 target) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || this.targetUUID == null || target == null) {
            return 0.0D;
        }
        Entity entity = serverLevel.m_8791_(this.targetUUID);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_() || living.m_21223_() <= 0.0F) {
            return 0.0D;
        }
        Vec3 toTarget = target.m_82546_(this.m_20182_());
        if (toTarget.m_82556_() < 1.0E-4D) {
            return 0.0D;
        }
        return Math.max(0.0D, living.m_20184_().m_82526_(toTarget.m_82541_()));
    }

    /**
     * Multiplier from 1.0 when heading straight at the target up to 1.32 when heading directly
     * away; a perpendicular heading gives 1.16.
     */
    private double estimateTurnPenalty(Vec3 target) {
        Vec3 velocity = this.m_20184_();
        Vec3 desired = target.m_82546_(this.m_20182_());
        if (velocity.m_82556_() < 1.0E-2D || desired.m_82556_() < 1.0E-2D) {
            return 1.0D;
        }
        double dot = Mth.m_14008_(velocity.m_82541_().m_82526_(desired.m_82541_()), -1.0D, 1.0D);
        double angle = Math.acos(dot);
        return 1.0D + angle / Math.PI * 0.32D;
    }

    /**
     * Arc length measured as a polyline with 36 segments per full progress unit, kept within
     * 4..36. For example, a span from 0.2 to 0.7 uses 18 segments.
     */
    private double estimateParabolicLength(Vec3 target, double arcHeight, double fromProgress, double toProgress) {
        if (toProgress <= fromProgress + 1.0E-4D) {
            return 0.0D;
        }
        int steps = Mth.m_14045_(Mth.m_14165_((toProgress - fromProgress) * 36.0D), 4, 36);
        Vec3 previous = this.parabolicPoint(target, arcHeight, fromProgress);
        double length = 0.0D;
        for (int i = 1; i <= steps; i++) {
            double progress = Mth.m_14139_((double) i / steps, fromProgress, toProgress);
            Vec3 point = this.parabolicPoint(target, arcHeight, progress);
            length += previous.m_82554_(point);
            previous = point;
        }
        return length;
    }

    /**
     * The point shown as the missile's target: the sky point when diverted, otherwise the
     * surface-resolved target. When resolving fails it falls back to the stored coordinate.
     */
    public Vec3 getTelemetryTarget() {
        if (this.skyDetonationTarget != null) {
            return this.skyDetonationTarget;
        }
        Vec3 rawTarget = this.resolveTargetPos();
        return rawTarget == null ? this.targetPos : this.resolveImpactPoint(rawTarget);
    }

    /**
     * On the server, a live tracked entity is aimed at 52% of its height, led along its velocity
     * by distance ÷ speed × 0.16 ticks, at most 5. For example, 20 blocks at 1.6415 gives about
     * 1.95 ticks of lead, and 100 blocks hits the 5-tick cap. A dead or missing entity falls back
     * to targetPos.
     */
    private Vec3 resolveTargetPos() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return this.targetPos;
        }
        if (this.targetUUID != null) {
            Entity entity = serverLevel.m_8791_(this.targetUUID);
            if (entity instanceof LivingEntity living && living.m_6084_() && !living.m_213877_() && living.m_21223_() > 0.0F) {
                Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.52D, 0.0D);
                // The unled centre is recorded as the sabotage fallback, so an unexpected removal
                // bursts where the target actually stood.
                this.sabotageImpactTargetPos = center;
                double speed = Math.max(TERMINAL_SPEED, this.m_20184_().m_82553_());
                double leadTicks = Mth.m_14008_(center.m_82554_(this.m_20182_()) / speed * 0.16D, 0.0D, 5.0D);
                return center.m_82549_(entity.m_20184_().m_82490_(leadTicks));
            }
            return this.targetPos;
        }
        return this.targetPos;
    }

    /**
     * Lifts a target that is buried under terrain onto the surface. For example, target Y 60 with
     * the surface at 65 becomes 65.35, while a surface at 62 (62.35 ≤ 63) leaves Y 60 unchanged.
     * The surface query passes the target's own Y as its fallback.
     */
    private Vec3 resolveImpactPoint(Vec3 desiredTarget) {
        if (desiredTarget == null || this.m_9236_() == null) {
            return desiredTarget;
        }
        int x = Mth.m_14107_(desiredTarget.f_82479_);
        int z = Mth.m_14107_(desiredTarget.f_82481_);
        double surfaceY = this.loadedSurfaceHeight(x, z, desiredTarget.f_82480_) + 0.35D;
        if (surfaceY <= desiredTarget.f_82480_ + SURFACE_IMPACT_MARGIN) {
            return desiredTarget;
        }
        return new Vec3(desiredTarget.f_82479_, surfaceY, desiredTarget.f_82481_);
    }

    /**
     * Decides what a collision means. Being within 10 blocks of the target, or within 7
     * horizontally and 8 vertically, counts as reaching it, and so does hitting ground near a
     * target that was lifted to the surface. A bunker buster's first early collision starts
     * tunnelling instead; anything else explodes on the spot.
     */
    private void handleCollisionExplosion() {
        Vec3 rawTarget = this.resolveTargetPos();
        Vec3 target = this.resolveImpactPoint(rawTarget);
        if (target == null) {
            this.explodeAt(this.m_20182_());
            return;
        }
        boolean closeToImpact = this.m_20182_().m_82557_(target) < 10.0D * 10.0D
                || this.horizontalDistanceTo(target) < 7.0D && Math.abs(this.m_20186_() - target.f_82480_) < 8.0D;
        if (closeToImpact || this.isSurfaceCorrection(rawTarget, target)) {
            this.explodeAtImpact(target);
            return;
        }
        if (this.warheadType == MissileWarheadType.BUNKER_BUSTER && !this.bunkerPenetrating) {
            this.bunkerPenetrating = true;
            this.bunkerPenetrationStart = this.m_20182_();
            this.f_19794_ = true;
            // Tunnelling keeps the current heading, or aims at the target if stopped, at a speed
            // of at least 1.35.
            Vec3 direction = this.m_20184_().m_82556_() > 1.0E-4D
                    ? this.m_20184_().m_82541_()
                    : target.m_82546_(this.m_20182_()).m_82541_();
            this.m_20256_(direction.m_82490_(Math.max(1.35D, this.m_20184_().m_82553_())));
            return;
        }
        this.explodeAt(this.m_20182_());
    }

    /**
     * True when the target was lifted more than 3 blocks onto terrain and the missile is within 16
     * horizontal blocks of it. Hitting the ground there counts as striking the buried target.
     */
    private boolean isSurfaceCorrection(Vec3 rawTarget, Vec3 resolvedTarget) {
        return rawTarget != null
                && resolvedTarget.f_82480_ > rawTarget.f_82480_ + SURFACE_IMPACT_MARGIN
                && this.horizontalDistanceTo(resolvedTarget) < 16.0D;
    }

    /**
     * Arc height is the larger of the distance-based height and what is needed to clear the
     * highest scanned surface by 28, capped at 300. For example, 1000 blocks gives 90, but a
     * 180-high ridge with the target at Y 64 needs 180 + 28 − 64 = 144.
     */
    private double calculateArcHeight(Vec3 resolvedTarget, double horizontalDistance) {
        double compactArc = Mth.m_14008_(horizontalDistance * ARC_DISTANCE_FACTOR, ARC_MIN_HEIGHT, ARC_MAX_HEIGHT);
        double obstacleArc = Math.max(0.0D, this.scanObstacleHeight(resolvedTarget) + OBSTACLE_CLEARANCE - resolvedTarget.f_82480_);
        return Math.min(300.0D, Math.max(compactArc, obstacleArc));
    }

    /**
     * Returns either the desired aim or a point above terrain in the way, together with whether
     * avoidance is active. A cached avoidance point is reused while it is valid. Otherwise a ray
     * toward the aim is checked against sampled surface heights first and against hard blocks
     * second.
     */
    private GuidanceAim avoidObstacleAhead(Vec3 desiredAim, Vec3 finalTarget, double lookDistance, double clearance) {
        if (this.m_9236_() == null || desiredAim == null || finalTarget == null) {
            return new GuidanceAim(desiredAim, false);
        }
        if (this.cachedAvoidPoint != null && this.cachedAvoidTicks > 0) {
            double distanceToAvoid = this.m_20182_().m_82554_(this.cachedAvoidPoint);
            double avoidToTarget = this.cachedAvoidPoint.m_82554_(finalTarget);
            // The cache is reused only while the point is more than 12 blocks from the missile and
            // more than 8 from the target. That keeps the missile from orbiting a point it has
            // reached or one next to the goal.
            if (distanceToAvoid > 12.0D && avoidToTarget > 8.0D) {
                this.cachedAvoidTicks--;
                return new GuidanceAim(this.cachedAvoidPoint, true);
            }
            this.clearCachedAvoidance();
        }
        Vec3 start = this.m_20182_().m_82520_(0.0D, 0.15D, 0.0D);
        Vec3 desiredVector = desiredAim.m_82546_(start);
        if (desiredVector.m_82556_() < 1.0E-4D) {
            return new GuidanceAim(desiredAim, false);
        }
        // The ray is at least 12 blocks long but never longer than the distance to the aim point,
        // so avoidance does not react to terrain beyond the point being steered toward.
        double rayLength = Math.min(Math.max(12.0D, lookDistance), desiredVector.m_82553_());
        Vec3 direction = desiredVector.m_82541_();
        Vec3 end = start.m_82549_(direction.m_82490_(rayLength));
        // On the server, a ray crossing unloaded chunks disables avoidance for this tick instead
        // of treating missing terrain as clear or as blocked.
        if (this.m_9236_() instanceof ServerLevel serverLevel && !this.isLoadedForServerRay(serverLevel, start, end)) {
            return new GuidanceAim(desiredAim, false);
        }
        Vec3 terrainAvoidPoint = this.findTerrainAvoidancePoint(start, end, direction, finalTarget, clearance);
        if (terrainAvoidPoint != null) {
            this.cachedAvoidPoint = terrainAvoidPoint;
            double referenceSpeed = Math.max(1.0D, this.m_20184_().m_82553_());
            // The cache lasts about as many ticks as it takes to fly the ray, plus 10, kept within
            // 8..28. For example, a 110-block ray at 1.54 speed gives 82, capped to 28.
            this.cachedAvoidTicks = Mth.m_14045_(Mth.m_14165_(rayLength / referenceSpeed) + 10, 8, 28);
            return new GuidanceAim(terrainAvoidPoint, true);
        }
        Vec3 hitPos = this.findHardObstacleOnLine(start, end, 3.0D);
        if (hitPos == null) {
            return new GuidanceAim(desiredAim, false);
        }
        // A hard block within 6 blocks of the target is the target area itself, so the missile
        // keeps its aim.
        if (hitPos.m_82557_(finalTarget) <= 6.0D * 6.0D) {
            return new GuidanceAim(desiredAim, false);
        }

        int hitX = Mth.m_14107_(hitPos.f_82479_);
        int hitZ = Mth.m_14107_(hitPos.f_82481_);
        double surfaceY = this.loadedSurfaceHeight(hitX, hitZ, hitPos.f_82480_);
        // The avoidance point sits 18 blocks past the hit along the heading. It is raised by the
        // clearance above the higher of the hit and the surface there, at least 10 above the
        // missile, and capped 10 below the level's m_151558_ value.
        double avoidY = Math.min(this.m_9236_().m_151558_() - 10.0D,
                Math.max(Math.max(hitPos.f_82480_, surfaceY) + clearance, this.m_20186_() + 10.0D));
        Vec3 avoidPoint = new Vec3(
                hitPos.f_82479_ + direction.f_82479_ * 18.0D,
                avoidY,
                hitPos.f_82481_ + direction.f_82481_ * 18.0D
        );
        this.cachedAvoidPoint = avoidPoint;
        double referenceSpeed = Math.max(1.0D, this.m_20184_().m_82553_());
        this.cachedAvoidTicks = Mth.m_14045_(Mth.m_14165_(rayLength / referenceSpeed) + 6, 6, 24);
        return new GuidanceAim(avoidPoint, true);
    }

    /**
     * Samples the ray about every 6 blocks (4..28 samples) and finds the sample whose surface plus
     * clearance rises highest while being more than 1 block above the ray. Unloaded columns use
     * the higher of the ray height and target Y as their fallback height.
     */
    private Vec3 findTerrainAvoidancePoint(Vec3 start, Vec3 end, Vec3 direction, Vec3 finalTarget, double clearance) {
        double distance = start.m_82554_(end);
        if (distance < 8.0D) {
            return null;
        }

        int samples = Mth.m_14045_(Mth.m_14165_(distance / 6.0D), 4, 28);
        double highestRequiredY = Double.NEGATIVE_INFINITY;
        double bestProgress = -1.0D;
        for (int i = 1; i <= samples; i++) {
            double progress = i / (double) samples;
            double sampleX = Mth.m_14139_(progress, start.f_82479_, end.f_82479_);
            double sampleY = Mth.m_14139_(progress, start.f_82480_, end.f_82480_);
            double sampleZ = Mth.m_14139_(progress, start.f_82481_, end.f_82481_);
            double surfaceY = loadedSurfaceHeight(Mth.m_14107_(sampleX), Mth.m_14107_(sampleZ), Math.max(sampleY, finalTarget.f_82480_)) + clearance;
            if (surfaceY > sampleY + 1.0D && surfaceY > highestRequiredY) {
                highestRequiredY = surfaceY;
                bestProgress = progress;
            }
        }

        if (bestProgress < 0.0D) {
            return null;
        }

        // The anchor lies past the worst sample by the larger of 14 blocks and 14% of the ray,
        // capped at the ray end. For example, a 100-block ray worst at its midpoint anchors 64
        // blocks out.
        double overshoot = Math.min(distance, bestProgress * distance + Math.max(14.0D, distance * 0.14D));
        Vec3 anchor = start.m_82549_(direction.m_82490_(overshoot));
        double avoidY = Math.min(this.m_9236_().m_151558_() - 10.0D, Math.max(highestRequiredY + 4.0D, this.m_20186_() + 10.0D));
        Vec3 avoidPoint = new Vec3(anchor.f_82479_, avoidY, anchor.f_82481_);
        // Returns null when the lifted point falls within 6 blocks of the target, so the final
        // approach is not diverted.
        if (avoidPoint.m_82557_(finalTarget) <= 6.0D * 6.0D) {
            return null;
        }
        return avoidPoint;
    }

    /**
     * Walks the line in steps of about 1.25 blocks (1..160 samples) and returns the first sample
     * inside a hard block. Samples within ignoreTargetRadius of the end are skipped, so the
     * target's own block does not block the line.
     */
    private Vec3 findHardObstacleOnLine(Vec3 start, Vec3 end, double ignoreTargetRadius) {
        if (this.m_9236_() == null || start == null || end == null) {
            return null;
        }

        double distance = start.m_82554_(end);
        if (distance < 1.0E-4D) {
            return null;
        }
        int samples = Mth.m_14045_(Mth.m_14165_(distance / 1.25D), 1, 160);
        double ignoredTargetRadiusSqr = ignoreTargetRadius * ignoreTargetRadius;

        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= samples; i++) {
            double progress = i / (double) samples;
            Vec3 sample = new Vec3(
                    Mth.m_14139_(progress, start.f_82479_, end.f_82479_),
                    Mth.m_14139_(progress, start.f_82480_, end.f_82480_),
                    Mth.m_14139_(progress, start.f_82481_, end.f_82481_)
            );
            if (sample.m_82557_(end) <= ignoredTargetRadiusSqr) {
                continue;
            }

            samplePos.m_122178_(Mth.m_14107_(sample.f_82479_), Mth.m_14107_(sample.f_82480_), Mth.m_14107_(sample.f_82481_));
            BlockState state = this.blockStateForTrajectory(samplePos);
            if (isHardTrajectoryObstacle(state, samplePos)) {
                return sample;
            }
        }
        return null;
    }

    /**
     * Server lookups go through ServerChunkSafety.getBlockStateIfLoaded. The client reads the
     * level directly.
     */
    private BlockState blockStateForTrajectory(BlockPos pos) {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            return ServerChunkSafety.getBlockStateIfLoaded(serverLevel, pos);
        }
        return this.m_9236_().m_8055_(pos);
    }

    /**
     * A null state never counts as an obstacle. Blocks in BlockTags.f_13035_ are also excluded, as
     * are states whose m_60812_ shape passes the m_83281_ test.
     */
    private boolean isHardTrajectoryObstacle(BlockState state, BlockPos pos) {
        return state != null
                && !state.m_60795_()
                && !state.m_204336_(BlockTags.f_13035_)
                && !state.m_60812_(this.m_9236_(), pos).m_83281_();
    }

    /**
     * Checks whether chunks are loaded at points about every 16 blocks along the ray, both ends
     * included, with up to 13 points. One missing chunk fails the whole ray.
     */
    private boolean isLoadedForServerRay(ServerLevel serverLevel, Vec3 start, Vec3 end) {
        int samples = Mth.m_14045_(Mth.m_14165_(start.m_82554_(end) / 16.0D), 1, 12);
        for (int i = 0; i <= samples; i++) {
            double t = i / (double) samples;
            int x = Mth.m_14107_(Mth.m_14139_(t, start.f_82479_, end.f_82479_));
            int z = Mth.m_14107_(Mth.m_14139_(t, start.f_82481_, end.f_82481_));
            if (ServerChunkSafety.getLoadedChunk(serverLevel, x, z) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Aims ahead on the curve by 44 blocks' worth of progress, kept within 0.07..0.20 and capped
     * at 0.96. For example, a 400-block shot looks 0.11 ahead, so at 0.5 progress it aims at 0.61.
     */
    private Vec3 parabolicAimPoint(Vec3 resolvedTarget, double arcHeight) {
        double totalHorizontal = Math.max(1.0D, horizontalDistanceBetween(launchPos, resolvedTarget));
        double progress = flightProgress(resolvedTarget);
        double lookAhead = Mth.m_14008_(44.0D / totalHorizontal, 0.07D, 0.20D);
        double aimProgress = Mth.m_14008_(progress + lookAhead, 0.0D, 0.96D);
        return parabolicPoint(resolvedTarget, arcHeight, aimProgress);
    }

    /**
     * Picks the terminal aim. Within the hard-commit distance it aims at the target itself.
     * Farther out it aims at an anchor short of the target along the horizontal line, some height
     * above ground, and that height glides down as the missile closes.
     */
    private Vec3 terminalCruiseAimPoint(Vec3 resolvedTarget, double horizontalDistance, boolean closeLaunchShot) {
        if (resolvedTarget == null) {
            return this.m_20182_();
        }
        double hardCommitDistance = closeLaunchShot ? 30.0D : 46.0D;
        if (this.targetUUID != null) {
            hardCommitDistance = closeLaunchShot ? TRACKED_TARGET_DIRECT_COMMIT_DISTANCE_CLOSE : TRACKED_TARGET_DIRECT_COMMIT_DISTANCE;
        }
        if (horizontalDistance <= hardCommitDistance) {
            int tx = Mth.m_14107_(resolvedTarget.f_82479_);
            int tz = Mth.m_14107_(resolvedTarget.f_82481_);
            double surfaceY = loadedSurfaceHeight(tx, tz, resolvedTarget.f_82480_) + 0.35D;
            // Tracked targets are struck at their resolved Y, the led body centre. Coordinate
            // strikes aim at least 0.8 above the surface (0.35 + 0.45), so the aim is not inside
            // the ground.
            double strikeY = this.targetUUID != null
                    ? resolvedTarget.f_82480_
                    : Math.max(resolvedTarget.f_82480_, surfaceY + 0.45D);
            return new Vec3(resolvedTarget.f_82479_, strikeY, resolvedTarget.f_82481_);
        }

        Vec3 toTarget = resolvedTarget.m_82546_(this.m_20182_());
        Vec3 horizontalVector = new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_);
        if (horizontalVector.m_82556_() < 1.0E-4D) {
            return resolvedTarget;
        }

        Vec3 horizontalDirection = horizontalVector.m_82541_();
        // Long shots anchor 24% of the distance short of the target (10..28) at 16% height
        // (6..22). For example, 100 blocks out anchors 24 short and 16 up, and desiredY is not
        // allowed below the missile's Y minus 12.
        double leadDistance = closeLaunchShot
                ? Mth.m_14008_(horizontalDistance * 0.30D, 6.0D, 14.0D)
                : Mth.m_14008_(horizontalDistance * 0.24D, 10.0D, 28.0D);
        Vec3 anchor = resolvedTarget.m_82546_(horizontalDirection.m_82490_(leadDistance));

        int anchorX = Mth.m_14107_(anchor.f_82479_);
        int anchorZ = Mth.m_14107_(anchor.f_82481_);
        double surfaceY = loadedSurfaceHeight(anchorX, anchorZ, resolvedTarget.f_82480_) + 0.35D;
        double desiredAltitude = closeLaunchShot
                ? Mth.m_14008_(horizontalDistance * 0.20D, 4.0D, 12.0D)
                : Mth.m_14008_(horizontalDistance * 0.16D, 6.0D, 22.0D);
        double desiredY = Math.max(Math.max(resolvedTarget.f_82480_, surfaceY) + desiredAltitude,
                this.m_20186_() - Math.max(4.0D, horizontalDistance * 0.12D));
        double shallowApproachDistance = closeLaunchShot ? 22.0D : 46.0D;
        // Inside the shallow window, the height slides linearly toward 2 above ground, or 8 below
        // the missile if that is higher. For example, a long shot 23 blocks out sits halfway
        // between the two heights.
        if (horizontalDistance < shallowApproachDistance) {
            double glide = Mth.m_14008_(horizontalDistance / shallowApproachDistance, 0.0D, 1.0D);
            double lowAltitude = Math.max(Math.max(resolvedTarget.f_82480_, surfaceY) + 2.0D, this.m_20186_() - 8.0D);
            desiredY = Mth.m_14139_(glide, lowAltitude, desiredY);
        }

        desiredY = Math.min(this.m_9236_().m_151558_() - 10.0D, desiredY);
        return new Vec3(anchor.f_82479_, desiredY, anchor.f_82481_);
    }

    /**
     * Blends from a point ahead along the current velocity toward the aim point, so entering
     * terminal does not cause a sharp heading snap. The weight is the larger of an age blend and a
     * distance blend. Example for a long uncommitted shot 40 blocks out after 5 terminal ticks:
     * age 0.189, distance 0.461, so the weight is 0.461.
     */
    private Vec3 smoothTerminalAimPoint(Vec3 aimPoint, Vec3 finalTarget, double horizontalDistance,
                                        boolean directCommit, boolean closeLaunchShot) {
        if (aimPoint == null || finalTarget == null) {
            return aimPoint == null ? finalTarget : aimPoint;
        }
        double snapDistance = closeLaunchShot ? CLOSE_TERMINAL_FINAL_SNAP_DISTANCE : TERMINAL_FINAL_SNAP_DISTANCE;
        // Inside the snap distance horizontally, or within snap + 2 blocks in 3D, the aim is used
        // unblended for precise final guidance.
        if (horizontalDistance <= snapDistance || this.m_20182_().m_82557_(finalTarget) <= (snapDistance + 2.0D) * (snapDistance + 2.0D)) {
            return aimPoint;
        }

        Vec3 velocity = this.m_20184_();
        if (velocity.m_82556_() < 1.0E-4D) {
            return aimPoint;
        }

        int blendTicks = closeLaunchShot ? CLOSE_TERMINAL_BLEND_TICKS : TERMINAL_BLEND_TICKS;
        double ageBlend = smoothStep(Mth.m_14008_(this.terminalGuidanceTicks / (double) blendTicks, 0.0D, 1.0D));
        double distanceWindow = directCommit
                ? (closeLaunchShot ? 24.0D : 34.0D)
                : (closeLaunchShot ? 34.0D : 58.0D);
        double distanceBlend = smoothStep(Mth.m_14008_(1.0D - (horizontalDistance - snapDistance) / distanceWindow, 0.0D, 1.0D));
        double aimWeight = Math.max(ageBlend, distanceBlend);

        // The forward anchor sits ahead along the velocity: for a long uncommitted shot 40 blocks
        // out, 22.4 blocks (56%, kept within 12..46).
        double forwardDistance = closeLaunchShot
                ? Mth.m_14008_(horizontalDistance * (directCommit ? 0.34D : 0.48D), 7.0D, 24.0D)
                : Mth.m_14008_(horizontalDistance * (directCommit ? 0.38D : 0.56D), 12.0D, 46.0D);
        Vec3 forwardAnchor = this.m_20182_().m_82549_(velocity.m_82541_().m_82490_(forwardDistance));
        return blend(forwardAnchor, aimPoint, aimWeight);
    }

    /**
     * Smooth curve 3t² − 2t³ on the clamped input. It maps 0 to 0, 0.5 to 0.5 and 1 to 1, with
     * zero slope at both ends.
     */
    private double smoothStep(double value) {
        double clamped = Mth.m_14008_(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private Vec3 blend(Vec3 from, Vec3 to, double amount) {
        return new Vec3(
                Mth.m_14139_(amount, from.f_82479_, to.f_82479_),
                Mth.m_14139_(amount, from.f_82480_, to.f_82480_),
                Mth.m_14139_(amount, from.f_82481_, to.f_82481_)
        );
    }

    /**
     * Straight interpolation from launchPos to target with a sine bump added to Y. At progress 0.5
     * the point sits the full arcHeight above the midpoint of the two heights, and it meets both
     * ends exactly.
     */
    private Vec3 parabolicPoint(Vec3 resolvedTarget, double arcHeight, double progress) {
        progress = Mth.m_14008_(progress, 0.0D, 1.0D);
        double x = Mth.m_14139_(progress, launchPos.f_82479_, resolvedTarget.f_82479_);
        double z = Mth.m_14139_(progress, launchPos.f_82481_, resolvedTarget.f_82481_);
        double baseY = Mth.m_14139_(progress, launchPos.f_82480_, resolvedTarget.f_82480_);
        double curveY = baseY + Math.sin(Math.PI * progress) * arcHeight;
        return new Vec3(x, curveY, z);
    }

    /**
     * Horizontal displacement from launchPos projected onto the launch-to-target line, clamped to
     * 0..1. A target less than 1 block away horizontally returns 1, so the missile treats it as
     * already reached.
     */
    private double flightProgress(Vec3 resolvedTarget) {
        double dx = resolvedTarget.f_82479_ - launchPos.f_82479_;
        double dz = resolvedTarget.f_82481_ - launchPos.f_82481_;
        double totalSqr = dx * dx + dz * dz;
        if (totalSqr < 1.0D) {
            return 1.0D;
        }
        double currentDx = this.m_20185_() - launchPos.f_82479_;
        double currentDz = this.m_20189_() - launchPos.f_82481_;
        return Mth.m_14008_((currentDx * dx + currentDz * dz) / totalSqr, 0.0D, 1.0D);
    }

    /**
     * Linear from 0.14 at the target to 0.26 at 140 blocks; for example, 70 blocks gives 0.20. Far
     * missiles turn faster, near ones gentler.
     */
    private double terminalTurnRate(double horizontalDistance) {
        double approach = Mth.m_14008_(horizontalDistance / TERMINAL_DISTANCE, 0.0D, 1.0D);
        return Mth.m_14139_(approach, 0.14D, 0.26D);
    }

    /**
     * Linear from 0.24 at the target to 0.40 at 72 blocks; for example, 36 blocks gives 0.32.
     */
    private double closeTerminalTurnRate(double horizontalDistance) {
        double approach = Mth.m_14008_(horizontalDistance / CLOSE_TARGET_DISTANCE, 0.0D, 1.0D);
        return Mth.m_14139_(approach, 0.24D, 0.40D);
    }

    /**
     * Like applyGuidance but with a fixed speed, and a stopped missile takes the desired direction
     * at once. Null or tiny directions leave velocity unchanged.
     */
    private void setCurvedVelocityToward(Vec3 desiredDirection, double speed, double turnRate) {
        if (desiredDirection == null || desiredDirection.m_82556_() < 1.0E-4D) {
            return;
        }

        Vec3 currentVelocity = this.m_20184_();
        Vec3 currentDirection = currentVelocity.m_82556_() < 1.0E-4D
                ? desiredDirection.m_82541_()
                : currentVelocity.m_82541_();
        Vec3 targetDirection = desiredDirection.m_82541_();
        double dot = Mth.m_14008_(currentDirection.m_82526_(targetDirection), -1.0D, 1.0D);
        double angle = Math.acos(dot);
        double step = angle < 0.001D ? 1.0D : Math.min(1.0D, turnRate / angle);
        Vec3 blendedDirection = this.slerpDirection(currentDirection, targetDirection, step);

        this.m_20256_(blendedDirection.m_82490_(speed));
        this.faceMovement();
    }

    /**
     * Rotates the heading toward the aim by at most turnRate radians, since the slerp fraction is
     * turnRate ÷ angle. For example, with a 0.5 rad error and turnRate 0.2, it turns 0.2 rad. A
     * stopped missile is treated as heading straight up.
     */
    private void applyGuidance(Vec3 aimPoint, double turnRate, double minSpeed, double acceleration) {
        Vec3 desiredDirection = aimPoint.m_82546_(this.m_20182_());
        if (desiredDirection.m_82556_() < 1.0E-4D) {
            return;
        }

        desiredDirection = desiredDirection.m_82541_();
        Vec3 currentVelocity = this.m_20184_();
        Vec3 currentDirection = currentVelocity.m_82556_() < 1.0E-4D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : currentVelocity.m_82541_();

        double dot = Mth.m_14008_(currentDirection.m_82526_(desiredDirection), -1.0D, 1.0D);
        double angle = Math.acos(dot);
        double step = angle < 0.001D ? 1.0D : Math.min(1.0D, turnRate / angle);
        Vec3 blendedDirection = this.slerpDirection(currentDirection, desiredDirection, step);

        double currentSpeed = Math.max(minSpeed, currentVelocity.m_82553_());
        double acceleratedSpeed = MissileKinematics.nextSpeed(currentSpeed, minSpeed, acceleration);
        this.m_20256_(blendedDirection.m_82490_(acceleratedSpeed));
        this.faceMovement();
    }

    /**
     * Client-side only. During the last 24 estimated ticks of terminal flight, any upward vertical
     * velocity is replaced by a downward one of 10% of the velocity's m_165924_ value, kept within
     * 0.08..0.35.
     */
    private void suppressClientTerminalPullUp() {
        if (!this.isTerminalPhase() || this.getEstimatedImpactTicks() > 24) {
            return;
        }

        Vec3 velocity = this.m_20184_();
        if (velocity.f_82480_ <= 0.0D) {
            return;
        }

        double downwardNudge = Math.min(0.35D, Math.max(0.08D, velocity.m_165924_() * 0.10D));
        this.m_20334_(velocity.f_82479_, -downwardNudge, velocity.f_82481_);
    }

    /**
     * Server-side counterpart of the client pull-up damping. In TERMINAL within 56 horizontal
     * blocks, an upward vertical velocity becomes a downward 8% of the velocity's m_165924_ value,
     * kept within 0.07..0.32.
     */
    private void clampTerminalPullUp(double horizontalDistance) {
        if (this.phase != FlightPhase.TERMINAL || horizontalDistance > COORDINATE_DIRECT_COMMIT_DISTANCE) {
            return;
        }

        Vec3 velocity = this.m_20184_();
        if (velocity.f_82480_ <= 0.0D) {
            return;
        }

        double downwardNudge = Math.min(0.32D, Math.max(0.07D, velocity.m_165924_() * 0.08D));
        this.m_20334_(velocity.f_82479_, -downwardNudge, velocity.f_82481_);
        this.faceMovement();
    }

    /**
     * True in TERMINAL once inside the commit distance for the target kind. Entity targets commit
     * there unconditionally.
     */
    private boolean shouldCommitDirectToFinalTarget(Vec3 target, double horizontalDistance, boolean closeLaunchShot) {
        if (target == null || this.phase != FlightPhase.TERMINAL) {
            return false;
        }
        double commitDistance;
        if (this.targetUUID != null) {
            commitDistance = closeLaunchShot ? TRACKED_TARGET_DIRECT_COMMIT_DISTANCE_CLOSE : TRACKED_TARGET_DIRECT_COMMIT_DISTANCE;
        } else {
            commitDistance = closeLaunchShot ? COORDINATE_DIRECT_COMMIT_DISTANCE_CLOSE : COORDINATE_DIRECT_COMMIT_DISTANCE;
        }
        if (horizontalDistance > commitDistance) {
            return false;
        }
        if (this.targetUUID != null) {
            return true;
        }

        // Coordinate strikes only commit when the line to the impact point is clear.
        Vec3 start = this.m_20182_().m_82520_(0.0D, 0.15D, 0.0D);
        return this.findHardObstacleOnLine(start, target, 3.0D) == null;
    }

    /**
     * Two regimes. Inside the intercept distance the missile curves, or at snap range points,
     * straight at the target. Otherwise, within the dive distance, it only enforces a minimum sink
     * rate. The dive distances are the TRACKED_ constants for both target kinds.
     */
    private void forceTerminalDive(Vec3 target, double horizontalDistance, boolean closeLaunchShot) {
        if (this.phase != FlightPhase.TERMINAL || target == null) {
            return;
        }
        double interceptDistance;
        if (this.targetUUID != null) {
            interceptDistance = closeLaunchShot ? TRACKED_TARGET_INTERCEPT_DISTANCE_CLOSE : TRACKED_TARGET_INTERCEPT_DISTANCE;
        } else {
            interceptDistance = closeLaunchShot ? COORDINATE_INTERCEPT_DISTANCE_CLOSE : COORDINATE_INTERCEPT_DISTANCE;
        }
        if (horizontalDistance <= interceptDistance) {
            Vec3 toTarget = target.m_82546_(this.m_20182_());
            if (toTarget.m_82556_() > 1.0E-4D) {
                double speed = MissileKinematics.nextSpeed(this.m_20184_().m_82553_(),
                        closeLaunchShot ? CLOSE_TERMINAL_SPEED : TERMINAL_SPEED,
                        closeLaunchShot ? CLOSE_TERMINAL_ACCELERATION : TERMINAL_ACCELERATION);
                double snapDistance = closeLaunchShot ? CLOSE_TERMINAL_FINAL_SNAP_DISTANCE : TERMINAL_FINAL_SNAP_DISTANCE;
                if (horizontalDistance <= snapDistance || toTarget.m_82553_() <= snapDistance + 2.0D) {
                    this.m_20256_(toTarget.m_82541_().m_82490_(speed));
                    this.faceMovement();
                } else {
                    // The turn rate rises smoothly from snap to intercept distance. For example, a
                    // long tracked shot at 25.75 blocks is halfway between 9.5 and 42, giving
                    // progress 0.5 and a turn rate of 0.49.
                    double interceptProgress = this.smoothStep(Mth.m_14008_(1.0D - (horizontalDistance - snapDistance) / Math.max(1.0D, interceptDistance - snapDistance), 0.0D, 1.0D));
                    double turnRate = closeLaunchShot
                            ? Mth.m_14139_(interceptProgress, 0.38D, 0.76D)
                            : Mth.m_14139_(interceptProgress, 0.30D, 0.68D);
                    this.setCurvedVelocityToward(toTarget.m_82541_(), speed, turnRate);
                }
                return;
            }
        }
        double diveDistance = closeLaunchShot ? TRACKED_TARGET_DIVE_DISTANCE_CLOSE : TRACKED_TARGET_DIVE_DISTANCE;
        if (horizontalDistance > diveDistance) {
            return;
        }
        double altitude = this.m_20186_() - target.f_82480_;
        if (altitude <= 1.0D) {
            return;
        }
        Vec3 velocity = this.m_20184_();
        double maxDive = closeLaunchShot ? 1.0D : 1.35D;
        // Required sink is 0.12 + 4% of the altitude, capped at 1.35 (1.0 for close shots). For
        // example, 20 blocks above the target needs a downward speed of 0.92. An existing faster
        // descent is left alone.
        double desiredDown = Mth.m_14008_(0.12D + altitude * 0.04D, 0.12D, maxDive);
        if (velocity.f_82480_ > -desiredDown) {
            this.m_20334_(velocity.f_82479_, -desiredDown, velocity.f_82481_);
            this.faceMovement();
        }
    }

    /**
     * Spherical interpolation between unit directions. When the angle is tiny or near 180°, sin θ
     * is too small to divide by, so a normalized linear blend is used instead.
     */
    private Vec3 slerpDirection(Vec3 from, Vec3 to, double amount) {
        double dot = Mth.m_14008_(from.m_82526_(to), -1.0D, 1.0D);
        double theta = Math.acos(dot);
        double sinTheta = Math.sin(theta);
        if (theta < 0.0001D || Math.abs(sinTheta) < 0.0001D) {
            return from.m_82490_(1.0D - amount).m_82549_(to.m_82490_(amount)).m_82541_();
        }
        double fromScale = Math.sin((1.0D - amount) * theta) / sinTheta;
        double toScale = Math.sin(amount * theta) / sinTheta;
        return from.m_82490_(fromScale).m_82549_(to.m_82490_(toScale)).m_82541_();
    }

    /**
     * Looks one tick ahead along the velocity. Hitting the tracked entity's inflated box counts at
     * once. Otherwise the target must not be behind, and the closest point on the segment must be
     * within the radius. In TERMINAL within 34 horizontal blocks, the vertical gap must also be
     * small.
     */
    private boolean shouldDetonateOnApproach(Vec3 target, double radius) {
        Vec3 velocity = this.m_20184_();
        if (target == null || velocity.m_82556_() < 0.04D) {
            return false;
        }

        Vec3 start = this.m_20182_();
        Vec3 end = start.m_82549_(velocity);
        if (this.hitsTrackedEntityOnSegment(start, end)) {
            return true;
        }
        Vec3 segment = end.m_82546_(start);
        Vec3 toTarget = target.m_82546_(start);
        if (toTarget.m_82526_(segment) < -0.25D) {
            return false;
        }

        double segmentLengthSqr = segment.m_82556_();
        double progress = segmentLengthSqr < 1.0E-5D ? 0.0D : Mth.m_14008_(toTarget.m_82526_(segment) / segmentLengthSqr, 0.0D, 1.0D);
        Vec3 closest = start.m_82549_(segment.m_82490_(progress));
        if (closest.m_82557_(target) > radius * radius) {
            return false;
        }
        double horizontalDistance = this.horizontalDistanceTo(target);
        double verticalDistance = Math.abs(closest.f_82480_ - target.f_82480_);
        if (this.phase == FlightPhase.TERMINAL && horizontalDistance < TRACKED_TARGET_INTERCEPT_DISTANCE_CLOSE) {
            double verticalTolerance = this.targetUUID != null
                    ? Mth.m_14008_(radius * 0.75D, 2.4D, 6.2D)
                    : Mth.m_14008_(radius * 0.6D, 2.2D, 4.4D);
            if (this.targetUUID != null) {
                verticalTolerance = Mth.m_14008_(radius * 0.45D, 1.6D, 3.0D);
            }
            if (verticalDistance > verticalTolerance) {
                return false;
            }
        }
        return true;
    }

    /**
     * True within 42 horizontal blocks when the target is behind the heading and within the
     * vertical window (4.5 blocks for entities, 18 for coordinates). It is also true when progress
     * is past 99.2% and the missile is no higher than the target plus that window.
     */
    private boolean hasPassedTerminalTarget(Vec3 target) {
        Vec3 velocity = this.m_20184_();
        if (target == null || velocity.m_82556_() < 0.04D || this.horizontalDistanceTo(target) > TRACKED_TARGET_INTERCEPT_DISTANCE) {
            return false;
        }

        Vec3 toTarget = target.m_82546_(this.m_20182_());
        double verticalDistance = Math.abs(toTarget.f_82480_);
        double verticalWindow = this.targetUUID != null ? 4.5D : 18.0D;
        return toTarget.m_82526_(velocity) < -0.35D && verticalDistance <= verticalWindow
                || (this.flightProgress(target) > 0.992D && this.m_20186_() <= target.f_82480_ + verticalWindow);
    }

    /**
     * Detects a terminal missile circling its target within 38 horizontal blocks. It fires when
     * the missile has crossed the target while not climbing steeply, or when it is within 16
     * blocks and heading sideways or away, both inside tight vertical windows. A missile exactly
     * at the target also fires.
     */
    private boolean shouldDetonateOnTerminalLoop(Vec3 target) {
        Vec3 velocity = this.m_20184_();
        if (target == null || this.phase != FlightPhase.TERMINAL || velocity.m_82556_() < 0.04D) {
            return false;
        }

        double horizontalDistance = this.horizontalDistanceTo(target);
        if (horizontalDistance > 38.0D) {
            return false;
        }

        Vec3 toTarget = target.m_82546_(this.m_20182_());
        if (toTarget.m_82556_() < 1.0E-4D) {
            return true;
        }

        double verticalDistance = Math.abs(toTarget.f_82480_);
        // The vertical window grows with distance. For a coordinate target, 10 blocks away allows
        // 4.7 (10 × 0.32 + 1.5, kept within 2.5..8.5).
        double requiredVerticalWindow = this.targetUUID != null
                ? Mth.m_14008_(horizontalDistance * 0.18D + 1.2D, 1.8D, 3.8D)
                : Mth.m_14008_(horizontalDistance * 0.32D + 1.5D, 2.5D, 8.5D);
        if (verticalDistance > requiredVerticalWindow) {
            return false;
        }

        double alignment = velocity.m_82541_().m_82526_(toTarget.m_82541_());
        boolean crossedTargetPlane = toTarget.m_82526_(velocity) < -0.1D && velocity.f_82480_ <= 0.22D;
        double orbitVerticalWindow = this.targetUUID != null ? 2.8D : 4.5D;
        boolean orbitingClose = horizontalDistance < 16.0D
                && alignment < 0.05D
                && verticalDistance <= orbitVerticalWindow;
        return crossedTargetPlane || orbitingClose;
    }

    /**
     * Bursts rather than climbing back. This happens when within the radius horizontally and 3.2
     * vertically, when the next-tick segment hits a tracked entity very close in, or when the
     * target is above a missile that is not descending and has already passed it horizontally.
     */
    private boolean shouldDetonateInsteadOfClimbing(Vec3 target, double radius) {
        if (target == null || this.phase != FlightPhase.TERMINAL) {
            return false;
        }

        double horizontalDistance = this.horizontalDistanceTo(target);
        double verticalDistance = Math.abs(this.m_20186_() - target.f_82480_);
        if (horizontalDistance <= radius && verticalDistance <= 3.2D) {
            return true;
        }

        Vec3 velocity = this.m_20184_();
        if (velocity.m_82556_() < 0.04D || horizontalDistance > 22.0D) {
            return false;
        }

        if (horizontalDistance <= Math.max(2.2D, radius * 0.65D)
                && this.hitsTrackedEntityOnSegment(this.m_20182_(), this.m_20182_().m_82549_(velocity))) {
            return true;
        }

        Vec3 toTarget = target.m_82546_(this.m_20182_());
        boolean wouldNeedToClimbBack = toTarget.f_82480_ > 0.75D && velocity.f_82480_ > -0.05D;
        boolean alreadyCrossedHorizontally = this.flightProgress(target) > 0.985D
                || toTarget.m_82526_(velocity) < 0.0D;
        return wouldNeedToClimbBack && alreadyCrossedHorizontally;
    }

    /**
     * Counts ticks on which terminal horizontal distance did not shrink by at least 0.35 and takes
     * 2 off per closing tick. Past a threshold (8 to 22 by shot kind) and within 52 blocks, it
     * points the velocity straight at the target and takes 6 or 10 off the counter. Obstacle
     * avoidance only decays the counter.
     */
    private void updateTerminalLoopGuard(Vec3 target, double horizontalDistance, boolean closeLaunchShot, boolean avoidingObstacle, boolean directCommit) {
        if (this.phase != FlightPhase.TERMINAL || target == null) {
            this.resetTerminalLoopGuard();
            return;
        }

        if (avoidingObstacle) {
            this.terminalWobbleTicks = Math.max(0, this.terminalWobbleTicks - 1);
            this.lastTerminalHorizontalDistance = horizontalDistance;
            return;
        }

        if (!Double.isFinite(this.lastTerminalHorizontalDistance)
                || horizontalDistance + 0.35D >= this.lastTerminalHorizontalDistance) {
            this.terminalWobbleTicks++;
        } else {
            this.terminalWobbleTicks = Math.max(0, this.terminalWobbleTicks - 2);
        }
        this.lastTerminalHorizontalDistance = horizontalDistance;

        int wobbleThreshold;
        if (directCommit) {
            wobbleThreshold = closeLaunchShot ? 8 : 12;
        } else {
            wobbleThreshold = closeLaunchShot ? 16 : 22;
        }
        if (this.terminalWobbleTicks < wobbleThreshold || horizontalDistance > COORDINATE_INTERCEPT_DISTANCE + 8.0D) {
            return;
        }

        Vec3 toTarget = target.m_82546_(this.m_20182_());
        if (toTarget.m_82556_() < 1.0E-4D) {
            return;
        }
        Vec3 velocity = this.m_20184_();
        // The direct speed is 102% of the terminal speed when committed, 90% otherwise. The lower
        // speed gives a wobbling uncommitted approach a tighter turn.
        double directSpeed = closeLaunchShot ? CLOSE_TERMINAL_SPEED * (directCommit ? 1.02D : 0.9D) : TERMINAL_SPEED * (directCommit ? 1.02D : 0.9D);
        double stabilizedSpeed = MissileKinematics.nextSpeed(velocity.m_82553_(), directSpeed,
                closeLaunchShot ? CLOSE_TERMINAL_ACCELERATION : TERMINAL_ACCELERATION);
        this.m_20256_(toTarget.m_82541_().m_82490_(stabilizedSpeed));
        this.faceMovement();
        this.terminalWobbleTicks = Math.max(0, this.terminalWobbleTicks - (directCommit ? 10 : 6));
    }

    private void resetTerminalLoopGuard() {
        this.terminalWobbleTicks = 0;
        this.lastTerminalHorizontalDistance = Double.POSITIVE_INFINITY;
    }

    /**
     * Tests the segment against the living target's box, grown by 0.95 + 0.2 × speed, kept within
     * 1.05..2.1. At speed 1.64 that is about 1.28, so fast missiles do not skip past a target
     * between ticks.
     */
    private boolean hitsTrackedEntityOnSegment(Vec3 start, Vec3 end) {
        if (this.targetUUID == null || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        Entity entity = serverLevel.m_8791_(this.targetUUID);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_() || living.m_21223_() <= 0.0F) {
            return false;
        }
        double speed = Math.max(0.0D, this.m_20184_().m_82553_());
        double inflate = Mth.m_14008_(0.95D + speed * 0.2D, 1.05D, 2.1D);
        return living.m_20191_().m_82400_(inflate).m_82371_(start, end).isPresent();
    }

    /**
     * Yaw comes from the horizontal heading offset by −90°, and pitch is the negated climb angle.
     * Both are also copied into f_19859_ and f_19860_, so the stored previous rotation matches the
     * new one.
     */
    private void faceMovement() {
        Vec3 velocity = this.m_20184_();
        if (velocity.m_82556_() < 1.0E-4D) {
            return;
        }
        double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
        this.m_146922_((float) (Math.toDegrees(Math.atan2(velocity.f_82481_, velocity.f_82479_)) - 90.0D));
        this.m_146926_((float) -Math.toDegrees(Math.atan2(velocity.f_82480_, horizontal)));
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    /**
     * Places seven puffs along a widening cone behind the nozzle, which sits 0.92 behind the
     * centre. Taking the square root of a random value spreads them evenly over each disk. The
     * first three also emit denser particles, and every even index adds one more.
     */
    private void spawnTrail(Level level) {
        Vec3 motion = this.m_20184_();
        if (motion.m_82556_() < 0.02D) {
            return;
        }

        double speed = motion.m_82553_();
        Vec3 forward = motion.m_82541_();
        Vec3 exhaustDir = forward.m_82490_(-1.0D);
        Vec3 exhaustOrigin = this.m_20182_().m_82546_(forward.m_82490_(0.92D));
        // The side axes are built from world up, or from world X when the heading is nearly
        // vertical, so the cross product stays non-degenerate.
        Vec3 sideA = Math.abs(forward.f_82480_) < 0.92D
                ? forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_()
                : forward.m_82537_(new Vec3(1.0D, 0.0D, 0.0D)).m_82541_();
        Vec3 sideB = forward.m_82537_(sideA).m_82541_();

        for (int i = 0; i < 7; i++) {
            double plumeAge = i / 6.0D;
            double coneRadius = 0.05D + plumeAge * 0.42D;
            double distanceBehind = 0.12D + plumeAge * (1.1D + speed * 0.36D);
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            double radius = coneRadius * Math.sqrt(this.f_19796_.m_188500_());
            Vec3 coneOffset = sideA.m_82490_(Math.cos(angle) * radius).m_82549_(sideB.m_82490_(Math.sin(angle) * radius));
            Vec3 spawn = exhaustOrigin.m_82549_(exhaustDir.m_82490_(distanceBehind)).m_82549_(coneOffset);
            double thrust = 0.20D + speed * 0.18D + plumeAge * 0.16D;
            Vec3 plumeVelocity = exhaustDir.m_82490_(thrust)
                    .m_82549_(coneOffset.m_82490_(0.10D + plumeAge * 0.16D))
                    .m_82549_(new Vec3(
                            (this.f_19796_.m_188500_() - 0.5D) * 0.035D,
                            (this.f_19796_.m_188500_() - 0.5D) * 0.035D,
                            (this.f_19796_.m_188500_() - 0.5D) * 0.035D));

            if (i < 3) {
                level.m_7106_(ParticleTypes.f_123744_, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                        plumeVelocity.f_82479_ * 1.28D,
                        plumeVelocity.f_82480_ * 1.28D,
                        plumeVelocity.f_82481_ * 1.28D);
                level.m_7106_(ParticleTypes.f_175834_, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                        plumeVelocity.f_82479_ * 0.92D,
                        plumeVelocity.f_82480_ * 0.92D,
                        plumeVelocity.f_82481_ * 0.92D);
                level.m_7106_(ModParticles.GLINT.get(), spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                        plumeVelocity.f_82479_ * 0.22D,
                        plumeVelocity.f_82480_ * 0.22D,
                        plumeVelocity.f_82481_ * 0.22D);
            }

            level.m_7106_(ParticleTypes.f_123778_, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                    plumeVelocity.f_82479_ * 0.58D,
                    plumeVelocity.f_82480_ * 0.58D,
                    plumeVelocity.f_82481_ * 0.58D);
            if (i % 2 == 0) {
                level.m_7106_(ParticleTypes.f_123777_, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                        plumeVelocity.f_82479_ * 0.42D,
                        plumeVelocity.f_82480_ * 0.42D,
                        plumeVelocity.f_82481_ * 0.42D);
            }
        }
    }

    /**
     * Falls back to the current position when there is no target, so a coasting missile without a
     * target still detonates.
     */
    private void explode() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        Vec3 center = this.resolveTargetPos();
        if (center == null) {
            center = this.m_20182_();
        }
        this.explodeAtImpact(this.resolveImpactPoint(center));
    }

    private void explodeAtImpact(Vec3 desiredImpact) {
        this.explodeAt(this.resolveVisibleImpactPoint(desiredImpact));
    }

    /**
     * Detonates at the first hard obstacle on the line to the impact point when that obstacle
     * lies clearly short of the point; otherwise at the point itself.
     */
    private Vec3 resolveVisibleImpactPoint(Vec3 desiredImpact) {
        // Without a target or level, the missile bursts where it is.
        if (desiredImpact == null || this.m_9236_() == null) {
            return this.m_20182_();
        }
        Vec3 start = this.m_20182_();
        Vec3 hardImpact = this.findHardObstacleOnLine(start, desiredImpact, 3.0D);
        if (hardImpact != null && hardImpact.m_82557_(desiredImpact) > 3.0D * 3.0D) {
            return hardImpact;
        }
        return desiredImpact;
    }

    /**
     * Loads chunks within 18 blocks first so the surface query reads real terrain. The surface
     * lift then follows the same 3-block margin as resolveImpactPoint.
     */
    public static Vec3 resolveServerImpactPoint(ServerLevel level, Vec3 desiredImpact) {
        if (level == null || desiredImpact == null) {
            return desiredImpact;
        }

        prepareImpactArea(level, desiredImpact, 18.0D);
        int x = Mth.m_14107_(desiredImpact.f_82479_);
        int z = Mth.m_14107_(desiredImpact.f_82481_);
        double surfaceY = ServerChunkSafety.surfaceHeightOr(level, x, z, Mth.m_14107_(desiredImpact.f_82480_)) + 0.35D;
        if (surfaceY <= desiredImpact.f_82480_ + SURFACE_IMPACT_MARGIN) {
            return desiredImpact;
        }
        return new Vec3(desiredImpact.f_82479_, surfaceY, desiredImpact.f_82481_);
    }

    /**
     * Order matters. The missile is stopped and placed at the centre first. Special warheads
     * short-circuit next. The blast area is then held and loaded before particles, explosions and
     * terrain resyncs are scheduled, and the removal is flagged before the entity is removed.
     */
    private void explodeAt(Vec3 center) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        this.f_19854_ = center.f_82479_;
        this.f_19855_ = center.f_82480_;
        this.f_19856_ = center.f_82481_;
        this.f_19864_ = true;

        int tntEquivalent = TNT_EQUIVALENT[this.getTier() - 1];
        MissileBlastProfile.Profile blastProfile = MissileBlastProfile.forTier(this.getTier());
        if (this.m_9236_() instanceof ServerLevel serverLevel
                && this.warheadType != MissileWarheadType.STANDARD
                && this.warheadType != MissileWarheadType.BUNKER_BUSTER
                && detonateSpecialWarhead(serverLevel, center, this.getTier(), this.targetUUID, this.warheadType)) {
            this.markExpectedRemoval();
            this.m_142687_(RemovalReason.KILLED);
            return;
        }

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            double terrainRadius = Math.max(24.0D, blastProfile.destructionRadius() + 16.0D);
            // Damage-only blasts hold an 18-block area for 30; destructive ones hold the terrain
            // radius, at least 24, for 90.
            VirtualImpactChunkTracker.holdImpactArea(serverLevel, center,
                    this.damageOnlyWarhead ? 18.0D : terrainRadius, this.damageOnlyWarhead ? 30 : 90);
            prepareImpactArea(serverLevel, center, this.damageOnlyWarhead ? 18.0D : terrainRadius);
            ShockwaveParticleManager.schedule(serverLevel, center, this.getTier());
        }
        if (this.damageOnlyWarhead) {
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                // The guard is set up before the particle bursts run, so it covers the next
                // explosion in that radius for the 100 ticks given.
                DamageOnlyExplosionGuard.protectNextExplosion(serverLevel, center,
                        Math.max(24.0D, blastProfile.destructionRadius() + 20.0D), 100L);
            }
            detonateSafeTntCube(center, tntEquivalent);
            this.playDamageOnlyImpact(center);
        } else {
            spawnTntCube(center, tntEquivalent);
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                double terrainRadius = Math.max(24.0D, blastProfile.destructionRadius() + 16.0D);
                // Block breaking and terrain resyncs are queued at several delays, the last at
                // 240, so clients catch up with late changes.
                MissileBlockBreakOverride.schedule(serverLevel, center, blastProfile.destructionRadius(), 2);
                TerrainImpactSyncManager.schedule(serverLevel, center, terrainRadius, 12);
                TerrainImpactSyncManager.schedule(serverLevel, center, terrainRadius, 36);
                TerrainImpactSyncManager.schedule(serverLevel, center, terrainRadius, 120);
                TerrainImpactSyncManager.schedule(serverLevel, center, terrainRadius, 240);
            }
        }
        MissileShockwaveUtil.apply(this.m_9236_(), center, this.getTier(), this.targetUUID);
        this.markExpectedRemoval();
        this.m_142687_(RemovalReason.KILLED);
    }

    /**
     * Convenience overload for callers without a warhead type; it detonates as STANDARD.
     */
    public static void detonateVirtualPayload(ServerLevel level, Vec3 center, int tier, UUID directTargetId, boolean damageOnlyWarhead) {
        detonateVirtualPayload(level, center, tier, directTargetId, damageOnlyWarhead, MissileWarheadType.STANDARD);
    }

    /**
     * Static payload for missiles that are virtual or already gone. It mirrors explodeAt's
     * sequence without an entity, clamps the tier for the lookup, and ignores a null level or
     * centre.
     */
    public static void detonateVirtualPayload(ServerLevel level, Vec3 center, int tier, UUID directTargetId,
                                              boolean damageOnlyWarhead, MissileWarheadType warheadType) {
        if (level == null || center == null) {
            return;
        }
        MissileWarheadType safeWarheadType = warheadType == null ? MissileWarheadType.STANDARD : warheadType;
        if (safeWarheadType != MissileWarheadType.STANDARD
                && safeWarheadType != MissileWarheadType.BUNKER_BUSTER
                && detonateSpecialWarhead(level, center, tier, directTargetId, safeWarheadType)) {
            return;
        }
        MissileBlastProfile.Profile blastProfile = MissileBlastProfile.forTier(tier);
        double terrainRadius = Math.max(24.0D, blastProfile.destructionRadius() + 16.0D);
        VirtualImpactChunkTracker.holdImpactArea(level, center, damageOnlyWarhead ? 18.0D : terrainRadius,
                damageOnlyWarhead ? 30 : 90);
        prepareImpactArea(level, center, damageOnlyWarhead ? 18.0D : terrainRadius);
        ShockwaveParticleManager.schedule(level, center, tier);
        int tntEquivalent = TNT_EQUIVALENT[Mth.m_14045_(tier, 1, TNT_EQUIVALENT.length) - 1];
        if (damageOnlyWarhead) {
            DamageOnlyExplosionGuard.protectNextExplosion(level, center,
                    Math.max(24.0D, blastProfile.destructionRadius() + 20.0D), 100L);
            detonateSafeTntCube(level, center, tntEquivalent);
            playDamageOnlyImpact(level, center);
        } else {
            spawnTntCube(level, center, tntEquivalent);
            MissileBlockBreakOverride.schedule(level, center, blastProfile.destructionRadius(), 2);
            TerrainImpactSyncManager.schedule(level, center, terrainRadius, 12);
            TerrainImpactSyncManager.schedule(level, center, terrainRadius, 36);
            TerrainImpactSyncManager.schedule(level, center, terrainRadius, 120);
            TerrainImpactSyncManager.schedule(level, center, terrainRadius, 240);
        }
        MissileShockwaveUtil.apply(level, center, tier, directTargetId);
    }

    /**
     * Returns true when the warhead type has its own effect and that effect has run. Other types
     * return false, so callers go on to the standard blast.
     */
    private static boolean detonateSpecialWarhead(ServerLevel level, Vec3 center, int tier, UUID directTargetId,
                                                  MissileWarheadType warheadType) {
        switch (warheadType) {
            case HELLFIRE -> {
                detonateHellfire(level, center, directTargetId);
                return true;
            }
            case CLUSTER -> {
                // Bomblets are released 8 blocks above the impact point heading straight down, so
                // the cluster still scatters when this path fires at ground level.
                ClusterBombletManager.release(level, center.m_82520_(0.0D, 8.0D, 0.0D), new Vec3(0.0D, -1.0D, 0.0D), center, tier);
                return true;
            }
            case INCENDIARY -> {
                detonateIncendiary(level, center);
                return true;
            }
            case CHEMICAL_SMOKE -> {
                detonateChemicalSmoke(level, center);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Sets up the blocks-only guard for the 4-strength blast first, then applies 10 true damage to
     * the direct target if it is alive.
     */
    private static void detonateHellfire(ServerLevel level, Vec3 center, UUID directTargetId) {
        DamageOnlyExplosionGuard.protectNextExplosionBlocksOnly(level, center, 10.0D, 40L);
        level.m_255391_(null, center.f_82479_, center.f_82480_, center.f_82481_, 4.0F, false, Level.ExplosionInteraction.NONE);
        playDamageOnlyImpact(level, center);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11668_, SoundSource.BLOCKS, 3.4F, 0.62F);
        Entity directTarget = directTargetId == null ? null : level.m_8791_(directTargetId);
        if (directTarget instanceof LivingEntity living && living.m_6084_()) {
            applyTrueDamage(living, 10.0F);
        }
    }

    private static void detonateIncendiary(ServerLevel level, Vec3 center) {
        DamageOnlyExplosionGuard.protectNextExplosion(level, center, 22.0D, 60L);
        level.m_255391_(null, center.f_82479_, center.f_82480_, center.f_82481_, 3.0F, true, Level.ExplosionInteraction.NONE);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 220, 8.5D, 2.6D, 8.5D, 0.11D);
        level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.4D, center.f_82481_, 64, 6.5D, 1.4D, 6.5D, 0.14D);
        level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.6D, center.f_82481_, 90, 8.0D, 1.6D, 8.0D, 0.04D);

        BlockPos base = BlockPos.m_274446_(center);
        int fireRadius = 11;
        int fireRadiusSqr = fireRadius * fireRadius;
        // Goes through the circle of radius 11 around the impact, skipping 18% of columns at
        // random. In each column it lights fire in the lowest empty block from 2 below to 3 above
        // whose block below has a sturdy top face.
        for (int x = -fireRadius; x <= fireRadius; x++) {
            for (int z = -fireRadius; z <= fireRadius; z++) {
                if (x * x + z * z > fireRadiusSqr || level.f_46441_.m_188501_() < 0.18F) {
                    continue;
                }
                for (int y = -2; y <= 3; y++) {
                    BlockPos firePos = base.m_7918_(x, y, z);
                    BlockPos below = firePos.m_7495_();
                    if (level.m_46859_(firePos) && level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
                        level.m_7731_(firePos, Blocks.f_50083_.m_49966_(), 11);
                        break;
                    }
                }
            }
        }

        // Living entities in a 24 × 12 × 24 box around the impact, from 5 below to 7 above, are
        // set burning with m_20254_(18).
        AABB area = new AABB(
                center.f_82479_ - 12.0D, center.f_82480_ - 5.0D, center.f_82481_ - 12.0D,
                center.f_82479_ + 12.0D, center.f_82480_ + 7.0D, center.f_82481_ + 12.0D);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            living.m_20254_(18);
        }
    }

    private static void detonateChemicalSmoke(ServerLevel level, Vec3 center) {
        double sphereRadius = 15.0D;
        spawnChemicalSmokeSphere(level, center, sphereRadius);
        // The cloud manager keeps the area active for 600 ticks (20 × 30), while the sphere here
        // is a one-off burst of particles.
        ChemicalSmokeCloudManager.create(level, center, sphereRadius, 20 * 30);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11937_,
                SoundSource.BLOCKS, 2.1F, 0.55F);
    }

    private static void spawnChemicalSmokeSphere(ServerLevel level, Vec3 center, double radius) {
        int samples = 320;
        for (int i = 0; i < samples; i++) {
            double theta = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double u = level.f_46441_.m_188500_() * 2.0D - 1.0D;
            // u picks a uniform height on the sphere. Raising a random value to the 0.42 power
            // pushes most samples toward the outer shell instead of spreading them evenly through
            // the volume.
            double shellRadius = radius * Math.pow(level.f_46441_.m_188500_(), 0.42D);
            double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - u * u));
            double x = Math.cos(theta) * horizontal * shellRadius;
            double y = u * shellRadius;
            double z = Math.sin(theta) * horizontal * shellRadius;
            level.m_8767_(i % 3 == 0 ? ParticleTypes.f_123778_ : ParticleTypes.f_123762_,
                    center.f_82479_ + x, center.f_82480_ + y, center.f_82481_ + z,
                    1, 0.38D, 0.30D, 0.38D, 0.006D);
        }
        level.m_8767_(ParticleTypes.f_123778_,
                center.f_82479_, center.f_82480_, center.f_82481_,
                150, radius * 0.46D, radius * 0.38D, radius * 0.46D, 0.018D);
    }

    /**
     * Bypasses armour by cutting health directly. Absorption is used up first; a 0.01 hit sourced
     * from levelDamageSource marks the hit, with f_19802_ cleared before and after; death is
     * triggered once health reaches 0. Players with m_7500_ or m_5833_ true are skipped.
     */
    private static void applyTrueDamage(LivingEntity living, float amount) {
        if (living == null || amount <= 0.0F || !living.m_6084_()) {
            return;
        }
        if (living instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            return;
        }

        float absorption = living.m_6103_();
        float remaining = amount;
        if (absorption > 0.0F) {
            float absorbed = Math.min(absorption, remaining);
            living.m_7911_(absorption - absorbed);
            remaining -= absorbed;
        }
        if (remaining <= 0.0F) {
            return;
        }

        living.f_19802_ = 0;
        living.m_6469_(levelDamageSource(living), 0.01F);
        living.f_19802_ = 0;
        living.m_21153_(Math.max(0.0F, living.m_21223_() - remaining));
        if (living.m_21223_() <= 0.0F) {
            living.m_6667_(levelDamageSource(living));
        }
        living.f_19864_ = true;
    }

    private static DamageSource levelDamageSource(LivingEntity living) {
        return living.m_9236_().m_269111_().m_269425_();
    }

    private void playDamageOnlyImpact(Vec3 center) {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            serverLevel.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS, 3.2F, 0.82F);
        }
    }

    private static void playDamageOnlyImpact(ServerLevel level, Vec3 center) {
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS, 3.2F, 0.82F);
    }

    private void detonateSafeTntCube(Vec3 center, int count) {
        detonateSafeTntCube((ServerLevel) this.m_9236_(), center, count);
    }

    /**
     * Particle bursts only, with no explosion. The count is clamped to 1..18 bursts, and the
     * spread is cbrt(count) × 1.35 within 1.2..6.5; for example, 84 gives about 5.92.
     */
    private static void detonateSafeTntCube(ServerLevel level, Vec3 center, int count) {
        int bursts = Mth.m_14045_(count, 1, 18);
        double radius = Mth.m_14008_(Math.cbrt(count) * 1.35D, 1.2D, 6.5D);
        for (int i = 0; i < bursts; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double horizontal = Math.sqrt(level.f_46441_.m_188500_()) * radius;
            double x = Math.cos(angle) * horizontal;
            double y = (level.f_46441_.m_188500_() - 0.5D) * radius * 0.75D;
            double z = Math.sin(angle) * horizontal;
            level.m_8767_(ParticleTypes.f_123778_, center.f_82479_ + x, center.f_82480_ + y, center.f_82481_ + z, 4,
                    0.45D, 0.25D, 0.45D, 0.025D);
            if (i % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123744_, center.f_82479_ + x, center.f_82480_ + y, center.f_82481_ + z, 3,
                        0.25D, 0.16D, 0.25D, 0.02D);
            }
        }
    }

    private static void explodeTntCube(ServerLevel level, Vec3 center, int count) {
        int cubeSide = Mth.m_14165_(Math.cbrt(count));
        double spacing = 1.0D;
        double originX = center.f_82479_ - (cubeSide - 1) * spacing / 2.0D;
        double originY = center.f_82480_ - (cubeSide - 1) * spacing / 2.0D;
        double originZ = center.f_82481_ - (cubeSide - 1) * spacing / 2.0D;

        int detonated = 0;
        for (int y = 0; y < cubeSide && detonated < count; y++) {
            for (int x = 0; x < cubeSide && detonated < count; x++) {
                for (int z = 0; z < cubeSide && detonated < count; z++, detonated++) {
                    level.m_255391_(null, originX + x * spacing, originY + y * spacing, originZ + z * spacing,
                            4.0F, false, Level.ExplosionInteraction.TNT);
                }
            }
        }
    }

    private void spawnTntCube(Vec3 center, int count) {
        spawnTntCube((ServerLevel) this.m_9236_(), center, count);
    }

    /**
     * Fills a cube ceil(cbrt(count)) blocks wide, layer by layer, until count TNT are placed. For
     * example, 20 uses a 3-wide cube and leaves 7 slots empty, and 84 uses a 5-wide one. Each is
     * spawned with m_32085_(1), m_20242_(true) and no velocity.
     */
    private static void spawnTntCube(ServerLevel level, Vec3 center, int count) {
        int cubeSide = Mth.m_14165_(Math.cbrt(count));
        double spacing = 1.0D;
        double originX = center.f_82479_ - (cubeSide - 1) * spacing / 2.0D;
        double originY = center.f_82480_ - (cubeSide - 1) * spacing / 2.0D;
        double originZ = center.f_82481_ - (cubeSide - 1) * spacing / 2.0D;

        int spawned = 0;
        for (int y = 0; y < cubeSide && spawned < count; y++) {
            for (int x = 0; x < cubeSide && spawned < count; x++) {
                for (int z = 0; z < cubeSide && spawned < count; z++, spawned++) {
                    PrimedTnt tnt = new PrimedTnt(level, originX + x * spacing, originY + y * spacing, originZ + z * spacing, null);
                    tnt.m_32085_(1);
                    tnt.m_20242_(true);
                    tnt.m_20256_(Vec3.f_82478_);
                    level.m_7967_(tnt);
                }
            }
        }
    }

    /**
     * Loads any missing chunk overlapping the square of the given radius before the blast. For
     * example, x 100 with radius 24 covers chunk columns 4..7 (floor of 76/16 to floor of 124/16).
     */
    private static void prepareImpactArea(ServerLevel level, Vec3 center, double radius) {
        int minChunkX = Mth.m_14107_((center.f_82479_ - radius) / 16.0D);
        int maxChunkX = Mth.m_14107_((center.f_82479_ + radius) / 16.0D);
        int minChunkZ = Mth.m_14107_((center.f_82481_ - radius) / 16.0D);
        int maxChunkZ = Mth.m_14107_((center.f_82481_ + radius) / 16.0D);

        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                if (ServerChunkSafety.getLoadedChunk(level, chunkX << 4, chunkZ << 4) == null) {
                    level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
                }
            }
        }
    }

    /**
     * Samples the straight launch-to-target line about every 8 blocks (10..96 intervals, both ends
     * included). Unloaded columns report the running maximum as their fallback, so they cannot
     * lower the result.
     */
    private double scanObstacleHeight(Vec3 target) {
        if (this.m_9236_() == null) {
            return Math.max(this.launchPos.f_82480_, target.f_82480_);
        }

        int samples = Mth.m_14045_((int) (horizontalDistanceBetween(this.launchPos, target) / 8.0D), 10, 96);
        double maxY = Math.max(this.launchPos.f_82480_, target.f_82480_);
        for (int i = 0; i <= samples; i++) {
            double progress = i / (double) samples;
            int x = Mth.m_14107_(Mth.m_14139_(progress, launchPos.f_82479_, target.f_82479_));
            int z = Mth.m_14107_(Mth.m_14139_(progress, launchPos.f_82481_, target.f_82481_));
            maxY = Math.max(maxY, loadedSurfaceHeight(x, z, maxY));
        }
        return maxY;
    }

    /**
     * The server goes through ServerChunkSafety with the given fallback height. The client reads
     * the m_6924_ heightmap directly.
     */
    private double loadedSurfaceHeight(int x, int z, double fallbackY) {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            return ServerChunkSafety.surfaceHeightOr(serverLevel, x, z, Mth.m_14107_(fallbackY));
        }
        return this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * Rebuilds the forced chunk set and compares it with the previous one. Chunks that left the
     * window are unforced and new ones forced; loaded and ticking sets are equal, so shared chunks
     * stay as they are. An empty window releases everything.
     */
    private void updateChunkLoading() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        Vec3 resolvedTarget = this.resolveImpactPoint(this.resolveTargetPos());
        Set<ChunkPos> newChunks = this.shouldMaintainEmergencyChunkWindow(serverLevel, resolvedTarget)
                ? this.collectEmergencyChunks()
                : Set.of();
        ChunkPos newChunkPos = new ChunkPos(this.m_20183_());
        this.currentChunkPos = newChunkPos;

        Set<ChunkPos> allTouched = new HashSet<>(this.loadedChunks);
        allTouched.addAll(newChunks);
        for (ChunkPos chunk : allTouched) {
            boolean oldLoaded = this.loadedChunks.contains(chunk);
            boolean oldTicking = this.tickingChunks.contains(chunk);
            boolean newLoaded = newChunks.contains(chunk);
            boolean newTicking = newLoaded;

            if (oldLoaded && (!newLoaded || oldTicking != newTicking)) {
                unforceMissileChunk(serverLevel, chunk, oldTicking);
            }
            if (newLoaded && (!oldLoaded || oldTicking != newTicking)) {
                forceMissileChunk(serverLevel, chunk, newTicking);
            }
        }

        this.loadedChunks.clear();
        this.loadedChunks.addAll(newChunks);
        this.tickingChunks.clear();
        this.tickingChunks.addAll(newChunks);
    }

    /**
     * Keeps a window while the missile moves above the 0.04 threshold and any of these holds: no
     * target, more than 24 blocks left, chunks already held, stall rescue active, sky detonation
     * armed, a player watching, or a boundary ahead not ticking. Otherwise it keeps the window
     * only until the hold timer runs out.
     */
    private boolean shouldMaintainEmergencyChunkWindow(ServerLevel serverLevel, Vec3 resolvedTarget) {
        Vec3 velocity = this.m_20184_();
        if (velocity.m_82556_() < 0.04D) {
            return false;
        }
        if (resolvedTarget == null) {
            return true;
        }

        double remainingDistanceSqr = this.m_20182_().m_82557_(resolvedTarget);
        double approachChunkRadiusSqr = 24.0D * 24.0D;
        if (remainingDistanceSqr > approachChunkRadiusSqr || !this.loadedChunks.isEmpty()) {
            return true;
        }

        if (this.emergencyChunkForceTicks > 0) {
            this.playerChunkWindowTicks = Math.max(this.playerChunkWindowTicks, RESCUE_CHUNK_WINDOW_HOLD_TICKS);
            return true;
        }
        if (this.skyDetonationTarget != null) {
            return true;
        }

        if (this.hasWitnessPlayerAlongPath(serverLevel, velocity,
                PLAYER_VISIBILITY_HOLD_RADIUS, PLAYER_VISIBILITY_PATH_RADIUS, PLAYER_VISIBILITY_PATH_LOOKAHEAD)) {
            this.playerChunkWindowTicks = PLAYER_CHUNK_WINDOW_HOLD_TICKS;
            return true;
        }

        if (this.shouldRescueUpcomingChunkBoundary(serverLevel, resolvedTarget, velocity)) {
            this.playerChunkWindowTicks = Math.max(this.playerChunkWindowTicks, RESCUE_CHUNK_WINDOW_HOLD_TICKS);
            return true;
        }

        return this.playerChunkWindowTicks > 0;
    }

    /**
     * Beyond 105 blocks from the target, probes at 16, 32, 48 and 64 blocks ahead. It returns true
     * as soon as one lands in a chunk that is not entity-ticking.
     */
    private boolean shouldRescueUpcomingChunkBoundary(ServerLevel serverLevel, Vec3 resolvedTarget, Vec3 velocity) {
        if (resolvedTarget == null || velocity.m_82556_() < 0.16D) {
            return false;
        }

        double remainingDistance = this.m_20182_().m_82554_(resolvedTarget);
        double approachChunkRadius = Math.max(EMERGENCY_CHUNK_RESCUE_DISTANCE, 105.0D);
        if (remainingDistance <= approachChunkRadius) {
            return false;
        }

        Vec3 direction = velocity.m_82541_();
        int missingProbes = 0;
        for (double distance = EMERGENCY_CHUNK_RESCUE_STEP; distance <= EMERGENCY_CHUNK_RESCUE_DISTANCE; distance += EMERGENCY_CHUNK_RESCUE_STEP) {
            Vec3 probe = this.m_20182_().m_82549_(direction.m_82490_(distance));
            if (!ServerChunkSafety.isEntityTicking(serverLevel, BlockPos.m_274446_(probe))) {
                missingProbes++;
                if (missingProbes >= 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Collects the current chunk, the probes along the heading, and the chunks one and two
     * velocity steps ahead. At high speed, those last two can lie beyond the last probe.
     */
    private Set<ChunkPos> collectEmergencyChunks() {
        Set<ChunkPos> chunks = new HashSet<>();
        Vec3 velocity = this.m_20184_();
        Vec3 direction = velocity.m_82556_() < 0.0001D ? this.launchDirection : velocity.m_82541_();
        chunks.add(new ChunkPos(this.m_20183_()));

        int probes = computeDynamicChunkProbes(velocity);
        for (int i = 1; i <= probes; i++) {
            Vec3 probe = this.m_20182_().m_82549_(direction.m_82490_(EMERGENCY_CHUNK_RESCUE_STEP * i));
            chunks.add(new ChunkPos(BlockPos.m_274446_(probe)));
        }
        chunks.add(new ChunkPos(BlockPos.m_274446_(this.m_20182_().m_82549_(velocity))));
        chunks.add(new ChunkPos(BlockPos.m_274446_(this.m_20182_().m_82549_(velocity.m_82490_(2.0D)))));
        return chunks;
    }

    /**
     * Reach is 64 + 8 × speed blocks, with speed at least 0.882, plus 48 during stall rescue, in
     * 16-block probes kept within 4..20. For example, speed 1.64 gives about 77 blocks and 5
     * probes, or 8 probes with the rescue bonus.
     */
    private int computeDynamicChunkProbes(Vec3 velocity) {
        double speed = Math.max(TAKEOFF_SPEED, velocity.m_82553_());
        double lookAheadDistance = EMERGENCY_CHUNK_LOOKAHEAD_BASE + speed * EMERGENCY_CHUNK_LOOKAHEAD_SPEED_FACTOR;
        if (this.emergencyChunkForceTicks > 0) {
            lookAheadDistance += EMERGENCY_CHUNK_LOOKAHEAD_RESCUE_BONUS;
        }

        int dynamicProbes = Mth.m_14165_(lookAheadDistance / EMERGENCY_CHUNK_RESCUE_STEP);
        int baselineProbes = this.emergencyChunkForceTicks > 0 ? EMERGENCY_CHUNK_MAX_DYNAMIC_PROBES / 4 : EMERGENCY_CHUNK_RESCUE_PROBES;
        return Mth.m_14045_(Math.max(dynamicProbes, baselineProbes), EMERGENCY_CHUNK_MIN_DYNAMIC_PROBES, EMERGENCY_CHUNK_MAX_DYNAMIC_PROBES);
    }

    /**
     * Chunks are forced under the mod id with this entity as owner, so they belong to this missile
     * alone.
     */
    private void forceMissileChunk(ServerLevel serverLevel, ChunkPos chunk, boolean ticking) {
        ForgeChunkManager.forceChunk(serverLevel, "guidedmissiles", this, chunk.f_45578_, chunk.f_45579_, true, ticking);
    }

    /**
     * Releases both the ticking and non-ticking forms, so the chunk is freed whichever form it was
     * forced with.
     */
    private void unforceMissileChunk(ServerLevel serverLevel, ChunkPos chunk, boolean ticking) {
        ForgeChunkManager.forceChunk(serverLevel, "guidedmissiles", this, chunk.f_45578_, chunk.f_45579_, false, ticking);
        ForgeChunkManager.forceChunk(serverLevel, "guidedmissiles", this, chunk.f_45578_, chunk.f_45579_, false, !ticking);
    }

    private double horizontalDistanceTo(Vec3 target) {
        double dx = target.f_82479_ - this.m_20185_();
        double dz = target.f_82481_ - this.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private double horizontalDistanceBetween(Vec3 a, Vec3 b) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Fires the sabotage payload before releasing chunks, so the blast area is still held when it
     * fires. The target is then uncounted and the sets are cleared before the base removal.
     */
    @Override
    public void m_142687_(@NotNull RemovalReason reason) {
        if (this.shouldDetonateOnUnexpectedRemoval(reason)) {
            this.detonateAtSabotageTarget();
        }

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            for (ChunkPos chunk : this.loadedChunks) {
                unforceMissileChunk(serverLevel, chunk, this.tickingChunks.contains(chunk));
            }
        }
        this.unregisterTarget();
        this.loadedChunks.clear();
        this.tickingChunks.clear();
        super.m_142687_(reason);
    }

    /**
     * Only a server-side KILLED or DISCARDED removal that was not flagged and not already handled
     * counts, and only when a fallback target exists.
     */
    private boolean shouldDetonateOnUnexpectedRemoval(RemovalReason reason) {
        if (this.m_9236_().f_46443_ || this.expectedRemoval || this.handlingSabotageRemoval) {
            return false;
        }
        if (!(this.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        if (reason != RemovalReason.KILLED && reason != RemovalReason.DISCARDED) {
            return false;
        }
        return this.sabotageTargetForRemoval() != null;
    }

    private void detonateAtSabotageTarget() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        Vec3 target = this.sabotageTargetForRemoval();
        if (target == null) {
            return;
        }

        this.handlingSabotageRemoval = true;
        Vec3 impact = resolveServerImpactPoint(serverLevel, target);
        detonateVirtualPayload(serverLevel, impact, this.getTier(), this.targetUUID, this.damageOnlyWarhead, this.warheadType);
    }

    /**
     * Prefers the sky point, then the coordinate target, then the last seen entity position.
     */
    private Vec3 sabotageTargetForRemoval() {
        if (this.skyDetonationTarget != null) {
            return this.skyDetonationTarget;
        }
        if (this.targetPos != null) {
            return this.targetPos;
        }
        return this.sabotageImpactTargetPos;
    }

    /**
     * A missing tier reads as 0, which setTier raises to 1. Without a saved launch point, the
     * current position becomes the arc origin. The coordinate target also serves as the sabotage
     * fallback when none was saved, and an unknown phase name falls back to TAKEOFF.
     */
    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.setTier(tag.m_128451_("Tier"));
        this.life = tag.m_128451_("Life");
        this.damageOnlyWarhead = tag.m_128471_("DamageOnlyWarhead");
        this.warheadType = MissileWarheadType.byId(tag.m_128461_("WarheadType"));
        this.clusterReleased = tag.m_128471_("ClusterReleased");
        this.bunkerPenetrating = tag.m_128471_("BunkerPenetrating");
        if (tag.m_128441_("BunkerStartX")) {
            this.bunkerPenetrationStart = new Vec3(tag.m_128459_("BunkerStartX"), tag.m_128459_("BunkerStartY"), tag.m_128459_("BunkerStartZ"));
        }
        if (tag.m_128403_("TargetUUID")) {
            this.targetUUID = tag.m_128342_("TargetUUID");
        }
        if (tag.m_128441_("TargetX")) {
            this.targetPos = new Vec3(tag.m_128459_("TargetX"), tag.m_128459_("TargetY"), tag.m_128459_("TargetZ"));
        }
        if (tag.m_128441_("SabotageTargetX")) {
            this.sabotageImpactTargetPos = new Vec3(
                    tag.m_128459_("SabotageTargetX"),
                    tag.m_128459_("SabotageTargetY"),
                    tag.m_128459_("SabotageTargetZ")
            );
        } else if (this.targetPos != null) {
            this.sabotageImpactTargetPos = this.targetPos;
        }
        if (tag.m_128441_("SkyDetonationX")) {
            this.skyDetonationTarget = new Vec3(tag.m_128459_("SkyDetonationX"), tag.m_128459_("SkyDetonationY"), tag.m_128459_("SkyDetonationZ"));
            this.skyDetonationTicks = tag.m_128451_("SkyDetonationTicks");
        }
        if (tag.m_128441_("LaunchX")) {
            this.launchPos = new Vec3(tag.m_128459_("LaunchX"), tag.m_128459_("LaunchY"), tag.m_128459_("LaunchZ"));
        } else {
            this.launchPos = this.m_20182_();
        }
        if (tag.m_128441_("LaunchDirX")) {
            this.setLaunchDirection(new Vec3(tag.m_128459_("LaunchDirX"), tag.m_128459_("LaunchDirY"), tag.m_128459_("LaunchDirZ")));
        }
        if (tag.m_128441_("Phase")) {
            try {
                this.phase = FlightPhase.valueOf(tag.m_128461_("Phase"));
            } catch (IllegalArgumentException ignored) {
                this.phase = FlightPhase.TAKEOFF;
            }
        }
    }

    /**
     * Optional vectors are written only when set, and the matching reads test for the X key before
     * reading all three parts.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("Tier", this.getTier());
        tag.m_128405_("Life", this.life);
        tag.m_128379_("DamageOnlyWarhead", this.damageOnlyWarhead);
        tag.m_128359_("WarheadType", this.warheadType.id());
        tag.m_128379_("ClusterReleased", this.clusterReleased);
        tag.m_128379_("BunkerPenetrating", this.bunkerPenetrating);
        if (this.bunkerPenetrationStart != null) {
            tag.m_128347_("BunkerStartX", this.bunkerPenetrationStart.f_82479_);
            tag.m_128347_("BunkerStartY", this.bunkerPenetrationStart.f_82480_);
            tag.m_128347_("BunkerStartZ", this.bunkerPenetrationStart.f_82481_);
        }
        tag.m_128359_("Phase", this.phase.name());
        tag.m_128347_("LaunchX", this.launchPos.f_82479_);
        tag.m_128347_("LaunchY", this.launchPos.f_82480_);
        tag.m_128347_("LaunchZ", this.launchPos.f_82481_);
        tag.m_128347_("LaunchDirX", this.launchDirection.f_82479_);
        tag.m_128347_("LaunchDirY", this.launchDirection.f_82480_);
        tag.m_128347_("LaunchDirZ", this.launchDirection.f_82481_);
        if (this.targetUUID != null) {
            tag.m_128362_("TargetUUID", this.targetUUID);
        }
        if (this.targetPos != null) {
            tag.m_128347_("TargetX", this.targetPos.f_82479_);
            tag.m_128347_("TargetY", this.targetPos.f_82480_);
            tag.m_128347_("TargetZ", this.targetPos.f_82481_);
        }
        if (this.sabotageImpactTargetPos != null) {
            tag.m_128347_("SabotageTargetX", this.sabotageImpactTargetPos.f_82479_);
            tag.m_128347_("SabotageTargetY", this.sabotageImpactTargetPos.f_82480_);
            tag.m_128347_("SabotageTargetZ", this.sabotageImpactTargetPos.f_82481_);
        }
        if (this.skyDetonationTarget != null) {
            tag.m_128347_("SkyDetonationX", this.skyDetonationTarget.f_82479_);
            tag.m_128347_("SkyDetonationY", this.skyDetonationTarget.f_82480_);
            tag.m_128347_("SkyDetonationZ", this.skyDetonationTarget.f_82481_);
            tag.m_128405_("SkyDetonationTicks", this.skyDetonationTicks);
        }
    }

    /**
     * Uses NetworkHooks.getEntitySpawningPacket to build the spawn packet.
     */
    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * An aim point paired with whether it came from obstacle avoidance. The flag picks turn rates,
     * smoothing and pull-up clamping in the terminal paths.
     */
    private record GuidanceAim(Vec3 point, boolean avoidingObstacle) {
    }
}
