// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetHealthPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetHealthPacket implements Packet<ClientGamePacketListener> {
    private final float health;
    private final int food;
    private final float saturation;

    public ClientboundSetHealthPacket(float health, int food, float saturation) {
        this.health = health;
        this.food = food;
        this.saturation = saturation;
    }

    /** Host: the health sent. */
    public float hostHealth() { return health; }

    /** Host: the food level sent. */
    public int hostFood() { return food; }

    /** Host: the saturation sent. */
    public float hostSaturation() { return saturation; }
}
