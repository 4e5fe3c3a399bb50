/*
 * Plays launches through the radar terminal, the way a player would. Every test builds a setup
 * first: battery places the radar at RADAR and loaded launchers east of it, lockOnMap types a
 * range and right-clicks targets on the map, and fire presses Lancar and then Confirmar. These
 * helpers must run in that order, because locking needs the radar and firing needs the open
 * terminal. The tests then tick the game and inspect missile entities, the explosions caught by
 * one static Forge listener, blocks, mob health and the SyncMissilesPacket telemetry sent to
 * players. The final test checks MissileBlastProfile on its own, without any game.
 */
package com.dorrevio.guidedmissiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dorrevio.guidedmissiles.block.LauncherBlock;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.network.SyncMissilesPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import standin.Mobs;

/** Launching from the radar terminal, flight, impact, warheads and abort, played through the host as a player does. */
class LaunchingTest extends GameSession {
    /** Every explosion that went off (not cancelled), in order. */
    static final List<Explosion> EXPLOSIONS = new ArrayList<>();

    static {
        // The listener is registered once, when the class loads, and stays on the bus for every
        // test. That is why clearExplosions empties the shared list before each test instead of
        // registering a new listener.
        MinecraftForge.EVENT_BUS.addListener((ExplosionEvent.Detonate event) -> EXPLOSIONS.add(event.getExplosion()));
    }

    static final BlockPos RADAR = new BlockPos(0, 64, 3);
    /**
     * TARGET is 60 blocks east of the radar on the same row, at the block's centre. With range 100
     * it lands at map pixel (544.8, 273).
     */
    static final Vec3 TARGET = new Vec3(60.5, 64, 3.5);

    @BeforeEach
    void clearExplosions() {
        // EXPLOSIONS is static, so without this the blasts left over from an earlier test would
        // add to this test's counts.
        EXPLOSIONS.clear();
    }

    /** A radar at RADAR and, east of it, one launcher per item (facing up) loaded with count of that missile. */
    private List<BlockPos> battery(int count, String... missileItems) {
        // placeOnGround stands the block at y 64, which is RADAR's own height, so the radar ends
        // up exactly at RADAR.
        placeOnGround("guidedmissiles:radar", RADAR.m_123341_(), RADAR.m_123343_());
        List<BlockPos> launchers = new ArrayList<>();
        for (String item : missileItems) {
            // launchers.size() counts the launchers already placed, so they go at x 3, 5, 7 and so
            // on, two blocks apart.
            BlockPos launcher = placeOnGround("guidedmissiles:launcher", 3 + 2 * launchers.size(), 3);
            game.give(game.player(), "guidedmissiles:" + item, count);
            // Using the launcher with the missile stack in hand loads it, so each launcher holds
            // count missiles.
            game.useOn(game.player(), launcher, Direction.NORTH);
            launchers.add(launcher);
        }
        // Empties the hand, the same step takeBack relies on, so the later use of the radar is
        // made holding nothing.
        game.give(game.player(), "minecraft:air", 0);
        return launchers;
    }

    /**
     * Opens the radar terminal, types the scan range and saves it, picks the first battery of the BATTERY NETWORK list,
     * then right-clicks each world point on the map.
     */
    private void lockOnMap(int range, Vec3... points) {
        game.useOn(game.player(), RADAR, Direction.NORTH);
        game.tick(2);
        game.client().hostClickWidget("Range");
        // 259 is the key code PlayerViewsTest calls BACKSPACE. Five presses clear the range field
        // before the new value is typed; the default 500 shown there has three characters.
        for (int i = 0; i < 5; i++) game.client().hostKey(259);
        game.client().hostType(String.valueOf(range));
        game.client().hostClickWidget("Salvar");
        game.tick(2);
        game.client().hostClick(660, 166, 0);
        // The map draws range blocks across 108 px, centred at (480, 273), which is where the
        // radar's world point (0.5, 3.5) appears. For range 100 the scale is 1.08 px per block, so
        // TARGET x 60.5 maps to 480 + 60 × 1.08 = 544.8 and z 3.5 maps to 273.
        double scale = 108.0 / range;
        for (Vec3 p : points) {
            // Button 1 is the right click that locks a point. Each point is converted with the
            // same offsets from the radar's world point.
            game.client().hostClick(480 + (p.f_82479_ - 0.5) * scale, 273 + (p.f_82481_ - 3.5) * scale, 1);
        }
        game.tick(1);
    }

    /** "Lancar", then "Confirmar" on the confirmation panel. */
    private void fire() {
        game.client().hostClickWidget("Lancar");
        game.client().hostClickWidget("Confirmar");
        game.tick(1);
    }

    private List<MissileEntity> missiles() {
        List<MissileEntity> found = new ArrayList<>();
        // The level's entities are scanned again on every call, so the list reflects the current
        // tick.
        for (Entity entity : game.level().m_8583_()) if (entity instanceof MissileEntity missile) found.add(missile);
        return found;
    }

    /** Ticks until done, and answers how many ticks that took. */
    private int tickUntil(BooleanSupplier done, int max) {
        // The condition is checked only after each tick, never before the first one. A return of 1
        // therefore means the condition held after exactly one tick.
        for (int i = 1; i <= max; i++) {
            game.tick(1);
            if (done.getAsBoolean()) return i;
        }
        // fail always throws. Its generic return value only satisfies the int return type.
        return fail("not reached in " + max + " ticks");
    }

    /** Launches one missile of the item at TARGET (after spawning what the setup adds) and lets it land. */
    private void launchAtTargetAndLand(String item, Runnable setup) {
        // One missile is launched at range 100. setup runs after the lock but before the launch,
        // so whatever it spawns or builds is already there when the missile flies.
        battery(1, item);
        lockOnMap(100, TARGET);
        setup.run();
        fire();
        // The wait is 40 ticks for the missile to appear, then up to 400 for every missile entity
        // to be gone.
        tickUntil(() -> !missiles().isEmpty(), 40);
        tickUntil(() -> missiles().isEmpty(), 400);
    }

    private Mobs.Zombie zombie(double x, double z) {
        // y 64 is the flat ground level that placeOnGround also uses.
        return Mobs.hostSpawn(Mobs.ZOMBIE, game.level(), x, 64, z);
    }

    private Block block(int x, int y, int z) {
        return game.level().m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        // Only x and z are compared, so a blast high in a canopy still counts as over the target's
        // ground point.
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    /** The launcher's stack taken back with an empty hand: how many missiles it still held. */
    private int takeBack(BlockPos launcher) {
        game.give(game.player(), "minecraft:air", 0);
        game.useOn(game.player(), launcher, Direction.NORTH);
        // This is the count of the stack left in hand after using the launcher with nothing held.
        return game.player().m_21205_().m_41613_();
    }

    /** The missiles listed by the last SyncMissilesPacket the player received: id, x, y, z, tier, ETA ticks. */
    private static List<double[]> lastTelemetry(ServerPlayer player) {
        Object last = null;
        // Only the last SyncMissilesPacket in the received order is kept, so the result shows the
        // most recent telemetry.
        for (Object message : player.hostReceived) if (message instanceof SyncMissilesPacket) last = message;
        // The packet is written into a fresh buffer and read back field by field. The reads must
        // follow exactly the order toBytes writes in.
        FriendlyByteBuf buf = new FriendlyByteBuf();
        ((SyncMissilesPacket) last).toBytes(buf);
        List<double[]> missiles = new ArrayList<>();
        // The packet holds a count, then one fixed-size record per missile.
        for (int n = buf.m_130242_(); n > 0; n--) {
            double id = buf.m_130242_(), x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
            // Fields the tests don't check are still read and dropped here, so the next record
            // starts at the right place.
            buf.readDouble();
            buf.readDouble();
            buf.readBoolean();
            double tier = buf.m_130242_(), eta = buf.m_130242_();
            buf.readBoolean();
            buf.readDouble();
            buf.readDouble();
            buf.readDouble();
            missiles.add(new double[] {id, x, y, z, tier, eta});
        }
        return missiles;
    }

    @Test
    void confirmedLaunchOpensTheLauncherThenItsMissileFliesToTheGroundPointAndDetonatesOnce() {
        // Two missiles are loaded, so after one is launched takeBack should report one left.
        BlockPos launcher = battery(2, "missile_tier_2").get(0);
        lockOnMap(100, TARGET);
        game.client().hostClickWidget("Lancar");
        game.tick(1);
        // After Lancar alone, the confirmation panel and its warning are drawn, but the launcher
        // is not yet open.
        assertTrue(game.client().hostDrawnText().containsAll(List.of("CONFIRMAR LANCAMENTO", "Este missil vai explodir blocos.")));
        assertFalse(game.level().m_8055_(launcher).m_61143_(LauncherBlock.OPEN));

        game.client().hostClickWidget("Confirmar");
        game.tick(1);
        assertTrue(game.level().m_8055_(launcher).m_61143_(LauncherBlock.OPEN));
        // The missile entity appears 18 ticks after the confirm tick.
        assertEquals(18, tickUntil(() -> !missiles().isEmpty(), 40));
        MissileEntity missile = missiles().get(0);
        assertEquals(2, missile.getTier());
        // The spawn point must lie within one block of (3.5, 65.65, 3.5), which is above the
        // launcher at (3, 64, 3).
        assertTrue(missile.m_20182_().m_82554_(new Vec3(3.5, 65.65, 3.5)) < 1.0, "leaves the muzzle");
        assertEquals(1, takeBack(launcher));

        // A one-element array, because the lambda can't reassign a local variable.
        double[] apex = {0};
        tickUntil(() -> {
            missiles().forEach(m -> apex[0] = Math.max(apex[0], m.m_20186_()));
            return missiles().isEmpty();
        }, 200);
        // The target is at y 64, so a highest point above 100 shows the missile climbed before
        // diving.
        assertTrue(apex[0] > 100, "climbs and arcs before diving");
        // The extra 100 ticks make sure no second explosion follows the first one.
        game.tick(100);
        assertEquals(1, EXPLOSIONS.size());
        assertTrue(horizontal(EXPLOSIONS.get(0).getPosition(), TARGET) < 1.0);
    }

    @Test
    void twoLaunchersFireOneMissileAtEachOfTwoTargetsSpacedByTheBatteryDelay() {
        battery(1, "missile_tier_1", "missile_tier_1");
        Vec3 second = new Vec3(60.5, 64, 33.5);
        lockOnMap(100, TARGET, second);
        fire();
        tickUntil(() -> missiles().size() == 1, 40);
        // 18-tick battery delay over two launchers: 9 ticks apart, the first one served on the tick after its order
        assertEquals(8, tickUntil(() -> missiles().size() == 2, 40));

        tickUntil(() -> missiles().isEmpty(), 300);
        game.tick(20);
        assertEquals(2, EXPLOSIONS.size());
        // The two blasts may come in either order, so each target is matched with anyMatch.
        assertTrue(EXPLOSIONS.stream().anyMatch(e -> horizontal(e.getPosition(), TARGET) < 1.0));
        assertTrue(EXPLOSIONS.stream().anyMatch(e -> horizontal(e.getPosition(), second) < 1.0));
    }

    @Test
    void missileKilledInFlightDetonatesOnceAtItsTarget() {
        battery(1, "missile_tier_1");
        lockOnMap(100, TARGET);
        fire();
        tickUntil(() -> !missiles().isEmpty(), 40);
        game.tick(15);
        // The missile is killed 15 ticks after it appears, well before it could arrive.
        game.kill(missiles().get(0));
        game.tick(100);
        assertTrue(missiles().isEmpty());
        assertEquals(1, EXPLOSIONS.size());
        assertTrue(horizontal(EXPLOSIONS.get(0).getPosition(), TARGET) < 1.0);
    }

    @Test
    void entityTargetsAreFollowedOnceAndAVanishedTargetMakesItsMissileBurstInTheSky() {
        // Three missiles are loaded. The first order locks both zombies and fires two; the second
        // order locks the moving zombie again. That leaves one in the launcher if the second order
        // fires nothing.
        BlockPos launcher = battery(3, "missile_tier_1").get(0);
        Mobs.Zombie moving = zombie(60.5, 3.5);
        Mobs.Zombie vanishing = zombie(60.5, 33.5);
        lockOnMap(100, moving.m_20182_(), vanishing.m_20182_());
        fire();
        lockOnMap(100, moving.m_20182_());
        fire();
        tickUntil(() -> missiles().size() == 2, 60);
        // After launch, the tracked zombie moves 15 blocks east and 14 north, so its blast has to
        // follow the new position.
        moving.m_6034_(75.5, 64, -10.5);
        game.kill(vanishing);

        tickUntil(() -> missiles().isEmpty(), 300);
        game.tick(20);
        assertEquals(1, takeBack(launcher), "the second order at an engaged target fired nothing");
        assertEquals(2, EXPLOSIONS.size());
        assertTrue(EXPLOSIONS.stream().anyMatch(e -> horizontal(e.getPosition(), moving.m_20182_()) < 1.0));
        // The killed zombie's missile must burst above y 250 instead of reaching the ground.
        assertTrue(EXPLOSIONS.stream().anyMatch(e -> e.getPosition().f_82480_ > 250.0), "sky burst");
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void missileSentFarOverUnloadedLandGoesOnVirtuallyAndDetonatesOnceAtTheTarget(boolean watchedNearTarget) {
        // The target is 700 blocks east, so the map needs range 1000. At that scale it sits at
        // pixel x 480 + 700 × 0.108 = 555.6.
        Vec3 far = new Vec3(700.5, 64, 3.5);
        battery(1, "missile_tier_1");
        lockOnMap(1000, far);
        // In the watched case, a second player joins 27 blocks south of the far target.
        if (watchedNearTarget) game.join("Alex", far.m_82520_(0, 0, 27));
        fire();
        tickUntil(() -> !missiles().isEmpty(), 40);
        // The entity is gone within 200 ticks while no blast has happened yet. The telemetry below
        // shows the missile still counted, with a negative id.
        tickUntil(() -> missiles().isEmpty(), 200);
        game.tick(5);
        assertTrue(EXPLOSIONS.isEmpty());
        List<double[]> telemetry = lastTelemetry(game.player());
        assertEquals(1, telemetry.size());
        // Fields 0, 1 and 4 are id, x and tier: a negative id, a position past x 50, and tier 1.
        assertTrue(telemetry.get(0)[0] < 0 && telemetry.get(0)[1] > 50 && telemetry.get(0)[4] == 1, "a virtual missile");

        boolean[] cameBack = {false};
        tickUntil(() -> {
            // This records whether a missile entity existed at any tick before the first
            // explosion.
            cameBack[0] |= !missiles().isEmpty();
            return !EXPLOSIONS.isEmpty();
        }, 600);
        game.tick(100);
        assertEquals(watchedNearTarget, cameBack[0], "back as an entity where a player watches");
        assertEquals(1, EXPLOSIONS.size());
        assertTrue(horizontal(EXPLOSIONS.get(0).getPosition(), far) < 1.0);
    }

    @Test
    void everyPlayerOfTheLevelReceivesTheMissilesPositionTierAndEtaEveryFiveTicks() {
        battery(1, "missile_tier_2");
        lockOnMap(100, TARGET);
        ServerPlayer other = game.join("Alex", new Vec3(-20.5, 64, -20.5));
        fire();
        tickUntil(() -> !missiles().isEmpty(), 40);
        long before = other.hostReceived.stream().filter(SyncMissilesPacket.class::isInstance).count();
        game.tick(20);
        // Twenty ticks bring exactly four more packets, one every five ticks. The next one must
        // then arrive within five more ticks.
        assertEquals(before + 4, other.hostReceived.stream().filter(SyncMissilesPacket.class::isInstance).count());
        tickUntil(() -> other.hostReceived.stream().filter(SyncMissilesPacket.class::isInstance).count() == before + 5, 5);

        MissileEntity missile = missiles().get(0);
        double[] data = lastTelemetry(other).get(0);
        assertEquals(missile.m_19879_(), (int) data[0]);
        // The packet's position must match the live entity to within 0.01 blocks.
        assertEquals(0.0, missile.m_20182_().m_82554_(new Vec3(data[1], data[2], data[3])), 0.01);
        assertEquals(2, (int) data[4]);
        assertTrue(data[5] > 0, "ETA ticks");
    }

    @Test
    void tierFourImpactDigsItsCraterFiresItsTntCubeAndKillsInsideTheLethalRadius() {
        battery(1, "missile_tier_4");
        lockOnMap(100, TARGET);
        // Measured from TARGET: lethal stands 20 blocks east, inside tier 4's lethal radius of 36.
        // light stands 60 south, past 36 but within 108. beyond stands 111 west, past 108. The
        // survival player is 27 south and the creative player 3 east.
        Mobs.Zombie lethal = zombie(80.5, 3.5);
        Mobs.Zombie light = zombie(60.5, 63.5);
        Mobs.Zombie beyond = zombie(-50.5, 3.5);
        ServerPlayer survival = game.join("Alex", new Vec3(60.5, 64, 30.5));
        ServerPlayer creative = game.join("Bob", new Vec3(63.5, 64, 3.5));
        creative.hostSetGameMode("creative");
        fire();
        tickUntil(() -> !missiles().isEmpty(), 40);
        tickUntil(() -> missiles().isEmpty(), 300);
        game.tick(15);

        // Tier 4's TNT cube shows up as six separate explosions.
        assertEquals(6, EXPLOSIONS.size(), "tier 4 TNT cube");
        assertEquals(List.of(Blocks.f_50016_, Blocks.f_50016_), List.of(block(60, 62, 3), block(60, 63, 3)));
        // x 78 is 18 blocks from the target's x 60, so it is the rim at the destruction radius. x
        // 81 below lies beyond it.
        assertTrue(block(78, 64, 3) != Blocks.f_50016_, "rim at the destruction radius 18");
        assertEquals(List.of(Blocks.hostGrassBlock, Blocks.f_50016_), List.of(block(81, 63, 3), block(81, 64, 3)));
        double shockwave = game.level().hostParticles.stream().filter(p -> p.type() instanceof DustParticleOptions)
                .mapToDouble(p -> horizontal(new Vec3(p.x(), 0, p.z()), TARGET)).max().orElse(0);
        // The farthest dust particle must lie 48 blocks from TARGET horizontally, give or take
        // 2.5.
        assertEquals(48.0, shockwave, 2.5);

        assertFalse(lethal.m_6084_());
        assertFalse(survival.m_6084_());
        // Starting health is 20, as beyond and creative show, so light must lose exactly 5.
        assertEquals(15.0F, light.m_21223_());
        assertEquals(20.0F, beyond.m_21223_());
        assertEquals(20.0F, creative.m_21223_());
    }

    @Test
    void damageOnlyModeLaunchesAtOnceChangesNoBlockAppliesTheShockwaveAndCancelsNearbyExplosions() {
        battery(1, "missile_tier_1");
        lockOnMap(100, TARGET);
        // The three zombies stand 6, 12 and 30 blocks south of TARGET. For tier 1 those distances
        // fall inside the lethal radius 8, inside the light-damage radius 24, and beyond it.
        Mobs.Zombie close = zombie(60.5, 9.5);
        Mobs.Zombie light = zombie(60.5, 15.5);
        Mobs.Zombie beyond = zombie(60.5, 33.5);
        // BLOCO switches the warhead mode before launch. After that, Lancar must launch without
        // drawing a Confirmar widget.
        game.client().hostClickWidget("BLOCO");
        game.client().hostClickWidget("Lancar");
        assertNull(game.client().f_91080_.hostFindWidget("Confirmar"));
        tickUntil(() -> !missiles().isEmpty(), 40);
        tickUntil(() -> missiles().isEmpty(), 300);
        // After impact, TNT is spawned two blocks east of the target with m_32085_(10). An empty
        // EXPLOSIONS list 20 ticks later shows its blast did not go off.
        Mobs.hostSpawn(Mobs.TNT, game.level(), 62.5, 64, 3.5).m_32085_(10);
        game.tick(20);

        assertTrue(EXPLOSIONS.isEmpty());
        assertEquals(List.of(Blocks.hostGrassBlock, Blocks.hostGrassBlock), List.of(block(60, 63, 3), block(62, 63, 3)));
        // The expected value comes from the profile itself, so the test follows any change to tier
        // 1's falloff. Tier 1 is below 4, so the close zombie is hurt but not killed.
        float expected = 20.0F - MissileBlastProfile.forTier(1).shockwaveDamageAt(5.7);
        assertEquals(expected, close.m_21223_(), 0.3);
        assertEquals(15.0F, light.m_21223_());
        assertEquals(20.0F, beyond.m_21223_());
    }

    @Test
    void hellfireBreaksNoBlockAndDealsTenMoreDamageToItsTargetThanToABystander() {
        Mobs.Zombie[] zombies = new Mobs.Zombie[2];
        // zombies[0] already exists when lockOnMap right-clicks TARGET. zombies[1] is spawned only
        // after the lock, on the same spot.
        zombies[0] = zombie(TARGET.f_82479_, TARGET.f_82481_);
        launchAtTargetAndLand("missile_hellfire", () -> {
            zombies[1] = zombie(TARGET.f_82479_, TARGET.f_82481_);
            for (Mobs.Zombie z : zombies) z.m_7911_(100.0F);
        });
        game.tick(5);
        float[] loss = new float[2];
        // 120 is the starting 20 health plus the 100.0F given to each zombie in setup. Measuring
        // both zombies the same way lets the test assert only the 10-point difference.
        for (int i = 0; i < 2; i++) loss[i] = 120.0F - zombies[i].m_21223_() - zombies[i].m_6103_();
        assertEquals(10.0F, loss[0] - loss[1], 0.01);
        assertEquals(1, EXPLOSIONS.size());
        assertTrue(EXPLOSIONS.get(0).hostAffectedBlocks().isEmpty());
        assertEquals(Blocks.hostGrassBlock, block(60, 63, 3));
    }

    @ParameterizedTest
    @CsvSource({"missile_bunker_buster, 63", "missile_tier_3, 79"})
    void bunkerBusterBoresThroughACanopyWhereAStandardMissileBurstsOnIt(String item, double blastY) {
        // A leaf canopy is laid at y 78 over a 21 × 21 square centred on the target. The bunker
        // buster must blow up at ground level, y 63; a plain tier 3 must blow up just above the
        // leaves, at y 79.
        launchAtTargetAndLand(item, () -> game.fill(new BlockPos(50, 78, -7), new BlockPos(70, 78, 13), "minecraft:oak_leaves"));
        game.tick(5);
        assertEquals(3, EXPLOSIONS.size(), "tier 3 TNT cube");
        for (Explosion explosion : EXPLOSIONS) assertEquals(blastY, explosion.getPosition().f_82480_, 1.0);
    }

    @Test
    void clusterReleasesBombletsThatExplodeAroundTheTargetAndBreakBlocks() {
        launchAtTargetAndLand("missile_cluster", () -> { });
        // After the 60th blast, 150 more ticks confirm that no further bomblets go off.
        tickUntil(() -> EXPLOSIONS.size() == 60, 200);
        game.tick(150);
        assertEquals(60, EXPLOSIONS.size());
        assertTrue(EXPLOSIONS.stream().allMatch(e -> horizontal(e.getPosition(), TARGET) < 32.0));
        int broken = 0;
        // This counts ground-layer blocks at y 63 in a 61 × 61 square around the target that now
        // match Blocks.f_50016_.
        for (int x = 30; x <= 90; x++) for (int z = -27; z <= 33; z++) if (block(x, 63, z) == Blocks.f_50016_) broken++;
        assertTrue(broken > 50, "grass blown away: " + broken);
    }

    @Test
    void incendiarySetsTheGroundAroundTheImpactOnFireAndEntitiesBurning() {
        Mobs.Zombie[] zombies = new Mobs.Zombie[2];
        launchAtTargetAndLand("missile_incendiary", () -> {
            // The zombies stand 8 and 20 blocks south of TARGET, one inside the 11-block circle
            // checked below and one outside it.
            zombies[0] = zombie(60.5, 11.5);
            zombies[1] = zombie(60.5, 23.5);
        });
        int inside = 0;
        int outside = 0;
        for (int x = 40; x <= 81; x++) {
            for (int z = -17; z <= 24; z++) {
                if (block(x, 64, z) != Blocks.f_50083_) continue;
                // The distance is taken from block (60, 3), the block TARGET lies in. Matching
                // blocks at y 64 are sorted into inside or outside radius 11.
                if (Math.hypot(x - 60, z - 3) <= 11.0) inside++; else outside++;
            }
        }
        assertTrue(inside > 200, "fire blocks: " + inside);
        assertEquals(0, outside);
        assertTrue(zombies[0].hostFireTicks() > 0);
        assertEquals(0, zombies[1].hostFireTicks());
    }

    @Test
    void chemicalSmokeBlindsAndSlowsLivingEntitiesWithinFifteenBlocks() {
        Mobs.Zombie[] zombies = new Mobs.Zombie[2];
        launchAtTargetAndLand("missile_chemical_smoke", () -> {
            // The zombies stand 10 and 20 blocks south of TARGET, on either side of the 15-block
            // limit in the test name.
            zombies[0] = zombie(60.5, 13.5);
            zombies[1] = zombie(60.5, 23.5);
        });
        game.tick(20);
        assertTrue(zombies[0].hostHasEffect(MobEffects.f_19610_) && zombies[0].hostHasEffect(MobEffects.f_19597_));
        assertTrue(zombies[1].hostActiveEffects().isEmpty());
        assertTrue(EXPLOSIONS.isEmpty());
    }

    @Test
    void abortCancelsQueuedLaunchesDropsVirtualMissilesAndRemovesLiveOnesWithoutDetonation() {
        battery(1, "missile_tier_1");
        // This first launch empties the original launcher. Its missile turns virtual far from any
        // player, which the 200-tick wait below lets happen.
        lockOnMap(1000, new Vec3(700.5, 64, 3.5));
        fire();
        tickUntil(() -> !missiles().isEmpty(), 40);
        tickUntil(() -> missiles().isEmpty(), 200);
        // A second launcher is placed at x 5 and loaded with two missiles for the two new targets.
        BlockPos second = placeOnGround("guidedmissiles:launcher", 5, 3);
        game.give(game.player(), "guidedmissiles:missile_tier_1", 2);
        game.useOn(game.player(), second, Direction.NORTH);
        lockOnMap(100, TARGET, new Vec3(60.5, 64, 33.5));
        fire();
        tickUntil(() -> !missiles().isEmpty(), 40);
        // The battery delay spaces launches apart, so two ticks after the first live missile the
        // second is still queued. The telemetry then lists the virtual missile and the live one.
        game.tick(2);
        assertEquals(2, lastTelemetry(game.player()).size(), "one virtual, one live, one still queued");

        game.client().hostClickWidget("Abortar");
        game.tick(5);
        assertTrue(missiles().isEmpty());
        assertTrue(lastTelemetry(game.player()).isEmpty());
        game.tick(400);
        assertTrue(missiles().isEmpty());
        assertTrue(EXPLOSIONS.isEmpty());
        // The queued launch never happened, so one missile is still in the second launcher.
        assertEquals(1, takeBack(second));
    }

    @Test
    void missileReachingAnUnwatchedUnloadedImpactChunkDetonatesThereOnce() {
        battery(1, "missile_tier_1");
        // The target is 330 blocks east, so range 500 keeps it on the map. No player is placed
        // near it.
        lockOnMap(500, new Vec3(330.5, 64, 3.5));
        fire();
        tickUntil(() -> !missiles().isEmpty(), 40);
        tickUntil(() -> missiles().isEmpty(), 300);
        game.tick(100);
        assertEquals(1, EXPLOSIONS.size());
        assertTrue(horizontal(EXPLOSIONS.get(0).getPosition(), new Vec3(330.5, 64, 3.5)) < 1.0);
    }

    @Test
    void eachMissileTakesTierAndWarheadFromItsLaunchersItem() {
        String[] items = {"missile_tier_1", "missile_tier_2", "missile_tier_3", "missile_tier_4", "missile_tier_5",
                "missile_tier_6", "missile_tier_7", "missile_tier_8", "missile_tier_9", "missile_hellfire",
                "missile_bunker_buster", "missile_cluster", "missile_incendiary", "missile_chemical_smoke"};
        battery(1, items);
        Vec3[] targets = new Vec3[items.length];
        // The targets lie 4 blocks apart in a row at z 40.5, one per launcher.
        for (int i = 0; i < items.length; i++) targets[i] = new Vec3(20.5 + 4 * i, 64, 40.5);
        lockOnMap(100, targets);
        fire();
        // 14 launchers fire one after another on the battery delay, hence the 80-tick limit.
        tickUntil(() -> missiles().size() == items.length, 80);
        // The pairs are sorted as strings, which is why "2 HELLFIRE" comes before "2 STANDARD" in
        // the expected list.
        List<String> launched = missiles().stream().map(m -> m.getTier() + " " + m.getWarheadType()).sorted().toList();
        assertEquals(List.of("1 STANDARD", "2 HELLFIRE", "2 STANDARD", "3 BUNKER_BUSTER", "3 CHEMICAL_SMOKE",
                "3 INCENDIARY", "3 STANDARD", "4 CLUSTER", "4 STANDARD", "5 STANDARD", "6 STANDARD", "7 STANDARD",
                "8 STANDARD", "9 STANDARD"), launched);
    }

    @Test
    void blastProfileScalesWithTierAndDamageFallsOffWithDistance() {
        // Each row holds the destruction, lethal and light-damage radii. In every row the lethal
        // radius is twice the first and the light radius three times the lethal one, for example
        // 4, 8, 24 for tier 1.
        double[][] radii = {{4, 8, 24}, {8, 16, 48}, {11, 22, 66}, {18, 36, 108}, {32, 64, 192},
                {50, 100, 300}, {80, 160, 480}, {130, 260, 780}, {160, 320, 960}};
        for (int tier = 1; tier <= 9; tier++) {
            MissileBlastProfile.Profile profile = MissileBlastProfile.forTier(tier);
            assertEquals(List.of(radii[tier - 1][0], radii[tier - 1][1], radii[tier - 1][2]),
                    List.of(profile.destructionRadius(), profile.lethalRadius(), profile.lightDamageRadius()));
            assertEquals(tier >= 4, profile.instantKillTier());
            // Damage is exactly 5 at the light-damage radius and drops to 0 one block past it.
            assertEquals(5.0F, profile.shockwaveDamageAt(profile.lightDamageRadius()));
            assertEquals(0.0F, profile.shockwaveDamageAt(profile.lightDamageRadius() + 1));
        }
        MissileBlastProfile.Profile tier2 = MissileBlastProfile.forTier(2);
        // For tier 2, damage falls by 6 for every 8 blocks: 29 at the centre, 23 at 8, 17 at 16.
        assertEquals(29.0F, tier2.shockwaveDamageAt(0.0));
        assertEquals(23.0F, tier2.shockwaveDamageAt(8.0));
        assertEquals(17.0F, tier2.shockwaveDamageAt(16.0));
        assertEquals(68.0F, tier2.targetDirectDamage());
        // Tiers outside 1 to 9 are clamped: 0 becomes 1 and 12 becomes 9.
        assertEquals(1, MissileBlastProfile.forTier(0).tier());
        assertEquals(9, MissileBlastProfile.forTier(12).tier());
    }
}
