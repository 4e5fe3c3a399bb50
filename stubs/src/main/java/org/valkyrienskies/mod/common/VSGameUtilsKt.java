// Stands in for Valkyrien Skies' org.valkyrienskies.mod.common.VSGameUtilsKt, written from the mod's VsCompat calls.
package org.valkyrienskies.mod.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.valkyrienskies.core.api.ships.Ship;

/**
 * The ships of each level (the client's level sees its server level's ships). Each ship is one chunk column of the
 * shipyard, far out beyond any reachable coordinate, held loaded and ticking like the chunks around a player.
 */
public final class VSGameUtilsKt {
    private static final int SHIPYARD_CHUNK = 12_000_000 >> 4;
    private static final Map<ServerLevel, List<Ship>> SHIPS = new WeakHashMap<>();

    private VSGameUtilsKt() {}

    private static List<Ship> ships(Level level) {
        ServerLevel server = level instanceof ClientLevel client ? client.hostServerLevel() : (ServerLevel) level;
        return SHIPS.computeIfAbsent(server, s -> new ArrayList<>());
    }

    /** The ship whose shipyard box holds pos, or null (a block in the world). */
    public static Ship getShipManagingPos(Level level, BlockPos pos) {
        for (Ship ship : ships(level)) if (ship.hostContains(pos)) return ship;
        return null;
    }

    /** The ship with that id, or null. */
    public static Ship getShipById(Level level, long id) {
        for (Ship ship : ships(level)) if (ship.getId() == id) return ship;
        return null;
    }

    /** Where a position is in the world: moved by its ship if a ship's box holds it, else unchanged. */
    public static Vec3 toWorldCoordinates(Level level, Vec3 pos) {
        Ship ship = getShipManagingPos(level, BlockPos.m_274446_(pos));
        return ship == null ? pos : ship.hostToWorld(pos);
    }

    /** Where a shipyard position of that ship is in the world. */
    public static Vec3 toWorldCoordinates(Ship ship, Vec3 pos) { return ship.hostToWorld(pos); }

    public static boolean isBlockInShipyard(Level level, BlockPos pos) { return getShipManagingPos(level, pos) != null; }

    /**
     * Host: each ship's shipyard chunk, with the world chunk its ship shows in now. Valkyrien Skies sends a ship's
     * chunk, and the block updates in it, to the players whose view distance holds that world chunk.
     */
    public static Map<ChunkPos, ChunkPos> hostShipChunks(ServerLevel level) {
        Map<ChunkPos, ChunkPos> chunks = new HashMap<>();
        for (Ship ship : ships(level)) {
            BlockPos origin = ship.hostShipyardOrigin();
            chunks.put(new ChunkPos(origin), new ChunkPos(BlockPos.m_274446_(ship.hostToWorld(Vec3.m_82512_(origin.m_7918_(8, 0, 8))))));
        }
        return chunks;
    }

    /** Host: a new ship in the level, its shipyard origin (x0, 0, z0) shown in the world at worldOrigin. */
    public static Ship hostAddShip(ServerLevel level, Vec3 worldOrigin) {
        List<Ship> ships = ships(level);
        int chunkX = SHIPYARD_CHUNK + 2 * ships.size();
        Ship ship = new Ship(ships.size() + 1L, new BlockPos(chunkX << 4, level.m_141937_(), SHIPYARD_CHUNK << 4),
                new BlockPos((chunkX << 4) + 15, level.m_151558_() - 1, (SHIPYARD_CHUNK << 4) + 15), worldOrigin);
        ships.add(ship);
        level.m_7726_().hostForceChunk(ship, chunkX, SHIPYARD_CHUNK, true, true);
        return ship;
    }
}
