// Stand-in for Minecraft's net.minecraft.network.PacketListener, written from the mod's calls.
package net.minecraft.network;

public interface PacketListener {
}
