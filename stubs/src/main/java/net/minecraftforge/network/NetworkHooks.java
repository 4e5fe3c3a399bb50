// Stand-in for Forge's net.minecraftforge.network.NetworkHooks, written from the mod's calls.
package net.minecraftforge.network;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /** getEntitySpawningPacket(entity). */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return null; }

    /** openScreen(player, provider, extraData). */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {}

    /** openScreen(player, provider, pos): the pos is written as extra data. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }
}
