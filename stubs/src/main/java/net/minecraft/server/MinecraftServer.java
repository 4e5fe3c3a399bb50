// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, written from the mod's calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collections;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public abstract class MinecraftServer {
    /** overworld(). */
    public ServerLevel m_129783_() { return null; }

    /** getAllLevels(). */
    public Iterable<ServerLevel> m_129785_() { return Collections.emptyList(); }

    /** getLevel(dimension) (nullable). */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return null; }

    /** getCommands(). */
    public Commands m_129892_() { return null; }

    /** createCommandSourceStack(). */
    public CommandSourceStack m_129893_() { return null; }

    /** getTickCount(). */
    public int m_129921_() { return 0; }

    /** getPlayerList(). */
    public PlayerList m_6846_() { return null; }

    /** getWorldData(). */
    public WorldData m_129910_() { return null; }

    /** getWorldPath(resource). */
    public Path m_129843_(LevelResource resource) { return null; }
}
