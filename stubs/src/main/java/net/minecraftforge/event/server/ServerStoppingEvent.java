// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent, written from the mod's calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
