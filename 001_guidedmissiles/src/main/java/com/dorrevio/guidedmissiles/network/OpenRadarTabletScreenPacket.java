/*
 * Server-to-client message carrying a radar network id; on the client it opens the radar tablet
 * screen preset to that id. On a dedicated server the handler does nothing.
 */
package com.dorrevio.guidedmissiles.network;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenRadarTabletScreenPacket {
    private final String initialNetworkId;

    public OpenRadarTabletScreenPacket(String initialNetworkId) {
        // A null id becomes "1", so toBytes never has to write null.
        this.initialNetworkId = initialNetworkId == null ? "1" : initialNetworkId;
    }

    public OpenRadarTabletScreenPacket(FriendlyByteBuf buf) {
        // The 64-character limit here must match the one in toBytes, or ids that pass the encoder
        // could be rejected by the decoder.
        this.initialNetworkId = buf.m_130136_(64);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(this.initialNetworkId, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> openClientScreen(this.initialNetworkId)));
        context.setPacketHandled(true);
    }

    // Looked up reflectively so the client screen class is never loaded on a dedicated server.
    private static void openClientScreen(String initialNetworkId) {
        try {
            Class<?> screenClass = Class.forName("com.dorrevio.guidedmissiles.client.gui.RadarTabletScreen");
            Method method = screenClass.getMethod("open", String.class);
            // Null receiver, so open must be static. A missing class or method is swallowed, and
            // so is any exception thrown inside open, and no screen appears.
            method.invoke(null, initialNetworkId);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
