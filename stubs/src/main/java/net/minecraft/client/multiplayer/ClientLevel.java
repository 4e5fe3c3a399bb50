// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The client's view of a server level of the same dimension: blocks, block entities and heights are read through
 * to the server in the chunks the client has (air elsewhere); entities tracked by the player get client copies made
 * by their type, kept in step with the server's each tick.
 */
public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final ServerLevel server;
    private final ClientChunkCache chunkSource;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<Entity, Entity> copies = new IdentityHashMap<>();
    private final Map<Entity, double[]> previous = new IdentityHashMap<>();
    private final int viewDistance;

    public ClientLevel(Minecraft minecraft, ServerLevel server) {
        super(server.m_46472_(), true);
        this.minecraft = minecraft;
        this.server = server;
        this.viewDistance = server.m_7654_().m_6846_().m_11312_();
        this.chunkSource = new ClientChunkCache(this, server, viewDistance);
    }

    public ServerLevel hostServerLevel() { return server; }

    /** entitiesForRendering(). */
    public Iterable<Entity> m_104735_() { return new ArrayList<>(entitiesById.values()); }

    /** putNonPlayerEntity(id, entity). */
    public void m_104627_(int id, Entity entity) {
        m_171642_(id, Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        entitiesById.put(id, entity);
    }

    /** removeEntity(id, reason). */
    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = entitiesById.remove(id);
        if (entity == null) return;
        copies.values().remove(entity);
        previous.remove(entity);
        if (!entity.m_213877_()) entity.m_142687_(reason);
    }

    /** getChunkSource(). */
    @Override
    public ClientChunkCache m_7726_() { return chunkSource; }

    /** Host: the server's chunk, when the client has it (blocks, block entities and heights read through it). */
    @Override
    public LevelChunk hostChunk(int chunkX, int chunkZ, boolean load) { return chunkSource.m_7587_(chunkX, chunkZ, null, false); }

    /** Host: the client's entities (what entity queries on the client see). */
    @Override
    public Iterable<Entity> hostEntities() { return new ArrayList<>(entitiesById.values()); }

    @Override
    public MinecraftServer m_7654_() { return null; }

    @Override
    public long m_46467_() { return server.m_46467_(); }

    /** setBlock: the client changes no block of its own. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return false; }

    /** addFreshEntity: only the server adds entities. */
    @Override
    public boolean m_7967_(Entity entity) { return false; }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Adds every particle; vanilla goes through the level renderer, which drops some by
        // distance and by the particle setting.
        minecraft.hostParticleEngine().hostAdd(particle, x, y, z, dx, dy, dz);
    }

    /** playSound(except, ...): heard only when played by the local player itself (the server sends it to the others). */
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (except != null && except == minecraft.f_91074_) {
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.hostAt(sound, source, volume, pitch, f_46441_, x, y, z));
        }
    }

    /** Host: the client copy of a server entity, or null when the client does not track it. */
    public Entity hostCopyOf(Entity serverEntity) { return copies.get(serverEntity); }

    /** Host: adds the local player. */
    public void hostAddPlayer(LocalPlayer player) { entitiesById.put(player.m_19879_(), player); }

    /**
     * Host: what the server's packets bring before a client tick: chunks around the player, client copies of the
     * entities it tracks (new ones made, gone ones removed). Records every entity's position as its previous one.
     */
    public void hostSyncFromServer(LocalPlayer player) {
        int pcx = player.m_146902_().f_45578_;
        int pcz = player.m_146902_().f_45579_;
        chunkSource.hostTrack(pcx, pcz);
        Map<Entity, Boolean> tracked = new IdentityHashMap<>();
        for (Entity e : server.m_8583_()) {
            if (e.m_213877_() || e == player.hostServerPlayer()) continue;
            int cx = e.m_146902_().f_45578_;
            int cz = e.m_146902_().f_45579_;
            // Uses a square of viewDistance chunks; vanilla's tracking range also depends on each
            // entity's type.
            if (Math.abs(cx - pcx) <= viewDistance && Math.abs(cz - pcz) <= viewDistance) tracked.put(e, true);
        }
        for (Map.Entry<Entity, Entity> entry : new ArrayList<>(copies.entrySet())) {
            if (!tracked.containsKey(entry.getKey())) m_171642_(entry.getValue().m_19879_(), Entity.RemovalReason.DISCARDED);
        }
        for (Entity e : tracked.keySet()) {
            if (!copies.containsKey(e)) addCopy(e);
        }
        previous.clear();
        for (Entity e : entitiesById.values()) {
            previous.put(e, new double[] {e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_()});
        }
    }

    private void addCopy(Entity serverEntity) {
        Entity copy = serverEntity instanceof Player p ? new RemotePlayer(this, p.m_36316_()) : serverEntity.m_6095_().m_20615_(this);
        if (copy == null) return;
        copy.m_20234_(serverEntity.m_19879_());
        copy.m_20084_(serverEntity.m_20148_());
        copyState(serverEntity, copy);
        copy.f_19854_ = copy.m_20185_();
        copy.f_19855_ = copy.m_20186_();
        copy.f_19856_ = copy.m_20189_();
        copy.f_19859_ = copy.m_146908_();
        copy.f_19860_ = copy.m_146909_();
        Entity old = entitiesById.get(copy.m_19879_());
        if (old != null) m_171642_(old.m_19879_(), Entity.RemovalReason.DISCARDED);
        entitiesById.put(copy.m_19879_(), copy);
        copies.put(serverEntity, copy);
    }

    /** Host: ticks the client's non-living entities (living ones only follow the server). */
    public void hostTickEntities() {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            // Living entities are not ticked here; vanilla's client ticks every entity, living
            // ones included.
            if (e instanceof LivingEntity || e.m_213877_() || !entitiesById.containsValue(e)) continue;
            e.m_8119_();
        }
    }

    /** Host: puts every copy where its server entity is now; the previous position becomes the old one. */
    public void hostFinishSync() {
        for (Map.Entry<Entity, Entity> entry : copies.entrySet()) {
            Entity copy = entry.getValue();
            copyState(entry.getKey(), copy);
            double[] prev = previous.get(copy);
            if (prev != null) {
                copy.f_19854_ = prev[0];
                copy.f_19855_ = prev[1];
                copy.f_19856_ = prev[2];
                copy.f_19859_ = (float) prev[3];
                copy.f_19860_ = (float) prev[4];
            }
        }
    }

    private static void copyState(Entity from, Entity to) {
        // Positions are set outright; vanilla applies server moves through lerpTo, easing them
        // over ticks.
        to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        to.m_146922_(from.m_146908_());
        to.m_146926_(from.m_146909_());
        to.m_20256_(from.m_20184_());
        to.hostSetOnGround(from.m_20096_());
        to.m_20242_(from.hostNoGravity());
        to.m_20225_(from.hostSilent());
        to.hostSetFireTicks(from.hostFireTicks());
        to.hostSetSneaking(from.m_6144_());
        from.hostEntityData().hostCopyTo(to.hostEntityData());
        if (from instanceof LivingEntity a && to instanceof LivingEntity b) {
            b.m_21153_(a.m_21223_());
            b.m_7911_(a.m_6103_());
            b.f_20883_ = a.f_20883_;
            b.f_20885_ = a.f_20885_;
            b.f_20916_ = a.f_20916_;
            b.f_20919_ = a.f_20919_;
        }
    }
}
