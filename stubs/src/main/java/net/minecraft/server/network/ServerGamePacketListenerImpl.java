// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl, written from the mod's calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public ServerPlayer hostPlayer() { return player; }

    /** send(packet): recorded on the player, and handed to the client when the player is the local one with a client. */
    public void m_9829_(Packet<?> packet) {
        player.hostPackets.add(packet);
        if (player == standin.Network.localPlayer && standin.Network.clientVanillaSink != null) standin.Network.clientVanillaSink.accept(packet);
    }
}
