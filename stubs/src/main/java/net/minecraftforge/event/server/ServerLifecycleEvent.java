// Stand-in for Forge's net.minecraftforge.event.server.ServerLifecycleEvent, written from the mod's calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerLifecycleEvent extends Event {
    private final MinecraftServer server;

    public ServerLifecycleEvent(MinecraftServer server) { this.server = server; }

    /** getServer(). */
    public MinecraftServer getServer() { return server; }
}
