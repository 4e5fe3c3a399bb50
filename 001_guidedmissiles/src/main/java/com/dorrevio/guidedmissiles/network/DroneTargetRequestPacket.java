/*
 * Builds the client's request for where a drone camera should aim, and answers it on the server
 * with a DroneTargetSyncPacket holding the aim point and a camera height. On the wire, each
 * optional field is preceded by a presence flag, so the buffer constructor must read in exactly
 * the order toBytes writes. On the server thread, resolveTarget may replace the fallback point
 * with the tracked entity's mid-height, then snaps the point to the surface unless that entity is
 * well above ground. calculateSafeCameraY then lifts the camera clear of the highest terrain
 * sampled around the point.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.server.SpyCameraChunkTracker;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class DroneTargetRequestPacket {
    /**
     * A tracked target keeps its own Y only when it is more than this far above the surface height
     * plus 0.35.
     */
    private static final double SURFACE_MARGIN = 3.0D;
    private static final double DRONE_ORBIT_RADIUS = 72.0D;
    private static final double DRONE_CAMERA_CLEARANCE = 42.0D;
    /**
     * With a rounded radius of 72, each axis is sampled at -72, -64, up to 72, which is 19
     * positions.
     */
    private static final int TERRAIN_SAMPLE_STEP = 8;

    private final UUID targetId;
    private final Vec3 fallbackTarget;

    public DroneTargetRequestPacket(UUID targetId, Vec3 fallbackTarget) {
        this.targetId = targetId;
        this.fallbackTarget = fallbackTarget;
    }

    public DroneTargetRequestPacket(FriendlyByteBuf buffer) {
        // A false flag leaves the field null and reads nothing more for it.
        this.targetId = buffer.readBoolean() ? buffer.m_130259_() : null;
        this.fallbackTarget = buffer.readBoolean()
                ? new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
                : null;
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.targetId != null);
        if (this.targetId != null) {
            buffer.m_130077_(this.targetId);
        }

        buffer.writeBoolean(this.fallbackTarget != null);
        if (this.fallbackTarget != null) {
            buffer.writeDouble(this.fallbackTarget.f_82479_);
            buffer.writeDouble(this.fallbackTarget.f_82480_);
            buffer.writeDouble(this.fallbackTarget.f_82481_);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work runs later on the server thread, while the packet is marked handled immediately
        // after queuing.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            ServerLevel level = player.m_284548_();
            Vec3 target = resolveTarget(level);
            // Without a fallback point the target stays null even when targetId is set, so no
            // reply is sent.
            if (target != null) {
                ModMessages.sendToPlayer(new DroneTargetSyncPacket(this.targetId, target, calculateSafeCameraY(level, target)), player);
            }
        });
        context.setPacketHandled(true);
    }

    private Vec3 resolveTarget(ServerLevel level) {
        Vec3 target = this.fallbackTarget;
        if (this.targetId != null) {
            Entity entity = level.m_8791_(this.targetId);
            // A tracked entity is only resolved within the drone's entity view of the point the client already follows.
            if (entity != null && entity.m_6084_() && target != null && entity.m_20182_().m_82557_(target)
                    <= SpyCameraChunkTracker.ENTITY_SNAPSHOT_RADIUS * SpyCameraChunkTracker.ENTITY_SNAPSHOT_RADIUS) {
                target = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
            }
        }

        if (target == null) {
            return null;
        }

        int x = Mth.m_14107_(target.f_82479_);
        int z = Mth.m_14107_(target.f_82481_);
        // The surface height is raised by 0.35 before it is returned or compared.
        double surfaceY = ServerChunkSafety.surfaceHeightOrEntityY(level, target.f_82480_, x, z) + 0.35D;
        // Tracked entities clearly above the ground keep their own height; everything else snaps to the surface
        if (this.targetId != null && target.f_82480_ > surfaceY + SURFACE_MARGIN) {
            return target;
        }

        return new Vec3(target.f_82479_, surfaceY, target.f_82481_);
    }

    private static double calculateSafeCameraY(ServerLevel level, Vec3 target) {
        int centerX = Mth.m_14107_(target.f_82479_);
        int centerZ = Mth.m_14107_(target.f_82481_);
        int radius = Mth.m_14165_(DRONE_ORBIT_RADIUS);
        // Starting from the target's own Y means the camera is never below target Y plus 42.
        double maxSurfaceY = target.f_82480_;

        for (int dz = -radius; dz <= radius; dz += TERRAIN_SAMPLE_STEP) {
            for (int dx = -radius; dx <= radius; dx += TERRAIN_SAMPLE_STEP) {
                // This skips grid points outside the circle; corner dx = dz = 72 gives 10368 >
                // 5184.
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                // The running maximum is passed as the fallback Y for each column lookup.
                maxSurfaceY = Math.max(maxSurfaceY, ServerChunkSafety.surfaceHeightOrEntityY(level, maxSurfaceY, centerX + dx, centerZ + dz));
            }
        }

        // For example, if the highest sample is 90, the camera Y is 132.
        return maxSurfaceY + DRONE_CAMERA_CLEARANCE;
    }
}
