// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel, written from the mod's calls.
package net.minecraft.server.level;

import standin.BlockUpdatePacket;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import standin.Nbt;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final int RECORD_LIMIT = 4096;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Host: particles the server sent (sendParticles), the most recent last (the oldest are dropped past 4096). */
    public final List<HostParticle> hostParticles = new ArrayList<>();
    /** Host: sounds played on the server (playSound), the most recent last (the oldest are dropped past 4096). */
    public final List<HostSound> hostSounds = new ArrayList<>();

    public record HostParticle(ParticleOptions type, double x, double y, double z, int count) {}

    public record HostSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {}

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(hostDir().resolve("data"));
    }

    /** Host: this level's folder in the world folder (named after the dimension). */
    public Path hostDir() { return server.hostWorldDir().resolve(m_46472_().m_135782_().m_135815_()); }

    private static <T> void record(List<T> list, T item) {
        list.add(item);
        if (list.size() > RECORD_LIMIT) list.subList(0, RECORD_LIMIT / 2).clear();
    }

    /** areEntitiesLoaded(chunkPos): the chunk is loaded. */
    public boolean m_143319_(long chunkPos) { return chunkSource.m_7131_((int) chunkPos, (int) (chunkPos >>> 32)) != null; }

    /** isPositionEntityTicking(pos). */
    public boolean m_143340_(BlockPos pos) { return chunkSource.hostEntityTicking(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** players(). */
    public List<ServerPlayer> m_6907_() { return players; }

    /** getServer(). */
    @Override
    public MinecraftServer m_7654_() { return server; }

    /** getChunkSource(). */
    @Override
    public ServerChunkCache m_7726_() { return chunkSource; }

    @Override
    public LevelChunk hostChunk(int chunkX, int chunkZ, boolean load) { return chunkSource.hostChunk(chunkX, chunkZ, load); }

    @Override
    public Iterable<Entity> hostEntities() { return new ArrayList<>(entities.values()); }

    /** getAllEntities(). */
    public Iterable<Entity> m_8583_() {
        List<Entity> all = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.m_213877_()) all.add(e);
        return all;
    }

    /** sendParticles(particle, x, y, z, count, dx, dy, dz, speed): recorded; answers how many players are within 32 blocks. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        record(hostParticles, new HostParticle(particle, x, y, z, count));
        int reached = 0;
        for (ServerPlayer p : players) if (p.m_20275_(x, y, z) <= 32.0 * 32.0) reached++;
        return reached;
    }

    /** playSound(except, x, y, z, sound, source, volume, pitch): a sound packet to each other player in hearing range. */
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        record(hostSounds, new HostSound(sound, source, x, y, z, volume, pitch));
        double range = volume > 1.0F ? 16.0 * volume : 16.0;
        Holder<SoundEvent> holder = BuiltInRegistries.f_256894_.m_263177_(sound);
        long seed = f_46441_.m_188505_();
        for (ServerPlayer p : new ArrayList<>(players)) {
            if (p == except || p.f_8906_ == null || p.m_20275_(x, y, z) > range * range) continue;
            p.f_8906_.m_9829_(new ClientboundSoundPacket(holder, source, x, y, z, volume, pitch, seed));
        }
    }

    /** sendBlockUpdated(pos, old, new, flags): the block entity's update packet to the players who see that chunk. */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        LevelChunk chunk = chunkSource.m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        BlockEntity be = chunk == null ? null : chunk.m_7702_(pos);
        Packet<?> packet = be == null ? null : be.m_58483_();
        int view = server.m_6846_().m_11312_();
        ChunkPos seen = VSGameUtilsKt.hostShipChunks(this).getOrDefault(new ChunkPos(pos), new ChunkPos(pos));
        for (ServerPlayer p : new ArrayList<>(players)) {
            int dx = (Mth.m_14107_(p.m_20185_()) >> 4) - seen.f_45578_;
            int dz = (Mth.m_14107_(p.m_20189_()) >> 4) - seen.f_45579_;
            if (p.f_8906_ == null || Math.max(Math.abs(dx), Math.abs(dz)) > view) continue;
            p.f_8906_.m_9829_(new BlockUpdatePacket(pos.m_7949_(), newState));
            if (packet != null) p.f_8906_.m_9829_(packet);
        }
    }

    /** getEntity(uuid) (nullable). */
    public Entity m_8791_(UUID uuid) {
        Entity e = entities.get(uuid);
        return e == null || e.m_213877_() ? null : e;
    }

    /** getDataStorage(). */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** addFreshEntity(entity): refused when its chunk is not loaded or its UUID is taken. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) return false;
        if (!chunkSource.hostChunkLoaded(Mth.m_14107_(entity.m_20185_()) >> 4, Mth.m_14107_(entity.m_20189_()) >> 4)) return false;
        return hostAddEntity(entity);
    }

    /** Host: puts an entity into the level (chunk loading, players); false if a live entity has its UUID. */
    public boolean hostAddEntity(Entity entity) {
        Entity existing = entities.get(entity.m_20148_());
        if (existing != null && existing != entity && !existing.m_213877_()) return false;
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    /** Host: takes an entity out of the level, removing it with that reason. */
    public void hostDropEntity(Entity entity, Entity.RemovalReason reason) {
        if (!entity.m_213877_()) entity.m_142687_(reason);
        if (entities.get(entity.m_20148_()) == entity) entities.remove(entity.m_20148_());
    }

    /** Host: the live entities (not players) standing in that chunk. */
    public List<Entity> hostEntitiesIn(int chunkX, int chunkZ) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : hostSavableEntities()) {
            if (Mth.m_14107_(e.m_20185_()) >> 4 == chunkX && Mth.m_14107_(e.m_20189_()) >> 4 == chunkZ) found.add(e);
        }
        return found;
    }

    /** Host: the live entities that are saved with their chunk (all but players). */
    public List<Entity> hostSavableEntities() {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values()) if (!(e instanceof ServerPlayer) && !e.m_213877_()) found.add(e);
        return found;
    }

    /** Host: a player enters this level; the chunks around it load at once. */
    public void hostAddPlayer(ServerPlayer player) {
        hostAddEntity(player);
        if (!players.contains(player)) players.add(player);
        chunkSource.hostLoadHeld();
    }

    /** Host: a player leaves this level. */
    public void hostRemovePlayer(ServerPlayer player, Entity.RemovalReason reason) {
        players.remove(player);
        hostDropEntity(player, reason);
        chunkSource.hostPlayersChanged();
    }

    /**
     * Host: one tick of this level: game time, chunks held by players and tickets loaded, entities in entity-ticking
     * chunks (and players) ticked, then block entities in ticking chunks, removed entities dropped, chunks nothing holds unloaded.
     */
    public void hostTick() {
        hostSetGameTime(m_46467_() + 1);
        chunkSource.hostLoadHeld();
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.m_213877_()) continue;
            if (e instanceof ServerPlayer || chunkSource.hostEntityTicking(Mth.m_14107_(e.m_20185_()) >> 4, Mth.m_14107_(e.m_20189_()) >> 4)) e.m_8119_();
        }
        for (LevelChunk chunk : chunkSource.hostBlockTickingChunks()) chunk.hostTickBlockEntities();
        entities.values().removeIf(e -> e.m_213877_() && !(e instanceof ServerPlayer));
        chunkSource.hostUnloadUnheld();
    }

    /** Host: writes this level (game time, chunks with their block entities and entities, forced chunks) and its saved data. */
    public void hostSave() {
        CompoundTag file = new CompoundTag();
        file.m_128356_("GameTime", m_46467_());
        file.m_128365_("Chunks", chunkSource.hostSave());
        file.m_128365_("ForcedChunks", chunkSource.hostSaveForced());
        Nbt.write(file, hostDir().resolve("level.dat"));
        dataStorage.hostSave();
    }

    /** Host: reads what hostSave wrote, if there is anything. */
    public void hostLoad() {
        CompoundTag file = Nbt.read(hostDir().resolve("level.dat"));
        if (file == null) return;
        hostSetGameTime(file.m_128454_("GameTime"));
        chunkSource.hostLoad(file.m_128437_("Chunks", 10));
        chunkSource.hostLoadForced(file.m_128437_("ForcedChunks", 10));
    }
}
