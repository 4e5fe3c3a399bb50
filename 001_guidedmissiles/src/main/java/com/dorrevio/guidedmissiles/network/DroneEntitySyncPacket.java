/*
 * A packet that carries a list of entity snapshots to the client, where they go to
 * SpyCameraController.acceptDroneEntities. Each snapshot holds a UUID, type id, position, size,
 * two rotations, an int kind and a name. Encoding writes a count and then each record's fields in
 * a fixed order, and decoding reads them back in that same order, so the two methods must change
 * together. Both text fields are held to MAX_TEXT_LENGTH characters whenever a record is built.
 */
package com.dorrevio.guidedmissiles.network;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DroneEntitySyncPacket {
    private static final int MAX_TEXT_LENGTH = 96;

    private final List<DroneEntityData> entities;

    public record DroneEntityData(UUID id, String typeId, double x, double y, double z,
                                  float width, float height, float yRot, float xRot, int kind, String name) {
        /**
         * Null becomes an empty string and longer text is cut; a 120-character name, for example,
         * keeps its first 96. As a result, toBytes never meets text beyond the limit it writes
         * with.
         */
        public DroneEntityData {
            typeId = clip(typeId);
            name = clip(name);
        }
    }

    public DroneEntitySyncPacket(List<DroneEntityData> entities) {
        this.entities = entities;
    }

    public DroneEntitySyncPacket(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        this.entities = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entities.add(new DroneEntityData(
                    buf.m_130259_(),
                    buf.m_130136_(MAX_TEXT_LENGTH),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.m_130242_(),
                    buf.m_130136_(MAX_TEXT_LENGTH)));
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entities.size());
        for (DroneEntityData entity : entities) {
            buf.m_130077_(entity.id);
            buf.m_130072_(entity.typeId, MAX_TEXT_LENGTH);
            buf.writeDouble(entity.x);
            buf.writeDouble(entity.y);
            buf.writeDouble(entity.z);
            buf.writeFloat(entity.width);
            buf.writeFloat(entity.height);
            buf.writeFloat(entity.yRot);
            buf.writeFloat(entity.xRot);
            buf.m_130130_(entity.kind);
            buf.m_130072_(entity.name, MAX_TEXT_LENGTH);
        }
    }

    /**
     * DistExecutor runs the lambda only on the client dist, so on a dedicated server the packet is
     * accepted and then ignored.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> invokeClientDroneEntities(entities)));
        context.setPacketHandled(true);
    }

    private static String clip(String text) {
        if (text == null) {
            return "";
        }
        return text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text;
    }

    // Reflective call keeps the client-only camera controller off the server classpath
    private static void invokeClientDroneEntities(List<DroneEntityData> entities) {
        try {
            Class<?> controllerClass = Class.forName("com.dorrevio.guidedmissiles.client.spy.SpyCameraController");
            Method method = controllerClass.getMethod("acceptDroneEntities", List.class);
            // The target is null because the method is static. ReflectiveOperationException also
            // covers InvocationTargetException, so an exception thrown inside acceptDroneEntities
            // is swallowed just like a missing class or method.
            method.invoke(null, entities);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
