/*
 * Holds the server's reply to DroneTargetRequestPacket: a resolved aim point, the optional entity
 * it belongs to and a safe camera height. These are handed to the client camera controller on the
 * main thread.
 */
package com.dorrevio.guidedmissiles.network;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DroneTargetSyncPacket {
    private final UUID targetId;
    private final Vec3 targetPos;
    private final double safeCameraY;

    public DroneTargetSyncPacket(UUID targetId, Vec3 targetPos, double safeCameraY) {
        this.targetId = targetId;
        this.targetPos = targetPos;
        this.safeCameraY = safeCameraY;
    }

    public DroneTargetSyncPacket(FriendlyByteBuf buffer) {
        this.targetId = buffer.readBoolean() ? buffer.m_130259_() : null;
        // Position and camera height are always present; only the UUID has a presence flag, so
        // targetPos must be non-null when toBytes runs.
        this.targetPos = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        this.safeCameraY = buffer.readDouble();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.targetId != null);
        if (this.targetId != null) {
            buffer.m_130077_(this.targetId);
        }

        buffer.writeDouble(this.targetPos.f_82479_);
        buffer.writeDouble(this.targetPos.f_82480_);
        buffer.writeDouble(this.targetPos.f_82481_);
        buffer.writeDouble(this.safeCameraY);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The controller call runs only on the client, from the enqueued work rather than the
        // network thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> invokeClientSurfaceTarget(this.targetId, this.targetPos, this.safeCameraY)));
        context.setPacketHandled(true);
    }

    // Reflective call keeps the client-only camera controller off the server classpath
    private static void invokeClientSurfaceTarget(UUID targetId, Vec3 targetPos, double safeCameraY) {
        // A missing class or method, or an exception thrown by the controller, is swallowed, so
        // the update is lost without notice.
        try {
            Class<?> controllerClass = Class.forName("com.dorrevio.guidedmissiles.client.spy.SpyCameraController");
            Method method = controllerClass.getMethod("acceptServerSurfaceTarget", UUID.class, Vec3.class, double.class);
            method.invoke(null, targetId, targetPos, safeCameraY);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
