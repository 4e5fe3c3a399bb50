// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    /** connection. */
    public ServerGamePacketListenerImpl f_8906_;

    /** Action-bar texts sent to this player (displayClientMessage(c, true)). */
    public final List<String> hostActionBar = new ArrayList<>();
    /** Chat/system texts sent to this player (displayClientMessage(c, false)). */
    public final List<String> hostChat = new ArrayList<>();
    /** Mod messages sent to this player through a SimpleChannel. */
    public final List<Object> hostReceived = new ArrayList<>();
    /** Vanilla packets sent through this player's connection. */
    public final List<Object> hostPackets = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    /** serverLevel(). */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public MinecraftServer hostServer() { return server; }

    /** displayClientMessage(message, actionBar): recorded, and sent through the connection like vanilla's text packets. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        (actionBar ? hostActionBar : hostChat).add(message.getString());
        if (f_8906_ != null) f_8906_.m_9829_(new standin.MessagePacket(message, actionBar));
    }

    /** Closes the open menu here and, like vanilla's close packet, on this player's client. */
    @Override
    public void hostCloseContainer() {
        boolean wasOpen = hostHasMenuOpen();
        int id = f_36096_.hostContainerId();
        super.hostCloseContainer();
        if (wasOpen && f_8906_ != null) f_8906_.m_9829_(new standin.MenuClosedPacket(id));
    }

    /** Forgets what was recorded as sent to this player. */
    public void hostClearSent() {
        hostActionBar.clear();
        hostChat.clear();
        hostReceived.clear();
        hostPackets.clear();
    }
}
