// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetChunkCacheCenterPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundSetChunkCacheCenterPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** Host: the centre chunk x. */
    public int hostX() { return x; }

    /** Host: the centre chunk z. */
    public int hostZ() { return z; }
}
