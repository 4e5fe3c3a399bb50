// Stand-in for Forge's net.minecraftforge.event.level.BlockEvent, written from the mod's calls.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Event;

/**
 * Keeps the state but, unlike Forge's BlockEvent, has no getState().
 */
public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    /** getLevel(). */
    public LevelAccessor getLevel() { return level; }

    /** getPos(). */
    public BlockPos getPos() { return pos; }
}
