/*
 * Server-to-client reply to SetRadarAccessListPacket that reports whether a radar whitelist change
 * succeeded and includes a message. The client passes these three values to the static
 * RadarScreen.handleAccessListResult through reflection.
 */
package com.dorrevio.guidedmissiles.network;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class RadarAccessListResultPacket {
    private final BlockPos pos;
    private final boolean success;
    private final String message;

    public RadarAccessListResultPacket(BlockPos pos, boolean success, String message) {
        this.pos = pos.m_7949_();
        this.success = success;
        // A null message becomes the empty string so toBytes can always write it.
        this.message = message == null ? "" : message;
    }

    public RadarAccessListResultPacket(FriendlyByteBuf buf) {
        // Fields are read in the same order toBytes writes them: position, flag, then a string
        // capped at 160 characters. Changing either side alone would break decoding.
        this.pos = buf.m_130135_();
        this.success = buf.readBoolean();
        this.message = buf.m_130136_(160);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.writeBoolean(this.success);
        buf.m_130072_(this.message, 160);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs only on the client distribution.
        context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> invokeClientAccessResult(this.pos, this.success, this.message)));
        context.setPacketHandled(true);
    }

    // Looked up reflectively so the client screen class is never loaded on a dedicated server.
    private static void invokeClientAccessResult(BlockPos pos, boolean success, String message) {
        try {
            Class<?> screenClass = Class.forName("com.dorrevio.guidedmissiles.client.gui.RadarScreen");
            Method method = screenClass.getMethod("handleAccessListResult", BlockPos.class, boolean.class, String.class);
            // The method must be static with exactly these three parameter types. Because
            // ReflectiveOperationException also covers InvocationTargetException, an exception
            // inside the screen handler is silently dropped as well.
            method.invoke(null, pos, success, message);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
