// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    private BlockState blockState;
    private boolean remove;

    /** level (nullable). */
    protected Level f_58857_;
    /** worldPosition. */
    protected final BlockPos f_58858_;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** Forge getCapability(cap): side null. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap) { return getCapability(cap, null); }

    /** Forge getCapability(cap, side). */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return LazyOptional.empty(); }

    /** Forge invalidateCaps(). */
    public void invalidateCaps() {}

    /** Forge onLoad(). */
    public void onLoad() {}

    /** Forge handleUpdateTag(tag). */
    public void handleUpdateTag(CompoundTag tag) { m_142466_(tag); }

    /** Forge onDataPacket(connection, packet). */
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.m_131708_();
        if (tag != null) m_142466_(tag);
    }

    /** setLevel(level). */
    public void m_142339_(Level level) { this.f_58857_ = level; }

    /** load(tag). */
    public void m_142466_(CompoundTag tag) {}

    /** saveAdditional(tag). */
    protected void m_183515_(CompoundTag tag) {}

    /** saveWithoutMetadata(). */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** getUpdatePacket() (nullable). */
    public Packet<ClientGamePacketListener> m_58483_() { return null; }

    /** getUpdateTag(). */
    public CompoundTag m_5995_() { return new CompoundTag(); }

    /** getBlockPos(). */
    public BlockPos m_58899_() { return f_58858_; }

    /** getBlockState(). */
    public BlockState m_58900_() { return blockState; }

    /** isRemoved(). */
    public boolean m_58901_() { return remove; }

    /** getLevel() (nullable). */
    public Level m_58904_() { return f_58857_; }

    /** setChanged(). */
    public void m_6596_() {}

    /** setRemoved(). */
    public void m_7651_() {
        this.remove = true;
        invalidateCaps();
    }
}
