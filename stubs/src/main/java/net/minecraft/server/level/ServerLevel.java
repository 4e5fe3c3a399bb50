// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel, written from the mod's calls.
package net.minecraft.server.level;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** areEntitiesLoaded(chunkPosLong). */
    public boolean m_143319_(long chunkPos) { return false; }

    /** isPositionEntityTicking(pos). */
    public boolean m_143340_(BlockPos pos) { return false; }

    /** players(). */
    public List<ServerPlayer> m_6907_() { return Collections.emptyList(); }

    /** getServer(). */
    @Override
    public MinecraftServer m_7654_() { return server; }

    /** getChunkSource(). */
    @Override
    public ServerChunkCache m_7726_() { return null; }

    /** getAllEntities(). */
    public Iterable<Entity> m_8583_() { return Collections.emptyList(); }

    /** sendParticles(particle, x, y, z, count, dx, dy, dz, speed): number of players reached. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** getEntity(uuid) (nullable). */
    public Entity m_8791_(UUID uuid) { return null; }

    /** getDataStorage(). */
    public DimensionDataStorage m_8895_() { return null; }
}
