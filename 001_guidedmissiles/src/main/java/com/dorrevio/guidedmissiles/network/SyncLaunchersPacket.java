/*
 * Server-to-client list of launchers delivered to the client's RadarScreen. The buffer constructor
 * reads an int count, then each entry's fields in the order toBytes writes them. handle acts only
 * on the client distribution and passes the list to RadarScreen.handleLauncherSync through
 * reflection, so this class has no compile-time reference to the client screen class.
 */
package com.dorrevio.guidedmissiles.network;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncLaunchersPacket {
    private final List<LauncherData> launchers;

    public SyncLaunchersPacket(List<LauncherData> launchers) {
        this.launchers = launchers;
    }

    public SyncLaunchersPacket(FriendlyByteBuf buf) {
        int size = buf.readInt();
        this.launchers = new ArrayList<LauncherData>(size);
        for (int i = 0; i < size; ++i) {
            // Java evaluates arguments left to right, so each read here lines up with the matching
            // write in toBytes. Reordering either side would corrupt every entry that follows.
            this.launchers.add(new LauncherData(buf.m_130135_(), buf.readInt(), buf.m_130277_(), buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(this.launchers.size());
        for (LauncherData launcher : this.launchers) {
            buf.m_130064_(launcher.pos);
            buf.writeInt(launcher.batteryId);
            buf.m_130070_(launcher.customName);
            buf.m_130130_(launcher.tier);
            buf.writeDouble(launcher.worldX);
            buf.writeDouble(launcher.worldY);
            buf.writeDouble(launcher.worldZ);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SyncLaunchersPacket.invokeClientLauncherSync(this.launchers)));
        context.setPacketHandled(true);
    }

    /**
     * handleLauncherSync must be public and static, since it is found with getMethod and invoked
     * with a null receiver. Any reflective failure leaves the client's launcher list unchanged.
     */
    private static void invokeClientLauncherSync(List<LauncherData> launchers) {
        try {
            Class<?> screenClass = Class.forName("com.dorrevio.guidedmissiles.client.gui.RadarScreen");
            Method method = screenClass.getMethod("handleLauncherSync", List.class);
            method.invoke(null, launchers);
        } catch (ReflectiveOperationException ignored) {
            // client screen unavailable; sync is skipped
        }
    }

    public static class LauncherData {
        public final BlockPos pos;
        public final int batteryId;
        public final String customName;
        public final int tier;
        public final double worldX;
        public final double worldY;
        public final double worldZ;

        /**
         * The shorter constructors default the tier to 1 and the world coordinates to the block's
         * center. For example, block (10, 64, -3) gives 10.5, 64.5, -2.5.
         */
        public LauncherData(BlockPos pos, int batteryId, String customName) {
            this(pos, batteryId, customName, 1);
        }

        public LauncherData(BlockPos pos, int batteryId, String customName, int tier) {
            this(pos, batteryId, customName, tier, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        }

        public LauncherData(BlockPos pos, int batteryId, String customName, int tier, double worldX, double worldY, double worldZ) {
            this.pos = pos;
            this.batteryId = batteryId;
            this.customName = customName;
            this.tier = tier;
            this.worldX = worldX;
            this.worldY = worldY;
            this.worldZ = worldZ;
        }
    }
}
