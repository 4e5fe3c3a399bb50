/*
 * Runs one missile launcher block: it holds a single slot of missile items, carries the network,
 * battery, name and launch-delay settings, and plays a 30-tick launch plume. Each settings change,
 * inventory change or load goes through syncState, which marks the block dirty and, on the server,
 * writes a world-space snapshot into LauncherSavedData and sends a block update to clients. On the
 * server, onLoad adds the entity to the static LOADED_LAUNCHERS set and removal takes it out
 * again; the collectLaunchers methods query that set. beginLaunchSequence starts the countdown
 * that the static tick method runs down.
 */
package com.dorrevio.guidedmissiles.block.entity;

import com.dorrevio.guidedmissiles.block.LauncherBlock;
import com.dorrevio.guidedmissiles.client.gui.LauncherMenu;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.entity.MissileWarheadType;
import com.dorrevio.guidedmissiles.registry.ModBlockEntities;
import com.dorrevio.guidedmissiles.registry.ModItems;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also serves as the menu provider, so opening the block builds a LauncherMenu bound to this
 * entity.
 */
public class LauncherBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Filled by onLoad only on the server side and emptied by removal, so it lists server
     * launchers from every level; the collect methods filter it by level.
     */
    public static final Set<LauncherBlockEntity> LOADED_LAUNCHERS = new HashSet<>();
    public static final int DEFAULT_LAUNCH_DELAY_TICKS = 18;
    /**
     * Defaults that setters and load fall back to: the setters turn a blank network id into "1"
     * and a blank name into "Launcher".
     */
    private String networkId = "1";
    private int batteryId = 1;
    private String customName = "Launcher";
    private int batteryLaunchDelayTicks = DEFAULT_LAUNCH_DELAY_TICKS;
    /**
     * Counts down from 30 once a launch starts; zero means idle, and the tick method returns at
     * once then.
     */
    private int launchAnimationTicks;

    /**
     * Not saved to NBT, so both stay null after a reload until the next launch records them.
     */
    private Vec3 lastLaunchMuzzleWorld;
    private Vec3 lastLaunchDirectionWorld;

    /**
     * A single-slot handler whose changes go through syncState, so the saved snapshot's tier,
     * count and warhead follow the contents.
     */
    private final ItemStackHandler itemHandler = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
            // Client-side changes only mark the entity dirty; the saved-data write and block
            // update happen only on the server.
            if (f_58857_ != null && !f_58857_.f_46443_) {
                syncState();
            }
        }

        // Rejects any stack that isMissileItem does not accept, so the slot can only hold one of
        // the fourteen missile items.
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return isMissileItem(stack);
        }
    };

    /**
     * Stays empty until onLoad, so capability queries made before loading get an empty optional.
     */
    private LazyOptional<IItemHandler> lazyItemHandler = LazyOptional.empty();

    public LauncherBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAUNCHER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * The countdown goes down on both sides, but the particles, sound and block-state reset run
     * only on the server. Because the decrement comes first, the first server pass after
     * beginLaunchSequence sees 29.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, LauncherBlockEntity entity) {
        if (entity.launchAnimationTicks <= 0) {
            return;
        }
        entity.launchAnimationTicks--;
        if (level.f_46443_ || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Falls back to UP when the state has no FACING property, the same fallback used in
        // beginLaunchSequence and createSnapshotRecord.
        Direction facing = state.m_61138_(LauncherBlock.FACING) ? state.m_61143_(LauncherBlock.FACING) : Direction.UP;
        Vec3 origin = muzzleOrigin(level, pos, facing);
        Vec3 plumeDirection = VsCompat.localDirectionToWorldDirection(level, pos, facing);
        entity.rememberLaunchTransform(origin, plumeDirection);

        // Builds two unit vectors at right angles to the plume so that particles can be placed on
        // a ring around it. The cross product is taken with the Y axis unless the plume is almost
        // vertical (|y| of 0.92 or more), where the X axis is used instead; a cross product with a
        // nearly parallel axis would come out close to zero and could not be normalized.
        Vec3 sideA = Math.abs(plumeDirection.f_82480_) < 0.92
                ? plumeDirection.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_()
                : plumeDirection.m_82537_(new Vec3(1.0, 0.0, 0.0)).m_82541_();
        Vec3 sideB = plumeDirection.m_82537_(sideA).m_82541_();
        double x = origin.f_82479_;
        double y = origin.f_82480_;
        double z = origin.f_82481_;

        // With the sound in beginLaunchSequence, a launch gives three steam hisses: at the start,
        // then at countdown 29 and 22.
        if (entity.launchAnimationTicks == 29 || entity.launchAnimationTicks == 22) {
            playSteamSound(serverLevel, origin);
        }

        // Goes from 0 toward 1 as the countdown runs. At tick 29 it is 1 - 29/30 ≈ 0.033, so
        // plumeSpeed ≈ 0.494; at tick 0 it is 1.0 and plumeSpeed is 0.90. The cone spread below
        // grows the same way, from about 0.086 to 0.26.
        double launchProgress = 1.0 - (entity.launchAnimationTicks / 30.0);
        double plumeSpeed = 0.48 + launchProgress * 0.42;
        for (int i = 0; i < 22; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Taking the square root of a uniform random value spreads the points evenly over the
            // disc's area instead of bunching them at the centre.
            double spawnRadius = Math.sqrt(level.f_46441_.m_188500_()) * 0.18;
            double coneSpread = 0.08 + launchProgress * 0.18;
            Vec3 radial = sideA.m_82490_(Math.cos(angle)).m_82549_(sideB.m_82490_(Math.sin(angle)));
            Vec3 spawnOffset = radial.m_82490_(spawnRadius).m_82549_(plumeDirection.m_82490_(level.f_46441_.m_188500_() * 0.18));
            double outward = coneSpread * (0.65 + level.f_46441_.m_188500_() * 0.95);
            Vec3 velocity = plumeDirection.m_82490_(plumeSpeed + level.f_46441_.m_188500_() * 0.42).m_82549_(radial.m_82490_(outward));
            // The count of 0 makes the three speed arguments act as a direction and velocity for a
            // single particle, scaled by the final 1.0, rather than as a random spread.
            serverLevel.m_8767_(ParticleTypes.f_123778_, x + spawnOffset.f_82479_, y + spawnOffset.f_82480_, z + spawnOffset.f_82481_,
                    0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
        }

        // A second, tighter layer: nine particles per tick that start slightly ahead of the muzzle
        // and move faster (0.7 to 1.0) along the plume.
        for (int i = 0; i < 9; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            Vec3 radial = sideA.m_82490_(Math.cos(angle)).m_82549_(sideB.m_82490_(Math.sin(angle)));
            Vec3 spawnOffset = radial.m_82490_(Math.sqrt(level.f_46441_.m_188500_()) * 0.15).m_82549_(plumeDirection.m_82490_(0.08));
            Vec3 velocity = plumeDirection.m_82490_(0.7 + level.f_46441_.m_188500_() * 0.3).m_82549_(radial.m_82490_(0.12 + launchProgress * 0.16));
            serverLevel.m_8767_(ParticleTypes.f_123796_, x + spawnOffset.f_82479_, y + spawnOffset.f_82480_, z + spawnOffset.f_82481_,
                    0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
        }

        // The third particle kind appears only in the early phase, on countdown values 29 down to
        // 17, which is 13 server ticks.
        if (entity.launchAnimationTicks > 16) {
            for (int i = 0; i < 5; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                Vec3 radial = sideA.m_82490_(Math.cos(angle)).m_82549_(sideB.m_82490_(Math.sin(angle)));
                Vec3 spawnOffset = radial.m_82490_(level.f_46441_.m_188500_() * 0.12);
                Vec3 velocity = plumeDirection.m_82490_(0.42 + level.f_46441_.m_188500_() * 0.18).m_82549_(radial.m_82490_(0.08));
                serverLevel.m_8767_(ParticleTypes.f_123744_, x + spawnOffset.f_82479_, y + spawnOffset.f_82480_, z + spawnOffset.f_82481_,
                        0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
            }
        }

        // Closes the launcher when the countdown reaches zero; states without the OPEN property
        // keep their state.
        if (entity.launchAnimationTicks == 0 && state.m_61138_(LauncherBlock.OPEN)) {
            level.m_7731_(pos, state.m_61124_(LauncherBlock.OPEN, false), 3);
        }
    }

    /**
     * The countdown is set on any side, but opening the block, recording the transform and the
     * first hiss happen only on the server, and only when the state has an OPEN property.
     */
    public void beginLaunchSequence() {
        launchAnimationTicks = 30;
        if (f_58857_ != null && !f_58857_.f_46443_ && m_58900_().m_61138_(LauncherBlock.OPEN)) {
            f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(LauncherBlock.OPEN, true), 3);
            if (f_58857_ instanceof ServerLevel serverLevel) {
                Direction facing = m_58900_().m_61138_(LauncherBlock.FACING) ? m_58900_().m_61143_(LauncherBlock.FACING) : Direction.UP;
                Vec3 origin = muzzleOrigin(f_58857_, f_58858_, facing);
                Vec3 direction = VsCompat.localDirectionToWorldDirection(f_58857_, f_58858_, facing);
                rememberLaunchTransform(origin, direction);
                playSteamSound(serverLevel, origin);
            }
        }
    }

    /**
     * A muzzle position is kept only when VsCompat does not judge it to be a shipyard position. A
     * direction is kept only if its squared length is above 1e-6, and it is stored normalized, so
     * a zero vector leaves the last direction in place.
     */
    private void rememberLaunchTransform(Vec3 origin, Vec3 direction) {
        if (origin != null && f_58857_ != null && !VsCompat.isLikelyShipyardPosition(f_58857_, origin)) {
            this.lastLaunchMuzzleWorld = origin;
        }
        if (direction != null && direction.m_82556_() > 1.0E-6) {
            this.lastLaunchDirectionWorld = direction.m_82541_();
        }
    }

    public @Nullable Vec3 getLastLaunchMuzzleWorld() {
        return lastLaunchMuzzleWorld;
    }

    public @Nullable Vec3 getLastLaunchDirectionWorld() {
        return lastLaunchDirectionWorld;
    }

    /**
     * Places the muzzle 0.55 blocks from the block centre along the facing. For example, pos (10,
     * 64, 5) facing UP gives local (10.5, 65.05, 5.5), which is then handed to
     * VsCompat.getGlobalPosition with the ship id found at that position. A null facing counts as
     * UP.
     */
    public static Vec3 muzzleOrigin(Level level, BlockPos pos, Direction facing) {
        Direction direction = facing == null ? Direction.UP : facing;
        Vec3 local = new Vec3(
                pos.m_123341_() + 0.5 + direction.m_122429_() * 0.55,
                pos.m_123342_() + 0.5 + direction.m_122430_() * 0.55,
                pos.m_123343_() + 0.5 + direction.m_122431_() * 0.55
        );
        return VsCompat.getGlobalPosition(level, pos, local, VsCompat.shipIdAt(level, pos), null);
    }

    private static void playSteamSound(ServerLevel level, Vec3 pos) {
        // Played at 1.35 volume with a pitch from 0.38 to 0.45, so repeated hisses vary slightly.
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11937_, SoundSource.BLOCKS, 1.35f,
                0.38f + level.f_46441_.m_188501_() * 0.07f);
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        // Stores the trimmed id, with null or blank becoming "1"; collectLaunchers later matches
        // it exactly, case included.
        this.networkId = networkId == null || networkId.isBlank() ? "1" : networkId.trim();
        syncState();
    }

    public int getBatteryId() {
        return batteryId;
    }

    public void setBatteryId(int batteryId) {
        this.batteryId = batteryId;
        syncState();
    }

    public int getBatteryLaunchDelayTicks() {
        return batteryLaunchDelayTicks;
    }

    public void setBatteryLaunchDelayTicks(int delayTicks) {
        // Every stored delay goes through the same clamp as loaded values, so it always lies in
        // [2, 200].
        this.batteryLaunchDelayTicks = clampLaunchDelayTicks(delayTicks);
        syncState();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName == null || customName.isBlank() ? "Launcher" : customName.trim();
        syncState();
    }

    /**
     * Shared path for every state change: it marks the entity dirty, then on the server upserts
     * the current settings plus the computed snapshot into LauncherSavedData. When the snapshot is
     * null, the upsert is skipped, but the block update to clients is still sent.
     */
    private void syncState() {
        m_6596_();
        if (f_58857_ instanceof ServerLevel serverLevel && !f_58857_.f_46443_) {
            LauncherSavedData.LauncherRecord record = createSnapshotRecord(serverLevel);
            if (record != null) {
                LauncherSavedData.get(serverLevel).upsert(
                        f_58857_,
                        f_58858_,
                        networkId,
                        batteryId,
                        customName,
                        batteryLaunchDelayTicks,
                        record.shipId(),
                        record.worldCenter(),
                        record.worldDirection(),
                        record.facing(),
                        record.cachedTier(),
                        record.cachedMissileCount(),
                        record.cachedWarheadType()
                );
            }
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * Lets callers outside this class push a fresh snapshot, for example after the block has moved
     * with a ship, without changing any setting.
     */
    public void refreshWorldSnapshot() {
        syncState();
    }

    /**
     * Builds a world-space record of this launcher. A missing ship id (Long.MIN_VALUE) falls back
     * to the id in the previous record, and the previous centre is offered as a fallback only if
     * it does not look like a shipyard position. Returns null when neither the live lookup nor the
     * fallback yields a centre.
     */
    public @Nullable LauncherSavedData.LauncherRecord createSnapshotRecord(ServerLevel serverLevel) {
        if (serverLevel == null) {
            return null;
        }

        Direction facing = m_58900_().m_61138_(LauncherBlock.FACING)
                ? m_58900_().m_61143_(LauncherBlock.FACING)
                : Direction.UP;
        LauncherSavedData savedData = LauncherSavedData.get(serverLevel);
        LauncherSavedData.LauncherRecord previous = savedData.getLauncher(serverLevel, f_58858_);
        long shipId = VsCompat.shipIdAt(serverLevel, f_58858_);
        if (shipId == Long.MIN_VALUE && previous != null && previous.shipId() != Long.MIN_VALUE) {
            shipId = previous.shipId();
        }

        Vec3 fallbackCenter = previous == null || VsCompat.isLikelyShipyardPosition(serverLevel, previous.worldCenter())
                ? null
                : previous.worldCenter();
        Vec3 fallbackDirection = previous == null ? null : previous.worldDirection();
        Vec3 worldCenter = VsCompat.getGlobalBlockCenter(serverLevel, f_58858_, shipId, fallbackCenter);
        Vec3 worldDirection = VsCompat.localDirectionToWorldDirection(serverLevel, f_58858_, facing, shipId, fallbackDirection);
        if (worldCenter == null) {
            return null;
        }

        // The record is keyed by the dimension id and block position. It also stores the facing as
        // an enum ordinal and the warhead as its id, alongside the slot snapshot, in which an
        // empty or non-missile slot reads as tier -1 and count 0.
        return new LauncherSavedData.LauncherRecord(
                serverLevel.m_46472_().m_135782_().toString(),
                f_58858_.m_7949_(),
                networkId,
                batteryId,
                customName,
                batteryLaunchDelayTicks,
                shipId,
                worldCenter.f_82479_,
                worldCenter.f_82480_,
                worldCenter.f_82481_,
                worldDirection.f_82479_,
                worldDirection.f_82480_,
                worldDirection.f_82481_,
                facing.ordinal(),
                snapshotTier(),
                snapshotCount(),
                snapshotWarheadType().id()
        );
    }

    /**
     * Returns the launchers of one network in this level, matched by exact string equality and
     * ordered by battery id and then by name without regard to case.
     */
    public static List<LauncherBlockEntity> collectLaunchers(Level level, String networkId) {
        return collectLaunchers(level).stream()
                .filter(launcher -> !launcher.m_58901_())
                .filter(launcher -> launcher.getNetworkId().equals(networkId))
                .sorted(Comparator.comparingInt(LauncherBlockEntity::getBatteryId)
                        .thenComparing(LauncherBlockEntity::getCustomName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    /**
     * Takes the registered launchers that have not been removed and belong to exactly this level
     * object, and orders them by network id (case-insensitive), then battery id, then name.
     */
    public static List<LauncherBlockEntity> collectLaunchers(Level level) {
        return LOADED_LAUNCHERS.stream()
                .filter(launcher -> !launcher.m_58901_())
                .filter(launcher -> launcher.m_58904_() == level)
                .sorted(Comparator.comparing(LauncherBlockEntity::getNetworkId, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(LauncherBlockEntity::getBatteryId)
                        .thenComparing(LauncherBlockEntity::getCustomName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Only the item-handler capability is served from here; any other capability goes to the
        // superclass.
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return lazyItemHandler.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // On the server, the remote-consumption correction runs before syncState. This makes the
        // first upsert record the corrected count; otherwise it would write the larger stored
        // stack back over the count saved in LauncherSavedData.
        lazyItemHandler = LazyOptional.of(() -> itemHandler);
        if (!f_58857_.f_46443_) {
            LOADED_LAUNCHERS.add(this);
            applyRemoteConsumptionSnapshot();
            syncState();
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        LOADED_LAUNCHERS.remove(this);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidates the optional handed out by getCapability, so holders stop using this
        // handler.
        lazyItemHandler.invalidate();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        // The animation countdown is saved too, so a launch in progress resumes its plume after a
        // reload.
        tag.m_128365_("inventory", itemHandler.serializeNBT());
        tag.m_128359_("NetworkId", networkId);
        tag.m_128405_("BatteryId", batteryId);
        tag.m_128359_("CustomName", customName);
        tag.m_128405_("BatteryLaunchDelayTicks", batteryLaunchDelayTicks);
        tag.m_128405_("LaunchAnimationTicks", launchAnimationTicks);
        super.m_183515_(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        itemHandler.deserializeNBT(tag.m_128469_("inventory"));
        // When NetworkId is absent, the id becomes the integer under "Channel" as text, which is
        // "0" if that key is missing too. The other keys keep their current values when absent.
        if (tag.m_128441_("NetworkId")) {
            networkId = tag.m_128461_("NetworkId");
        } else {
            networkId = String.valueOf(tag.m_128451_("Channel"));
        }
        if (tag.m_128441_("BatteryId")) {
            batteryId = tag.m_128451_("BatteryId");
        }
        if (tag.m_128441_("CustomName")) {
            customName = tag.m_128461_("CustomName");
        }
        if (tag.m_128441_("BatteryLaunchDelayTicks")) {
            // Saved delays pass through the same clamp as the setter, so 1 loads as 2 and 500
            // loads as 200.
            batteryLaunchDelayTicks = clampLaunchDelayTicks(tag.m_128451_("BatteryLaunchDelayTicks"));
        }
        if (tag.m_128441_("LaunchAnimationTicks")) {
            launchAnimationTicks = tag.m_128451_("LaunchAnimationTicks");
        }
    }

    /**
     * Bounds are inclusive: any value below 2 becomes 2 and any value above 200 becomes 200.
     */
    private static int clampLaunchDelayTicks(int delayTicks) {
        return Math.max(2, Math.min(200, delayTicks));
    }

    /**
     * Accepts the nine numbered tiers and the five special missiles; it is used both as the slot
     * filter and to decide whether snapshotCount reports the stack size.
     */
    private static boolean isMissileItem(ItemStack stack) {
        return stack.m_150930_(ModItems.MISSILE_TIER_1.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_2.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_3.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_4.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_5.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_6.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_7.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_8.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_9.get())
                || stack.m_150930_(ModItems.MISSILE_HELLFIRE.get())
                || stack.m_150930_(ModItems.MISSILE_BUNKER_BUSTER.get())
                || stack.m_150930_(ModItems.MISSILE_CLUSTER.get())
                || stack.m_150930_(ModItems.MISSILE_INCENDIARY.get())
                || stack.m_150930_(ModItems.MISSILE_CHEMICAL_SMOKE.get());
    }

    private int snapshotTier() {
        return resolveTier(itemHandler.getStackInSlot(0));
    }

    private MissileWarheadType snapshotWarheadType() {
        return resolveWarheadType(itemHandler.getStackInSlot(0));
    }

    /**
     * An empty or non-missile slot reports 0 rather than its stack size.
     */
    private int snapshotCount() {
        ItemStack stack = itemHandler.getStackInSlot(0);
        return isMissileItem(stack) ? stack.m_41613_() : 0;
    }

    /**
     * Numbered tiers map to their number and the special missiles to fixed tiers (hellfire 2;
     * incendiary, chemical smoke and bunker buster 3; cluster 4). Any other stack, including an
     * empty one, gives -1.
     */
    private static int resolveTier(ItemStack stack) {
        if (stack.m_150930_(ModItems.MISSILE_TIER_1.get())) {
            return 1;
        }
        if (stack.m_150930_(ModItems.MISSILE_TIER_2.get())) {
            return 2;
        }
        if (stack.m_150930_(ModItems.MISSILE_TIER_3.get())) {
            return 3;
        }
        if (stack.m_150930_(ModItems.MISSILE_TIER_4.get())) {
            return 4;
        }
        if (stack.m_150930_(ModItems.MISSILE_TIER_5.get())) {
            return 5;
        }
        if (stack.m_150930_(ModItems.MISSILE_TIER_6.get())) {
            return 6;
        }
        if (stack.m_150930_(ModItems.MISSILE_TIER_7.get())) {
            return 7;
        }
        if (stack.m_150930_(ModItems.MISSILE_TIER_8.get())) {
            return 8;
        }
        if (stack.m_150930_(ModItems.MISSILE_TIER_9.get())) {
            return 9;
        }
        if (stack.m_150930_(ModItems.MISSILE_HELLFIRE.get())) {
            return 2;
        }
        if (stack.m_150930_(ModItems.MISSILE_INCENDIARY.get())) {
            return 3;
        }
        if (stack.m_150930_(ModItems.MISSILE_CHEMICAL_SMOKE.get())) {
            return 3;
        }
        if (stack.m_150930_(ModItems.MISSILE_CLUSTER.get())) {
            return 4;
        }
        if (stack.m_150930_(ModItems.MISSILE_BUNKER_BUSTER.get())) {
            return 3;
        }
        return -1;
    }

    /**
     * Numbered tiers, empty stacks and unknown items all come out as STANDARD; only the five
     * special missiles have their own type.
     */
    private static MissileWarheadType resolveWarheadType(ItemStack stack) {
        if (stack.m_150930_(ModItems.MISSILE_HELLFIRE.get())) {
            return MissileWarheadType.HELLFIRE;
        }
        if (stack.m_150930_(ModItems.MISSILE_BUNKER_BUSTER.get())) {
            return MissileWarheadType.BUNKER_BUSTER;
        }
        if (stack.m_150930_(ModItems.MISSILE_CLUSTER.get())) {
            return MissileWarheadType.CLUSTER;
        }
        if (stack.m_150930_(ModItems.MISSILE_INCENDIARY.get())) {
            return MissileWarheadType.INCENDIARY;
        }
        if (stack.m_150930_(ModItems.MISSILE_CHEMICAL_SMOKE.get())) {
            return MissileWarheadType.CHEMICAL_SMOKE;
        }
        return MissileWarheadType.STANDARD;
    }

    // Shrinks the loaded stack to the count recorded while the launcher was consumed remotely.
    private void applyRemoteConsumptionSnapshot() {
        // The correction only reduces the stack. It applies when the saved record has a
        // non-negative count and a positive tier, the slot holds the same tier and warhead type,
        // and the slot holds more than the recorded count.
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return;
        }

        LauncherSavedData.LauncherRecord record = LauncherSavedData.get(serverLevel).getLauncher(f_58857_, f_58858_);
        if (record == null || record.cachedMissileCount() < 0 || record.cachedTier() <= 0) {
            return;
        }

        ItemStack current = itemHandler.getStackInSlot(0);
        int currentTier = resolveTier(current);
        // The warhead check is needed because several items share a tier. Incendiary, chemical
        // smoke and bunker buster are all tier 3, so the tier alone would not tell them apart.
        if (currentTier != record.cachedTier()
                || resolveWarheadType(current) != MissileWarheadType.byId(record.cachedWarheadType())
                || current.m_41613_() <= record.cachedMissileCount()) {
            return;
        }
        // Example: the record says tier 3, STANDARD, count 2, and the slot holds 5 tier-3
        // missiles, so the slot is cut to a copy of 2. A recorded count of 0 clears the slot
        // instead.
        if (record.cachedMissileCount() <= 0) {
            itemHandler.setStackInSlot(0, ItemStack.f_41583_);
            return;
        }
        ItemStack adjusted = current.m_41777_();
        adjusted.m_41764_(record.cachedMissileCount());
        itemHandler.setStackInSlot(0, adjusted);
    }

    @Override
    public Component m_5446_() {
        // Returns a fixed translation key; the custom name is not used for this title.
        return Component.m_237115_("block.guidedmissiles.launcher");
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // The initial chunk tag and later data packets both go through the normal load, so the
        // client's fields mirror the server's.
        this.m_142466_(tag);
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        // Packets that carry no tag are ignored, leaving the client state as it was.
        if (pkt.m_131708_() != null) {
            this.m_142466_(pkt.m_131708_());
        }
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // The menu is bound to this entity.
        return new LauncherMenu(id, inventory, this);
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
