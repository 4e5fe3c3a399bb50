// Stand-in for Minecraft's net.minecraft.server.level.TicketType, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class TicketType<T> {
    /** FORCED. */
    public static final TicketType<ChunkPos> f_9445_ = new TicketType<>("forced");

    private final String name;

    private TicketType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
