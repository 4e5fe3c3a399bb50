// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;

    /**
     * The light engine and both bit sets are ignored here; Minecraft's packet builds chunk and
     * light data when it is made.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyLight, BitSet blockLight) {
        this.chunk = chunk;
    }

    /** Host: the chunk sent. */
    public LevelChunk hostChunk() { return chunk; }
}
