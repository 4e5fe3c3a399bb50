/*
 * A client-to-server request with no payload. On the server thread it cancels missiles in the
 * sender's level in three stages: queued launches through LaunchScheduler, then those held by
 * VirtualMissileManager, then each MissileEntity in the level.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.server.LaunchScheduler;
import com.dorrevio.guidedmissiles.server.VirtualMissileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class AbortMissilesPacket {

    public AbortMissilesPacket() {
    }

    public AbortMissilesPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no level to act on, so the request is dropped.
            if (player == null) {
                return;
            }
            ServerLevel level = player.m_284548_();
            LaunchScheduler.abortQueued(level);
            VirtualMissileManager.abortAll(level);
            // Missiles are gathered first and discarded in a second loop, so m_146870_ is never
            // called while m_8583_ is still being iterated. Entities for which m_213877_ is
            // already true are skipped.
            List<MissileEntity> missiles = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof MissileEntity missile && !missile.m_213877_()) {
                    missiles.add(missile);
                }
            }
            for (MissileEntity missile : missiles) {
                // Expected removal: an abort must not trip the anti-sabotage detonation.
                missile.markExpectedRemoval();
                missile.m_146870_();
            }
        });
        context.setPacketHandled(true);
    }
}
