// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    /** getOwnerUUID() (nullable). */
    UUID m_21805_();
}
