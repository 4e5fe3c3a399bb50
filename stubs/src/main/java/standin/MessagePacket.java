// The host's text packet: what vanilla's action-bar and system-chat packets carry (ServerPlayer.displayClientMessage).
package standin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record MessagePacket(Component message, boolean actionBar) implements Packet<ClientGamePacketListener> {
}
