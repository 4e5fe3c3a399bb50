/*
 * Schedules and draws an expanding ring of particles around a blast point on the server. The
 * schedule method takes a blast tier and works out the wave's final radius, band width and layer
 * count. It records these, with the level's current game time, in a static list that all
 * dimensions share. At the end of each level tick, onLevelTick grows each wave in that dimension
 * at a fixed speed and draws it through renderWave. A wave is dropped once its front passes its
 * radius plus its band width, and the list is emptied when the server stops.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.MissileBlastProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "guidedmissiles")
public final class ShockwaveParticleManager {
    /**
     * The front radius is the age in ticks times this value, so a wave that is 10 ticks old has
     * its front at 50 blocks.
     */
    private static final double VISUAL_SHOCKWAVE_SPEED_BLOCKS_PER_TICK = 5.0D;
    private static final double MIN_VISUAL_RADIUS = 48.0D;
    private static final double MAX_VISUAL_RADIUS = 420.0D;
    /**
     * This budget is shared among all rings and layers of one wave; renderWave divides it by
     * ringCount times layers to limit the points per ring.
     */
    private static final int MAX_POINTS_PER_TICK = 320;
    private static final DustParticleOptions FRONT_DUST = new DustParticleOptions(new Vector3f(0.92F, 0.97F, 1.0F), 1.65F);
    private static final DustParticleOptions TAIL_DUST = new DustParticleOptions(new Vector3f(0.78F, 0.88F, 1.0F), 1.25F);
    /**
     * Holds waves for every dimension at once; each entry stays until its own dimension ticks past
     * the wave's end.
     */
    private static final List<ActiveWave> ACTIVE_WAVES = new ArrayList<>();

    private ShockwaveParticleManager() {
    }

    public static void schedule(ServerLevel level, Vec3 center, int tier) {
        if (level == null || center == null) {
            return;
        }

        MissileBlastProfile.Profile profile = MissileBlastProfile.forTier(tier);
        // The lethal radius is first raised to at least MIN_VISUAL_RADIUS, then passed to m_14008_
        // with both visual-radius bounds.
        double maxRadius = Mth.m_14008_(Math.max(MIN_VISUAL_RADIUS, profile.lethalRadius()), MIN_VISUAL_RADIUS, MAX_VISUAL_RADIUS);
        // The band width starts at 6.5% of maxRadius, for example 6.5 for a radius of 100, with 6
        // and 24 as the other arguments.
        double bandWidth = Mth.m_14008_(maxRadius * 0.065D, 6.0D, 24.0D);
        int verticalLayers = tier >= 7 ? 4 : tier >= 4 ? 3 : 2;
        // The start tick is the current game time, so a wave drawn in the same tick has age 0 and
        // shows the core bloom.
        ACTIVE_WAVES.add(new ActiveWave(level.m_46472_(), center, level.m_46467_(), maxRadius, bandWidth, verticalLayers, tier));
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the END phase of server levels runs here, so each wave advances once per tick of
        // its own level.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || ACTIVE_WAVES.isEmpty()) {
            return;
        }

        long gameTime = level.m_46467_();
        Iterator<ActiveWave> iterator = ACTIVE_WAVES.iterator();
        while (iterator.hasNext()) {
            ActiveWave wave = iterator.next();
            // Waves from other dimensions are left for their own level's tick.
            if (!wave.dimension().equals(level.m_46472_())) {
                continue;
            }

            double ageTicks = gameTime - wave.startTick();
            if (ageTicks < 0.0D) {
                continue;
            }

            double frontRadius = ageTicks * VISUAL_SHOCKWAVE_SPEED_BLOCKS_PER_TICK;
            // For example, with maxRadius 100 and bandWidth 6.5 a wave is dropped at age 22, when
            // its front reaches 110 blocks.
            if (frontRadius > wave.maxRadius() + wave.bandWidth()) {
                iterator.remove();
                continue;
            }

            renderWave(level, wave, frontRadius, gameTime);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE_WAVES.clear();
    }

    private static void renderWave(ServerLevel level, ActiveWave wave, double frontRadius, long gameTime) {
        // Only age 0 gives a front under one block, so the first tick draws the central burst
        // instead of rings.
        if (frontRadius < 1.0D) {
            bloomCore(level, wave.center());
            return;
        }

        int ringCount = wave.tier() >= 7 ? 4 : 3;
        int layers = wave.verticalLayers();
        // This gives roughly one point per 11 blocks of circumference, which is 58 points at
        // radius 100. It is passed with 18 and a budget of 320 over ringCount times layers. Tier 7
        // and above has 16 combined layers and a budget of 20; tier 3 has 6 and a budget of 53.
        int pointsPerRing = Mth.m_14045_((int) Math.ceil((Math.PI * 2.0D * Math.max(8.0D, frontRadius)) / 11.0D), 18, Math.max(18, MAX_POINTS_PER_TICK / Math.max(1, ringCount * layers)));
        // Rotating start angle in radians, so the ring pattern shifts every tick
        double baseAngle = ((gameTime * 11L + wave.tier() * 37L) % 360L) * 0.017453292F;

        for (int ring = 0; ring < ringCount; ring++) {
            // The trailing rings sit behind the front by 0.40, 0.70 and 1.00 band widths for rings
            // 1 to 3.
            double trail = ring == 0 ? 0.0D : wave.bandWidth() * (0.30D * ring + 0.10D);
            double radius = frontRadius - trail;
            // Skips a ring that is still too close to the center early on, or more than two blocks
            // past maxRadius as the wave ends.
            if (radius <= 1.0D || radius > wave.maxRadius() + 2.0D) {
                continue;
            }

            // The outermost trailing ring uses a different particle type from the dust rings.
            ParticleOptions particle = ring == 0 ? FRONT_DUST : ring == ringCount - 1 ? ParticleTypes.f_123796_ : TAIL_DUST;
            double velocityScale = ring == 0 ? 0.075D : 0.035D;
            double verticalSpacing = ring == 0 ? 0.78D : 0.58D;

            for (int layer = 0; layer < layers; layer++) {
                double layerY = wave.center().f_82480_ + 0.20D + layer * verticalSpacing + ring * 0.10D;
                double layerAngleOffset = baseAngle + layer * 0.31D + ring * 0.19D;
                for (int i = 0; i < pointsPerRing; i++) {
                    double angle = layerAngleOffset + (Math.PI * 2.0D * i / pointsPerRing);
                    // The ripple moves each point's radius by up to 0.16 blocks and shifts with
                    // game time, so the ring wobbles from tick to tick.
                    double ripple = Math.sin(angle * 3.0D + gameTime * 0.35D + layer) * 0.16D;
                    double xDir = Math.cos(angle);
                    double zDir = Math.sin(angle);
                    double x = wave.center().f_82479_ + xDir * (radius + ripple);
                    double z = wave.center().f_82481_ + zDir * (radius + ripple);
                    double y = layerY + Math.sin(angle * 5.0D + gameTime * 0.22D) * 0.10D;
                    // Each point passes its own outward direction, scaled by velocityScale, in the
                    // offset arguments along with a count of 0.
                    level.m_8767_(particle, x, y, z, 0, xDir * velocityScale, 0.010D, zDir * velocityScale, 1.0D);
                }
            }
        }

        // A higher mist ring is added only for tier 5 and above, and only on even game ticks.
        if (wave.tier() >= 5 && (gameTime % 2L == 0L)) {
            renderHighMist(level, wave, frontRadius, baseAngle);
        }
    }

    private static void bloomCore(ServerLevel level, Vec3 center) {
        level.m_8767_(FRONT_DUST, center.f_82479_, center.f_82480_ + 0.50D, center.f_82481_, 18, 1.7D, 0.45D, 1.7D, 0.04D);
        level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_ + 0.30D, center.f_82481_, 12, 1.2D, 0.35D, 1.2D, 0.02D);
    }

    private static void renderHighMist(ServerLevel level, ActiveWave wave, double frontRadius, double baseAngle) {
        // The mist follows half a band width behind the front and about 2.5 blocks above the
        // center.
        double radius = frontRadius - wave.bandWidth() * 0.50D;
        if (radius <= 6.0D || radius > wave.maxRadius()) {
            return;
        }

        // This gives about one point per 5 blocks of radius, for example 20 at radius 100, with 10
        // and 46 as the other arguments.
        int points = Mth.m_14045_((int) (radius / 5.0D), 10, 46);
        for (int i = 0; i < points; i++) {
            double angle = baseAngle + (Math.PI * 2.0D * i / points);
            double xDir = Math.cos(angle);
            double zDir = Math.sin(angle);
            double x = wave.center().f_82479_ + xDir * radius;
            double z = wave.center().f_82481_ + zDir * radius;
            double y = wave.center().f_82480_ + 2.5D + Math.sin(angle * 2.0D) * 0.7D;
            level.m_8767_(ParticleTypes.f_123796_, x, y, z, 0, xDir * 0.030D, 0.008D, zDir * 0.030D, 1.0D);
        }
    }

    /**
     * One scheduled wave: the dimension key selects which level's ticks draw it, startTick and the
     * speed give its front radius, and maxRadius plus bandWidth marks its end.
     */
    private record ActiveWave(ResourceKey<Level> dimension, Vec3 center, long startTick, double maxRadius, double bandWidth, int verticalLayers, int tier) {
    }
}
