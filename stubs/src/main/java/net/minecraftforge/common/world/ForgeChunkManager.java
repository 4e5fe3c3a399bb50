// Stand-in for Forge's net.minecraftforge.common.world.ForgeChunkManager, written from the mod's calls.
package net.minecraftforge.common.world;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Forced chunks: a ticket per (mod, owner, ticking) on the level's chunk cache; true when the call changed something.
 * Like Forge's, they are kept with the level when it saves and forced again when it loads (the mod registers no
 * validation callback), until their owner unforces them.
 */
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

    /** Host: a ticket owner as NBT, for the level's save; null for a chunk the host itself holds (a ship's). */
    public static CompoundTag hostSaveOwner(Object owner) {
        if (!(owner instanceof Owner o)) return null;
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Mod", o.modId());
        tag.m_128359_("Kind", o.kind());
        if (o.owner() instanceof UUID id) tag.m_128362_("Owner", id);
        if (o.owner() instanceof BlockPos pos) {
            tag.m_128405_("OwnerX", pos.m_123341_());
            tag.m_128405_("OwnerY", pos.m_123342_());
            tag.m_128405_("OwnerZ", pos.m_123343_());
        }
        return tag;
    }

    /** Host: the ticket owner hostSaveOwner wrote. */
    public static Object hostLoadOwner(CompoundTag tag) {
        Object owner = "block".equals(tag.m_128461_("Kind"))
                ? new BlockPos(tag.m_128451_("OwnerX"), tag.m_128451_("OwnerY"), tag.m_128451_("OwnerZ"))
                : tag.m_128342_("Owner");
        return new Owner(tag.m_128461_("Mod"), tag.m_128461_("Kind"), owner);
    }
}
