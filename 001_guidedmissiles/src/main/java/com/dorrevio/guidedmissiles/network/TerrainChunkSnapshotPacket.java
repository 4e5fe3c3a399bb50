/*
 * Transfers per-chunk color grids for one dimension. Each ChunkSnapshot holds chunk coordinates
 * and exactly 256 ints. toBytes writes the snapshots after the dimension id and chunk count, and
 * the buffer constructor reads them back in the same order. On receipt, the decoded list goes by
 * reflection to a static method of a client archive class.
 */
package com.dorrevio.guidedmissiles.network;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class TerrainChunkSnapshotPacket {

    /**
     * Each snapshot costs 4 + 4 + 256 × 4 = 1032 bytes. colors must hold at least 256 entries,
     * since toBytes reads indices 0 to 255 and a shorter array throws
     * ArrayIndexOutOfBoundsException partway through the write.
     */
    public record ChunkSnapshot(int chunkX, int chunkZ, int[] colors) {
    }

    private final String dimensionId;
    private final List<ChunkSnapshot> chunks;

    public TerrainChunkSnapshotPacket(String dimensionId, List<ChunkSnapshot> chunks) {
        this.dimensionId = dimensionId;
        // List.copyOf detaches the list from later changes by the caller but still shares the
        // colors arrays. It throws NullPointerException on a null element.
        this.chunks = chunks == null ? List.of() : List.copyOf(chunks);
    }

    public TerrainChunkSnapshotPacket(FriendlyByteBuf buf) {
        this.dimensionId = buf.m_130277_();
        int size = buf.m_130242_();
        List<ChunkSnapshot> decoded = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            int chunkX = buf.readInt();
            int chunkZ = buf.readInt();
            int[] colors = new int[256];

            for (int index = 0; index < colors.length; index++) {
                colors[index] = buf.readInt();
            }

            decoded.add(new ChunkSnapshot(chunkX, chunkZ, colors));
        }

        this.chunks = decoded;
    }

    public void toBytes(FriendlyByteBuf buf) {
        // A null dimension id goes over the wire as an empty string, so the receiver never gets
        // null.
        buf.m_130070_(dimensionId == null ? "" : dimensionId);
        buf.m_130130_(chunks.size());

        for (ChunkSnapshot chunk : chunks) {
            buf.writeInt(chunk.chunkX());
            buf.writeInt(chunk.chunkZ());

            int[] colors = chunk.colors();
            for (int index = 0; index < 256; index++) {
                buf.writeInt(colors[index]);
            }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();

        // No side check wraps this call, so whichever side receives the packet attempts the
        // lookup. Failing to find the class or method is silently ignored.
        context.enqueueWork(() -> {
            try {
                Class<?> archive = Class.forName("com.dorrevio.guidedmissiles.client.gui.RadarTerrainArchive");
                Method apply = archive.getMethod("applyServerChunkSnapshots", String.class, List.class);
                apply.invoke(null, dimensionId, chunks);
            } catch (ReflectiveOperationException ignored) {
            }
        });

        context.setPacketHandled(true);
    }
}
