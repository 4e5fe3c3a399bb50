/*
 * Keeps a static, server-wide list of lingering clouds that put two mob effects on living entities
 * inside a sphere. create stores a cloud and applies the effects at once. On each end-phase server
 * tick, every cloud ages and is dropped once its level can't be found or its age passes its
 * duration. Surviving clouds spawn particles through their sphere and reapply effects every tenth
 * tick. The list is cleared when the server stops.
 */
package com.dorrevio.guidedmissiles.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "guidedmissiles")
public final class ChemicalSmokeCloudManager {
    /**
     * Clouds from all dimensions share this list. Each cloud keeps only its dimension key, so its
     * level is looked up again every tick.
     */
    private static final List<Cloud> ACTIVE = new ArrayList<>();

    private ChemicalSmokeCloudManager() {
    }

    public static void create(ServerLevel level, Vec3 center, double radius, int durationTicks) {
        if (level == null || center == null) {
            return;
        }

        // Radius and duration have floors: radius 2.5 and 5 ticks are stored as 4.0 and 20, while
        // larger values pass unchanged.
        Cloud cloud = new Cloud(level.m_46472_(), center, Math.max(4.0D, radius), Math.max(20, durationTicks));
        ACTIVE.add(cloud);

        applyEffects(level, cloud);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        Iterator<Cloud> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Cloud cloud = iterator.next();
            ServerLevel level = server.m_129880_(cloud.dimension);
            // Age is incremented before the test, so a 20-tick cloud runs at ages 1 through 20,
            // with effects at 10 and 20, and is removed on the next tick. Removal goes through the
            // iterator so the loop survives the list change.
            if (level == null || ++cloud.age > cloud.durationTicks) {
                iterator.remove();
                continue;
            }

            spawnDispersedParticles(level, cloud);
            if (cloud.age % 10 == 0) {
                applyEffects(level, cloud);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
    }

    private static void spawnDispersedParticles(ServerLevel level, Cloud cloud) {
        int particles = 18 + level.f_46441_.m_188503_(16);
        for (int i = 0; i < particles; i++) {
            double theta = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double u = level.f_46441_.m_188500_() * 2.0D - 1.0D;
            double distance = cloud.radius * Math.pow(level.f_46441_.m_188500_(), 0.36D);
            // For u in [-1, 1], (cos θ·h, u, sin θ·h) has length 1, so scaling it by distance
            // lands inside the sphere. Math.max keeps rounding from passing a negative value to
            // sqrt. The 0.36 exponent pushes draws outward: a draw of 0.1 becomes about 0.44 of
            // the radius.
            double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - (u * u)));
            double x = Math.cos(theta) * horizontal * distance;
            double y = u * distance;
            double z = Math.sin(theta) * horizontal * distance;
            level.m_8767_(
                level.f_46441_.m_188503_(4) == 0 ? ParticleTypes.f_123778_ : ParticleTypes.f_123762_,
                cloud.center.f_82479_ + x,
                cloud.center.f_82480_ + y,
                cloud.center.f_82481_ + z,
                1,
                0.42D,
                0.34D,
                0.42D,
                0.004D
            );
        }
    }

    private static void applyEffects(ServerLevel level, Cloud cloud) {
        double radiusSqr = cloud.radius * cloud.radius;
        AABB area = new AABB(
            cloud.center.f_82479_ - cloud.radius,
            cloud.center.f_82480_ - cloud.radius,
            cloud.center.f_82481_ - cloud.radius,
            cloud.center.f_82479_ + cloud.radius,
            cloud.center.f_82480_ + cloud.radius,
            cloud.center.f_82481_ + cloud.radius
        );

        // The box is only a coarse filter; the sphere test on the position raised by half of
        // m_20206_() decides. With radius 4, radiusSqr is 16, so a point 3.5 off on two axes
        // (24.5) is skipped even though it lies inside the box.
        for (LivingEntity living : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            Vec3 bodyCenter = living.m_20182_().m_82520_(0.0D, living.m_20206_() * 0.5D, 0.0D);
            if (bodyCenter.m_82557_(cloud.center) > radiusSqr) {
                continue;
            }
            living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 140, 0));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1));
        }
    }

    private static final class Cloud {
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final double radius;
        private final int durationTicks;
        private int age;

        private Cloud(ResourceKey<Level> dimension, Vec3 center, double radius, int durationTicks) {
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.durationTicks = durationTicks;
        }
    }
}
