// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer, written from the mod's calls.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.phys.Vec3;
import standin.Network;

/**
 * The client's player, played by a server player: each client tick it takes what the server changed (position,
 * rotation, motion, health, synched data, inventory) and, at the end of the tick, sends back the position and
 * rotation the client moved it to, like the movement packets.
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final ServerPlayer serverPlayer;
    private Vec3 lastServerPos;
    private float lastServerYRot;
    private float lastServerXRot;

    /** Host: the action-bar messages shown to this player. */
    public final List<String> hostActionBar = new ArrayList<>();
    /** Host: the chat messages shown to this player. */
    public final List<String> hostChat = new ArrayList<>();

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.m_36316_());
        this.serverPlayer = serverPlayer;
        m_20234_(serverPlayer.m_19879_());
        m_20084_(serverPlayer.m_20148_());
        hostPullFromServer();
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
    }

    public ServerPlayer hostServerPlayer() { return serverPlayer; }

    /** displayClientMessage(message, actionBar). */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        String text = message.getString();
        if (actionBar) {
            hostActionBar.add(text);
            Minecraft.m_91087_().hostSetOverlayMessage(text);
        } else {
            hostChat.add(text);
        }
    }

    @Override
    public boolean m_7500_() { return serverPlayer.m_7500_(); }

    @Override
    public boolean m_5833_() { return serverPlayer.m_5833_(); }

    /** Host: closeContainer(): the client goes back to its inventory menu and tells the server to close its menu. */
    @Override
    public void hostCloseContainer() {
        if (!hostHasMenuOpen()) return;
        super.hostCloseContainer();
        Network.hostQueueToServer(serverPlayer::hostCloseContainer);
    }

    /** Host: the server closed the menu (clientSideCloseContainer): the client's menu and screen close. */
    public void hostServerClosedContainer(int containerId) {
        if (!hostHasMenuOpen() || f_36096_.hostContainerId() != containerId) return;
        super.hostCloseContainer();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == this && mc.f_91080_ instanceof AbstractContainerScreen<?>) mc.m_91152_(null);
    }

    /** Host: takes what the server changed since the last tick (the start of a client tick). */
    public void hostPullFromServer() {
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
        Vec3 pos = serverPlayer.m_20182_();
        if (!pos.equals(lastServerPos)) m_146884_(pos);
        if (serverPlayer.m_146908_() != lastServerYRot || lastServerPos == null) m_146922_(serverPlayer.m_146908_());
        if (serverPlayer.m_146909_() != lastServerXRot || lastServerPos == null) m_146926_(serverPlayer.m_146909_());
        remember();
        m_20256_(serverPlayer.m_20184_());
        hostSetOnGround(serverPlayer.m_20096_());
        hostSetSneaking(serverPlayer.m_6144_());
        serverPlayer.hostEntityData().hostCopyTo(hostEntityData());
        m_21153_(serverPlayer.m_21223_());
        m_7911_(serverPlayer.m_6103_());
        f_20916_ = serverPlayer.f_20916_;
        f_20919_ = serverPlayer.f_20919_;
        Inventory from = serverPlayer.m_150109_();
        Inventory to = m_150109_();
        for (int i = 0; i < from.f_35974_.size(); i++) to.f_35974_.set(i, from.f_35974_.get(i).m_41777_());
        for (int i = 0; i < from.f_35976_.size(); i++) to.f_35976_.set(i, from.f_35976_.get(i).m_41777_());
        to.hostSetSelected(from.hostSelected());
    }

    /** Host: sends the client's own moves to the server (the end of a client tick). */
    public void hostPushToServer() {
        if (!m_20182_().equals(serverPlayer.m_20182_())) serverPlayer.m_146884_(m_20182_());
        if (m_146908_() != serverPlayer.m_146908_()) serverPlayer.m_146922_(m_146908_());
        if (m_146909_() != serverPlayer.m_146909_()) serverPlayer.m_146926_(m_146909_());
        remember();
    }

    private void remember() {
        lastServerPos = serverPlayer.m_20182_();
        lastServerYRot = serverPlayer.m_146908_();
        lastServerXRot = serverPlayer.m_146909_();
    }
}
