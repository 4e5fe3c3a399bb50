/*
 * Carries a snapshot of missile states to the client. toBytes writes a list of MissileData field
 * by field, the buffer constructor rebuilds it in the same order, and handle passes it to a client
 * class reached by reflection. The write and read sequences must stay in lockstep. Adding,
 * removing or reordering a record component needs the same change in both places, or every later
 * field of every missile is read from the wrong bytes.
 */
package com.dorrevio.guidedmissiles.network;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncMissilesPacket {

    private final List<MissileData> missiles;

    /**
     * Only horizontal motion is carried, with no vertical component. The impact coordinates are
     * written and read even when hasImpact is false, so every entry has the same layout: seven
     * doubles, two booleans and three values sent through m_130130_.
     */
    public record MissileData(
            int id,
            double x,
            double y,
            double z,
            double motionX,
            double motionZ,
            boolean terminal,
            int tier,
            int impactTicks,
            boolean hasImpact,
            double impactX,
            double impactY,
            double impactZ
    ) {}

    /**
     * Keeps the caller's list reference without copying it, so changes the caller makes before
     * toBytes runs end up in the packet.
     */
    public SyncMissilesPacket(List<MissileData> missiles) {
        this.missiles = missiles;
    }

    public SyncMissilesPacket(FriendlyByteBuf buf) {
        // The count that toBytes writes first sizes the list. A count of zero yields an empty list
        // and nothing more is read.
        int size = buf.m_130242_();
        this.missiles = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            missiles.add(new MissileData(
                    buf.m_130242_(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readBoolean(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.readBoolean(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble()
            ));
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(missiles.size());

        for (MissileData data : missiles) {
            buf.m_130130_(data.id);
            buf.writeDouble(data.x);
            buf.writeDouble(data.y);
            buf.writeDouble(data.z);
            buf.writeDouble(data.motionX);
            buf.writeDouble(data.motionZ);
            buf.writeBoolean(data.terminal);
            buf.m_130130_(data.tier);
            buf.m_130130_(data.impactTicks);
            buf.writeBoolean(data.hasImpact);
            buf.writeDouble(data.impactX);
            buf.writeDouble(data.impactY);
            buf.writeDouble(data.impactZ);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();

        // enqueueWork defers the call to the main thread, and the Dist.CLIENT guard skips it on a
        // dedicated server, so the client class is never looked up there.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> invokeClientMissileTelemetry(missiles)
        ));

        context.setPacketHandled(true);
    }

    /**
     * The class and method are named only by strings. Any ReflectiveOperationException is
     * swallowed, including one thrown inside update and wrapped as InvocationTargetException, so a
     * missing or failing update leaves the packet with no effect. Invoking with a null target
     * requires update to be static.
     */
    private static void invokeClientMissileTelemetry(List<MissileData> missiles) {
        try {
            Class<?> telemetry = Class.forName("com.dorrevio.guidedmissiles.client.gui.RadarMissileTelemetry");
            Method update = telemetry.getMethod("update", List.class);
            update.invoke(null, missiles);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
