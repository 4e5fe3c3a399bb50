// Stand-in for Minecraft's net.minecraft.world.entity.item.PrimedTnt, written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private final LivingEntity owner;
    private int fuse = 80;

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        super(null, level);
        this.owner = owner;
        m_6034_(x, y, z);
    }

    /** setFuse(ticks). */
    public void m_32085_(int fuse) { this.fuse = fuse; }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}
}
