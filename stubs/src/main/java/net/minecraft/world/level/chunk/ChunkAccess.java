// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess, written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    private final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    /** getHeight(type, x, z): y of the top block of the column (x and z taken &15). */
    public abstract int m_5885_(Heightmap.Types type, int x, int z);

    /** getPos(). */
    public ChunkPos m_7697_() { return chunkPos; }

    /** getBlockEntity(pos) (nullable). */
    @Override
    public abstract BlockEntity m_7702_(BlockPos pos);

    /** getBlockState(pos). */
    @Override
    public abstract BlockState m_8055_(BlockPos pos);
}
