// Stand-in for Forge's net.minecraftforge.network.NetworkHooks, written from the mod's calls.
package net.minecraftforge.network;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import standin.Network;

public class NetworkHooks {
    private static final int MAX_EXTRA_DATA = 32600;

    /** getEntitySpawningPacket(entity). */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return new standin.SpawnEntityPacket(entity); }

    /**
     * openScreen(player, provider, extraData): closes the open menu, builds the server menu, writes the extra data; the
     * local player's client opens its side at its next tick.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.hostHasMenuOpen()) player.hostCloseContainer();
        int containerId = Network.hostNextContainerId();
        AbstractContainerMenu menu = provider.m_7208_(containerId, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        if (extraData.readableBytes() > MAX_EXTRA_DATA) {
            throw new IllegalArgumentException("Invalid PacketBuffer for openGui, found " + extraData.readableBytes() + " bytes");
        }
        Component title = provider.m_5446_();
        MenuType<?> type = menu.hostMenuType();
        player.hostOpenMenu(menu);
        Network.hostMenuOpened(player, menu);
        if (player == Network.localPlayer) {
            Network.hostQueueToClient(() -> {
                if (Network.clientMenuOpener != null) Network.clientMenuOpener.open(type, containerId, title, extraData);
            });
        }
    }

    /** openScreen(player, provider, pos): the pos is written as extra data. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }
}
