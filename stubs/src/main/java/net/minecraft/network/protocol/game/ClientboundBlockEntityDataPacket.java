// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        // Keeps an empty tag, unlike Minecraft, which stores null instead.
        this.tag = tag;
    }

    /** create(blockEntity): carries blockEntity.getUpdateTag(). */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        // The block entity type is not kept, unlike Minecraft's packet.
        return new ClientboundBlockEntityDataPacket(blockEntity.m_58899_(), blockEntity.m_5995_());
    }

    /** getTag() (nullable). */
    public CompoundTag m_131708_() { return tag; }

    /** Host: the block entity's position. */
    public BlockPos hostPos() { return pos; }
}
