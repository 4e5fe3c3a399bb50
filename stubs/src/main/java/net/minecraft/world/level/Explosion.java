// Stand-in for Minecraft's net.minecraft.world.level.Explosion, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * Explosion that posts ExplosionEvent.Start, collects the blocks and entities in reach, posts
 * Detonate with those live lists, then hurts and pushes entities, clears blocks and may set fire.
 */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final Level.ExplosionInteraction interaction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final List<Entity> hitEntities = new ArrayList<>();
    private boolean cancelled;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.interaction = interaction;
    }

    /** Forge getPosition(): the centre. */
    public Vec3 getPosition() { return new Vec3(x, y, z); }

    /** Host: the blocks the explosion breaks (the live list handlers of ExplosionEvent.Detonate saw). */
    public List<BlockPos> hostAffectedBlocks() { return toBlow; }

    /** Host: the entities the explosion hurts. */
    public List<Entity> hostAffectedEntities() { return hitEntities; }

    /** Host: whether ExplosionEvent.Start was cancelled (then nothing happened). */
    public boolean hostCancelled() { return cancelled; }

    /** Host: runs the explosion: Start event, gather blocks and entities, Detonate event, then hurt and break. */
    public void hostExplode() {
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(level, this))) {
            cancelled = true;
            return;
        }
        gatherBlocks();
        gatherEntities();
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hitEntities, toBlow));
        Vec3 centre = getPosition();
        double reach = radius * 2.0;
        for (Entity e : new ArrayList<>(hitEntities)) {
            Vec3 pos = e.m_20182_();
            double dist = pos.m_82554_(centre);
            double impact = 1.0 - dist / reach;
            if (impact <= 0) continue;
            // Damage here falls off linearly with distance and ignores blocks in the way, while
            // vanilla scales impact by how much of the entity the blast can reach and uses a
            // squared falloff.
            e.m_6469_(level.m_269111_().hostExplosion(source), (float) (impact * (radius * 7.0 + 1.0)));
            Vec3 push = pos.m_82546_(centre).m_82541_().m_82490_(impact);
            e.m_20256_(e.m_20184_().m_82549_(push));
        }
        if (interaction != Level.ExplosionInteraction.NONE) {
            for (BlockPos pos : new ArrayList<>(toBlow)) {
                // The blocks become air with no drops, unlike vanilla, which drops their loot.
                if (!level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        if (fire) {
            for (BlockPos pos : new ArrayList<>(toBlow)) {
                if (level.f_46441_.m_188503_(3) == 0 && level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7495_()).hostSolid()) {
                    level.m_7731_(pos, Blocks.f_50083_.m_49966_(), 3);
                }
            }
        }
    }

    /** Blocks within the radius whose resistance the blast, weakening with distance, overcomes. */
    private void gatherBlocks() {
        // A sphere of blocks is picked by a fixed strength test here, where vanilla casts rays
        // from the centre with random strength.
        int r = Mth.m_14165_(radius);
        int cx = Mth.m_14107_(x), cy = Mth.m_14107_(y), cz = Mth.m_14107_(z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = new BlockPos(cx + dx, cy + dy, cz + dz);
                    if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) continue;
                    double ex = pos.m_123341_() + 0.5 - x, ey = pos.m_123342_() + 0.5 - y, ez = pos.m_123343_() + 0.5 - z;
                    double dist = Math.sqrt(ex * ex + ey * ey + ez * ez);
                    if (dist > radius) continue;
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    double strength = radius * 1.3 * (1.0 - dist / radius);
                    if ((state.m_60734_().hostExplosionResistance() + 0.3) * 0.3 < strength) toBlow.add(pos);
                }
            }
        }
    }

    private void gatherEntities() {
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        Vec3 centre = getPosition();
        for (Entity e : level.m_6249_(source, box, e -> true)) {
            if (e.m_20182_().m_82554_(centre) <= reach) hitEntities.add(e);
        }
    }
}
