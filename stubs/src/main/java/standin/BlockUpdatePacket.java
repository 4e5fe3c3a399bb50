// The host's block update packet (what vanilla's block-update packet carries): a block of a chunk the client shows changed.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.block.state.BlockState;

public record BlockUpdatePacket(BlockPos pos, BlockState state) implements Packet<ClientGamePacketListener> {
}
