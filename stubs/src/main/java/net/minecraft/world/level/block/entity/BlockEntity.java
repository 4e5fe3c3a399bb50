// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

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

    /** setChanged(): nothing to mark, every chunk is saved whole. */
    public void m_6596_() {}

    /** Host: this block entity's type. */
    public BlockEntityType<?> hostType() { return type; }

    /** Host: the block state changed in place (same block, other properties). */
    public void hostSetBlockState(BlockState state) { this.blockState = state; }

    /** Host: the chunk-save form: saveWithoutMetadata plus id and position. */
    public CompoundTag hostSaveFull() {
        CompoundTag tag = m_187482_();
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        if (id != null) tag.m_128359_("id", id.toString());
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** Host: rebuilds a saved block entity through its block's newBlockEntity, then load(tag); null if the block has none. */
    public static BlockEntity hostLoad(BlockPos pos, BlockState state, CompoundTag tag) {
        if (!(state.m_60734_() instanceof EntityBlock block)) return null;
        BlockEntity be = block.m_142194_(pos, state);
        if (be != null) be.m_142466_(tag);
        return be;
    }

    /** setRemoved(). */
    public void m_7651_() {
        this.remove = true;
        invalidateCaps();
    }
}
