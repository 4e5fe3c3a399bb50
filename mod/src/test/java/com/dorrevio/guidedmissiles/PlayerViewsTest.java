/*
 * Drives a running game session through its client and checks what the player sees and hears: the
 * tactical map's target queue under its filters, the terrain colour cache on disk, ETA text, the
 * drone camera and the chunks it keeps forced, and sounds and particles. Helpers turn world
 * coordinates into map pixels, read the cache's binary chunk files, and collect the last frame's
 * drawn text or the sound manager's instances. Most tests place blocks, join players and spawn
 * mobs, open the terminal, then act with clicks, drags and keys, ticking between steps so server
 * and client can catch up. One test reruns the game in a fresh class loader to see the cache read
 * back as a new run would.
 */
package com.dorrevio.guidedmissiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrevio.guidedmissiles.client.gui.RadarMissileTelemetry;
import com.dorrevio.guidedmissiles.client.particle.GlintParticle;
import com.dorrevio.guidedmissiles.client.sound.DroneCameraSoundInstance;
import com.dorrevio.guidedmissiles.client.sound.GlobalMissileEngineSoundInstance;
import com.dorrevio.guidedmissiles.client.sound.RadarPulseSoundInstance;
import com.dorrevio.guidedmissiles.client.spy.SpyCameraEntity;
import com.dorrevio.guidedmissiles.entity.MissileEntity;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;
import standin.Mobs;

/**
 * What the player sees and hears of the mod, played through the host: the tactical map, the terrain map and its
 * cache, the ETA displays, the drone camera, sounds and particles. The radar stands at (0, 64, 3); at the default
 * 500 m scan the map shows 108 px per 500 blocks around (480, 273) of the 960x540 GUI.
 */
class PlayerViewsTest extends GameSession {
    /**
     * The colour the cache records for a flat grass column with nothing raised beside it; the
     * terrain test reads this at (84, 85) before any block is placed.
     */
    private static final int FLAT_GRASS = 0xFF81B539;
    /**
     * GLFW key codes, which hostKey sends to the open screen or presses as a key when no screen is
     * open.
     */
    private static final int ESCAPE = 256;
    private static final int BACKSPACE = 259;

    ServerPlayer dev;
    Minecraft mc;

    /**
     * Runs before each test so both fields follow that test's session.
     */
    @BeforeEach
    void players() {
        dev = game.player();
        mc = game.client();
    }

    /**
     * Gives one tier-1 missile and uses it on the launcher from the north. Returns the launcher's
     * position.
     */
    private BlockPos loadedLauncher(int x, int z) {
        BlockPos launcher = placeOnGround(dev, "guidedmissiles:launcher", x, z);
        game.give(dev, "guidedmissiles:missile_tier_1", 1);
        game.useOn(dev, launcher, Direction.NORTH);
        return launcher;
    }

    private void openTerminal() {
        // Uses the radar block at (0, 64, 3), then waits 25 ticks so the screen is open and its
        // map has been drawn before a test reads or clicks it.
        game.useOn(dev, new BlockPos(0, 64, 3), Direction.NORTH);
        game.tick(25);
    }

    private static double mapX(double worldX) {
        // The map is centred on the radar block's centre x of 0.5 at pixel 480, at 108 px per 500
        // blocks; for example, x = 278 gives 480 + 277.5 * 0.216 ≈ 539.9.
        return 480 + (worldX - 0.5) * 108 / 500;
    }

    private static double mapY(double worldZ) {
        // The same scale around the radar's centre z of 3.5 at pixel 273; for example, z = 40.5
        // gives 273 + 37 * 0.216 ≈ 281.0.
        return 273 + (worldZ - 3.5) * 108 / 500;
    }

    /** A radar and a loaded launcher; the terminal locks a point of the map and a missile is launched at it. */
    private void launchAt(double x, double z) {
        placeOnGround(dev, "guidedmissiles:radar", 0, 3);
        loadedLauncher(3, 3);
        game.tick(20);
        openTerminal();
        // A right click (button 1) on the map picks the point. The two widgets must then be
        // clicked in this order, "Lancar" before "Confirmar".
        mc.hostClick(mapX(x), mapY(z), 1);
        mc.hostClickWidget("Lancar");
        mc.hostClickWidget("Confirmar");
    }

    private List<String> text() {
        return mc.hostDrawnText();
    }

    private boolean shows(String regex) {
        // String.matches must match the whole string, so each pattern has to cover an entire drawn
        // line.
        return text().stream().anyMatch(s -> s.matches(regex));
    }

    /** The labels listed under "TARGET QUEUE" (each row is a label and a distance). */
    private List<String> targetQueue() {
        List<String> text = text();
        List<String> labels = new ArrayList<>();
        // Rows are label and distance pairs, so i steps by two from just after the header. Reading
        // stops at the first pair whose second string does not end in "m", and this relies on some
        // text being drawn after the last row.
        for (int i = text.indexOf("TARGET QUEUE") + 1; text.get(i + 1).endsWith("m"); i += 2) {
            labels.add(text.get(i));
        }
        return labels;
    }

    private <T extends AbstractSoundInstance> List<T> playing(Class<T> type) {
        // Filters the sounds the manager holds as playing down to instances of the given class,
        // cast to it.
        return mc.m_91106_().hostPlaying().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private boolean played(String soundId) {
        // Played ids are compared by their "namespace:path" text.
        return mc.m_91106_().hostPlayedIds().stream().anyMatch(id -> id.toString().equals(soundId));
    }

    /** The terrain cache's file for the chunk (it may not exist). */
    private Path cachedFile(int chunkX, int chunkZ) throws Exception {
        // The cache keeps one folder per world; whichever world folder Files.list yields first is
        // used, and orElseThrow fails when there is none.
        try (Stream<Path> worlds = Files.list(dir.resolve("client/guidedmissiles_radar_cache"))) {
            return worlds.findFirst().orElseThrow().resolve("minecraft_overworld/" + chunkX + "_" + chunkZ + ".bin");
        }
    }

    /** The colours the terrain cache holds on disk for the chunk, or null when it has no file for it. */
    private int[] cachedChunk(int chunkX, int chunkZ) throws Exception {
        Path file = cachedFile(chunkX, chunkZ);
        if (!Files.exists(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            // Layout, as DataInputStream reads it (big-endian ints): one leading int that is
            // skipped, the chunk's x and z (checked here), then 256 colours.
            in.readInt();
            assertEquals(chunkX, in.readInt());
            assertEquals(chunkZ, in.readInt());
            int[] colours = new int[256];
            for (int i = 0; i < 256; i++) {
                colours[i] = in.readInt();
            }
            return colours;
        }
    }

    private int cachedColour(int x, int z) throws Exception {
        // x >> 4 and x & 15 give the chunk and the in-chunk column, even for negative coordinates;
        // rows run along z. For example, (84, 85) is chunk (5, 5), column 4 of row 5, index 84.
        // The file must exist, or the null array throws.
        return cachedChunk(x >> 4, z >> 4)[(z & 15) * 16 + (x & 15)];
    }

    /** Runs in a class loader of its own, as a new run of the game would: the terminal's text once the map is drawn. */
    public static List<String> terminalTextOfANewRun(Path dir) {
        // Public and static so the fresh class loader can find it by name and call it with no
        // instance.
        Game game = Game.start(dir);
        game.useOn(game.player(), new BlockPos(0, 64, 3), Direction.NORTH);
        game.tick(60);
        // Copied before stop, because stopping runs one more frame without a world and that frame
        // replaces the drawn text.
        List<String> text = new ArrayList<>(game.client().hostDrawnText());
        game.stop();
        return text;
    }

    @SuppressWarnings("unchecked")
    private List<String> terminalTextAfterAClientRestart() throws Exception {
        List<URL> urls = new ArrayList<>();
        // Each class-path entry becomes a URL, so the fresh loader can reach the same classes.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        Thread thread = Thread.currentThread();
        ClassLoader own = thread.getContextClassLoader();
        // With the platform loader as parent, the game, mod and test classes load again from the
        // class path instead of being shared. Static state such as the client's singleton
        // therefore starts empty, as in a new process.
        try (URLClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Method run = fresh.loadClass(getClass().getName()).getMethod("terminalTextOfANewRun", Path.class);
            run.setAccessible(true);
            // Code that loads through the context loader must see the fresh classes. The finally
            // block restores the old loader even when the call throws.
            thread.setContextClassLoader(fresh);
            // List and String come from the platform side, which both loaders share, so the result
            // can be cast across loaders.
            return (List<String>) run.invoke(null, dir);
        } finally {
            thread.setContextClassLoader(own);
        }
    }

    @Test
    void tacticalMapListsPlayersAndMobsThroughThePhnFilters() {
        placeOnGround(dev, "guidedmissiles:radar", 0, 3);
        placeOnGround(dev, "guidedmissiles:launcher", 3, 3);
        game.join("Alex", new Vec3(300.5, 64, 0.5));
        game.tick(5);
        Mobs.hostSpawn(Mobs.ZOMBIE, game.level(), 340.5, 64, 40.5);
        Mobs.hostSpawn(Mobs.PIG, game.level(), 345.5, 64, 40.5);
        openTerminal();
        // Confirms the launcher placed beside the radar shows as linked before the filters are
        // tried.
        assertTrue(text().contains("battery #1 / 1 linked"));

        mc.hostClickWidget("Multi");
        // The toggles add up: each row's clicks apply on top of the earlier rows. The expected
        // queues are all three targets, then Alex and the pig, then only the pig, then only the
        // zombie.
        String[][] filterClicks = {{}, {"H"}, {"P"}, {"N", "H"}};
        List<List<String>> queues = new ArrayList<>();
        for (String[] clicks : filterClicks) {
            for (String button : clicks) {
                mc.hostClickWidget(button);
            }
            // The box spans 530–575 x 255–300. That encloses Alex at about (544.8, 272.4) and both
            // mobs at about (553.4–554.5, 281.0).
            mc.hostDrag(530, 255, 575, 300, 1);
            // A tick lets the next frame draw the queue the drag selected.
            game.tick(1);
            queues.add(targetQueue());
        }
        assertEquals(List.of(List.of("Alex", "Zombie", "Pig"), List.of("Alex", "Pig"), List.of("Pig"), List.of("Zombie")), queues);
    }

    @Test
    void terrainMapIsCachedRefreshedByAreaAndReadBackAfterRestart() throws Exception {
        placeOnGround(dev, "guidedmissiles:radar", 0, 3);
        // Alex stands near chunk (5, 5), so that chunk loads and the radar's cache can capture it.
        ServerPlayer alex = game.join("Alex", new Vec3(85.5, 64, 80.5));
        game.tick(40);
        assertEquals(FLAT_GRASS, cachedColour(84, 85));
        // Raising a block at (85, 85) changes the shading of the neighbouring grass to its west
        // and north.
        placeOnGround(alex, "minecraft:stone", 85, 85);
        game.tick(40);
        // Kept so the later Area drag can be checked against the same shaded chunk.
        int[] shaded = cachedChunk(5, 5);
        assertEquals(0xFF7CAE36, cachedColour(84, 85), "the block event recaptured the chunk: grass darkened west of the raised block");
        assertEquals(0xFF7DB037, cachedColour(85, 84), "grass darkened north of it");
        assertEquals(0xFF7A7A7A, cachedColour(85, 85), "stone lit by its slope");

        Files.delete(cachedFile(5, 5));
        openTerminal();
        mc.hostClickWidget("Chunks");
        // In Chunks mode, the drag over world 70–100 covers chunks 4 to 6 on both axes, chunk 5
        // among them.
        mc.hostDrag(mapX(70), mapY(70), mapX(100), mapY(100), 1);
        game.tick(2);
        assertArrayEquals(shaded, cachedChunk(5, 5), "the Area drag captured the chunk again");

        mc.hostKey(ESCAPE);
        // The trip to x = -300 and back lets far chunks be captured, which raises the coverage
        // figure.
        game.moveTo(dev, new Vec3(-300.5, 64, 0.5));
        game.tick(40);
        game.moveTo(dev, new Vec3(0.5, 64, 0.5));
        game.tick(40);
        openTerminal();
        String coverage = text().stream().filter(s -> s.startsWith("CACHE ")).findFirst().orElseThrow();
        // substring(0, 8) needs the coverage text to be at least eight characters long.
        assertNotEquals("CACHE 2%", coverage.substring(0, 8), "the far chunks add to the home area's 2 %");
        mc.hostClickWidget("Chunks");
        // This drag covers about x -420 to -180 and z -120 to 130, the far chunks the player has
        // left behind.
        mc.hostDrag(mapX(-420), mapY(-120), mapX(-180), mapY(130), 1);
        game.tick(40);
        assertTrue(text().contains(coverage), "an Area drag over chunks the client hasn't loaded keeps what the cache knows");
        mc.hostKey(ESCAPE);
        game.restart();
        // The text from a run in a fresh loader must still show the same coverage, so it was read
        // back from disk.
        assertTrue(terminalTextAfterAClientRestart().contains(coverage));
    }

    @Test
    void impactCraterReachesTheTerrainCacheFromTheServer() throws Exception {
        launchAt(278, 4);
        game.tick(400);

        int[] crater = cachedChunk(17, 0);
        // Loads the crater chunk (278 >> 4 = 17, 4 >> 4 = 0) on the server, so a capture from the
        // server's own blocks can be compared with what the client cached.
        game.level().m_7726_().hostChunk(17, 0, true);
        assertArrayEquals(TerrainSnapshotUtil.captureLoadedChunkColors(game.level(), 17, 0), crater);
        // At least one column no longer has the flat grass colour, so the crater's change reached
        // the cache.
        assertTrue(Arrays.stream(crater).anyMatch(c -> c != FLAT_GRASS));
    }

    @Test
    void missileInFlightShowsEtaOnTheMapAndAboveTheHotbarWithATablet() {
        launchAt(278, 4);
        game.tick(30);
        // One digit, a dot and one digit: under ten seconds the time is shown in tenths.
        assertTrue(shows("ETA \\d\\.\\ds") && shows("IMPACT \\d\\.\\ds"), text().toString());

        mc.hostKey(ESCAPE);
        game.tick(1);
        assertFalse(shows("ETA .*"), "no tablet, no ETA above the hotbar");
        // The ETA above the hotbar needs a radar tablet in the inventory; slot 0 is selected again
        // before the check.
        game.select(dev, 1);
        game.give(dev, "guidedmissiles:radar_tablet", 1);
        game.select(dev, 0);
        game.tick(1);
        assertTrue(shows("ETA \\d\\.\\ds"), text().toString());
    }

    @Test
    void etaIsTenthsOfSecondsUnderTenWholeSecondsAboveAndDashesWhenUnknown() {
        // Inputs are ticks at 20 per second. 198 becomes 9.9s in tenths, 200 is exactly 10 s and
        // shown whole, 210 is 10.5 s and shown as 11s, and both 9999 and -1 become dashes.
        assertEquals(List.of("0.0s", "9.9s", "10s", "11s", "--", "--"), Stream.of(0, 198, 200, 210, 9999, -1)
                .map(RadarMissileTelemetry::formatEta).toList());
    }

    @Test
    void droneCameraWatchesTheTargetAndFiresFromAbove() {
        placeOnGround(dev, "guidedmissiles:radar", 0, 3);
        loadedLauncher(3, 3);
        BlockPos second = placeOnGround(dev, "guidedmissiles:launcher", 6, 3);
        // Air is given before using the second launcher, so the use opens its screen for the
        // battery edit that follows.
        game.give(dev, "minecraft:air", 1);
        game.useOn(dev, second, Direction.NORTH);
        game.tick(2);
        // Clears the field with one backspace, types 2 and saves, so the two launchers belong to
        // batteries #1 and #2.
        mc.hostClickWidget("Battery ID");
        mc.hostKey(BACKSPACE);
        mc.hostType("2");
        mc.hostClickWidget("Save");
        game.join("Alex", new Vec3(300.5, 64, 0.5));
        game.tick(20);
        Entity zombie = Mobs.hostSpawn(Mobs.ZOMBIE, game.level(), 340.5, 64, 40.5);
        Mobs.hostSpawn(Mobs.PIG, game.level(), 345.5, 64, 40.5);
        openTerminal();
        // Picks the zombie's point on the map, then "Drone" opens the camera over it.
        mc.hostClick(mapX(340.5), mapY(40.5), 1);
        mc.hostClickWidget("Drone");
        game.tick(60);

        // Once the camera is on, no screen is open and the camera entity is the drone.
        assertNull(mc.f_91080_);
        Entity camera = assertInstanceOf(SpyCameraEntity.class, mc.m_91288_());
        assertTrue(camera.m_20186_() > 64 + 28 && camera.m_20182_().m_82554_(zombie.m_20182_()) < 120, camera.toString());
        assertTrue(text().containsAll(List.of("TACTICAL DRONE CAMERA", "Target: Zombie",
                "Battery: #1  |  Warhead: BLOCK  |  R switch  |  X abort")), text().toString());
        assertEquals(1, playing(DroneCameraSoundInstance.class).size());
        // The zombie is in chunk (21, 2); chunk (21, 7) lies five chunks south of it, inside the
        // drone's ±8 area.
        assertTrue(game.level().m_7726_().hostChunkLoaded(21, 7), "forced beyond Alex's view");
        List<String> ghosts = new ArrayList<>();
        // Client entities with negative ids are the drone's ghosts; every other entity adds an
        // empty string.
        mc.f_91073_.m_104735_().forEach(e -> ghosts.add(e.m_19879_() < 0 ? e.hostName() : ""));
        assertTrue(ghosts.containsAll(List.of("Alex", "Zombie", "Pig")), ghosts.toString());
        // Three ghosts at 24 lines each gives 72 lines in the frame's buffers.
        assertEquals(3 * 24, mc.m_91269_().m_110104_().hostDrawn().get("lines"), "a thermal box for each");

        // Two wheel steps up raise the zoom, which the HUD shows as a percentage in the 120s.
        mc.hostScroll(480, 270, 2);
        game.tick(20);
        assertTrue(shows("C free look  \\|  Zoom 12\\d%"), text().toString());
        mc.hostPressKey('C');
        game.tick(2);
        assertTrue(shows("C lock sight  .*"));
        // The mouse turns the sight onto the zombie's ghost.
        Vec3 sight = zombie.m_20182_().m_82520_(0, 1, 0).m_82546_(mc.m_91288_().m_20182_());
        // Yaw from atan2(-dx, dz) and pitch from atan2(-dy, horizontal distance), which points the
        // player's view along that direction.
        mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-sight.f_82479_, sight.f_82481_)));
        mc.f_91074_.m_146926_((float) Math.toDegrees(Math.atan2(-sight.f_82480_, Math.hypot(sight.f_82479_, sight.f_82481_))));
        mc.hostPressKey('C');
        game.tick(2);
        mc.hostPressKey('R');
        game.tick(2);
        assertTrue(shows("Battery: #2  .*"));
        mc.hostPressKey('R');
        game.tick(2);

        // The first left click only asks for confirmation; after 70 idle ticks the request lapses,
        // and two clicks (arm, then confirm) are needed to fire.
        mc.hostClick(480, 270, 0);
        game.tick(2);
        assertTrue(shows("LMB CONFIRM BLOCK  .*"));
        game.tick(70);
        assertTrue(shows("LMB ARM BLOCK  .*"), "the confirm window closed");
        mc.hostClick(480, 270, 0);
        game.tick(2);
        mc.hostClick(480, 270, 0);
        game.tick(30);
        assertTrue(shows("Missile ETA: \\d\\.\\ds"), text().toString());
        // Exactly one missile must exist, and it must track the zombie's UUID.
        assertEquals(List.of(zombie.m_20148_()), StreamSupport.stream(game.level().m_8583_().spliterator(), false)
                .filter(MissileEntity.class::isInstance).map(e -> ((MissileEntity) e).getTrackedTargetId()).toList(),
                "the sight locked the zombie's ghost");
        mc.hostPressKey('X');
        game.tick(10);
        assertTrue(text().contains("Missile ETA: --"));

        // A right click leaves the drone. The camera returns to the player, the drone sound stops
        // and chunk (21, 7) is released.
        mc.hostClick(480, 270, 1);
        game.tick(60);
        assertEquals(mc.f_91074_, mc.m_91288_());
        assertFalse(text().contains("TACTICAL DRONE CAMERA"));
        assertTrue(playing(DroneCameraSoundInstance.class).isEmpty());
        assertFalse(game.level().m_7726_().hostChunkLoaded(21, 7), "released");
    }

    /** Whether every chunk within the drone's 8-chunk area around the chunk is forced (a ticket of its own: level 31). */
    private boolean droneAreaForced(int chunkX, int chunkZ) {
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                // A ticket level above 31 counts as not forced; any level of 31 or less passes.
                if (game.level().m_7726_().hostTicketLevel(chunkX + dx, chunkZ + dz) > 31) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    void droneCameraKeepsItsWholeAreaForcedWhenTheTargetMovesAndWhenEnteredAgain() {
        placeOnGround(dev, "guidedmissiles:radar", 0, 3);
        loadedLauncher(3, 3);
        ServerPlayer alex = game.join("Alex", new Vec3(300.5, 64, 0.5));
        game.tick(20);
        Entity zombie = Mobs.hostSpawn(Mobs.ZOMBIE, game.level(), 340.5, 64, 40.5);
        openTerminal();
        mc.hostClick(mapX(340.5), mapY(40.5), 1);
        mc.hostClickWidget("Drone");
        game.tick(10);
        // Alex walks off, so only the drone holds the area, and the zombie moves a chunk north.
        game.moveTo(alex, new Vec3(-300.5, 64, 0.5));
        zombie.m_6034_(340.5, 64, 24.5);
        game.tick(250);
        assertTrue(droneAreaForced(21, 1), "the chunks that left the zombie's entity range while still queued");

        mc.hostClick(480, 270, 1);
        game.tick(1);
        // Back in at once, not after openTerminal's wait: the first camera's release is still draining.
        game.useOn(dev, new BlockPos(0, 64, 3), Direction.NORTH);
        game.tick(2);
        mc.hostClick(mapX(340.5), mapY(24.5), 1);
        mc.hostClickWidget("Drone");
        game.tick(250);
        assertTrue(droneAreaForced(21, 1), "the first camera's release left the chunks the second one forced");
    }

    @Test
    void radarPulseEngineFlybyCuesAndGlintParticlesPlay() {
        launchAt(278, 4);
        // get(0) takes the pulse that started with the launch and throws if none is playing.
        RadarPulseSoundInstance pulse = playing(RadarPulseSoundInstance.class).get(0);
        game.tick(20);
        // The played list and the id list share indexes, so the id's index picks its sound
        // instance.
        AbstractSoundInstance cue = (AbstractSoundInstance) mc.m_91106_().hostPlayed().get(
                mc.m_91106_().hostPlayedIds().indexOf(ResourceLocation.m_135820_("minecraft:block.note_block.iron_xylophone")));
        assertEquals(List.of(0.46F, 0.74F), List.of(cue.hostVolume(), cue.hostPitch()), "target selected cue at its volume and pitch");
        assertTrue(pulse.hostVolume() > 0.1F);
        assertTrue(playing(GlobalMissileEngineSoundInstance.class).stream().anyMatch(s -> s.hostVolume() > 0.1F));
        assertTrue(mc.hostParticleEngine().hostParticles().stream().anyMatch(p -> p instanceof GlintParticle));
        game.tick(40);
        assertTrue(played("guidedmissiles:missile_flyby"));

        mc.hostClickWidget("Alertas");
        mc.hostClickWidget("Adicionar radar");
        mc.hostClickWidget("Salvar");
        mc.hostKey(ESCAPE);
        game.tick(60);
        assertTrue(played("guidedmissiles:ui_alert_warning"));
        // Moving to (40.5, 40.5) must stop that same pulse instance.
        game.moveTo(dev, new Vec3(40.5, 64, 40.5));
        game.tick(5);
        assertTrue(mc.m_91106_().hostStopped().contains(pulse));
    }
}
