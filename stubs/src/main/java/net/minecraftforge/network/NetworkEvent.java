// Stand-in for Forge's net.minecraftforge.network.NetworkEvent, written from the mod's calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(ServerPlayer sender) { this.sender = sender; }

        /** enqueueWork(work): the handler already runs on the receiving side's main thread, so the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /** getSender(): the sending player (null for client-bound). */
        public ServerPlayer getSender() { return sender; }

        /** setPacketHandled(handled). */
        public void setPacketHandled(boolean packetHandled) { this.packetHandled = packetHandled; }

        /** Host: whether a handler marked the packet handled. */
        public boolean hostPacketHandled() { return packetHandled; }
    }
}
