// Stand-in for Forge's net.minecraftforge.event.level.ExplosionEvent, written from the mod's calls.
package net.minecraftforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    /** getLevel(). */
    public Level getLevel() { return level; }

    /** getExplosion(). */
    public Explosion getExplosion() { return explosion; }

    @Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }

    /**
     * Unlike Forge, the blocks come from the given list rather than the explosion's own, and
     * getAffectedEntities() is absent.
     */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> affectedEntities;

        public Detonate(Level level, Explosion explosion, List<Entity> affectedEntities, List<BlockPos> affectedBlocks) {
            super(level, explosion);
            this.affectedBlocks = affectedBlocks;
            this.affectedEntities = affectedEntities;
        }

        /** getAffectedBlocks(): mutable. */
        public List<BlockPos> getAffectedBlocks() { return affectedBlocks; }
    }
}
