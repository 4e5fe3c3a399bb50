/*
 * Carries a launcher's network id, battery id, custom name and launch delay from the client to the
 * server, and applies them there. The buffer constructor and toBytes must handle the five fields
 * in the same order. On the server, handle first checks that the sender's open launcher menu
 * points at this position. It then either updates the loaded launcher block entity along with the
 * saved battery delay, or, when no launcher block entity is returned, rewrites the saved launcher
 * record while keeping its ship, placement and cached fields.
 */
package com.dorrevio.guidedmissiles.network;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.client.gui.LauncherMenu;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class SetLauncherConfigPacket {
    private final BlockPos pos;
    private final String networkId;
    private final int batteryId;
    private final String customName;
    private final int launchDelayTicks;

    public SetLauncherConfigPacket(BlockPos pos, String networkId, int batteryId, String customName) {
        // Callers that don't choose a delay send the launcher's default, so the packet always has
        // all five fields.
        this(pos, networkId, batteryId, customName, LauncherBlockEntity.DEFAULT_LAUNCH_DELAY_TICKS);
    }

    public SetLauncherConfigPacket(BlockPos pos, String networkId, int batteryId, String customName, int launchDelayTicks) {
        this.pos = pos;
        this.networkId = networkId;
        this.batteryId = batteryId;
        this.customName = customName;
        this.launchDelayTicks = launchDelayTicks;
    }

    /**
     * Reads the fields in exactly the order toBytes writes them; changing the order in only one of
     * the two misreads every later field.
     */
    public SetLauncherConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.networkId = buf.m_130277_();
        this.batteryId = buf.readInt();
        this.customName = buf.m_130277_();
        this.launchDelayTicks = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.m_130070_(this.networkId);
        buf.writeInt(this.batteryId);
        buf.m_130070_(this.customName);
        buf.m_130130_(this.launchDelayTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The world and saved-data changes run as queued work on the server's main thread rather
        // than inside the network callback.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Only the player who has this launcher's screen open may change it.
            if (player == null || !(player.f_36096_ instanceof LauncherMenu menu) || !menu.blockEntity.m_58899_().equals(this.pos)) {
                return;
            }

            BlockEntity be = ServerChunkSafety.getBlockEntityIfLoaded(player.m_284548_(), this.pos);
            if (be instanceof LauncherBlockEntity launcher) {
                launcher.setNetworkId(this.networkId);
                // Battery ids below 1 are raised to 1, so 0 or -3 both become 1.
                launcher.setBatteryId(Math.max(1, this.batteryId));
                launcher.setCustomName(this.customName);
                launcher.setBatteryLaunchDelayTicks(this.launchDelayTicks);
                if (player.m_9236_() instanceof ServerLevel serverLevel) {
                    // The saved delay is keyed by the ids read back from the launcher, so any
                    // normalising done by its setters also applies here.
                    LauncherSavedData.get(serverLevel)
                        .setBatteryLaunchDelay(serverLevel, launcher.getNetworkId(), launcher.getBatteryId(), this.launchDelayTicks);
                }
            } else if (player.m_9236_() instanceof ServerLevel serverLevel) {
                // Launcher chunk not loaded: update the saved record instead.
                LauncherSavedData savedData = LauncherSavedData.get(serverLevel);
                LauncherSavedData.LauncherRecord record = savedData.getLauncher(serverLevel, this.pos);
                if (record != null) {
                    // No block entity is available to normalise the input here, so the id and
                    // battery number are cleaned before they are stored.
                    String cleanNetworkId = cleanNetworkId(this.networkId);
                    int cleanBatteryId = Math.max(1, this.batteryId);
                    savedData.upsert(
                            serverLevel,
                            this.pos,
                            cleanNetworkId,
                            cleanBatteryId,
                            this.customName,
                            this.launchDelayTicks,
                            record.shipId(),
                            record.worldCenter(),
                            record.worldDirection(),
                            record.facing(),
                            record.cachedTier(),
                            record.cachedMissileCount());
                    savedData.setBatteryLaunchDelay(serverLevel, cleanNetworkId, cleanBatteryId, this.launchDelayTicks);
                }
            }
        });
        // The packet counts as handled as soon as the work is queued, even if that work later
        // returns early.
        context.setPacketHandled(true);
    }

    /**
     * Trims the id; a null or blank id becomes "1", and a longer id is cut to 64 characters, so a
     * 70-character id keeps its first 64.
     */
    private static String cleanNetworkId(String rawNetworkId) {
        String clean = rawNetworkId == null ? "" : rawNetworkId.trim();
        if (clean.isBlank()) {
            return "1";
        }
        return clean.length() > 64 ? clean.substring(0, 64) : clean;
    }
}
