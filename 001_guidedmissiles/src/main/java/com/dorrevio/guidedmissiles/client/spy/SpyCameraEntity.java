/*
 * An entity built on a fixed vanilla entity type. The constructor sets one inherited flag to true,
 * two boolean overrides return fixed answers, both tag hooks do nothing, and the pose-based float
 * override always returns 0.
 */
package com.dorrevio.guidedmissiles.client.spy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class SpyCameraEntity extends Entity {

    /**
     * Callers pass only the level, because the entity type is fixed.
     */
    public SpyCameraEntity(Level level) {
        super(EntityType.f_20529_, level);
        this.f_19794_ = true;
    }

    @Override
    public boolean m_20145_() {
        return true;
    }

    @Override
    public boolean m_6000_(double x, double y, double z) {
        return false;
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    protected float m_6380_(Pose pose, EntityDimensions size) {
        return 0.0F;
    }
}
