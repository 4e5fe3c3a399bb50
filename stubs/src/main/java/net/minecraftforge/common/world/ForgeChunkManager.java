// Stand-in for Forge's net.minecraftforge.common.world.ForgeChunkManager, written from the mod's calls.
package net.minecraftforge.common.world;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Forced chunks: a ticket per (mod, owner, ticking) on the level's chunk cache; true when the call changed something. */
public class ForgeChunkManager {
    private record Owner(String modId, String kind, Object owner) {}

    /** forceChunk(level, modId, owner UUID, chunkX, chunkZ, add, ticking). */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return level.m_7726_().hostForceChunk(new Owner(modId, "entity", owner), chunkX, chunkZ, add, ticking);
    }

    /** forceChunk(level, modId, owner block, chunkX, chunkZ, add, ticking). */
    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return level.m_7726_().hostForceChunk(new Owner(modId, "block", owner.m_7949_()), chunkX, chunkZ, add, ticking);
    }

    /** forceChunk(level, modId, owner entity, chunkX, chunkZ, add, ticking): owned by the entity's UUID. */
    public static boolean forceChunk(ServerLevel level, String modId, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return forceChunk(level, modId, owner.m_20148_(), chunkX, chunkZ, add, ticking);
    }
}
