/*
 * Reads block and height data only through a lookup of the chunk already present at a position.
 * When that lookup returns null, each method falls back to null, a fixed default block state, or a
 * value supplied by the caller.
 */
package com.dorrevio.guidedmissiles.server;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ServerChunkSafety {
    private ServerChunkSafety() {
    }

    @Nullable
    public static LevelChunk getLoadedChunk(ServerLevel level, BlockPos pos) {
        return getLoadedChunk(level, pos.m_123341_(), pos.m_123343_());
    }

    @Nullable
    public static LevelChunk getLoadedChunk(ServerLevel level, int blockX, int blockZ) {
        // Block coordinates become chunk coordinates through SectionPos.m_123171_, so block 17 is
        // in chunk 1 and block -1 is in chunk -1.
        return level.m_7726_().m_7131_(SectionPos.m_123171_(blockX), SectionPos.m_123171_(blockZ));
    }

    public static boolean isLoaded(ServerLevel level, BlockPos pos) {
        return getLoadedChunk(level, pos) != null;
    }

    public static boolean isEntityTicking(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = getLoadedChunk(level, pos);
        if (chunk == null) {
            return false;
        }

        ChunkPos chunkPos = chunk.m_7697_();
        long packed = ChunkPos.m_45589_(chunkPos.f_45578_, chunkPos.f_45579_);
        // The result is true only when both the chunk, given as packed long coordinates, and the
        // position itself pass the level's checks.
        return level.m_143319_(packed) && level.m_143340_(pos);
    }

    @Nullable
    public static BlockEntity getBlockEntityIfLoaded(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = getLoadedChunk(level, pos);
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    public static BlockState getBlockStateIfLoaded(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = getLoadedChunk(level, pos);
        // Y outside the level's range (minimum inclusive, maximum exclusive) also gets the fixed
        // state, so chunk.m_8055_ is only reached for in-range Y.
        if (chunk == null || pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
            return Blocks.f_50016_.m_49966_();
        }
        return chunk.m_8055_(pos);
    }

    public static int surfaceHeightOr(ServerLevel level, int blockX, int blockZ, int fallbackY) {
        LevelChunk chunk = getLoadedChunk(level, blockX, blockZ);
        if (chunk == null) {
            return fallbackY;
        }

        // Masking with 15 gives the column within the chunk, also for negative coordinates: block
        // -1 gives 15 and block 17 gives 1.
        int localX = blockX & 15;
        int localZ = blockZ & 15;
        // The height comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so leaves do not count as
        // surface.
        return chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ);
    }

    public static int surfaceHeightOrEntityY(ServerLevel level, double entityY, int blockX, int blockZ) {
        // Math.floor rounds down before the cast, so an entityY of -0.5 gives -1, where a plain
        // cast would give 0.
        return surfaceHeightOr(level, blockX, blockZ, (int) Math.floor(entityY));
    }
}
