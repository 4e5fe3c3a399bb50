// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    /** Host: the build height, bottom (inclusive) and top (exclusive). */
    public static final int hostMinY = -64;
    public static final int hostMaxY = 320;
    private static final int GROUND_TOP = 63;

    private final Level level;
    private final Map<Integer, BlockState> changed;
    private final int[] columnTop = new int[256];
    private final int[][] heights = new int[Heightmap.Types.values().length][];
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<?>> tickers = new LinkedHashMap<>();
    private boolean inLevel;

    public LevelChunk(Level level, ChunkPos pos) { this(level, pos, new HashMap<>()); }

    /** Host: a chunk over the flat ground with these changed blocks (keys from hostIndex). */
    public LevelChunk(Level level, ChunkPos pos, Map<Integer, BlockState> changed) {
        super(pos);
        this.level = level;
        this.changed = changed;
        Arrays.fill(columnTop, hostMinY - 1);
        for (int key : changed.keySet()) {
            int y = (key >> 8) + hostMinY;
            if (y > columnTop[key & 255]) columnTop[key & 255] = y;
        }
    }

    /** Host: what the flat-world generator puts at height y. */
    public static BlockState hostGenerated(int y) {
        if (y == hostMinY) return Blocks.hostBedrock.m_49966_();
        if (y < hostMinY || y > GROUND_TOP) return Blocks.f_50016_.m_49966_();
        if (y < 60) return Blocks.hostStone.m_49966_();
        return y < GROUND_TOP ? Blocks.f_50493_.m_49966_() : Blocks.hostGrassBlock.m_49966_();
    }

    /** Host: the key of a position inside its chunk (x and z taken &15). */
    public static int hostIndex(int x, int y, int z) { return ((y - hostMinY) << 8) | ((x & 15) << 4) | (z & 15); }

    private BlockState stateAt(int key, int y) {
        BlockState state = changed.get(key);
        return state != null ? state : hostGenerated(y);
    }

    /** getBlockState(pos). */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (y < hostMinY || y >= hostMaxY) return Blocks.f_50016_.m_49966_();
        return stateAt(hostIndex(pos.m_123341_(), y, pos.m_123343_()), y);
    }

    /** getBlockEntity(pos) (nullable). */
    @Override
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** getHeight(type, x, z): y of the top block of the column (hostMinY - 1 when there is none). */
    @Override
    public int m_5885_(Heightmap.Types type, int x, int z) {
        int[] h = heights[type.ordinal()];
        if (h == null) {
            h = heights[type.ordinal()] = new int[256];
            for (int col = 0; col < 256; col++) h[col] = scan(type, col, Math.max(columnTop[col], GROUND_TOP));
        }
        return h[((x & 15) << 4) | (z & 15)];
    }

    private int scan(Heightmap.Types type, int col, int fromY) {
        for (int y = fromY; y >= hostMinY; y--) {
            if (type.hostCounts(stateAt(((y - hostMinY) << 8) | col, y))) return y;
        }
        return hostMinY - 1;
    }

    /** Host: the level this chunk belongs to. */
    public Level hostLevel() { return level; }

    /** Host: the blocks that differ from the generator, by hostIndex. */
    public Map<Integer, BlockState> hostChanged() { return changed; }

    /** Host: the block entities of this chunk. */
    public Collection<BlockEntity> hostBlockEntities() { return Collections.unmodifiableCollection(blockEntities.values()); }

    /** Host: marks the chunk as part of its level (block entities added from now on get onLoad). */
    public void hostSetInLevel(boolean inLevel) { this.inLevel = inLevel; }

    /**
     * Host: what setBlock does in the chunk. Returns the old state, or null when nothing changed.
     * The old block's onRemove runs (server side) with its block entity still there; block entities come and go with their block.
     */
    public BlockState hostSetBlockState(BlockPos pos, BlockState state, boolean moving) {
        int y = pos.m_123342_();
        if (y < hostMinY || y >= hostMaxY) return null;
        BlockPos at = pos.m_7949_();
        int key = hostIndex(at.m_123341_(), y, at.m_123343_());
        BlockState old = stateAt(key, y);
        if (old.equals(state)) return null;
        if (state.equals(hostGenerated(y))) changed.remove(key); else changed.put(key, state);
        int col = key & 255;
        if (y > columnTop[col]) columnTop[col] = y;
        for (Heightmap.Types type : Heightmap.Types.values()) {
            int[] h = heights[type.ordinal()];
            if (h == null) continue;
            if (type.hostCounts(state)) {
                if (y > h[col]) h[col] = y;
            } else if (y == h[col]) {
                h[col] = scan(type, col, y - 1);
            }
        }
        if (!level.f_46443_) old.m_60734_().m_6810_(old, level, at, state, moving);
        Block block = state.m_60734_();
        BlockEntity be = blockEntities.get(at);
        if (be != null && (!(block instanceof EntityBlock) || !old.m_60713_(block))) {
            hostRemoveBlockEntity(at);
            be = null;
        }
        if (block instanceof EntityBlock entityBlock && m_8055_(at).equals(state)) {
            if (be != null) {
                be.hostSetBlockState(state);
                updateTicker(be);
            } else {
                BlockEntity created = entityBlock.m_142194_(at, state);
                if (created != null) hostAddBlockEntity(created);
            }
        }
        return old;
    }

    /** Host: puts a block entity into the chunk (replacing one at its position): level set, ticker fetched, onLoad if the chunk is in its level. */
    public void hostAddBlockEntity(BlockEntity be) {
        BlockPos at = be.m_58899_();
        BlockEntity previous = blockEntities.put(at, be);
        if (previous != null && previous != be) previous.m_7651_();
        be.m_142339_(level);
        updateTicker(be);
        if (inLevel) be.onLoad();
    }

    /** Host: takes the block entity at pos out of the chunk and marks it removed. */
    public void hostRemoveBlockEntity(BlockPos pos) {
        tickers.remove(pos);
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }

    private void updateTicker(BlockEntity be) {
        BlockPos at = be.m_58899_();
        BlockState state = m_8055_(at);
        BlockEntityTicker<?> ticker = state.m_60734_() instanceof EntityBlock eb ? eb.m_142354_(level, state, be.hostType()) : null;
        if (ticker == null) tickers.remove(at); else tickers.put(at, ticker);
    }

    /** Host: runs the tickers of this chunk's block entities once. */
    @SuppressWarnings("unchecked")
    public void hostTickBlockEntities() {
        for (Map.Entry<BlockPos, BlockEntityTicker<?>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be == null || be.m_58901_() || tickers.get(e.getKey()) != e.getValue()) continue;
            ((BlockEntityTicker<BlockEntity>) e.getValue()).tick(level, e.getKey(), m_8055_(e.getKey()), be);
        }
    }
}
