// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerLevelAccess, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    /** create(level, pos). */
    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public Level hostLevel() { return level; }

            @Override
            public BlockPos hostPos() { return pos; }
        };
    }

    /** The level of the menu's block, or null when the menu has none. */
    Level hostLevel();

    /** The position of the menu's block, or null. */
    BlockPos hostPos();
}
