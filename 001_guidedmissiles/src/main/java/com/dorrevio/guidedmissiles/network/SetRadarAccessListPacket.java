/*
 * Client-to-server message carrying a radar's terminal whitelist as one string of names. The
 * server holds the radar chunk, applies the list to the loaded radar, and replies to the sender
 * with a RadarAccessListResultPacket.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.server.RemoteRadarChunkManager;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class SetRadarAccessListPacket {
    private final BlockPos pos;
    private final String whitelistNames;

    public SetRadarAccessListPacket(BlockPos pos, String whitelistNames) {
        this.pos = pos.m_7949_();
        // A null list becomes the empty string so toBytes can always write it.
        this.whitelistNames = whitelistNames == null ? "" : whitelistNames;
    }

    public SetRadarAccessListPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        // The 512-character limit must match the one in toBytes.
        this.whitelistNames = buf.m_130136_(512);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.m_130072_(this.whitelistNames, 512);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            RemoteRadarChunkManager.holdRadarChunk(player.m_284548_(), this.pos, 220);
            BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(player.m_284548_(), this.pos);
            // When no radar block entity is loaded at the position, the sender gets no reply at
            // all.
            if (blockEntity instanceof RadarBlockEntity radar) {
                // Whether the sender may change the list is decided inside
                // configureTerminalWhitelist. Its success flag and message are forwarded
                // unchanged.
                RadarBlockEntity.AccessListResult result = radar.configureTerminalWhitelist(player, this.whitelistNames);
                ModMessages.sendToPlayer(
                        new RadarAccessListResultPacket(this.pos, result.success(), result.message()),
                        player);
            }
        });
        context.setPacketHandled(true);
    }
}
