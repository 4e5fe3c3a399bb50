// The host's entity spawn packet (what NetworkHooks.getEntitySpawningPacket builds): the entity a client should start showing.
package standin;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public record SpawnEntityPacket(Entity entity) implements Packet<ClientGamePacketListener> {
}
