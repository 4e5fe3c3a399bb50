// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache, written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * Chunks of one level. Each chunk gets a ticket level from the players near it (31 within the view distance) and from
 * region tickets (33 - distance at the centre, +1 per chunk outward): 33 or less keeps it loaded, 32 ticks its block
 * entities, 31 its entities. Chunks nothing holds are unloaded at the end of the level's tick into an in-memory store.
 */
public class ServerChunkCache extends ChunkSource {
    private static final int LOADED = 33, BLOCK_TICKING = 32, ENTITY_TICKING = 31;

    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new LinkedHashMap<>();
    private final Map<Long, Stored> stored = new HashMap<>();
    private final Set<Ticket> tickets = new LinkedHashSet<>();
    private Map<Long, Integer> ticketLevels;

    private record Ticket(Object type, ChunkPos pos, int distance, Object value, boolean forceTicks) {}

    /** A chunk out of the level: its changed blocks, and its block entities and entities as NBT. */
    private static final class Stored {
        final Map<Integer, BlockState> blocks;
        final List<CompoundTag> blockEntities = new ArrayList<>();
        final List<CompoundTag> entities = new ArrayList<>();

        Stored(Map<Integer, BlockState> blocks) { this.blocks = blocks; }
    }

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** Forge addRegionTicket(type, pos, distance, value, forceTicks). */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        if (tickets.add(new Ticket(type, pos, distance, value, forceTicks))) ticketLevels = null;
    }

    /** Forge removeRegionTicket(type, pos, distance, value, forceTicks). */
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        if (tickets.remove(new Ticket(type, pos, distance, value, forceTicks))) ticketLevels = null;
    }

    /** Host: what ForgeChunkManager.forceChunk does: a distance-2 ticket per owner and ticking flag; true if that changed anything. */
    public boolean hostForceChunk(Object owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Ticket ticket = new Ticket("forge", new ChunkPos(chunkX, chunkZ), 2, owner, ticking);
        boolean changed = add ? tickets.add(ticket) : tickets.remove(ticket);
        if (changed) ticketLevels = null;
        return changed;
    }

    /** Host: the chunks ForgeChunkManager forces, as NBT, for the level's save. */
    public ListTag hostSaveForced() {
        ListTag out = new ListTag();
        for (Ticket t : tickets) {
            if (!"forge".equals(t.type())) continue;
            CompoundTag tag = ForgeChunkManager.hostSaveOwner(t.value());
            if (tag == null) continue;
            tag.m_128405_("X", t.pos().f_45578_);
            tag.m_128405_("Z", t.pos().f_45579_);
            tag.m_128379_("Ticking", t.forceTicks());
            out.add(tag);
        }
        return out;
    }

    /** Host: forces again the chunks hostSaveForced wrote. */
    public void hostLoadForced(ListTag forced) {
        for (Tag t : forced) {
            CompoundTag tag = (CompoundTag) t;
            hostForceChunk(ForgeChunkManager.hostLoadOwner(tag), tag.m_128451_("X"), tag.m_128451_("Z"), true, tag.m_128471_("Ticking"));
        }
    }

    /** Host: how many tickets (region tickets and forced chunks) are held. */
    public int hostTicketCount() { return tickets.size(); }

    /** getChunkNow(chunkX, chunkZ): loaded chunk or null. */
    public LevelChunk m_7131_(int chunkX, int chunkZ) { return loaded.get(ChunkPos.m_45589_(chunkX, chunkZ)); }

    /** getChunk(x, z, status, load): loads the chunk when asked to. */
    @Override
    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) { return hostChunk(chunkX, chunkZ, load); }

    /** Host: the loaded chunk, or (if load) the chunk loaded now; it stays only if something holds it at the end of the tick. */
    public LevelChunk hostChunk(int chunkX, int chunkZ, boolean load) {
        LevelChunk chunk = loaded.get(ChunkPos.m_45589_(chunkX, chunkZ));
        return chunk == null && load ? load(chunkX, chunkZ) : chunk;
    }

    /** Host: whether that chunk is loaded. */
    public boolean hostChunkLoaded(int chunkX, int chunkZ) { return loaded.containsKey(ChunkPos.m_45589_(chunkX, chunkZ)); }

    /** Host: the loaded chunks. */
    public List<LevelChunk> hostLoadedChunks() { return new ArrayList<>(loaded.values()); }

    /** Host: the ticket level of a chunk (larger than 33 when nothing holds it). */
    public int hostTicketLevel(int chunkX, int chunkZ) { return levels().getOrDefault(ChunkPos.m_45589_(chunkX, chunkZ), LOADED + 1); }

    /** Host: whether entities in that chunk tick (and are loaded). */
    public boolean hostEntityTicking(int chunkX, int chunkZ) {
        return loaded.containsKey(ChunkPos.m_45589_(chunkX, chunkZ)) && hostTicketLevel(chunkX, chunkZ) <= ENTITY_TICKING;
    }

    /** Host: the players moved or joined: work the ticket levels out again when next needed. */
    public void hostPlayersChanged() { ticketLevels = null; }

    private Map<Long, Integer> levels() {
        if (ticketLevels != null) return ticketLevels;
        Map<Long, Integer> levels = new HashMap<>();
        int view = level.m_7654_().m_6846_().m_11312_();
        for (ServerPlayer p : level.m_6907_()) {
            spread(levels, Mth.m_14107_(p.m_20185_()) >> 4, Mth.m_14107_(p.m_20189_()) >> 4, view, ENTITY_TICKING, 0);
        }
        for (Ticket t : tickets) spread(levels, t.pos().f_45578_, t.pos().f_45579_, t.distance(), LOADED - t.distance(), 1);
        return ticketLevels = levels;
    }

    private static void spread(Map<Long, Integer> levels, int cx, int cz, int radius, int centre, int perStep) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int lvl = centre + perStep * Math.max(Math.abs(dx), Math.abs(dz));
                levels.merge(ChunkPos.m_45589_(cx + dx, cz + dz), lvl, Math::min);
            }
        }
    }

    /** Host: the chunks whose block entities tick this tick. */
    public List<LevelChunk> hostBlockTickingChunks() {
        List<LevelChunk> ticking = new ArrayList<>();
        for (Map.Entry<Long, LevelChunk> e : loaded.entrySet()) {
            if (levels().getOrDefault(e.getKey(), LOADED + 1) <= BLOCK_TICKING) ticking.add(e.getValue());
        }
        return ticking;
    }

    /** Host: loads every chunk something holds. */
    public void hostLoadHeld() {
        ticketLevels = null;
        for (Map.Entry<Long, Integer> e : new ArrayList<>(levels().entrySet())) {
            if (e.getValue() <= LOADED && !loaded.containsKey(e.getKey())) {
                load(chunkX(e.getKey()), chunkZ(e.getKey()));
            }
        }
    }

    /** Host: unloads the chunks nothing holds, and stores entities standing in unloaded chunks. */
    public void hostUnloadUnheld() {
        ticketLevels = null;
        for (long key : new ArrayList<>(loaded.keySet())) {
            if (levels().getOrDefault(key, LOADED + 1) > LOADED) unload(key);
        }
        storeStrays();
    }

    /** Host: the server stops: every ticket dropped, every chunk unloaded. */
    public void hostUnloadAll() {
        tickets.clear();
        ticketLevels = null;
        for (long key : new ArrayList<>(loaded.keySet())) unload(key);
        storeStrays();
    }

    private static int chunkX(long key) { return (int) key; }

    private static int chunkZ(long key) { return (int) (key >>> 32); }

    private LevelChunk load(int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        Stored s = stored.remove(key);
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ), s == null ? new HashMap<>() : s.blocks);
        loaded.put(key, chunk);
        chunk.hostSetInLevel(true);
        if (s != null) {
            for (CompoundTag tag : s.blockEntities) {
                BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
                BlockEntity be = BlockEntity.hostLoad(pos, chunk.m_8055_(pos), tag);
                if (be != null) chunk.hostAddBlockEntity(be);
            }
            for (CompoundTag tag : s.entities) {
                Entity e = EntityType.hostLoad(tag, level);
                if (e != null) level.hostAddEntity(e);
            }
        }
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
        return chunk;
    }

    private void unload(long key) {
        LevelChunk chunk = loaded.get(key);
        if (chunk == null) return;
        Stored s = new Stored(chunk.hostChanged());
        List<BlockEntity> blockEntities = new ArrayList<>(chunk.hostBlockEntities());
        for (BlockEntity be : blockEntities) s.blockEntities.add(be.hostSaveFull());
        List<Entity> here = level.hostEntitiesIn(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        for (Entity e : here) s.entities.add(e.hostSave());
        chunk.hostSetInLevel(false);
        for (BlockEntity be : blockEntities) be.m_7651_();
        for (Entity e : here) level.hostDropEntity(e, Entity.RemovalReason.UNLOADED_TO_CHUNK);
        loaded.remove(key);
        Stored earlier = stored.put(key, s);
        if (earlier != null) s.entities.addAll(earlier.entities);
    }

    private void storeStrays() {
        for (Entity e : level.hostSavableEntities()) {
            int cx = Mth.m_14107_(e.m_20185_()) >> 4, cz = Mth.m_14107_(e.m_20189_()) >> 4;
            long key = ChunkPos.m_45589_(cx, cz);
            if (loaded.containsKey(key)) continue;
            stored.computeIfAbsent(key, k -> new Stored(new HashMap<>())).entities.add(e.hostSave());
            level.hostDropEntity(e, Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
    }

    /** Host: every chunk, loaded or stored, that differs from the flat ground or holds something, as NBT. */
    public ListTag hostSave() {
        Map<Long, List<CompoundTag>> entities = new HashMap<>();
        for (Entity e : level.hostSavableEntities()) {
            long key = ChunkPos.m_45589_(Mth.m_14107_(e.m_20185_()) >> 4, Mth.m_14107_(e.m_20189_()) >> 4);
            entities.computeIfAbsent(key, k -> new ArrayList<>()).add(e.hostSave());
        }
        ListTag out = new ListTag();
        for (Map.Entry<Long, LevelChunk> e : loaded.entrySet()) {
            List<CompoundTag> bes = new ArrayList<>();
            for (BlockEntity be : e.getValue().hostBlockEntities()) bes.add(be.hostSaveFull());
            addChunk(out, e.getKey(), e.getValue().hostChanged(), bes, entities.remove(e.getKey()));
        }
        for (Map.Entry<Long, Stored> e : stored.entrySet()) {
            List<CompoundTag> ents = new ArrayList<>(e.getValue().entities);
            List<CompoundTag> more = entities.remove(e.getKey());
            if (more != null) ents.addAll(more);
            addChunk(out, e.getKey(), e.getValue().blocks, e.getValue().blockEntities, ents);
        }
        for (Map.Entry<Long, List<CompoundTag>> e : entities.entrySet()) addChunk(out, e.getKey(), Map.of(), List.of(), e.getValue());
        return out;
    }

    private static void addChunk(ListTag out, long key, Map<Integer, BlockState> blocks, List<CompoundTag> blockEntities, List<CompoundTag> entities) {
        if (blocks.isEmpty() && blockEntities.isEmpty() && (entities == null || entities.isEmpty())) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", chunkX(key));
        tag.m_128405_("Z", chunkZ(key));
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        int[] packed = new int[blocks.size() * 2];
        int i = 0;
        for (Map.Entry<Integer, BlockState> b : blocks.entrySet()) {
            packed[i++] = b.getKey();
            packed[i++] = palette.computeIfAbsent(b.getValue(), s -> palette.size());
        }
        ListTag states = new ListTag();
        for (BlockState s : palette.keySet()) states.add(s.hostSave());
        tag.m_128365_("Palette", states);
        tag.m_128365_("Blocks", CompoundTag.hostValueTag(packed));
        tag.m_128365_("BlockEntities", list(blockEntities));
        tag.m_128365_("Entities", list(entities == null ? List.of() : entities));
        out.add(tag);
    }

    private static ListTag list(List<CompoundTag> tags) {
        ListTag list = new ListTag();
        for (CompoundTag t : tags) list.add(t.m_6426_());
        return list;
    }

    /** Host: puts saved chunks (from hostSave) into the store; they load when something needs them. */
    public void hostLoad(ListTag chunks) {
        for (Tag t : chunks) {
            CompoundTag tag = (CompoundTag) t;
            List<BlockState> palette = new ArrayList<>();
            for (Tag p : tag.m_128437_("Palette", 10)) {
                BlockState state = BlockState.hostLoad((CompoundTag) p);
                palette.add(state == null ? Blocks.f_50016_.m_49966_() : state);
            }
            Stored s = new Stored(new HashMap<>());
            Object packed = CompoundTag.hostValueOf(tag.hostGet("Blocks"));
            if (packed instanceof int[] ints) {
                for (int i = 0; i + 1 < ints.length; i += 2) s.blocks.put(ints[i], palette.get(ints[i + 1]));
            }
            for (Tag be : tag.m_128437_("BlockEntities", 10)) s.blockEntities.add((CompoundTag) be);
            for (Tag e : tag.m_128437_("Entities", 10)) s.entities.add((CompoundTag) e);
            stored.put(ChunkPos.m_45589_(tag.m_128451_("X"), tag.m_128451_("Z")), s);
        }
    }
}
