// Stand-in for Minecraft's net.minecraft.server.players.PlayerList, written from the mod's calls.
package net.minecraft.server.players;

import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public abstract class PlayerList {
    /** getPlayer(uuid) (nullable). */
    public ServerPlayer m_11259_(UUID uuid) { return null; }

    /** getViewDistance(). */
    public int m_11312_() { return 0; }
}
