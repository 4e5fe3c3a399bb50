/*
 * Builds 16×16 ARGB colour maps of terrain, one pixel per block column. One path reads each column
 * through the level. The other reads only from the chunk that ServerChunkSafety returns and gives
 * null when none comes back. Both paths choose a surface block from the heightmaps and hand it to
 * terrainColor, which starts from the block's map colour and shades it by the height difference to
 * the column's east and south neighbours.
 */
package com.dorrevio.guidedmissiles;

import com.dorrevio.guidedmissiles.server.ServerChunkSafety;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class TerrainSnapshotUtil {
    public static final int CHUNK_SIZE = 16;

    private TerrainSnapshotUtil() {
    }

    public static int[] captureChunkColors(Level level, int chunkX, int chunkZ) {
        int[] colors = new int[CHUNK_SIZE * CHUNK_SIZE];
        // Shifting by 4 turns chunk coordinates into the block coordinates of the chunk corner:
        // chunk 2 starts at block 32, and chunk -1 at block -16.
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();

        for (int z = 0; z < CHUNK_SIZE; ++z) {
            for (int x = 0; x < CHUNK_SIZE; ++x) {
                // The index is z*16+x, so each row holds 16 columns running east and row z=1
                // starts at index 16.
                colors[z * CHUNK_SIZE + x] = sampleTerrainColor(level, baseX + x, baseZ + z, samplePos);
            }
        }

        return colors;
    }

    public static int[] captureLoadedChunkColors(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk chunk = ServerChunkSafety.getLoadedChunk(level, chunkX << 4, chunkZ << 4);
        if (chunk == null) {
            // The caller gets null instead of a colour array, so it must handle a missing map.
            return null;
        }

        int[] colors = new int[CHUNK_SIZE * CHUNK_SIZE];
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();

        for (int z = 0; z < CHUNK_SIZE; ++z) {
            for (int x = 0; x < CHUNK_SIZE; ++x) {
                colors[z * CHUNK_SIZE + x] = sampleLoadedTerrainColor(level, chunk, baseX + x, baseZ + z, samplePos);
            }
        }

        return colors;
    }

    public static int sampleTerrainColor(Level level, int x, int z, BlockPos.MutableBlockPos samplePos) {
        int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        // The heightmap value is the Y just above the column, so the sampled block is one below
        // it, never below level.m_141937_().
        int surfaceY = Math.max(level.m_141937_(), topY - 1);
        samplePos.m_122178_(x, surfaceY, z);
        BlockState state = level.m_8055_(samplePos);

        // When m_60795_ holds for the sampled state and the column rises above the floor, the
        // column is sampled again from MOTION_BLOCKING_NO_LEAVES.
        if (state.m_60795_() && topY > level.m_141937_()) {
            topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            surfaceY = Math.max(level.m_141937_(), topY - 1);
            samplePos.m_122178_(x, surfaceY, z);
            state = level.m_8055_(samplePos);
        }

        // These neighbour heights may fall in the next chunk; they are read through the level, not
        // from a cached chunk.
        int eastY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x + 1, z);
        int southY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z + 1);
        return terrainColor(level, state, topY, eastY, southY, samplePos);
    }

    private static int sampleLoadedTerrainColor(ServerLevel level, LevelChunk chunk, int x, int z, BlockPos.MutableBlockPos samplePos) {
        // The low four bits give the position within the chunk, and this also works for negative
        // coordinates: -1 & 15 = 15, -17 & 15 = 15.
        int localX = x & 15;
        int localZ = z & 15;
        int topY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, localX, localZ);
        int surfaceY = Math.max(level.m_141937_(), topY - 1);
        samplePos.m_122178_(x, surfaceY, z);
        BlockState state = chunk.m_8055_(samplePos);

        // Same retry as sampleTerrainColor, but it reads only from the given chunk.
        if (state.m_60795_() && topY > level.m_141937_()) {
            topY = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ);
            surfaceY = Math.max(level.m_141937_(), topY - 1);
            samplePos.m_122178_(x, surfaceY, z);
            state = chunk.m_8055_(samplePos);
        }

        // Neighbours outside this chunk fall back to the sample's own height
        int eastY = localX < 15 ? chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, localX + 1, localZ) : topY;
        int southY = localZ < 15 ? chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, localX, localZ + 1) : topY;
        return terrainColor(level, state, topY, eastY, southY, samplePos);
    }

    private static int terrainColor(Level level, BlockState state, int surfaceY, int eastY, int southY, BlockPos pos) {
        int base = state.m_284242_(level, pos).f_283871_;
        // A zero map colour, or a state for which m_60795_ holds, falls back to a fixed default so
        // the pixel is never left uncoloured.
        if (base == 0 || state.m_60795_()) {
            base = 0x1E2A33;
        }

        // These two block checks replace the map colour with fixed colours.
        if (state.m_60713_(Blocks.f_49990_)) {
            base = 0x235A7C;
        } else if (state.m_60713_(Blocks.f_49991_)) {
            base = 0xD56A18;
        }

        // Surface 70 with east 68 and south 70 gives a slope of 0.08, a brightness of about 1.10,
        // and a channel of 100 becomes about 110. Lower neighbours brighten the pixel, higher ones
        // darken it.
        float slope = (surfaceY - eastY) * 0.04F + (surfaceY - southY) * 0.03F;
        slope = Mth.m_14036_(slope, -0.2F, 0.24F);
        float brightness = 1.02F + slope;
        brightness = Mth.m_14036_(brightness, 0.6F, 1.35F);

        int r = Mth.m_14045_((int) (((base >> 16) & 0xFF) * brightness), 0, 255);
        int g = Mth.m_14045_((int) (((base >> 8) & 0xFF) * brightness), 0, 255);
        int b = Mth.m_14045_((int) ((base & 0xFF) * brightness), 0, 255);
        // The alpha byte is forced to 0xFF so every pixel is fully opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
