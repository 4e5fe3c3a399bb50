// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerLevelAccess, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    /** create(level, pos). */
    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {};
    }
}
