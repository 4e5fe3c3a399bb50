// Stand-in for Minecraft's net.minecraft.world.entity.Entity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    private static int nextEntityId;

    private final EntityType<?> type;
    private Level level;
    /**
     * A plain static int counter hands out ids here, unlike Minecraft, which takes entity ids from
     * an atomic counter.
     */
    private int id = ++nextEntityId;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private AABB bb;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private RemovalReason removalReason;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean sneaking;
    private int remainingFireTicks;

    /** noPhysics. */
    public boolean f_19794_;
    /** random. */
    protected final RandomSource f_19796_ = RandomSource.hostCreate();
    /** invulnerableTime. */
    public int f_19802_;
    /** entityData. */
    protected final SynchedEntityData f_19804_;

    /** Host (client): the synched data, which the client copies onto its copy of this entity. */
    public SynchedEntityData hostEntityData() { return f_19804_; }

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
        // A null type falls back to 0.6 by 1.8 here, unlike Minecraft, which reads the dimensions
        // from the type with no null check.
        this.width = type == null ? 0.6F : type.hostWidth();
        this.height = type == null ? 1.8F : type.hostHeight();
        this.bb = boxAt(0.0, 0.0, 0.0);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.eyeHeight = m_6380_(Pose.STANDING, new EntityDimensions(width, height, false));
    }

    /** The id the next entity gets; the server resets the counter when it starts. */
    public static void hostResetIds() { nextEntityId = 0; }

    /** defineSynchedData(). */
    protected abstract void m_8097_();

    /** readAdditionalSaveData(tag). */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData(tag). */
    protected abstract void m_7380_(CompoundTag tag);

    /** getAddEntityPacket(). */
    public Packet<ClientGamePacketListener> m_5654_() { return new standin.SpawnEntityPacket(this); }

    /** getEyeHeight(pose, dimensions). */
    protected float m_6380_(Pose pose, EntityDimensions dimensions) { return dimensions.hostHeight() * 0.85F; }

    /** tick(). */
    public void m_8119_() { hostBaseTick(); }

    /** The base tick every entity runs: previous position and rotation, age, burning. */
    protected void hostBaseTick() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        if (f_19802_ > 0) f_19802_--;
        if (level != null && !level.f_46443_ && y < level.m_141937_() - 64) hostOutOfWorld();
        // Burning has no fire-immunity check here, unlike Minecraft, where a fire-immune entity
        // loses four fire ticks each tick and takes no burn damage.
        if (remainingFireTicks > 0) {
            if (level != null && level.f_46443_) {
                remainingFireTicks--;
            } else {
                if (remainingFireTicks % 20 == 0 && level != null) m_6469_(level.m_269111_().hostOnFire(), 1.0F);
                remainingFireTicks--;
            }
        }
    }

    /** Below the world: plain entities are discarded, living ones take out-of-world damage. */
    protected void hostOutOfWorld() { m_146870_(); }

    /** remove(reason). */
    public void m_142687_(RemovalReason reason) {
        // Only the first reason is kept and nothing else happens, unlike Minecraft, which also
        // unmounts passengers and reports the removal to the level callback.
        if (removalReason == null) removalReason = reason;
    }

    /** discard(). */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** kill(). */
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    /** isRemoved(). */
    public boolean m_213877_() { return removalReason != null; }

    /** Why the entity was removed, or null. */
    public RemovalReason hostRemovalReason() { return removalReason; }

    /** Clears the removal (a player who left and joins again is the same entity). */
    public void hostClearRemoved() { removalReason = null; }

    /** isAlive(). */
    public boolean m_6084_() { return !m_213877_(); }

    /** getYRot(). */
    public float m_146908_() { return yRot; }

    /** getXRot(). */
    public float m_146909_() { return xRot; }

    /** setYRot(yaw). */
    public void m_146922_(float yaw) { if (Float.isFinite(yaw)) this.yRot = yaw; }

    /** setXRot(pitch). */
    public void m_146926_(float pitch) { if (Float.isFinite(pitch)) this.xRot = pitch; }

    /** getId(). */
    public int m_19879_() { return id; }

    /** setId(id). */
    public void m_20234_(int id) { this.id = id; }

    /** onGround(). */
    public boolean m_20096_() { return onGround; }

    public void hostSetOnGround(boolean onGround) { this.onGround = onGround; }

    /** checkInsideBlocks(): fire and lava set the entity on fire. */
    public void m_20101_() {
        if (level == null) return;
        AABB box = bb.m_82377_(-EPS, -EPS, -EPS);
        for (BlockPos pos : blocksIn(box)) {
            BlockState state = level.m_8055_(pos);
            if (state == null) continue;
            // Fire and lava are coded in here and every other block does nothing, unlike
            // Minecraft, which runs each touched block's own entity-inside handling and treats
            // lava through its fluid checks.
            if (state.m_60713_(Blocks.f_50083_)) {
                if (remainingFireTicks < 160) m_20254_(8);
                m_6469_(level.m_269111_().hostInFire(), 1.0F);
            } else if (state.m_60713_(Blocks.f_49991_)) {
                m_20254_(15);
                m_6469_(level.m_269111_().hostLava(), 4.0F);
            }
        }
    }

    /** getUUID(). */
    public UUID m_20148_() { return uuid; }

    /** setUUID(uuid). */
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    /** position(). */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** blockPosition(). */
    public BlockPos m_20183_() { return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }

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
    public double m_20188_() { return y + eyeHeight; }

    public float hostEyeHeight() { return eyeHeight; }

    /** getBoundingBox(). */
    public AABB m_20191_() { return bb; }

    /** getServer(): null on the client. */
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    /** getBbWidth(). */
    public float m_20205_() { return width; }

    /** getBbHeight(). */
    public float m_20206_() { return height; }

    /** setNoGravity(flag). */
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public boolean hostNoGravity() { return noGravity; }

    /** setSilent(flag). */
    public void m_20225_(boolean silent) { this.silent = silent; }

    public boolean hostSilent() { return silent; }

    /** setSecondsOnFire(seconds). */
    public void m_20254_(int seconds) {
        // Fire protection is not applied, unlike Minecraft, which shortens this time for living
        // entities by their armor's fire protection.
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    /** Remaining burning ticks (0 when not on fire). */
    public int hostFireTicks() { return remainingFireTicks; }

    public void hostSetFireTicks(int ticks) { remainingFireTicks = Math.max(0, ticks); }

    /** distanceToSqr(x, y, z). */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(entity). */
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }

    /** distanceTo(entity). */
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    /** The plain name: the custom name, else the entity type's name. */
    public String hostName() {
        return type == null ? getClass().getSimpleName() : type.hostDisplayName();
    }

    /** getDisplayName(). */
    public Component m_5446_() { return Component.m_237113_(hostName()); }

    /** isSpectator(). */
    public boolean m_5833_() { return false; }

    /** setPos(x, y, z). */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = boxAt(x, y, z);
    }

    /** setPos(position). */
    public void m_146884_(Vec3 position) { m_6034_(position.f_82479_, position.f_82480_, position.f_82481_); }

    private AABB boxAt(double px, double py, double pz) {
        double half = width / 2.0;
        return new AABB(px - half, py, pz - half, px + half, py + height, pz + half);
    }

    /** getType(). */
    public EntityType<?> m_6095_() { return type; }

    /** isShiftKeyDown(). */
    public boolean m_6144_() { return sneaking; }

    public void hostSetSneaking(boolean sneaking) { this.sneaking = sneaking; }

    /** hurt(source, amount): plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /** move(type, motion): moves by the motion, stopped by the collision boxes of solid blocks, axis by axis. */
    public void m_6478_(MoverType moverType, Vec3 motion) {
        if (f_19794_ || level == null) {
            m_6034_(x + motion.f_82479_, y + motion.f_82480_, z + motion.f_82481_);
            f_19862_ = false;
            f_19863_ = false;
            onGround = false;
            return;
        }
        double mx = motion.f_82479_, my = motion.f_82480_, mz = motion.f_82481_;
        AABB box = bb;
        // Every block with a collision shape counts as a full cube and nothing steps up, unlike
        // Minecraft, which collides with each block's own shapes and steps up low ledges.
        List<AABB> solids = solidBoxes(expandTowards(box, mx, my, mz));
        double dy = my;
        for (AABB s : solids) dy = clipY(s, box, dy);
        box = offset(box, 0.0, dy, 0.0);
        // X is always clipped before Z here, unlike Minecraft, which clips the larger horizontal
        // component first.
        double dx = mx;
        for (AABB s : solids) dx = clipX(s, box, dx);
        box = offset(box, dx, 0.0, 0.0);
        double dz = mz;
        for (AABB s : solids) dz = clipZ(s, box, dz);
        box = offset(box, 0.0, 0.0, dz);

        boolean hitX = dx != mx, hitY = dy != my, hitZ = dz != mz;
        f_19862_ = hitX || hitZ;
        f_19863_ = hitY;
        onGround = hitY && my < 0.0;
        // Landing only resets the fall distance and deals no fall damage, unlike Minecraft, which
        // applies fall damage on landing.
        if (onGround) f_19789_ = 0.0F;
        else if (dy < 0.0) f_19789_ -= (float) dy;
        this.x = (box.f_82288_ + box.f_82291_) / 2.0;
        this.y = box.f_82289_;
        this.z = (box.f_82290_ + box.f_82293_) / 2.0;
        this.bb = boxAt(x, y, z);
        if (hitX || hitY || hitZ) {
            deltaMovement = new Vec3(hitX ? 0.0 : deltaMovement.f_82479_, hitY ? 0.0 : deltaMovement.f_82480_, hitZ ? 0.0 : deltaMovement.f_82481_);
        }
    }

    private static final double EPS = 1.0E-7;

    private static double clipY(AABB s, AABB b, double d) {
        if (b.f_82291_ <= s.f_82288_ + EPS || b.f_82288_ >= s.f_82291_ - EPS || b.f_82293_ <= s.f_82290_ + EPS || b.f_82290_ >= s.f_82293_ - EPS) return d;
        if (d > 0.0 && b.f_82292_ <= s.f_82289_ + EPS) return Math.min(d, s.f_82289_ - b.f_82292_);
        if (d < 0.0 && b.f_82289_ >= s.f_82292_ - EPS) return Math.max(d, s.f_82292_ - b.f_82289_);
        return d;
    }

    private static double clipX(AABB s, AABB b, double d) {
        if (b.f_82292_ <= s.f_82289_ + EPS || b.f_82289_ >= s.f_82292_ - EPS || b.f_82293_ <= s.f_82290_ + EPS || b.f_82290_ >= s.f_82293_ - EPS) return d;
        if (d > 0.0 && b.f_82291_ <= s.f_82288_ + EPS) return Math.min(d, s.f_82288_ - b.f_82291_);
        if (d < 0.0 && b.f_82288_ >= s.f_82291_ - EPS) return Math.max(d, s.f_82291_ - b.f_82288_);
        return d;
    }

    private static double clipZ(AABB s, AABB b, double d) {
        if (b.f_82292_ <= s.f_82289_ + EPS || b.f_82289_ >= s.f_82292_ - EPS || b.f_82291_ <= s.f_82288_ + EPS || b.f_82288_ >= s.f_82291_ - EPS) return d;
        if (d > 0.0 && b.f_82293_ <= s.f_82290_ + EPS) return Math.min(d, s.f_82290_ - b.f_82293_);
        if (d < 0.0 && b.f_82290_ >= s.f_82293_ - EPS) return Math.max(d, s.f_82293_ - b.f_82290_);
        return d;
    }

    private static AABB offset(AABB b, double dx, double dy, double dz) {
        return new AABB(b.f_82288_ + dx, b.f_82289_ + dy, b.f_82290_ + dz, b.f_82291_ + dx, b.f_82292_ + dy, b.f_82293_ + dz);
    }

    private static AABB expandTowards(AABB b, double dx, double dy, double dz) {
        return new AABB(Math.min(b.f_82288_, b.f_82288_ + dx), Math.min(b.f_82289_, b.f_82289_ + dy), Math.min(b.f_82290_, b.f_82290_ + dz),
                Math.max(b.f_82291_, b.f_82291_ + dx), Math.max(b.f_82292_, b.f_82292_ + dy), Math.max(b.f_82293_, b.f_82293_ + dz));
    }

    private static List<BlockPos> blocksIn(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        int x0 = Mth.m_14107_(box.f_82288_), x1 = Mth.m_14107_(box.f_82291_);
        int y0 = Mth.m_14107_(box.f_82289_), y1 = Mth.m_14107_(box.f_82292_);
        int z0 = Mth.m_14107_(box.f_82290_), z1 = Mth.m_14107_(box.f_82293_);
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) out.add(new BlockPos(bx, by, bz));
            }
        }
        return out;
    }

    /** Full-block boxes of the blocks with a collision shape inside the region. */
    private List<AABB> solidBoxes(AABB region) {
        List<AABB> out = new ArrayList<>();
        int y0 = Math.max(Mth.m_14107_(region.f_82289_) - 1, level.m_141937_());
        int y1 = Math.min(Mth.m_14107_(region.f_82292_), level.m_151558_() - 1);
        int x0 = Mth.m_14107_(region.f_82288_) - 1, x1 = Mth.m_14107_(region.f_82291_);
        int z0 = Mth.m_14107_(region.f_82290_) - 1, z1 = Mth.m_14107_(region.f_82293_);
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                for (int by = y0; by <= y1; by++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    if (hostCollides(level, pos)) out.add(new AABB(pos));
                }
            }
        }
        return out;
    }

    /** Whether the block at pos stops entities: a non-empty collision shape (air when the level has no state). */
    public static boolean hostCollides(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state == null || state.m_60795_()) return false;
        VoxelShape shape = state.m_60812_(level, pos);
        return shape != null && !shape.m_83281_();
    }

    /** level(). */
    public Level m_9236_() { return level; }

    public void hostSetLevel(Level level) { this.level = level; }

    /** getLookAngle(). */
    public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); }

    /** pick(distance, partialTick, hitFluids): block ray from the eyes along the look vector. */
    public HitResult m_19907_(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = new Vec3(x, y + eyeHeight, z);
        Vec3 end = eye.m_82549_(m_20154_().m_82490_(distance));
        // The partial tick and hitFluids are ignored and fluids never stop the ray, unlike
        // Minecraft, which interpolates the eye position and view and lets hitFluids stop the ray
        // at any fluid.
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
    }

    /** getPosition(partialTick): interpolated position. */
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick, f_19856_ + (z - f_19856_) * partialTick);
    }

    /** isInvisible(). */
    public boolean m_20145_() { return false; }

    /** shouldRender(camX, camY, camZ). */
    public boolean m_6000_(double camX, double camY, double camZ) { return true; }

    /** The entity as NBT: "id", "UUID", "Pos", "Motion", "Rotation", the base state, then the additional data. */
    public CompoundTag hostSave() {
        CompoundTag tag = new CompoundTag();
        net.minecraft.resources.ResourceLocation key = type == null ? null : EntityType.m_20613_(type);
        if (key != null) tag.m_128359_("id", key.toString());
        tag.m_128362_("UUID", uuid);
        // Pos, Motion and Rotation are compounds with named keys here, unlike Minecraft, which
        // stores them as lists of doubles and floats.
        tag.m_128365_("Pos", vec(x, y, z));
        tag.m_128365_("Motion", vec(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        CompoundTag rot = new CompoundTag();
        rot.m_128347_("yaw", yRot);
        rot.m_128347_("pitch", xRot);
        tag.m_128365_("Rotation", rot);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Silent", silent);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128347_("FallDistance", f_19789_);
        m_7380_(tag);
        return tag;
    }

    /** Reads what hostSave wrote (the reverse, then m_7378_). */
    public void hostLoad(CompoundTag tag) {
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        CompoundTag pos = tag.m_128469_("Pos");
        m_6034_(pos.m_128459_("x"), pos.m_128459_("y"), pos.m_128459_("z"));
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        CompoundTag motion = tag.m_128469_("Motion");
        deltaMovement = new Vec3(motion.m_128459_("x"), motion.m_128459_("y"), motion.m_128459_("z"));
        CompoundTag rot = tag.m_128469_("Rotation");
        yRot = (float) rot.m_128459_("yaw");
        xRot = (float) rot.m_128459_("pitch");
        f_19859_ = yRot;
        f_19860_ = xRot;
        onGround = tag.m_128471_("OnGround");
        noGravity = tag.m_128471_("NoGravity");
        silent = tag.m_128471_("Silent");
        remainingFireTicks = tag.m_128451_("Fire");
        f_19789_ = (float) tag.m_128459_("FallDistance");
        m_7378_(tag);
    }

    private static CompoundTag vec(double vx, double vy, double vz) {
        CompoundTag t = new CompoundTag();
        t.m_128347_("x", vx);
        t.m_128347_("y", vy);
        t.m_128347_("z", vz);
        return t;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + hostName() + "'/" + id + ", " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }

    /**
     * There is no CHANGED_DIMENSION reason here, unlike Minecraft's enum, which has one.
     */
    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER;

        /** Whether the entity is gone for good (not saved with its chunk). */
        public boolean hostDestroys() { return this == KILLED || this == DISCARDED; }
    }
}
