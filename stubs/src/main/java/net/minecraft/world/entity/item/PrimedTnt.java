// Stand-in for Minecraft's net.minecraft.world.entity.item.PrimedTnt, written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PrimedTnt extends Entity {
    /** Explosion power when the fuse runs out. */
    public static final float HOST_POWER = 4.0F;

    private LivingEntity owner;
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    /**
     * Starts motionless, unlike Minecraft's, which gives new primed TNT a small random upward
     * push.
     */
    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(standin.Mobs.TNT, level);
        this.owner = owner;
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
    }

    /** setFuse(ticks). */
    public void m_32085_(int fuse) { this.fuse = fuse; }

    public int hostFuse() { return fuse; }

    /** The igniter, or null. */
    public LivingEntity hostOwner() { return owner; }

    /** Falls (unless no gravity), counts the fuse down, and at 0 is removed and explodes with power 4. */
    @Override
    public void m_8119_() {
        hostBaseTick();
        Vec3 motion = m_20184_();
        if (!hostNoGravity()) motion = motion.m_82520_(0.0, -0.04, 0.0);
        m_20256_(motion);
        if (motion.m_82556_() > 0.0) m_6478_(MoverType.SELF, motion);
        Vec3 after = m_20184_().m_82490_(0.98);
        if (m_20096_()) after = new Vec3(after.f_82479_ * 0.7, after.f_82480_ * -0.5, after.f_82481_ * 0.7);
        m_20256_(after);
        fuse--;
        if (fuse <= 0) {
            m_146870_();
            Level level = m_9236_();
            if (level != null && !level.f_46443_) {
                level.m_255391_(this, m_20185_(), m_20186_() + m_20206_() * 0.0625, m_20189_(), HOST_POWER, false, Level.ExplosionInteraction.TNT);
            }
        }
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) { fuse = tag.m_128451_("Fuse"); }

    /**
     * Saved as an int here; Minecraft writes Fuse as a short.
     */
    @Override
    protected void m_7380_(CompoundTag tag) { tag.m_128405_("Fuse", fuse); }
}
