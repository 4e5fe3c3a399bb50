// Stand-in for Minecraft's net.minecraft.world.level.Level, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public abstract class Level implements LevelAccessor {
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();

    /** random. */
    public final RandomSource f_46441_ = null;
    /** isClientSide. */
    public final boolean f_46443_;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    /** getMinBuildHeight(). */
    public int m_141937_() { return -64; }

    /** getMaxBuildHeight(). */
    public int m_151558_() { return 320; }

    /** explode(source, x, y, z, radius, fire, interaction). */
    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return new Explosion(this, source, x, y, z, radius);
    }

    /** damageSources(). */
    public DamageSources m_269111_() { return damageSources; }

    /** getGameTime(). */
    public long m_46467_() { return 0L; }

    /** dimension(). */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** updateNeighborsAt(pos, block). */
    public void m_46672_(BlockPos pos, Block block) {}

    /** hasChunkAt(pos). */
    public boolean m_46805_(BlockPos pos) { return false; }

    /** isEmptyBlock(pos). */
    public boolean m_46859_(BlockPos pos) { return m_8055_(pos) == null || m_8055_(pos).m_60795_(); }

    /** getLightEngine(). */
    public LevelLightEngine m_5518_() { return null; }

    /** isClientSide(). */
    public boolean m_5776_() { return f_46443_; }

    /** getEntities(except, box, predicate). */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) { return new ArrayList<>(); }

    /** playSound(except, x, y, z, sound, source, volume, pitch). */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** getEntitiesOfClass(class, box, predicate). */
    public <T extends Entity> List<T> m_6443_(Class<T> entityClass, AABB box, Predicate<? super T> predicate) { return new ArrayList<>(); }

    /** getHeight(type, x, z): first free y above the surface. */
    public int m_6924_(Heightmap.Types type, int x, int z) { return m_141937_(); }

    /** addParticle(particle, x, y, z, dx, dy, dz). */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /** sendBlockUpdated(pos, oldState, newState, flags). */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** getBlockEntity(pos) (nullable). */
    @Override
    public BlockEntity m_7702_(BlockPos pos) { return null; }

    /** getBlockState(pos). */
    @Override
    public BlockState m_8055_(BlockPos pos) { return null; }

    /** setBlock(pos, state, flags). */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return false; }

    /** addFreshEntity(entity). */
    public boolean m_7967_(Entity entity) { return false; }

    /** getRandom(). */
    public RandomSource m_213780_() { return f_46441_; }

    /** getServer(): null except on a ServerLevel. */
    public MinecraftServer m_7654_() { return null; }

    /** getEntity(networkId) (nullable). */
    public Entity m_6815_(int id) { return null; }

    /** clip(context): block raycast. */
    public BlockHitResult m_45547_(ClipContext context) { return null; }

    /** getChunkSource(). */
    public ChunkSource m_7726_() { return null; }

    public enum ExplosionInteraction {
        NONE,
        TNT
    }
}
