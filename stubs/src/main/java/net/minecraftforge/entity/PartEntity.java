// Stand-in for Forge's net.minecraftforge.entity.PartEntity, written from the mod's calls.
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }

    /** getParent(). */
    public T getParent() { return parent; }
}
