/*
 * At the end of every server tick, virtual missiles are advanced first. Every 5th tick, each
 * level's live MissileEntity instances and that level's virtual missiles are gathered into one
 * SyncMissilesPacket, which is sent to every player in that level.
 */
package com.dorrevio.guidedmissiles.server;

import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.network.SyncMissilesPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class MissileTelemetryBroadcaster {
    private static final int SYNC_INTERVAL_TICKS = 5;

    private MissileTelemetryBroadcaster() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        // Virtual missiles advance every tick; telemetry is only sent every few ticks.
        VirtualMissileManager.tickAll(server);
        // Sends on ticks 0, 5, 10 and so on of the server tick count.
        if (server.m_129921_() % SYNC_INTERVAL_TICKS != 0) {
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            List<SyncMissilesPacket.MissileData> missiles = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                // Removed missiles are skipped even if still listed among the level's entities.
                if (!(entity instanceof MissileEntity missile) || missile.m_213877_()) {
                    continue;
                }

                Vec3 motion = missile.m_20184_();
                Vec3 impact = missile.getTelemetryTarget();
                boolean hasImpact = impact != null;
                // Only horizontal velocity is sent; without an impact point the coordinates are
                // zero and hasImpact tells the client to ignore them.
                missiles.add(new SyncMissilesPacket.MissileData(
                        missile.m_19879_(),
                        missile.m_20185_(),
                        missile.m_20186_(),
                        missile.m_20189_(),
                        motion.f_82479_,
                        motion.f_82481_,
                        missile.isTerminalPhase(),
                        missile.getTier(),
                        missile.getEstimatedImpactTicks(),
                        hasImpact,
                        hasImpact ? impact.f_82479_ : 0.0D,
                        hasImpact ? impact.f_82480_ : 0.0D,
                        hasImpact ? impact.f_82481_ : 0.0D
                ));
            }

            // Virtual missiles are synced alongside the missile entities.
            missiles.addAll(VirtualMissileManager.telemetry(level));

            SyncMissilesPacket packet = new SyncMissilesPacket(missiles);
            // Sent even when the list is empty.
            for (ServerPlayer player : level.m_6907_()) {
                ModMessages.sendToPlayer(packet, player);
            }
        }
    }
}
