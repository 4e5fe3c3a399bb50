// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Mob implements OwnableEntity {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** getOwnerUUID() (nullable). */
    @Override
    public UUID m_21805_() { return null; }

    /** isTame(). */
    public boolean m_21824_() { return false; }
}
