/*
 * Simulates cluster bomblets as plain server-side records. release resolves an aim and an impact
 * point, calls VirtualImpactChunkTracker.holdImpactArea there, spawns burst particles and queues
 * 60 bomblets, each with its own target, speed and fuse. Each end-phase server tick steers young
 * bomblets, applies gravity and drag, moves them and leaves trails. A bomblet explodes at its fuse
 * tick, on the block hit test, or near its target. The static list is cleared when the server
 * stops.
 */
package com.dorrevio.guidedmissiles.entity;

import com.dorrevio.guidedmissiles.server.VirtualImpactChunkTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "guidedmissiles")
public final class ClusterBombletManager {
    private static final int BOMBLET_COUNT = 60;
    private static final int MAX_LIFE = 120;
    private static final List<Bomblet> ACTIVE = new ArrayList<>();

    private ClusterBombletManager() {
    }

    public static void release(ServerLevel level, Vec3 center, Vec3 missileVelocity, Vec3 target, int tier) {
        if (level == null || center == null) {
            return;
        }

        // Fallbacks run in order: the missile velocity when its squared length exceeds 0.0001,
        // then the line toward a target more than 0.01 away, and otherwise straight down.
        Vec3 forward = (missileVelocity != null && missileVelocity.m_82556_() > 0.0001D)
            ? missileVelocity.m_82541_()
            : null;
        if (forward == null && target != null && target.m_82557_(center) > 1.0E-4D) {
            forward = target.m_82546_(center).m_82541_();
        }
        if (forward == null || forward.m_82556_() < 1.0E-4D) {
            forward = new Vec3(0.0D, -1.0D, 0.0D);
        }

        // With no usable target, the impact point is 128 units along forward.
        Vec3 impactCenter = (target != null && target.m_82557_(center) > 1.0E-4D)
            ? target
            : center.m_82549_(forward.m_82490_(128.0D));
        Vec3 aimForward = impactCenter.m_82546_(center);
        if (aimForward.m_82556_() < 1.0E-4D) {
            aimForward = forward;
        } else {
            aimForward = aimForward.m_82541_();
        }

        // The reference axis switches from up to X once the aim's y magnitude reaches 0.92, so a
        // near-vertical aim is never paired with an almost parallel axis. sideA and sideB then
        // span the ring around the aim.
        Vec3 sideA = Math.abs(aimForward.f_82480_) < 0.92D
            ? aimForward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_()
            : aimForward.m_82537_(new Vec3(1.0D, 0.0D, 0.0D)).m_82541_();
        Vec3 sideB = aimForward.m_82537_(sideA).m_82541_();

        // A velocity length of 5 gives 4.1, length 2 gives 1.64 and is raised to 2.8, and a null
        // velocity gives 3.2.
        double retainedSpeed = Mth.m_14008_(
            missileVelocity == null ? 3.2D : missileVelocity.m_82553_() * 0.82D,
            2.8D,
            7.4D
        );
        // Tier is held to 1 through 9. Tier 3 gives power 1.75 and spreadRadius 15.2, while tier 9
        // gives 2.35 and 29.6. The held area is never under 42 and reaches 47.6 at tier 9.
        int clampedTier = Mth.m_14045_(tier, 1, 9);
        float power = 1.45F + clampedTier * 0.10F;
        double spreadRadius = Mth.m_14008_(8.0D + clampedTier * 2.4D, 10.0D, 30.0D);
        long now = level.m_46467_();
        VirtualImpactChunkTracker.holdImpactArea(level, impactCenter, Math.max(42.0D, spreadRadius + 18.0D), 100);

        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, 90, 1.7D, 1.2D, 1.7D, 0.08D);

        for (int i = 0; i < BOMBLET_COUNT; i++) {
            // Angles are evenly spaced with a small random offset. The square root pulls ring
            // draws outward (0.25 becomes 0.5 of spreadRadius), and each target also shifts up to
            // 3.5 along the aim.
            double angle = (Math.PI * 2.0D * i) / BOMBLET_COUNT + level.f_46441_.m_188500_() * 0.18D;
            Vec3 radial = sideA.m_82490_(Math.cos(angle)).m_82549_(sideB.m_82490_(Math.sin(angle)));
            double ring = Math.sqrt(level.f_46441_.m_188500_()) * spreadRadius;
            Vec3 targetPoint = impactCenter
                .m_82549_(radial.m_82490_(ring))
                .m_82549_(aimForward.m_82490_((level.f_46441_.m_188500_() - 0.5D) * 7.0D));
            Vec3 spawn = center.m_82549_(radial.m_82490_(level.f_46441_.m_188500_() * 1.2D));
            Vec3 toTarget = targetPoint.m_82546_(spawn);
            Vec3 guidedDirection = toTarget.m_82556_() < 1.0E-4D ? aimForward : toTarget.m_82541_();
            Vec3 velocity = guidedDirection
                .m_82490_(retainedSpeed * (0.90D + level.f_46441_.m_188500_() * 0.24D))
                .m_82549_(radial.m_82490_(0.16D + level.f_46441_.m_188500_() * 0.18D));
            // Integer division staggers fuses by index: bomblet 0 starts at 34 ticks and bomblet
            // 59 at 63, each plus a random extra, counted from now as an absolute game time.
            int fuseTicks = 34 + (i / 2) + level.f_46441_.m_188503_(34);

            ACTIVE.add(new Bomblet(level.m_46472_(), spawn, velocity, targetPoint, now + fuseTicks, power));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        Iterator<Bomblet> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Bomblet bomblet = iterator.next();
            ServerLevel level = server.m_129880_(bomblet.dimension);
            // Life is incremented first, so a bomblet still present on its 121st tick is removed
            // without exploding.
            if (level == null || ++bomblet.life > MAX_LIFE) {
                iterator.remove();
                continue;
            }

            // Through life 70, velocity becomes 70% old plus 30% of a target-pointing velocity.
            // That velocity's speed is the old speed plus 0.035, bounded to [2.2, 7.8], so an old
            // speed of 4 aims for 4.035.
            if (bomblet.targetPoint != null && bomblet.life <= 70) {
                Vec3 toTarget = bomblet.targetPoint.m_82546_(bomblet.position);
                if (toTarget.m_82556_() > 1.0E-4D) {
                    double speed = Mth.m_14008_(bomblet.velocity.m_82553_() + 0.035D, 2.2D, 7.8D);
                    Vec3 desiredVelocity = toTarget.m_82541_().m_82490_(speed);
                    bomblet.velocity = bomblet.velocity.m_82490_(0.70D).m_82549_(desiredVelocity.m_82490_(0.30D));
                }
            }

            // Gravity and the 0.996 drag apply every tick, including while steering.
            bomblet.velocity = bomblet.velocity.m_82520_(0.0D, -0.018D, 0.0D).m_82490_(0.996D);
            bomblet.position = bomblet.position.m_82549_(bomblet.velocity);
            level.m_8767_(ParticleTypes.f_123810_, bomblet.position.f_82479_, bomblet.position.f_82480_, bomblet.position.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            if ((bomblet.life & 1) == 0) {
                level.m_8767_(ParticleTypes.f_123796_, bomblet.position.f_82479_, bomblet.position.f_82480_, bomblet.position.f_82481_, 1, 0.03D, 0.03D, 0.03D, 0.0D);
            }

            BlockPos blockPos = BlockPos.m_274446_(bomblet.position);
            boolean hitBlock = level.m_46805_(blockPos)
                && !level.m_8055_(blockPos).m_60812_(level, blockPos).m_83281_();
            // The squared distance is compared with 8, so coming within about 2.83 units counts as
            // arrival.
            boolean reachedTarget = bomblet.targetPoint != null
                && bomblet.position.m_82557_(bomblet.targetPoint) <= 8.0D;
            if (level.m_46467_() >= bomblet.detonateTick || hitBlock || reachedTarget) {
                level.m_255391_((Entity) null, bomblet.position.f_82479_, bomblet.position.f_82480_, bomblet.position.f_82481_, bomblet.power, false, Level.ExplosionInteraction.TNT);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
    }

    private static final class Bomblet {
        private final ResourceKey<Level> dimension;
        private final long detonateTick;
        private final float power;
        private final Vec3 targetPoint;
        private Vec3 position;
        private Vec3 velocity;
        private int life;

        private Bomblet(ResourceKey<Level> dimension, Vec3 position, Vec3 velocity, Vec3 targetPoint, long detonateTick, float power) {
            this.dimension = dimension;
            this.position = position;
            this.velocity = velocity;
            this.targetPoint = targetPoint;
            this.detonateTick = detonateTick;
            this.power = power;
        }
    }
}
