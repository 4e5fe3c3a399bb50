/*
 * Client-to-server toggle for spy camera chunk tracking. When active, handle passes the sender's
 * level, the sender and center to SpyCameraChunkTracker.update; when inactive, it releases the
 * sender's tracking by player id and server.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.server.SpyCameraChunkTracker;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SpyCameraChunkPacket {
    private final boolean active;
    private final BlockPos center;

    public SpyCameraChunkPacket(boolean active, BlockPos center) {
        this.active = active;
        this.center = center.m_7949_();
    }

    public SpyCameraChunkPacket(FriendlyByteBuf buf) {
        this.active = buf.readBoolean();
        this.center = buf.m_130135_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(this.active);
        buf.m_130064_(this.center);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no level or id to use, so the packet is ignored.
            if (player == null) {
                return;
            }
            if (this.active) {
                SpyCameraChunkTracker.update(player.m_284548_(), player, this.center);
            } else {
                SpyCameraChunkTracker.release(player.m_20148_(), player.m_20194_());
            }
        });
        context.setPacketHandled(true);
    }
}
