// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    /** getBlockEntity(pos) (nullable). */
    BlockEntity m_7702_(BlockPos pos);

    /** getBlockState(pos). */
    BlockState m_8055_(BlockPos pos);
}
