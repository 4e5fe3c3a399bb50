// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap, written from the mod's calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING_NO_LEAVES;

        /** Host: whether a block counts as the top of a column for this heightmap. */
        public boolean hostCounts(BlockState state) {
            if (this == WORLD_SURFACE) return !state.m_60795_();
            return (state.hostSolid() || !state.m_60819_().m_76178_()) && !state.m_204336_(BlockTags.f_13035_);
        }
    }
}
