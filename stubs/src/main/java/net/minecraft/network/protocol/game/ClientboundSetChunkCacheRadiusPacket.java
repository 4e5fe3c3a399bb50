// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetChunkCacheRadiusPacket implements Packet<ClientGamePacketListener> {
    private final int radius;

    public ClientboundSetChunkCacheRadiusPacket(int radius) { this.radius = radius; }

    /** Host: the view radius in chunks. */
    public int hostRadius() { return radius; }
}
