/*
 * Drives a radar's alert zones end to end in a simulated game. Each test places blocks, sets zones
 * by clicking and typing in the radar terminal, spawns players or mobs and ticks the world. It
 * then reads the redstone signal above the radar, the action-bar text, played sounds, received
 * packets, missile entities and chunk state. configureAlert is the one path for every setting, so
 * each test depends on the labels it clicks existing in that panel. launcherWithMissiles loads
 * three tier-1 missiles and takeMissiles counts what is left, so a result of 2 means exactly one
 * launch.
 */
package com.dorrevio.guidedmissiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.network.AlertZoneWarningPacket;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import standin.Mobs;

/** Radar alert zones, automatic launch, the defence zone and the chunk tickets behind them, played through the terminal. */
class RadarAlertZonesTest extends GameSession {

    /**
     * Places a launcher and right-clicks it with three tier-1 missiles in hand, so it holds a
     * stack of 3; the tests compare takeMissiles against this 3.
     */
    private BlockPos launcherWithMissiles(int x, int z) {
        BlockPos launcher = placeOnGround("guidedmissiles:launcher", x, z);
        game.give(game.player(), "guidedmissiles:missile_tier_1", 3);
        game.useOn(game.player(), launcher, Direction.NORTH);
        return launcher;
    }

    /**
     * Opens the radar's terminal and its "Alertas" panel, plays the steps and closes the terminal: "Label=text" types
     * the text into that box, "map N" right-clicks the map N blocks east of the radar, any other step clicks that button.
     */
    private void configureAlert(BlockPos radar, String... steps) {
        game.useOn(game.player(), radar, Direction.NORTH);
        // Two ticks pass before any click so the terminal screen is showing; otherwise the click
        // on Alertas fails its assert.
        game.tick(2);
        Minecraft mc = game.client();
        assertTrue(mc.hostClickWidget("Alertas"));
        for (String step : steps) {
            // eq splits "Label=text" at its first '='. A step with '=' at index 0, or with no '=',
            // falls through to the plain button click.
            int eq = step.indexOf('=');
            // For "map 60" the click lands at x = 480 + 60 × 108 / 500 = 492.96 on row 273;
            // parseDouble keeps the fraction.
            if (step.startsWith("map ")) {
                // The map is centred on the radar at (480, 273), 108 px for the default 500-block scan range.
                mc.hostClick(480 + Double.parseDouble(step.substring(4)) * 108 / 500, 273, 1);
            } else if (eq > 0) {
                assertTrue(mc.hostClickWidget(step.substring(0, eq)), step);
                // GLFW key 65 with modifier 2 is Ctrl+A, so the typed text replaces what the box
                // held instead of being appended.
                mc.hostKey(65, 2);
                mc.hostType(step.substring(eq + 1));
            } else {
                assertTrue(mc.hostClickWidget(step), step);
            }
        }
        // Key 256 is Escape, which closes the terminal; one tick then passes before the test reads
        // any state.
        mc.hostKey(256);
        game.tick(1);
    }

    /** The weak signal the block above the radar gets. */
    private int signalAbove(BlockPos radar) {
        return game.level().hostSignalAt(radar.m_7918_(0, 1, 0));
    }

    private LivingEntity spawn(EntityType<? extends LivingEntity> type, double x, double y, double z) {
        return Mobs.hostSpawn(type, game.level(), x, y, z);
    }

    private List<MissileEntity> missiles() {
        // Collects every MissileEntity in the level; an empty list means none has been launched
        // yet, or all are gone.
        return StreamSupport.stream(game.level().m_8583_().spliterator(), false)
                .filter(MissileEntity.class::isInstance).map(MissileEntity.class::cast).toList();
    }

    /** Ticks until the condition holds, at most max ticks; whether it held. */
    private boolean tickUntil(int max, BooleanSupplier condition) {
        // The condition is checked before each tick, so one that already holds costs no ticks; the
        // final check reports the state after at most max ticks.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            game.tick(1);
        }
        return condition.getAsBoolean();
    }

    /** The player takes the launcher's stack with an empty hand: how many missiles it held. */
    private int takeMissiles(BlockPos launcher) {
        // The hand is emptied first because a held item would be inserted into the launcher
        // instead of taking its stack out.
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        game.useOn(game.player(), launcher, Direction.NORTH);
        // The count of the stack now in hand, which is 0 when nothing was taken.
        return game.player().m_21120_(InteractionHand.MAIN_HAND).m_41613_();
    }

    @Test
    void playersInsideTheZoneSetOffRedstoneWarningsAndTheAlarm() {
        BlockPos radar = placeOnGround("guidedmissiles:radar", 0, 3);
        ServerPlayer alex = game.join("Alex", new Vec3(25.5D, 64.0D, 3.5D));
        // The client player gets the inside message, so it starts within the 16-block ring. Alex,
        // 25.5 blocks east, is only in the warning band. {seconds} in the inside text counts down
        // from the 3-second delay.
        configureAlert(radar, "Forbidden radius=16", "Warning radius=40", "Launch delay=3", "Alert filter=player",
                "Warning message=Afaste-se", "Inside message=Saia em {seconds}s", "Adicionar radar", "Ligada", "Desligada", "Salvar");
        // After 30 ticks the countdown has shown 3 and then 2.
        game.tick(30);

        BlockState state = game.level().m_8055_(radar);
        // The signal is 15 both above the radar and as the radar's own signal toward DOWN, because
        // someone is inside the forbidden radius.
        assertEquals(15, signalAbove(radar));
        assertEquals(15, state.m_60734_().m_6376_(state, game.level(), radar, Direction.DOWN));
        List<String> actionBar = game.client().f_91074_.hostActionBar;
        assertEquals(List.of("⚠ Saia em 3s ⚠", "⚠ Saia em 2s ⚠"), actionBar);
        assertTrue(game.client().m_91106_().hostPlayedIds().stream().anyMatch(id -> id.toString().equals("guidedmissiles:radar_intrusion_alarm")));
        // Alex is only in the warning band, yet he still receives a warning packet.
        assertTrue(alex.hostReceived.stream().anyMatch(AlertZoneWarningPacket.class::isInstance));

        // At x 30.5 the player is past 16 but within 40, so the text switches to the warning
        // message. The signal drops to 0 even though Alex is still in the band, so only the
        // forbidden ring drives the signal.
        game.moveTo(game.player(), new Vec3(30.5D, 64.0D, 3.5D));
        game.tick(20);
        assertEquals("⚠ Afaste-se ⚠", actionBar.get(actionBar.size() - 1));
        assertEquals(0, signalAbove(radar));

        // At x 45.5 the player is beyond the 40-block warning radius, so no action-bar message is
        // added in 100 ticks.
        game.moveTo(game.player(), new Vec3(45.5D, 64.0D, 3.5D));
        int shown = actionBar.size();
        game.tick(100);
        assertEquals(shown, actionBar.size());
    }

    /**
     * Each row gives the extra steps, the mob, its offset from a zone centred 60 blocks east, its
     * height and the expected signal. y 200 still counts, dz 11 is outside radius 10 and "hostile"
     * excludes the pig. "Whitelist" makes the filter a list of mobs let through, with the asterisk
     * letting every mob through. An owned wolf counts until "Pets OFF".
     */
    @ParameterizedTest
    @CsvSource({
            "Alert filter=zombie,            zombie, 5, 64, 0,   15",
            "Alert filter=zombie,            zombie, 0, 64, 11,  0",
            "Alert filter=zombie,            zombie, 0, 200, 0,  15",
            "Alert filter=hostile,           pig,    5, 64, 0,   0",
            "Alert filter=porco,             pig,    5, 64, 0,   15",
            "Alert filter=pig|Whitelist,     pig,    5, 64, 0,   0",
            "Alert filter=pig|Whitelist,     zombie, 5, 64, 0,   15",
            "Alert filter=*|Whitelist,       zombie, 5, 64, 0,   0",
            "Alert filter=wolf,              wolf,   5, 64, 0,   15",
            "Alert filter=wolf|Pets OFF,     wolf,   5, 64, 0,   0",
    })
    void zoneGeometryFilterAndPetsDecideWhoCounts(String steps, String mob, double dx, double y, double dz, int signal) {
        BlockPos radar = placeOnGround("guidedmissiles:radar", 0, 3);
        // Clicking "Desligada" before any zone exists must leave the alert disabled.
        configureAlert(radar, "Desligada");
        assertFalse(((RadarBlockEntity) game.level().m_7702_(radar)).isAlertEnabled(), "no zone: it stays off");

        // The row's steps get a 10-block forbidden radius placed on the map 60 blocks east, so
        // "Alert filter=zombie" becomes four steps.
        String[] all = (steps + "|Forbidden radius=10|Colocar no mapa|map 60").split("\\|");
        configureAlert(radar, all);
        // The mob stands at x 60.5 plus dx and z 3.5 plus dz. Only "zombie" and "pig" are matched
        // by name; any other name spawns a wolf.
        LivingEntity intruder = spawn(mob.equals("zombie") ? Mobs.ZOMBIE : mob.equals("pig") ? Mobs.PIG : Mobs.WOLF, 60.5D + dx, y, 3.5D + dz);
        if (intruder instanceof Mobs.Wolf wolf) {
            // The wolf becomes the client player's pet so that the "Pets OFF" row has an owned mob
            // to exclude.
            wolf.hostSetOwner(game.player().m_20148_());
        }
        game.tick(20);
        assertEquals(signal, signalAbove(radar));
    }

    @Test
    void removingAZoneLeavesTheSelectedZoneAsItWas() {
        BlockPos radar = placeOnGround("guidedmissiles:radar", 0, 3);
        configureAlert(radar, "Forbidden radius=30", "Adicionar radar", "Forbidden radius=50", "Adicionar radar",
                "Forbidden radius=70", "Adicionar radar", "X");
        // Zones of radius 30, 50 and 70 are added; after the X click, 50 and 70 remain in the
        // order they were added.
        assertEquals(List.of(50, 70), ((RadarBlockEntity) game.level().m_7702_(radar)).getAlertZones().stream()
                .map(RadarBlockEntity.AlertZone::radius).toList());
    }

    @Test
    void intruderStayingPastTheDelayGetsOneMissileFromTheAlertBattery() {
        BlockPos radar = placeOnGround("guidedmissiles:radar", 0, 3);
        BlockPos launcher = launcherWithMissiles(3, 3);
        // A 30-block ring with a 2-second delay against zombies; the zombie spawned at x 20.5 is
        // inside it.
        configureAlert(radar, "Forbidden radius=30", "Launch delay=2", "Alert filter=zombie", "Manual", "Adicionar radar", "Salvar");
        LivingEntity zombie = spawn(Mobs.ZOMBIE, 20.5D, 64.0D, 3.5D);

        game.tick(30);
        // Thirty ticks after the spawn, the launch delay has not yet run out.
        assertTrue(missiles().isEmpty(), "not before the delay");
        assertTrue(tickUntil(100, () -> !missiles().isEmpty()));
        game.tick(10);
        // Ten ticks after the first launch there is still exactly one missile, so a single
        // intruder does not draw a second while the first is in flight.
        assertEquals(1, missiles().size(), "one missile at a time for one intruder");
        assertTrue(tickUntil(200, () -> !zombie.m_6084_()));
        // Three loaded minus one fired leaves 2.
        assertEquals(2, takeMissiles(launcher));
    }

    @ParameterizedTest
    @CsvSource({"Manual|Radar defense=40", "Manual|Auto battery=2", "Manual|Auto"})
    void noAutomaticLaunchInsideTheDefenceZoneFromAnotherBatteryOrInManual(String steps) {
        BlockPos radar = placeOnGround("guidedmissiles:radar", 0, 3);
        BlockPos launcher = launcherWithMissiles(3, 3);
        // With launch delay 0, any launch would happen within the 150 ticks. The signal still
        // reads 15, so the zone sees the zombie while each variant holds back the launch.
        String[] all = ("Forbidden radius=30|Launch delay=0|Alert filter=zombie|" + steps + "|Adicionar radar|Salvar").split("\\|");
        configureAlert(radar, all);
        spawn(Mobs.ZOMBIE, 20.5D, 64.0D, 3.5D);

        game.tick(150);
        assertEquals(15, signalAbove(radar));
        assertTrue(missiles().isEmpty());
        // All three missiles are still in the launcher.
        assertEquals(3, takeMissiles(launcher));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void missileAimedInsideTheDefenceZoneBurstsHighInTheSky(boolean atAnIntruder) {
        BlockPos guard = placeOnGround("guidedmissiles:radar", 0, 3);
        launcherWithMissiles(3, 3);
        BlockPos defended = placeOnGround("guidedmissiles:radar", 60, 3);
        // The second radar, 60 blocks east, gets a 30-block defence radius. The aimed point at x
        // 70 is 10 blocks from it, so it lies inside that radius.
        configureAlert(defended, "Radar defense=30", "Salvar");
        if (atAnIntruder) {
            spawn(Mobs.ZOMBIE, 70.5D, 64.0D, 3.5D);
            // With delay 0 and a 90-block ring, the guard radar attacks the zombie at x 70.5.
            configureAlert(guard, "Forbidden radius=90", "Launch delay=0", "Alert filter=zombie", "Manual", "Adicionar radar", "Salvar");
        } else {
            // A ground point 70 blocks east of the guard, locked on its map and launched at.
            game.useOn(game.player(), guard, Direction.NORTH);
            game.tick(2);
            // The offset is 70 × 108 / 500.0 = 15.12 px right of the map centre, the same scale
            // configureAlert uses.
            game.client().hostClick(480 + 70 * 108 / 500.0D, 273, 1);
            assertTrue(game.client().hostClickWidget("Lancar"));
            assertTrue(game.client().hostClickWidget("Confirmar"));
            game.client().hostKey(256);
        }

        assertTrue(tickUntil(150, () -> !missiles().isEmpty()));
        long launched = game.level().m_46467_();
        MissileEntity missile = missiles().get(0);
        assertTrue(tickUntil(100, missile::isSkyDetonationArmed), "diverted");
        // The diverted target is straight above the defended radar at y 304, not the ground point
        // at x 70.
        assertEquals(new Vec3(60.5D, 304.0D, 3.5D), missile.getTelemetryTarget());
        // A one-element array is used because the lambda cannot assign a local; it records the
        // highest y seen until the missile is removed.
        double[] highest = {0};
        assertTrue(tickUntil(200, () -> {
            highest[0] = Math.max(highest[0], missile.m_20186_());
            return missile.m_213877_();
        }));
        assertTrue(highest[0] > 290.0D, "burst at " + highest[0]);
        // The ground block under the aimed point is still not air, so the burst left no crater
        // there.
        assertFalse(game.level().m_8055_(new BlockPos(70, 63, 3)).m_60795_(), "no crater at the target");
        if (atAnIntruder) {
            // The intruder is still there: it is attacked again, once the re-attack delay (100 ticks) has passed.
            assertTrue(tickUntil(200, () -> !missiles().isEmpty()));
            assertTrue(game.level().m_46467_() - launched >= 100);
        }
    }

    @Test
    void unwatchedRadarKeepsAlertingAndFiresAFarLauncherUntilTheServerStops() {
        BlockPos radar = placeOnGround("guidedmissiles:radar", 0, 3);
        // At x 90 the launcher is in chunk x 5 (90 / 16, rounded down), away from the radar's
        // chunk 0.
        BlockPos launcher = launcherWithMissiles(90, 3);
        configureAlert(radar, "Forbidden radius=20", "Launch delay=0", "Alert filter=zombie", "Manual", "Adicionar radar", "Salvar");
        // The player moves about 2000 blocks away, so only chunk tickets can keep these chunks
        // loaded.
        game.moveTo(game.player(), new Vec3(2000.5D, 64.0D, 2000.5D));
        game.tick(100);
        ServerChunkCache chunks = game.level().m_7726_();
        assertTrue(chunks.hostChunkLoaded(0, 0), "the radar's chunk stays loaded");
        assertFalse(chunks.hostChunkLoaded(5, 0), "the launcher's does not");

        LivingEntity zombie = spawn(Mobs.ZOMBIE, 10.5D, 64.0D, 3.5D);
        assertNotNull(zombie);
        game.tick(20);
        assertEquals(15, signalAbove(radar));
        assertTrue(tickUntil(150, () -> !zombie.m_6084_()), "the first missile reached its target out of sight");
        // After the hit, both the impact area's chunk and the launcher's chunk are held.
        assertTrue(chunks.hostEntityTicking(2, 1), "the impact area is held");
        assertTrue(chunks.hostChunkLoaded(5, 0), "so is the launcher's chunk");

        // The server is restarted, and the ticket count read right after shows that none carried
        // over.
        game.restart();
        chunks = game.level().m_7726_();
        assertEquals(0, chunks.hostTicketCount(), "every forced chunk was released when the server stopped");
        // Forty ticks after the restart the radar holds its own chunk again, but the impact and
        // launcher chunks are not held.
        game.tick(40);
        assertTrue(chunks.hostChunkLoaded(0, 0), "the radar's chunk is held again");
        assertFalse(chunks.hostEntityTicking(2, 1));
        assertFalse(chunks.hostChunkLoaded(5, 0));
        // The player walks to the launcher so its chunk is loaded before the stack is taken.
        game.moveTo(game.player(), new Vec3(90.5D, 64.0D, 6.5D));
        game.tick(2);
        assertEquals(2, takeMissiles(launcher), "one missile is gone from the launcher's stack");
    }
}
