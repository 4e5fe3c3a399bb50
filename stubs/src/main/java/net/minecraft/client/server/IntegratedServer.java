// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer, written from the mod's calls.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    /** Host: the single-player server of the world in worldDir. */
    public IntegratedServer(Path worldDir) { super(worldDir); }
}
