// Stand-in for Forge's net.minecraftforge.event.level.LevelEvent, written from the mod's calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public class LevelEvent extends Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) { this.level = level; }

    /** getLevel(). */
    public LevelAccessor getLevel() { return level; }
}
