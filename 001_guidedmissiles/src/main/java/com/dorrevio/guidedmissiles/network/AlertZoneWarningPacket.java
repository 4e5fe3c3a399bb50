/*
 * Carries an alert-zone state from server to client, namely whether the player is inside, the
 * seconds left, whether to play a sound and an optional message. It hands these to a client
 * handler on the main thread.
 */
package com.dorrevio.guidedmissiles.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AlertZoneWarningPacket {

    private final boolean inside;
    private final int secondsRemaining;
    private final boolean playSound;
    private final String message;

    public AlertZoneWarningPacket(boolean inside, int secondsRemaining, boolean playSound) {
        // The short form sends an empty message.
        this(inside, secondsRemaining, playSound, "");
    }

    public AlertZoneWarningPacket(boolean inside, int secondsRemaining, boolean playSound, String message) {
        this.inside = inside;
        this.secondsRemaining = secondsRemaining;
        this.playSound = playSound;
        this.message = message == null ? "" : message;
    }

    /**
     * Read order must mirror toBytes; the message is capped at 180 characters, the same limit used
     * when writing.
     */
    public AlertZoneWarningPacket(FriendlyByteBuf buffer) {
        this.inside = buffer.readBoolean();
        this.secondsRemaining = buffer.m_130242_();
        this.playSound = buffer.readBoolean();
        this.message = buffer.m_130136_(180);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.inside);
        buffer.m_130130_(this.secondsRemaining);
        buffer.writeBoolean(this.playSound);
        buffer.m_130072_(this.message, 180);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Client handler is looked up reflectively so the server never loads client classes
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            try {
                Class<?> handlerClass = Class.forName("com.dorrevio.guidedmissiles.client.AlertZoneWarningClientHandler");
                handlerClass.getMethod("handle", boolean.class, int.class, boolean.class, String.class)
                        .invoke(null, this.inside, this.secondsRemaining, this.playSound, this.message);
            } catch (ReflectiveOperationException ignored) {
            }
        }));
        // Marked handled at once, although the queued work runs later.
        context.setPacketHandled(true);
    }
}
