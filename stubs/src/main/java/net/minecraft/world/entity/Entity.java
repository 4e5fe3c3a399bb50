// Stand-in for Minecraft's net.minecraft.world.entity.Entity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ENTITY_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ENTITY_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private RemovalReason removalReason;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;

    /** noPhysics. */
    public boolean f_19794_;
    /** random. */
    protected final RandomSource f_19796_ = null;
    /** invulnerableTime. */
    public int f_19802_;
    /** entityData. */
    protected final SynchedEntityData f_19804_;
    /** xo. */
    public double f_19854_;
    /** yo. */
    public double f_19855_;
    /** zo. */
    public double f_19856_;
    /** yRotO. */
    public float f_19859_;
    /** xRotO. */
    public float f_19860_;
    /** horizontalCollision. */
    public boolean f_19862_;
    /** verticalCollision. */
    public boolean f_19863_;
    /** hurtMarked. */
    public boolean f_19864_;
    /** fallDistance. */
    public float f_19789_;
    /** tickCount. */
    public int f_19797_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    /** defineSynchedData(). */
    protected abstract void m_8097_();

    /** readAdditionalSaveData(tag). */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData(tag). */
    protected abstract void m_7380_(CompoundTag tag);

    /** getAddEntityPacket(). */
    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    /** getEyeHeight(pose, dimensions). */
    protected float m_6380_(Pose pose, EntityDimensions dimensions) { return 0.0F; }

    /** tick(). */
    public void m_8119_() { f_19797_++; }

    /** remove(reason). */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    /** discard(). */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** kill(). */
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    /** isRemoved(). */
    public boolean m_213877_() { return removalReason != null; }

    /** isAlive(). */
    public boolean m_6084_() { return !m_213877_(); }

    /** getYRot(). */
    public float m_146908_() { return yRot; }

    /** getXRot(). */
    public float m_146909_() { return xRot; }

    /** setYRot(yaw). */
    public void m_146922_(float yaw) { this.yRot = yaw; }

    /** setXRot(pitch). */
    public void m_146926_(float pitch) { this.xRot = pitch; }

    /** getId(). */
    public int m_19879_() { return id; }

    /** setId(id). */
    public void m_20234_(int id) { this.id = id; }

    /** onGround(). */
    public boolean m_20096_() { return onGround; }

    /** checkInsideBlocks(). */
    public void m_20101_() {}

    /** getUUID(). */
    public UUID m_20148_() { return uuid; }

    /** position(). */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** blockPosition(). */
    public BlockPos m_20183_() { return BlockPos.m_274446_(m_20182_()); }

    /** chunkPosition(). */
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }

    /** getDeltaMovement(). */
    public Vec3 m_20184_() { return deltaMovement; }

    /** setDeltaMovement(motion). */
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    /** setDeltaMovement(x, y, z). */
    public void m_20334_(double dx, double dy, double dz) { m_20256_(new Vec3(dx, dy, dz)); }

    /** getX(). */
    public double m_20185_() { return x; }

    /** getY(). */
    public double m_20186_() { return y; }

    /** getZ(). */
    public double m_20189_() { return z; }

    /** getEyeY(). */
    public double m_20188_() { return y; }

    /** getBoundingBox(). */
    public AABB m_20191_() { return new AABB(x, y, z, x, y, z); }

    /** getServer(): null on the client. */
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    /** getBbWidth(). */
    public float m_20205_() { return 0.0F; }

    /** getBbHeight(). */
    public float m_20206_() { return 0.0F; }

    /** setNoGravity(flag). */
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    /** setSilent(flag). */
    public void m_20225_(boolean silent) { this.silent = silent; }

    /** setSecondsOnFire(seconds). */
    public void m_20254_(int seconds) {}

    /** distanceToSqr(x, y, z). */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(entity). */
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }

    /** distanceTo(entity). */
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    /** getDisplayName(). */
    public Component m_5446_() { return Component.m_237113_(String.valueOf(uuid)); }

    /** isSpectator(). */
    public boolean m_5833_() { return false; }

    /** setPos(x, y, z). */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** setPos(position). */
    public void m_146884_(Vec3 position) { m_6034_(position.f_82479_, position.f_82480_, position.f_82481_); }

    /** getType(). */
    public EntityType<?> m_6095_() { return type; }

    /** isShiftKeyDown(). */
    public boolean m_6144_() { return false; }

    /** hurt(source, amount). */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /** move(type, motion). */
    public void m_6478_(MoverType moverType, Vec3 motion) {
        m_6034_(x + motion.f_82479_, y + motion.f_82480_, z + motion.f_82481_);
    }

    /** level(). */
    public Level m_9236_() { return level; }

    /** getLookAngle(). */
    public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); }

    /** pick(distance, partialTick, hitFluids). */
    public HitResult m_19907_(double distance, float partialTick, boolean hitFluids) { return null; }

    /** getPosition(partialTick): interpolated position. */
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick, f_19856_ + (z - f_19856_) * partialTick);
    }

    /** isInvisible(). */
    public boolean m_20145_() { return false; }

    /** shouldRender(camX, camY, camZ). */
    public boolean m_6000_(double camX, double camY, double camZ) { return true; }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
