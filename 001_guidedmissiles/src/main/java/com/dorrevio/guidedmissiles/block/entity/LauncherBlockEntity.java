/*
 * Stores one slot of missile items together with a network id, battery id, display name and
 * per-battery launch delay, and runs a 30-tick launch effect of particles and steam sounds that
 * opens and then closes the block's OPEN state. On the server, each loaded instance joins the
 * static LOADED_LAUNCHERS set, which the collectLaunchers lookups filter by level and network.
 * Each setter and each inventory change goes through syncState, which writes a world-space record
 * to LauncherSavedData and pushes a block update. Positions and directions are mapped through
 * VsCompat, so the stored record can follow a ship. Loading first trims the slot to the missile
 * count recorded in saved data and only then writes the record back.
 */
package com.dorrevio.guidedmissiles.block.entity;

import com.dorrevio.guidedmissiles.block.LauncherBlock;
import com.dorrevio.guidedmissiles.client.gui.LauncherMenu;
import com.dorrevio.guidedmissiles.compat.VsCompat;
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

public class LauncherBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Shared by every level and only filled on the server side, in onLoad. Entries leave in
     * m_7651_, so the collectLaunchers methods also drop entries for which m_58901_ is true and
     * entries from other levels.
     */
    public static final Set<LauncherBlockEntity> LOADED_LAUNCHERS = new HashSet<>();
    /**
     * Lies inside the 2..200 range that clampLaunchDelayTicks enforces.
     */
    public static final int DEFAULT_LAUNCH_DELAY_TICKS = 18;

    /**
     * Never blank after setNetworkId, which trims input and turns null or blank into "1". Loading
     * from NBT does not apply that rule.
     */
    private String networkId = "1";
    private int batteryId = 1;
    private String customName = "Launcher";
    private int batteryLaunchDelayTicks = DEFAULT_LAUNCH_DELAY_TICKS;
    /**
     * Countdown set to 30 by beginLaunchSequence and lowered by one per tick. It is saved to NBT,
     * so an effect that is under way resumes after a reload.
     */
    private int launchAnimationTicks = 0;

    /**
     * A single slot. On the server, every change also calls syncState, so the saved record's
     * cached tier and count follow the slot.
     */
    private final ItemStackHandler itemHandler = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
            if (f_58857_ != null && !f_58857_.f_46443_) {
                syncState();
            }
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Only the eight missile tiers are accepted, which keeps resolveTier's -1 case for an
            // empty slot.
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

    public static void tick(Level level, BlockPos pos, BlockState state, LauncherBlockEntity blockEntity) {
        // The counter is decremented before any effect runs, so the body sees the values 29 down
        // to 0, one per tick, on thirty ticks in total.
        if (blockEntity.launchAnimationTicks <= 0) return;

        blockEntity.launchAnimationTicks--;

        if (!level.f_46443_ && level instanceof ServerLevel serverLevel) {
            // Falls back to UP when the state has no FACING property.
            Direction facing = state.m_61138_(LauncherBlock.FACING)
                    ? state.m_61143_(LauncherBlock.FACING)
                    : Direction.UP;

            Vec3 origin = muzzleOrigin(level, pos, facing);
            Vec3 dir = VsCompat.localDirectionToWorldDirection(level, pos, facing);

            // sideA and sideB are two unit vectors across dir, around which the particles are
            // placed in a ring. The helper axis switches from Y to X when the y component of dir
            // reaches 0.92 in magnitude (within about 23 degrees of vertical). A direction nearly
            // parallel to the helper axis would otherwise give an almost zero vector before
            // normalising.
            Vec3 sideA = Math.abs(dir.f_82480_) < 0.92
                    ? dir.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_()
                    : dir.m_82537_(new Vec3(1.0D, 0.0D, 0.0D)).m_82541_();
            Vec3 sideB = dir.m_82537_(sideA).m_82541_();

            double cx = origin.f_82479_;
            double cy = origin.f_82480_;
            double cz = origin.f_82481_;

            // Tick 29 is the first tick after beginLaunchSequence, so the start of the sequence
            // gets a second hiss seven ticks after the first.
            if (blockEntity.launchAnimationTicks == 29 || blockEntity.launchAnimationTicks == 22) {
                playSteamSound(serverLevel, origin);
            }

            // Runs from about 0.033 at counter 29 up to 1.0 at counter 0. flameSpeed therefore
            // grows from about 0.494 to 0.90.
            double progress = 1.0D - (blockEntity.launchAnimationTicks / 30.0D);
            double flameSpeed = 0.48D + progress * 0.42D;

            // Twenty-two flame particles per tick. The square root on the radius spreads them
            // evenly over a disc of radius 0.18 rather than bunching them at the centre. Their
            // sideways spread, 0.08 + 0.18 × progress, widens as the sequence goes on.
            for (int i = 0; i < 22; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                double radius = Math.sqrt(level.f_46441_.m_188500_()) * 0.18D;
                double sideSpread = 0.08D + progress * 0.18D;

                Vec3 circle = sideA.m_82490_(Math.cos(angle)).m_82549_(sideB.m_82490_(Math.sin(angle)));
                Vec3 spawnOffset = circle.m_82490_(radius)
                        .m_82549_(dir.m_82490_(level.f_46441_.m_188500_() * 0.18D));

                // Scales the sideways spread by a random factor between 0.65 and 1.6.
                double side = sideSpread * (0.65D + level.f_46441_.m_188500_() * 0.95D);
                Vec3 velocity = dir.m_82490_(flameSpeed + level.f_46441_.m_188500_() * 0.42D)
                        .m_82549_(circle.m_82490_(side));

                // The count argument is 0. The velocity components follow it, with a scale of 1.0.
                serverLevel.m_8767_(
                        ParticleTypes.f_123778_,
                        cx + spawnOffset.f_82479_,
                        cy + spawnOffset.f_82480_,
                        cz + spawnOffset.f_82481_,
                        0,
                        velocity.f_82479_,
                        velocity.f_82480_,
                        velocity.f_82481_,
                        1.0D
                );
            }

            // Nine faster particles of a second type each tick. They move 0.7 to 1.0 along dir,
            // with an outward push that grows from 0.12 to 0.28.
            for (int i = 0; i < 9; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                Vec3 circle = sideA.m_82490_(Math.cos(angle)).m_82549_(sideB.m_82490_(Math.sin(angle)));
                Vec3 spawnOffset = circle.m_82490_(Math.sqrt(level.f_46441_.m_188500_()) * 0.15D)
                        .m_82549_(dir.m_82490_(0.08D));
                Vec3 velocity = dir.m_82490_(0.7D + level.f_46441_.m_188500_() * 0.3D)
                        .m_82549_(circle.m_82490_(0.12D + progress * 0.16D));

                serverLevel.m_8767_(
                        ParticleTypes.f_123796_,
                        cx + spawnOffset.f_82479_,
                        cy + spawnOffset.f_82480_,
                        cz + spawnOffset.f_82481_,
                        0,
                        velocity.f_82479_,
                        velocity.f_82480_,
                        velocity.f_82481_,
                        1.0D
                );
            }

            // Only on the thirteen ticks while the counter is 29 down to 17, five particles each.
            if (blockEntity.launchAnimationTicks > 16) {
                for (int i = 0; i < 5; i++) {
                    double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                    Vec3 circle = sideA.m_82490_(Math.cos(angle)).m_82549_(sideB.m_82490_(Math.sin(angle)));
                    Vec3 spawnOffset = circle.m_82490_(level.f_46441_.m_188500_() * 0.12D);
                    Vec3 velocity = dir.m_82490_(0.42D + level.f_46441_.m_188500_() * 0.18D)
                            .m_82549_(circle.m_82490_(0.08D));

                    serverLevel.m_8767_(
                            ParticleTypes.f_123744_,
                            cx + spawnOffset.f_82479_,
                            cy + spawnOffset.f_82480_,
                            cz + spawnOffset.f_82481_,
                            0,
                            velocity.f_82479_,
                            velocity.f_82480_,
                            velocity.f_82481_,
                            1.0D
                    );
                }
            }

            // The last tick closes the hatch with flag 3. Blocks whose state lacks OPEN are left
            // as they are.
            if (blockEntity.launchAnimationTicks == 0 && state.m_61138_(LauncherBlock.OPEN)) {
                level.m_7731_(pos, state.m_61124_(LauncherBlock.OPEN, false), 3);
            }
        }
    }

    /**
     * Sets the counter on either side. Opening the block and playing the first hiss happen only on
     * the server, and only when the state has an OPEN property. The tick method does the rest.
     */
    public void beginLaunchSequence() {
        this.launchAnimationTicks = 30;
        if (f_58857_ != null && !f_58857_.f_46443_ && m_58900_().m_61138_(LauncherBlock.OPEN)) {
            f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(LauncherBlock.OPEN, true), 3);
            if (f_58857_ instanceof ServerLevel serverLevel) {
                Direction facing = m_58900_().m_61138_(LauncherBlock.FACING)
                        ? m_58900_().m_61143_(LauncherBlock.FACING)
                        : Direction.UP;
                playSteamSound(serverLevel, muzzleOrigin(f_58857_, f_58858_, facing));
            }
        }
    }

    /**
     * Puts the point 0.55 from the block centre along the facing, which is 0.05 past the face. For
     * example, pos (10, 64, -3) facing UP gives (10.5, 65.05, -2.5) before VsCompat.toWorld maps
     * it. A null facing is treated as UP.
     */
    public static Vec3 muzzleOrigin(Level level, BlockPos pos, Direction facing) {
        Direction dir = facing == null ? Direction.UP : facing;

        Vec3 local = new Vec3(
                pos.m_123341_() + 0.5D + dir.m_122429_() * 0.55D,
                pos.m_123342_() + 0.5D + dir.m_122430_() * 0.55D,
                pos.m_123343_() + 0.5D + dir.m_122431_() * 0.55D
        );

        return VsCompat.toWorld(level, local);
    }

    /**
     * A null first argument, volume 1.35, and a random pitch between 0.38 and 0.45.
     */
    private static void playSteamSound(ServerLevel level, Vec3 pos) {
        level.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_11937_,
                SoundSource.BLOCKS,
                1.35f,
                0.38f + level.f_46441_.m_188501_() * 0.07f
        );
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId == null || networkId.isBlank() ? "1" : networkId.trim();
        syncState();
    }

    public int getBatteryId() {
        return batteryId;
    }

    /**
     * Any int is accepted unchanged, unlike the network id and the delay, which are normalised.
     */
    public void setBatteryId(int batteryId) {
        this.batteryId = batteryId;
        syncState();
    }

    public int getBatteryLaunchDelayTicks() {
        return batteryLaunchDelayTicks;
    }

    /**
     * Out-of-range values are clamped rather than rejected.
     */
    public void setBatteryLaunchDelayTicks(int delayTicks) {
        this.batteryLaunchDelayTicks = clampLaunchDelayTicks(delayTicks);
        syncState();
    }

    public String getCustomName() {
        return customName;
    }

    /**
     * Trims the name, and turns null or blank into "Launcher". The same rule is used for
     * networkId.
     */
    public void setCustomName(String customName) {
        this.customName = customName == null || customName.isBlank() ? "Launcher" : customName.trim();
        syncState();
    }

    /**
     * Works only on the server. When createSnapshotRecord returns null, the saved data is left
     * unchanged, but the block update still goes out. upsert takes this entity's own settings and
     * only the ship, position, facing and cached inventory values from the snapshot.
     */
    private void syncState() {
        m_6596_();
        if (f_58857_ instanceof ServerLevel serverLevel && !f_58857_.f_46443_) {
            LauncherSavedData.LauncherRecord snapshot = createSnapshotRecord(serverLevel);
            if (snapshot != null) {
                LauncherSavedData.get(serverLevel).upsert(
                        f_58857_,
                        f_58858_,
                        networkId,
                        batteryId,
                        customName,
                        batteryLaunchDelayTicks,
                        snapshot.shipId(),
                        snapshot.worldCenter(),
                        snapshot.worldDirection(),
                        snapshot.facing(),
                        snapshot.cachedTier(),
                        snapshot.cachedMissileCount()
                );
            }
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * A public entry point that just reruns syncState, so the saved position and direction can be
     * refreshed after the block has moved.
     */
    public void refreshWorldSnapshot() {
        syncState();
    }

    /**
     * Builds the world-space record without storing it. The existing record feeds VsCompat a
     * preferred centre and direction. Its centre is used only when it does not look like a
     * shipyard position. Returns null when no usable world centre is found, for example when the
     * computed centre still looks like a shipyard position.
     */
    public @Nullable LauncherSavedData.LauncherRecord createSnapshotRecord(ServerLevel serverLevel) {
        if (serverLevel == null) {
            return null;
        }

        Direction facing = m_58900_().m_61138_(LauncherBlock.FACING)
                ? m_58900_().m_61143_(LauncherBlock.FACING)
                : Direction.UP;

        long shipId = VsCompat.shipIdAt(serverLevel, f_58858_);
        LauncherSavedData savedData = LauncherSavedData.get(serverLevel);
        LauncherSavedData.LauncherRecord existing = savedData.getLauncher(serverLevel, f_58858_);
        Vec3 preferredWorldCenter = existing != null && !VsCompat.isLikelyShipyardPosition(serverLevel, existing.worldCenter())
                ? existing.worldCenter()
                : null;
        Vec3 preferredWorldDirection = existing == null ? null : existing.worldDirection();

        // Vec3.m_82512_ of the block position is handed to VsCompat together with the ship id and
        // the preferred centre.
        Vec3 worldCenter = VsCompat.toWorld(serverLevel, Vec3.m_82512_(f_58858_), shipId, preferredWorldCenter);
        Vec3 worldDirection = VsCompat.localDirectionToWorldDirection(serverLevel, f_58858_, facing, shipId, preferredWorldDirection);

        // No ship found now: keep the ship and placement from the previous record.
        if (shipId == Long.MIN_VALUE && existing != null && existing.shipId() != Long.MIN_VALUE) {
            shipId = existing.shipId();
            if (!VsCompat.isLikelyShipyardPosition(serverLevel, existing.worldCenter())) {
                worldCenter = existing.worldCenter();
            }
            worldDirection = existing.worldDirection();
        }

        if (worldCenter == null || VsCompat.isLikelyShipyardPosition(serverLevel, worldCenter)) {
            return null;
        }

        // Stores the dimension id as a string and the facing as its enum ordinal. The tier is -1
        // and the count 0 when the slot holds no missile.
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
                snapshotCount()
        );
    }

    /**
     * Builds on the other overload, so the level filter and the m_58901_ filter both apply. The
     * network match is exact and case-sensitive. The results are ordered by battery id and then by
     * name, ignoring case.
     */
    public static List<LauncherBlockEntity> collectLaunchers(Level level, String networkId) {
        return collectLaunchers(level).stream()
                .filter(be -> !be.m_58901_())
                .filter(be -> be.getNetworkId().equals(networkId))
                .sorted(Comparator
                        .comparingInt(LauncherBlockEntity::getBatteryId)
                        .thenComparing(LauncherBlockEntity::getCustomName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    /**
     * Compares levels by identity. The result is a new list that is sorted by network id and name,
     * ignoring case, and then by battery id.
     */
    public static List<LauncherBlockEntity> collectLaunchers(Level level) {
        return LOADED_LAUNCHERS.stream()
                .filter(be -> !be.m_58901_())
                .filter(be -> be.m_58904_() == level)
                .sorted(Comparator
                        .comparing(LauncherBlockEntity::getNetworkId, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(LauncherBlockEntity::getBatteryId)
                        .thenComparing(LauncherBlockEntity::getCustomName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // The same single-slot handler is exposed for every side, including a null side.
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return lazyItemHandler.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        lazyItemHandler = LazyOptional.of(() -> itemHandler);

        // Trimming comes before syncState. If syncState ran first, upsert would overwrite the
        // saved cachedMissileCount with the larger count still in the slot.
        if (!f_58857_.f_46443_) {
            LOADED_LAUNCHERS.add(this);
            applyRemoteConsumptionSnapshot();
            syncState();
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Runs on both sides. Removing an entry that was never added changes nothing.
        LOADED_LAUNCHERS.remove(this);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidates the handler so that holders of the optional stop using it once capabilities
        // are dropped.
        lazyItemHandler.invalidate();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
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

        // Older saves that have no NetworkId key fall back to the integer "Channel" key, converted
        // to its decimal string.
        if (tag.m_128441_("NetworkId")) {
            networkId = tag.m_128461_("NetworkId");
        } else {
            networkId = String.valueOf(tag.m_128451_("Channel"));
        }

        // Each of the other keys is optional. When one is missing, the field keeps its current
        // value.
        if (tag.m_128441_("BatteryId")) {
            batteryId = tag.m_128451_("BatteryId");
        }

        if (tag.m_128441_("CustomName")) {
            customName = tag.m_128461_("CustomName");
        }
        if (tag.m_128441_("BatteryLaunchDelayTicks")) {
            // Saved delays are clamped again on load. The custom name is read as stored, without
            // the trimming that setCustomName applies.
            batteryLaunchDelayTicks = clampLaunchDelayTicks(tag.m_128451_("BatteryLaunchDelayTicks"));
        }

        if (tag.m_128441_("LaunchAnimationTicks")) {
            launchAnimationTicks = tag.m_128451_("LaunchAnimationTicks");
        }
    }

    private static int clampLaunchDelayTicks(int delayTicks) {
        // Keeps the delay between 2 and 200 ticks. For example, 1 becomes 2, 500 becomes 200 and
        // 40 stays 40.
        return Math.max(2, Math.min(200, delayTicks));
    }

    private static boolean isMissileItem(ItemStack stack) {
        return stack.m_150930_(ModItems.MISSILE_TIER_1.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_2.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_3.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_4.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_5.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_6.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_7.get())
                || stack.m_150930_(ModItems.MISSILE_TIER_8.get());
    }

    /**
     * Returns -1 when the slot is empty or holds no missile.
     */
    private int snapshotTier() {
        return resolveTier(itemHandler.getStackInSlot(0));
    }

    private int snapshotCount() {
        ItemStack stack = itemHandler.getStackInSlot(0);
        return isMissileItem(stack) ? stack.m_41613_() : 0;
    }

    private static int resolveTier(ItemStack stack) {
        if (stack.m_150930_(ModItems.MISSILE_TIER_1.get())) return 1;
        if (stack.m_150930_(ModItems.MISSILE_TIER_2.get())) return 2;
        if (stack.m_150930_(ModItems.MISSILE_TIER_3.get())) return 3;
        if (stack.m_150930_(ModItems.MISSILE_TIER_4.get())) return 4;
        if (stack.m_150930_(ModItems.MISSILE_TIER_5.get())) return 5;
        if (stack.m_150930_(ModItems.MISSILE_TIER_6.get())) return 6;
        if (stack.m_150930_(ModItems.MISSILE_TIER_7.get())) return 7;
        if (stack.m_150930_(ModItems.MISSILE_TIER_8.get())) return 8;
        return -1;
    }

    // Trims the stored missiles down to the count recorded in saved data.
    private void applyRemoteConsumptionSnapshot() {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return;
        }

        LauncherSavedData.LauncherRecord record = LauncherSavedData.get(serverLevel).getLauncher(f_58857_, f_58858_);
        if (record == null) {
            return;
        }

        if (record.cachedMissileCount() < 0 || record.cachedTier() <= 0) {
            return;
        }

        ItemStack current = itemHandler.getStackInSlot(0);
        int currentTier = resolveTier(current);
        if (currentTier != record.cachedTier()) {
            return;
        }

        if (current.m_41613_() <= record.cachedMissileCount()) {
            return;
        }

        if (record.cachedMissileCount() <= 0) {
            itemHandler.setStackInSlot(0, ItemStack.f_41583_);
        } else {
            ItemStack adjusted = current.m_41777_();
            adjusted.m_41764_(record.cachedMissileCount());
            itemHandler.setStackInSlot(0, adjusted);
        }
    }

    @Override
    public Component m_5446_() {
        // A translatable key, so the menu title follows the client's language.
        return Component.m_237115_("block.guidedmissiles.launcher");
    }

    @Override
    public CompoundTag m_5995_() {
        // Sends the full saved tag, inventory included, so the client holds the same fields as the
        // server. handleUpdateTag reads it with the normal NBT loader.
        return this.m_187482_();
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        this.m_142466_(tag);
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from this entity.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        // Skips packets that carry no tag and keeps the client's current fields instead.
        if (pkt.m_131708_() != null) {
            this.m_142466_(pkt.m_131708_());
        }
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // The menu is bound to this entity, so slot changes made through it go through the handler
        // above and trigger its sync.
        return new LauncherMenu(id, inventory, this);
    }

    // Vanilla update-packet hook; delegates to the typed packet above.
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
