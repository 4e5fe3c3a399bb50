/*
 * Turns world block coordinates into opaque ARGB colours by reading zipped map tile files stored
 * under the game directory. A caller builds a Sampler once, which locates the map directory for
 * the current world and dimension and captures the level's m_46467_ value as its time, then passes
 * it to colorAt for many coordinates. Each lookup picks the 512-block tile, loads it through a
 * per-root LRU cache and reads one pixel. Static maps shared by every call remember found roots
 * and, for a limited number of ticks, roots and tiles that were missing, so repeated misses do not
 * rescan the disk. A result of 0 means no data.
 */
package com.dorrevio.guidedmissiles.client.gui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

final class XaeroMapCache {
    private static final int TILE_PIXELS = 256;
    private static final int BLOCKS_PER_PIXEL = 2;
    /**
     * One tile pixel covers 2 blocks, so one tile spans 256 * 2 = 512 blocks per side.
     */
    private static final int TILE_WORLD_SIZE = TILE_PIXELS * BLOCKS_PER_PIXEL;
    /**
     * Upper bound on decoded tiles kept per root; the cache evicts the least recently accessed
     * tile beyond this.
     */
    private static final int MAX_TILES = 96;
    private static final long ROOT_RETRY_TICKS = 100;
    private static final long TILE_RETRY_TICKS = 120;
    /**
     * Keyed by the joined world names plus the dimension id, as built in findXaeroRoot.
     */
    private static final Map<String, Path> ROOT_CACHE = new HashMap<>();
    /**
     * Same keys as ROOT_CACHE, mapped to the time value at which the last search failed.
     */
    private static final Map<String, Long> MISSING_ROOTS = new HashMap<>();
    /**
     * Keys are "root|tileX_tileZ", mapped to the time value at which the tile was last found
     * missing or empty.
     */
    private static final Map<String, Long> MISSING_TILES = new HashMap<>();
    private static final Map<String, LinkedHashMap<Long, XaeroTile>> TILES = new HashMap<>();

    private XaeroMapCache() {
    }

    static int colorAt(ClientLevel level, int worldX, int worldZ) {
        // Builds a fresh Sampler, and so repeats the root lookup, on every call; callers sampling
        // many points should reuse one Sampler.
        return colorAt(createSampler(level), worldX, worldZ);
    }

    static Sampler createSampler(ClientLevel level) {
        return new Sampler(findXaeroRoot(level), level.m_46467_());
    }

    static boolean isAvailable(Sampler sampler) {
        return sampler != null && sampler.root != null;
    }

    static int colorAt(Sampler sampler, int worldX, int worldZ) {
        if (sampler == null || sampler.root == null) {
            return 0;
        }

        // floorDiv and floorMod keep negative coordinates in the right tile: worldX -1 gives tileX
        // -1 and local pixel 511 / 2 = 255, not tile 0.
        int tileX = Math.floorDiv(worldX, TILE_WORLD_SIZE);
        int tileZ = Math.floorDiv(worldZ, TILE_WORLD_SIZE);
        XaeroTile tile = loadTile(sampler.root, tileX, tileZ, sampler.gameTime);
        if (tile == null) {
            return 0;
        }

        int localX = Math.floorMod(worldX, TILE_WORLD_SIZE) / BLOCKS_PER_PIXEL;
        int localZ = Math.floorMod(worldZ, TILE_WORLD_SIZE) / BLOCKS_PER_PIXEL;
        return tile.color(localX, localZ);
    }

    private static XaeroTile loadTile(Path root, int tileX, int tileZ, long gameTime) {
        String rootKey = root.toString();
        // Pack both tile coordinates into one long cache key.
        long key = ((long) tileX & 0xFFFFFFFFL) << 32 | ((long) tileZ & 0xFFFFFFFFL);
        // For tile (-1, 2) the key is 0xFFFFFFFF00000002; masking tileZ stops a negative value
        // from sign-extending over the tileX half.
        LinkedHashMap<Long, XaeroTile> cache = tileCache(rootKey);
        String missingKey = rootKey + "|" + tileX + "_" + tileZ;
        Long missingTick = MISSING_TILES.get(missingKey);
        // Within 120 ticks of a recorded miss the disk is not probed again; once that window
        // passes the lookup is retried.
        if (missingTick != null && gameTime - missingTick < TILE_RETRY_TICKS) {
            return null;
        }

        Path tilePath = findTilePath(root, tileX, tileZ);
        if (tilePath == null) {
            MISSING_TILES.put(missingKey, gameTime);
            return null;
        }
        MISSING_TILES.remove(missingKey);

        long modified = lastModified(tilePath);
        XaeroTile cached = cache.get(key);
        // A cached tile is reused only while the file's modification time is unchanged, so a
        // rewritten file is decoded again.
        if (cached != null && cached.modifiedTime == modified) {
            return cached;
        }

        XaeroTile tile = readTile(tilePath, modified);
        // A tile whose pixels are all 0 is treated like a missing file and put under the same
        // retry delay.
        if (tile == null || !tile.hasPixels()) {
            MISSING_TILES.put(missingKey, gameTime);
            return null;
        }
        cache.put(key, tile);
        return tile;
    }

    private static Path findTilePath(Path root, int tileX, int tileZ) {
        // Candidate folders are checked in this order: cache/1, cache_1, then cache; the first
        // regular file found wins.
        String fileName = tileX + "_" + tileZ + ".xwmc";
        Path detailed = root.resolve("cache").resolve("1").resolve(fileName);
        if (Files.isRegularFile(detailed)) {
            return detailed;
        }

        Path legacyDetailed = root.resolve("cache_1").resolve(fileName);
        if (Files.isRegularFile(legacyDetailed)) {
            return legacyDetailed;
        }

        Path flatCache = root.resolve("cache").resolve(fileName);
        if (Files.isRegularFile(flatCache)) {
            return flatCache;
        }

        return null;
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            // -1 stands for an unreadable time and is stored in the tile like any other value.
            return -1L;
        }
    }

    private static XaeroTile readTile(Path tilePath, long modified) {
        try (ZipFile zip = new ZipFile(tilePath.toFile())) {
            ZipEntry entry = zip.getEntry("cache.xaero");
            // ZipEntry.getSize returns -1 when the size is unknown, so such entries are rejected
            // along with ones shorter than one 4-byte header plus one 5-byte record.
            if (entry == null || entry.getSize() < 9) {
                return null;
            }

            byte[] data;
            try (InputStream in = zip.getInputStream(entry)) {
                data = in.readAllBytes();
            }
            // A 14-byte payload passes (header plus two records); 13 bytes fails because (13 - 4)
            // % 5 is 4.
            if (data.length < 9 || (data.length - 4) % 5 != 0) {
                return null;
            }

            int[] colors = new int[TILE_PIXELS * TILE_PIXELS];
            int filled = 0;
            // After a 4-byte header, each record is a little-endian 16-bit pixel index followed by RGB.
            for (int offset = 4; offset + 4 < data.length; offset += 5) {
                // Bytes 0x01 0x02 give index 0x0201 = 513, which XaeroTile.color reads back as
                // localX 1, localZ 2.
                int index = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
                if (index >= colors.length) {
                    continue;
                }
                int r = data[offset + 2] & 0xFF;
                int g = data[offset + 3] & 0xFF;
                int b = data[offset + 4] & 0xFF;
                int color = normalizeXaeroColor(r, g, b);
                // filled counts writes that turn an empty slot non-zero; hasPixels only needs it
                // to be above 0.
                if (colors[index] == 0 && color != 0) {
                    filled++;
                }
                colors[index] = color;
            }
            return new XaeroTile(colors, filled, modified);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static int normalizeXaeroColor(int r, int g, int b) {
        // All-zero input stays 0 so an empty pixel remains distinguishable; every other input
        // returns alpha 0xFF.
        if ((r | g | b) == 0) {
            return 0;
        }

        float max = Math.max(r, Math.max(g, b)) / 255.0F;
        float min = Math.min(r, Math.min(g, b)) / 255.0F;
        float chroma = max - min;
        // The gray input is a weighted brightness whose weights sum to 1.0; for grey 128,128,128
        // it is 128/255 ≈ 0.502, the chroma is 0 and the green and water differences are both 0.
        float gray = Mth.m_14036_((r * 0.30F + g * 0.55F + b * 0.15F) / 255.0F, 0.10F, 0.88F);
        float greenBias = Mth.m_14036_((g - Math.max(r, b)) / 255.0F, -0.25F, 0.35F);
        float waterBias = Mth.m_14036_((b - Math.max(r, g)) / 255.0F, 0.0F, 0.45F);

        // Each channel mixes the gray, green-bias and water-bias terms, scaled up slightly by
        // chroma, then is bounded by the two limits passed to Mth.m_14045_; for the grey example
        // the red argument is (68 + 0.502 * 116) * 0.92 ≈ 116.
        int outR = Mth.m_14045_((int) ((68.0F + gray * 116.0F - greenBias * 36.0F - waterBias * 42.0F) * (0.92F + chroma * 0.10F)), 20, 220);
        int outG = Mth.m_14045_((int) ((82.0F + gray * 128.0F + greenBias * 52.0F - waterBias * 18.0F) * (0.92F + chroma * 0.10F)), 32, 230);
        int outB = Mth.m_14045_((int) ((70.0F + gray * 94.0F + waterBias * 88.0F) * (0.90F + chroma * 0.08F)), 28, 220);
        return 0xFF000000 | (outR << 16) | (outG << 8) | outB;
    }

    private static Path findXaeroRoot(ClientLevel level) {
        Minecraft minecraft = Minecraft.m_91087_();
        String key = String.join(";", worldNames(minecraft)) + "|" + dimensionKey(level);
        Long missingTick = MISSING_ROOTS.get(key);
        // A failed search is not repeated for 100 ticks of the level's m_46467_ value.
        if (missingTick != null && level.m_46467_() - missingTick < ROOT_RETRY_TICKS) {
            return null;
        }
        Path cached = ROOT_CACHE.get(key);
        // A remembered root is dropped and searched again if its directory no longer exists.
        if (cached != null && Files.isDirectory(cached)) {
            return cached;
        }
        ROOT_CACHE.remove(key);

        Path gameDirectory = minecraft.f_91069_.toPath();
        // For each base folder, the world folders named after the current world or server are
        // tried first, and only then the most recently updated matching world folder.
        for (Path worldMap : worldMapRoots(gameDirectory)) {
            if (!Files.isDirectory(worldMap)) {
                continue;
            }

            for (Path worldCandidate : worldCandidates(worldMap, minecraft)) {
                Path root = findRootInWorld(worldCandidate, level);
                if (root != null) {
                    MISSING_ROOTS.remove(key);
                    ROOT_CACHE.put(key, root);
                    return root;
                }
            }

            Path newestRoot = findNewestMatchingRoot(worldMap, level);
            if (newestRoot != null) {
                MISSING_ROOTS.remove(key);
                ROOT_CACHE.put(key, newestRoot);
                return newestRoot;
            }
        }
        // The miss is recorded only after both base folders have been searched.
        MISSING_ROOTS.put(key, level.m_46467_());
        return null;
    }

    private static List<Path> worldMapRoots(Path gameDirectory) {
        return List.of(
                gameDirectory.resolve("xaero").resolve("world-map"),
                gameDirectory.resolve("XaeroWorldMap")
        );
    }

    private static Path findRootInWorld(Path worldPath, ClientLevel level) {
        if (!Files.isDirectory(worldPath)) {
            return null;
        }
        // Dimension folder names are tried in the order dimensionCandidates returns them.
        for (String dimension : dimensionCandidates(level)) {
            Path dimPath = worldPath.resolve(dimension);
            Path root = findMapRoot(dimPath);
            if (root != null) {
                return root;
            }
        }
        return null;
    }

    private static Path findMapRoot(Path dimensionPath) {
        if (!Files.isDirectory(dimensionPath)) {
            return null;
        }
        // The dimension folder itself is preferred; otherwise the first subfolder whose name
        // starts with "mw$" and has a cache folder is used, and Files.list gives no fixed order
        // among several such folders.
        if (hasUsableCache(dimensionPath)) {
            return dimensionPath;
        }
        try (Stream<Path> stream = Files.list(dimensionPath)) {
            return stream
                    .filter(Files::isDirectory)
                    .filter(path -> path.getFileName().toString().startsWith("mw$"))
                    .filter(XaeroMapCache::hasUsableCache)
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static boolean hasUsableCache(Path root) {
        return Files.isDirectory(root.resolve("cache").resolve("1"))
                || Files.isDirectory(root.resolve("cache_1"))
                || Files.isDirectory(root.resolve("cache"));
    }

    private static Path findNewestMatchingRoot(Path worldMap, ClientLevel level) {
        // Only a strictly newer time replaces the current best, so on a tie the earlier listed
        // world folder is kept.
        Path bestRoot = null;
        long bestModified = Long.MIN_VALUE;
        try (Stream<Path> stream = Files.list(worldMap)) {
            for (Path worldPath : stream.filter(Files::isDirectory).toList()) {
                Path root = findRootInWorld(worldPath, level);
                if (root == null) {
                    continue;
                }
                long modified = newestCacheModified(root);
                if (modified > bestModified) {
                    bestModified = modified;
                    bestRoot = root;
                }
            }
        } catch (IOException ignored) {
        }
        return bestRoot;
    }

    private static long newestCacheModified(Path root) {
        // Starts from the root folder's own time, then takes the maximum over every .xwmc file
        // directly inside each cache folder that exists.
        long newest = lastModified(root);
        List<Path> caches = List.of(
                root.resolve("cache").resolve("1"),
                root.resolve("cache_1"),
                root.resolve("cache")
        );
        for (Path cache : caches) {
            if (!Files.isDirectory(cache)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(cache)) {
                for (Path tile : stream.filter(path -> path.getFileName().toString().endsWith(".xwmc")).toList()) {
                    newest = Math.max(newest, lastModified(tile));
                }
            } catch (IOException ignored) {
            }
        }
        return newest;
    }

    private static Iterable<Path> worldCandidates(Path worldMap, Minecraft minecraft) {
        List<Path> candidates = new ArrayList<>();
        for (String world : worldNames(minecraft)) {
            addCandidate(candidates, worldMap.resolve(world));
        }
        return candidates;
    }

    private static void addCandidate(List<Path> candidates, Path path) {
        // Drops duplicates while keeping the order in which candidates were added.
        if (!candidates.contains(path)) {
            candidates.add(path);
        }
    }

    private static List<String> dimensionCandidates(Level level) {
        ResourceLocation dimension = level.m_46472_().m_135782_();
        List<String> candidates = new ArrayList<>();
        // For the overworld the list is "null", "DIM0", "minecraft_overworld"; an unlisted
        // dimension gets only its sanitized id.
        if ("minecraft".equals(dimension.m_135827_()) && "overworld".equals(dimension.m_135815_())) {
            candidates.add("null");
            candidates.add("DIM0");
        } else if ("minecraft".equals(dimension.m_135827_()) && "the_nether".equals(dimension.m_135815_())) {
            candidates.add("DIM-1");
        } else if ("minecraft".equals(dimension.m_135827_()) && "the_end".equals(dimension.m_135815_())) {
            candidates.add("DIM1");
        }
        candidates.add(safeName(dimension.toString()));
        return candidates;
    }

    private static List<String> worldNames(Minecraft minecraft) {
        List<String> names = new ArrayList<>();

        // When m_91089_() returns an object with f_105363_ set, that string gives up to four names
        // and the method returns early; "My Server" yields "Multiplayer_My Server",
        // "Multiplayer_My_Server", "My Server" and "My_Server".
        if (minecraft.m_91089_() != null && minecraft.m_91089_().f_105363_ != null) {
            String server = minecraft.m_91089_().f_105363_;
            addWorldName(names, "Multiplayer_" + server);
            addWorldName(names, "Multiplayer_" + safeName(server));
            addWorldName(names, server);
            addWorldName(names, safeName(server));
            return names;
        }

        if (minecraft.m_91092_() != null) {
            addWorldName(names, minecraft.m_91092_().m_129910_().m_5462_());
        }
        if (minecraft.f_91073_ != null && minecraft.f_91073_.m_7654_() != null) {
            addWorldName(names, minecraft.f_91073_.m_7654_().m_129910_().m_5462_());
        }
        // Iterates over a copy because addWorldName appends to names, which would otherwise break
        // the loop.
        for (String name : List.copyOf(names)) {
            addWorldName(names, safeName(name));
        }
        // "singleplayer" is always tried last in this branch.
        addWorldName(names, "singleplayer");
        return names;
    }

    private static void addWorldName(List<String> names, String name) {
        // Null, blank and already-listed names are skipped.
        if (name != null && !name.isBlank() && !names.contains(name)) {
            names.add(name);
        }
    }

    private static String dimensionKey(Level level) {
        return level.m_46472_().m_135782_().toString();
    }

    private static String safeName(String value) {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_';
        // "minecraft:the_nether" becomes "minecraft_the_nether".
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private static LinkedHashMap<Long, XaeroTile> tileCache(String rootKey) {
        // The third constructor argument true orders entries by access, so removeEldestEntry
        // evicts the least recently used tile once a 97th is inserted.
        return TILES.computeIfAbsent(rootKey, ignored -> new LinkedHashMap<>(MAX_TILES, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, XaeroTile> eldest) {
                return size() > MAX_TILES;
            }
        });
    }

    private record XaeroTile(int[] colors, int filledPixels, long modifiedTime) {
        boolean hasPixels() {
            return filledPixels > 0;
        }

        int color(int localX, int localZ) {
            // Masking with 255 keeps each coordinate inside the tile, and the index is localZ *
            // 256 + localX.
            return colors[(localZ & (TILE_PIXELS - 1)) << 8 | (localX & (TILE_PIXELS - 1))];
        }
    }

    /**
     * Holds the root, which may be null, and the time value captured when createSampler ran; the
     * private constructor means only createSampler builds one.
     */
    static final class Sampler {
        private final Path root;
        private final long gameTime;

        private Sampler(Path root, long gameTime) {
            this.root = root;
            this.gameTime = gameTime;
        }
    }
}
