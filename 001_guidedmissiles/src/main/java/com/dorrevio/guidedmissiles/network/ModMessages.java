/*
 * Builds the mod's single Forge SimpleChannel, registers each packet class on it, and offers two
 * helpers for sending. Each registration pairs the class's FriendlyByteBuf constructor as decoder,
 * its toBytes as encoder and its handle as the main-thread consumer. register must run before
 * either send helper, since INSTANCE stays null until then. Discriminators come from a counter in
 * registration order, so both sides must register the same classes in the same order for ids to
 * line up.
 */
package com.dorrevio.guidedmissiles.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModMessages {
    /**
     * Set only by register; both send helpers dereference it, so calling them earlier throws a
     * NullPointerException.
     */
    private static SimpleChannel INSTANCE;

    private static int packetId = 0;

    /**
     * Returns the current value and then increments it, so the first registered packet gets 0, the
     * next 1, and so on; calling register a second time would keep counting from where it stopped.
     */
    private static int id() {
        return packetId++;
    }

    public static void register() {

        // The protocol string is "1.0", but both accepted-version predicates return true for any
        // input, so this channel's version never causes a peer to be rejected.
        SimpleChannel net = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("guidedmissiles", "messages"))
                .networkProtocolVersion(() -> "1.0").clientAcceptedVersions(s -> true).serverAcceptedVersions(s -> true)
                .simpleChannel();

        INSTANCE = net;

        // The order of these blocks fixes each id: LaunchMissilePacket is 0, SetRadarConfigPacket
        // 1, up to RequestRadarTargetsPacket at 18. Inserting a block in the middle shifts every
        // later id.
        net.messageBuilder(LaunchMissilePacket.class, id())
                .decoder(LaunchMissilePacket::new)
                .encoder(LaunchMissilePacket::toBytes)
                .consumerMainThread(LaunchMissilePacket::handle)
                .add();

        net.messageBuilder(SetRadarConfigPacket.class, id())
                .decoder(SetRadarConfigPacket::new)
                .encoder(SetRadarConfigPacket::toBytes)
                .consumerMainThread(SetRadarConfigPacket::handle)
                .add();

        net.messageBuilder(SetRadarAlertPacket.class, id())
                .decoder(SetRadarAlertPacket::new)
                .encoder(SetRadarAlertPacket::toBytes)
                .consumerMainThread(SetRadarAlertPacket::handle)
                .add();

        net.messageBuilder(AlertZoneWarningPacket.class, id())
                .decoder(AlertZoneWarningPacket::new)
                .encoder(AlertZoneWarningPacket::toBytes)
                .consumerMainThread(AlertZoneWarningPacket::handle)
                .add();

        net.messageBuilder(SetLauncherConfigPacket.class, id())
                .decoder(SetLauncherConfigPacket::new)
                .encoder(SetLauncherConfigPacket::toBytes)
                .consumerMainThread(SetLauncherConfigPacket::handle)
                .add();

        net.messageBuilder(SyncLaunchersPacket.class, id())
                .decoder(SyncLaunchersPacket::new)
                .encoder(SyncLaunchersPacket::toBytes)
                .consumerMainThread(SyncLaunchersPacket::handle)
                .add();

        net.messageBuilder(SyncMissilesPacket.class, id())
                .decoder(SyncMissilesPacket::new)
                .encoder(SyncMissilesPacket::toBytes)
                .consumerMainThread(SyncMissilesPacket::handle)
                .add();

        net.messageBuilder(DroneTargetRequestPacket.class, id())
                .decoder(DroneTargetRequestPacket::new)
                .encoder(DroneTargetRequestPacket::toBytes)
                .consumerMainThread(DroneTargetRequestPacket::handle)
                .add();

        net.messageBuilder(DroneTargetSyncPacket.class, id())
                .decoder(DroneTargetSyncPacket::new)
                .encoder(DroneTargetSyncPacket::toBytes)
                .consumerMainThread(DroneTargetSyncPacket::handle)
                .add();

        net.messageBuilder(DroneEntitySyncPacket.class, id())
                .decoder(DroneEntitySyncPacket::new)
                .encoder(DroneEntitySyncPacket::toBytes)
                .consumerMainThread(DroneEntitySyncPacket::handle)
                .add();

        net.messageBuilder(SpyCameraChunkPacket.class, id())
                .decoder(SpyCameraChunkPacket::new)
                .encoder(SpyCameraChunkPacket::toBytes)
                .consumerMainThread(SpyCameraChunkPacket::handle)
                .add();

        net.messageBuilder(AbortMissilesPacket.class, id())
                .decoder(AbortMissilesPacket::new)
                .encoder(AbortMissilesPacket::toBytes)
                .consumerMainThread(AbortMissilesPacket::handle)
                .add();

        net.messageBuilder(SetRadarAccessListPacket.class, id())
                .decoder(SetRadarAccessListPacket::new)
                .encoder(SetRadarAccessListPacket::toBytes)
                .consumerMainThread(SetRadarAccessListPacket::handle)
                .add();

        net.messageBuilder(RadarAccessListResultPacket.class, id())
                .decoder(RadarAccessListResultPacket::new)
                .encoder(RadarAccessListResultPacket::toBytes)
                .consumerMainThread(RadarAccessListResultPacket::handle)
                .add();

        net.messageBuilder(OpenRadarTabletScreenPacket.class, id())
                .decoder(OpenRadarTabletScreenPacket::new)
                .encoder(OpenRadarTabletScreenPacket::toBytes)
                .consumerMainThread(OpenRadarTabletScreenPacket::handle)
                .add();

        net.messageBuilder(OpenRadarTabletPacket.class, id())
                .decoder(OpenRadarTabletPacket::new)
                .encoder(OpenRadarTabletPacket::toBytes)
                .consumerMainThread(OpenRadarTabletPacket::handle)
                .add();

        net.messageBuilder(TerrainChunkSnapshotPacket.class, id())
                .decoder(TerrainChunkSnapshotPacket::new)
                .encoder(TerrainChunkSnapshotPacket::toBytes)
                .consumerMainThread(TerrainChunkSnapshotPacket::handle)
                .add();

        net.messageBuilder(SyncRadarPacket.class, id())
            .decoder(SyncRadarPacket::new)
            .encoder(SyncRadarPacket::toBytes)
            .consumerMainThread(SyncRadarPacket::handle)
            .add();

        // Last of the nineteen registrations, so it gets id 18; a new packet appended after it
        // would get 19.
        net.messageBuilder(RequestRadarTargetsPacket.class, id())
            .decoder(RequestRadarTargetsPacket::new)
            .encoder(RequestRadarTargetsPacket::toBytes)
            .consumerMainThread(RequestRadarTargetsPacket::handle)
            .add();

    }

    /**
     * MSG is unconstrained, so the compiler accepts any object, but only the classes registered
     * above have an encoder on this channel.
     */
    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }

    /**
     * The PLAYER distributor targets just this player's connection; other players never receive
     * the message.
     */
    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
