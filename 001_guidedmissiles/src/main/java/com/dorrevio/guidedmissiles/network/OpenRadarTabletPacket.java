/*
 * A client-to-server request that names a network id. On the server thread it asks RadarTabletItem
 * to open that network's radar for the sending player, and it does nothing when there is no
 * sender.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.item.RadarTabletItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class OpenRadarTabletPacket {
    private final String networkId;

    public OpenRadarTabletPacket(String networkId) {
        this.networkId = networkId;
    }

    public OpenRadarTabletPacket(FriendlyByteBuf buf) {
        // This 64-character limit must match the one used in toBytes.
        this.networkId = buf.m_130136_(64);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(this.networkId, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            RadarTabletItem.openRadarForNetwork(player, this.networkId);
        });
        context.setPacketHandled(true);
    }
}
