// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, written from the mod's calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * The server the host runs: hostStart, then hostTick as often as the run needs, hostSave whenever, hostStop at the end.
 * One server runs at a time (hostCurrent).
 */
public abstract class MinecraftServer {
    private static MinecraftServer current;

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this) {};
    private final Commands commands = new Commands();
    private final WorldData worldData;
    private int tickCount;
    private boolean running;

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        String name = this.worldDir.getFileName() == null ? "world" : this.worldDir.getFileName().toString();
        this.worldData = () -> name;
    }

    /** Host: the running server, or null. */
    public static MinecraftServer hostCurrent() { return current; }

    /** Host: the world folder. */
    public Path hostWorldDir() { return worldDir; }

    /** Host: whether hostStart ran and hostStop did not yet. */
    public boolean hostRunning() { return running; }

    /** Host: makes the overworld, nether and end (reading what the world folder holds), then posts ServerStartingEvent; a server left running is stopped first. */
    public void hostStart() {
        if (current != null && current != this) current.hostStop();
        if (running) return;
        if (!levels.isEmpty()) throw new IllegalStateException("a server starts once: make a new one on the same world folder");
        current = this;
        running = true;
        standin.Network.hostReset();
        Entity.hostResetIds();
        Blocks.f_50016_.m_49966_();
        standin.Mobs.hostBootstrap();
        for (ResourceKey<Level> key : java.util.List.of(Level.hostOverworld, Level.hostNether, Level.hostEnd)) {
            ServerLevel level = new ServerLevel(this, key);
            level.hostLoad();
            levels.put(key, level);
        }
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    /** Host: one server tick: queued packets, ServerTickEvent START, each level (LevelTickEvent around its tick), ServerTickEvent END. */
    public void hostTick() {
        if (!running) throw new IllegalStateException("the server is not running");
        standin.Network.pumpServer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.hostTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Host: writes every level (chunks, block entities, entities, saved data) into the world folder. */
    public void hostSave() {
        for (ServerLevel level : levels.values()) level.hostSave();
    }

    /** Host: posts ServerStoppingEvent, logs the players out, saves, unloads every chunk and drops every ticket. */
    public void hostStop() {
        if (!running) return;
        try {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
            for (ServerPlayer player : new ArrayList<>(playerList.hostPlayers())) playerList.hostLeave(player);
            hostSave();
            for (ServerLevel level : levels.values()) level.m_7726_().hostUnloadAll();
        } finally {
            running = false;
            current = null;
            standin.Network.hostReset();
        }
    }

    /** overworld(). */
    public ServerLevel m_129783_() { return levels.get(Level.hostOverworld); }

    /** getAllLevels(). */
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }

    /** getLevel(dimension) (nullable). */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** getCommands(). */
    public Commands m_129892_() { return commands; }

    /** createCommandSourceStack(). */
    public CommandSourceStack m_129893_() { return new CommandSourceStack(); }

    /** getTickCount(). */
    public int m_129921_() { return tickCount; }

    /** getPlayerList(). */
    public PlayerList m_6846_() { return playerList; }

    /** getWorldData(). */
    public WorldData m_129910_() { return worldData; }

    /** getWorldPath(resource): a path in the world folder. */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.hostId()).normalize(); }
}
