// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener, written from the mod's calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
