// The host's container-close packet: the server closed the player's open menu (vanilla's close-container packet).
package standin;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record MenuClosedPacket(int containerId) implements Packet<ClientGamePacketListener> {
}
