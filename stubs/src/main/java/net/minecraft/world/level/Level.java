// Stand-in for Minecraft's net.minecraft.world.level.Level, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    /** Host: the keys of the three dimensions the server makes. */
    public static final ResourceKey<Level> hostOverworld = dimensionKey("overworld");
    public static final ResourceKey<Level> hostNether = dimensionKey("the_nether");
    public static final ResourceKey<Level> hostEnd = dimensionKey("the_end");

    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private long gameTime;

    /** random. */
    public final RandomSource f_46441_ = RandomSource.hostCreate();
    /** isClientSide. */
    public final boolean f_46443_;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return new ResourceKey<>(new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", path));
    }

    /** Host: the chunk at these chunk coordinates, loaded first if load is set and the level loads chunks; else null. */
    public LevelChunk hostChunk(int chunkX, int chunkZ, boolean load) { return null; }

    /** Host: the entities of this level, as entity queries see them. */
    public Iterable<Entity> hostEntities() { return Collections.emptyList(); }

    /** Host: sets the game time (the server advances it each tick, a client mirrors it). */
    public void hostSetGameTime(long time) { this.gameTime = time; }

    /** Host: takes the block entity at pos out of the level (vanilla removeBlockEntity). */
    public void hostRemoveBlockEntity(BlockPos pos) {
        LevelChunk chunk = hostChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4, false);
        if (chunk != null) chunk.hostRemoveBlockEntity(pos);
    }

    /** Host: the strongest (weak) redstone signal the block at pos gets from its six neighbours. */
    public int hostSignalAt(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_());
            BlockState state = m_8055_(n);
            best = Math.max(best, state.m_60734_().m_6378_(state, this, n, d));
        }
        return best;
    }

    /** getMinBuildHeight(). */
    public int m_141937_() { return LevelChunk.hostMinY; }

    /** getMaxBuildHeight(). */
    public int m_151558_() { return LevelChunk.hostMaxY; }

    private boolean outsideBuildHeight(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }

    /** explode(source, x, y, z, radius, fire, interaction): runs the explosion on the server side. */
    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, interaction);
        if (!f_46443_) explosion.hostExplode();
        return explosion;
    }

    /** damageSources(). */
    public DamageSources m_269111_() { return damageSources; }

    /** getGameTime(). */
    public long m_46467_() { return gameTime; }

    /** dimension(). */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** updateNeighborsAt(pos, block): no block of the stand-in reacts to its neighbours, so nothing to tell. */
    public void m_46672_(BlockPos pos, Block block) {}

    /** hasChunkAt(pos). */
    public boolean m_46805_(BlockPos pos) { return hostChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4, false) != null; }

    /** isEmptyBlock(pos). */
    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    /** getLightEngine(). */
    public LevelLightEngine m_5518_() { return lightEngine; }

    /** isClientSide(). */
    public boolean m_5776_() { return f_46443_; }

    /** getEntities(except, box, predicate). */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : hostEntities()) {
            if (e != except && !e.m_213877_() && intersects(e.m_20191_(), box) && (predicate == null || predicate.test(e))) found.add(e);
        }
        return found;
    }

    /** playSound(except, x, y, z, sound, source, volume, pitch): heard through the server's packets, nothing here. */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** getEntitiesOfClass(class, box, predicate). */
    public <T extends Entity> List<T> m_6443_(Class<T> entityClass, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity e : hostEntities()) {
            if (!entityClass.isInstance(e) || e.m_213877_() || !intersects(e.m_20191_(), box)) continue;
            T t = entityClass.cast(e);
            if (predicate == null || predicate.test(t)) found.add(t);
        }
        return found;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.f_82288_ < b.f_82291_ && a.f_82291_ > b.f_82288_ && a.f_82289_ < b.f_82292_ && a.f_82292_ > b.f_82289_
                && a.f_82290_ < b.f_82293_ && a.f_82293_ > b.f_82290_;
    }

    /** getHeight(type, x, z): first free y above the column's top block; the bottom of the world if the chunk is not loaded. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = hostChunk(x >> 4, z >> 4, false);
        return chunk == null ? m_141937_() : chunk.m_5885_(type, x, z) + 1;
    }

    /** addParticle(particle, x, y, z, dx, dy, dz): client particles only. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /** sendBlockUpdated(pos, oldState, newState, flags). */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** getBlockEntity(pos) (nullable). */
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (outsideBuildHeight(pos)) return null;
        LevelChunk chunk = hostChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true);
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    /** getBlockState(pos). */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = outsideBuildHeight(pos) ? null : hostChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true);
        return chunk == null ? net.minecraft.world.level.block.Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    /** setBlock(pos, state, flags): flag 1 tells the neighbours, flag 2 sends the change to clients, 64 = moved by a piston. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (outsideBuildHeight(pos)) return false;
        LevelChunk chunk = hostChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true);
        if (chunk == null) return false;
        BlockState old = chunk.hostSetBlockState(pos, state, (flags & 64) != 0);
        if (old == null) return false;
        if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
        if ((flags & 1) != 0) m_46672_(pos, old.m_60734_());
        return true;
    }

    /** addFreshEntity(entity). */
    public boolean m_7967_(Entity entity) { return false; }

    /** getRandom(). */
    public RandomSource m_213780_() { return f_46441_; }

    /** getServer(): null except on a ServerLevel. */
    public MinecraftServer m_7654_() { return null; }

    /** getEntity(networkId) (nullable). */
    public Entity m_6815_(int id) {
        for (Entity e : hostEntities()) {
            if (e.m_19879_() == id && !e.m_213877_()) return e;
        }
        return null;
    }

    /** clip(context): the first block with a collision shape along the ray, or a MISS at the ray's end. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.hostFrom();
        Vec3 to = context.hostTo();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        double deltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double deltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
        double maxX = dx == 0 ? Double.POSITIVE_INFINITY : (dx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x) * deltaX;
        double maxY = dy == 0 ? Double.POSITIVE_INFINITY : (dy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y) * deltaY;
        double maxZ = dz == 0 ? Double.POSITIVE_INFINITY : (dz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z) * deltaZ;
        Direction face = null;
        double t = 0.0;
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            if (!state.m_60812_(this, pos).m_83281_()) {
                Vec3 at = new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
                if (face == null) face = facing(-dx, -dy, -dz);
                return new BlockHitResult(at, face, pos, t == 0.0);
            }
            if (maxX < maxY && maxX < maxZ) {
                t = maxX;
                x += stepX;
                maxX += deltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (maxY < maxZ) {
                t = maxY;
                y += stepY;
                maxY += deltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = maxZ;
                z += stepZ;
                maxZ += deltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.hostMiss(to, face == null ? Direction.UP : face, BlockPos.m_274446_(to));
    }

    private static Direction facing(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ay >= ax && ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** getChunkSource(). */
    public ChunkSource m_7726_() { return null; }

    public enum ExplosionInteraction {
        NONE,
        TNT
    }
}
