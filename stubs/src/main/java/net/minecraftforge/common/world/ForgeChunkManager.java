// Stand-in for Forge's net.minecraftforge.common.world.ForgeChunkManager, written from the mod's calls.
package net.minecraftforge.common.world;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ForgeChunkManager {
    /** forceChunk(level, modId, owner UUID, chunkX, chunkZ, add, ticking). */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return false;
    }

    /** forceChunk(level, modId, owner block, chunkX, chunkZ, add, ticking). */
    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return false;
    }

    /** forceChunk(level, modId, owner entity, chunkX, chunkZ, add, ticking). */
    public static boolean forceChunk(ServerLevel level, String modId, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return false;
    }
}
