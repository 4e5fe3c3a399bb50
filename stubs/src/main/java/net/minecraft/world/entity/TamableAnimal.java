// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Tameness here is just an owner being set; Minecraft keeps a separate tame flag.
 */
public abstract class TamableAnimal extends Mob implements OwnableEntity {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** getOwnerUUID() (nullable). */
    @Override
    public UUID m_21805_() { return owner; }

    /** isTame(). */
    public boolean m_21824_() { return owner != null; }

    /** Tames it for that owner (null: untamed). */
    public void hostSetOwner(UUID owner) { this.owner = owner; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
    }
}
