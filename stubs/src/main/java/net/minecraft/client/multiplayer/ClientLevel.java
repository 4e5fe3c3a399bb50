// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.Collections;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    /** entitiesForRendering(). */
    public Iterable<Entity> m_104735_() { return Collections.emptyList(); }

    /** putNonPlayerEntity(id, entity). */
    public void m_104627_(int id, Entity entity) {}

    /** removeEntity(id, reason). */
    public void m_171642_(int id, Entity.RemovalReason reason) {}

    /** getChunkSource(). */
    @Override
    public ClientChunkCache m_7726_() { return null; }
}
