/*
 * Sends radar contacts to the client as two lists, players and mobs. toBytes writes them one after
 * the other, each led by its count, and the buffer constructor reads them back in that order. On
 * receipt, handle queues a reflective call that passes both lists to a static method on a client
 * screen class, on the client only. Each list's fields must match between writer and reader, and
 * so must the string limits: 64 for player names and 96 for mob names.
 */
package com.dorrevio.guidedmissiles.network;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncRadarPacket {

    private final List<PlayerTargetData> players;
    private final List<MobTargetData> mobs;

    /**
     * position() builds a new Vec3 from the stored coordinates on every call.
     */
    public record PlayerTargetData(UUID id, String name, double x, double y, double z, boolean deepUnderground) {
        public Vec3 position() {
            return new Vec3(x, y, z);
        }
    }

    public record MobTargetData(UUID id, String name, double x, double y, double z, int kind) {
        public Vec3 position() {
            return new Vec3(x, y, z);
        }
    }

    /**
     * Sends no mobs. The empty List.of() still writes a mob count of zero, so the reader's second
     * loop runs zero times.
     */
    public SyncRadarPacket(List<PlayerTargetData> players) {
        this(players, List.of());
    }

    /**
     * Both lists are stored as given, not copied.
     */
    public SyncRadarPacket(List<PlayerTargetData> players, List<MobTargetData> mobs) {
        this.players = players;
        this.mobs = mobs;
    }

    public SyncRadarPacket(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        this.players = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            players.add(new PlayerTargetData(
                    buf.m_130259_(),
                    buf.m_130136_(64),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readBoolean()
            ));
        }

        // Mobs are read only after all players, since toBytes writes the whole player block first.
        int mobSize = buf.m_130242_();
        this.mobs = new ArrayList<>(mobSize);
        for (int i = 0; i < mobSize; i++) {
            mobs.add(new MobTargetData(
                    buf.m_130259_(),
                    buf.m_130136_(96),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.m_130242_()
            ));
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(players.size());

        for (PlayerTargetData player : players) {
            buf.m_130077_(player.id);
            // This 64 must equal the limit passed to m_130136_ for player names in the reading
            // constructor.
            buf.m_130072_(player.name, 64);
            buf.writeDouble(player.x);
            buf.writeDouble(player.y);
            buf.writeDouble(player.z);
            buf.writeBoolean(player.deepUnderground);
        }

        buf.m_130130_(mobs.size());
        for (MobTargetData mob : mobs) {
            buf.m_130077_(mob.id);
            // Likewise, this 96 must equal the mob name limit used when reading.
            buf.m_130072_(mob.name, 96);
            buf.writeDouble(mob.x);
            buf.writeDouble(mob.y);
            buf.writeDouble(mob.z);
            buf.m_130130_(mob.kind);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();

        // The work runs on the main thread and only on the client side, so a dedicated server
        // never resolves the screen class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> invokeClientRadarSync(players, mobs)
        ));

        context.setPacketHandled(true);
    }

    /**
     * Lookup failures and exceptions thrown by handleRadarTargetSync are all
     * ReflectiveOperationExceptions here. They are dropped without a trace, and the sync then does
     * nothing.
     */
    private static void invokeClientRadarSync(List<PlayerTargetData> players, List<MobTargetData> mobs) {
        try {
            Class<?> screen = Class.forName("com.dorrevio.guidedmissiles.client.gui.RadarScreen");
            Method handle = screen.getMethod("handleRadarTargetSync", List.class, List.class);
            handle.invoke(null, players, mobs);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
