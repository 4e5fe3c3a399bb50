// Stand-in for Minecraft's net.minecraft.server.players.PlayerList, written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public abstract class PlayerList {
    /** Host: how far (in chunks) players keep chunks loaded. */
    public static final int hostViewDistance = 6;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    protected PlayerList(MinecraftServer server) { this.server = server; }

    /** getPlayer(uuid) (nullable). */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    /** getViewDistance(). */
    public int m_11312_() { return hostViewDistance; }

    /** Host: the players on the server. */
    public List<ServerPlayer> hostPlayers() { return Collections.unmodifiableList(players); }

    /** Host: a player joins: into the list and into its level (at its position), chunks around it loaded. */
    public void hostJoin(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        player.m_284548_().hostAddPlayer(player);
    }

    /** Host: a player leaves: PlayerLoggedOutEvent, then out of the list and out of its level. */
    public void hostLeave(ServerPlayer player) {
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.m_284548_().hostRemovePlayer(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }
}
