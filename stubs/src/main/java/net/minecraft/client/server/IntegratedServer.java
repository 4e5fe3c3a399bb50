// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer, written from the mod's calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
