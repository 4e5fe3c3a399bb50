package com.dorrevio.guidedmissiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.network.AlertZoneWarningPacket;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;
import com.dorrevio.guidedmissiles.world.RadarSavedData;


import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import standin.Mods;

/**
 * A radar and a launcher on a Valkyrien Skies ship. VsCompat looks the ship mod up once per JVM, so the build runs
 * this test twice: in the default run with the ship mod absent, and in a JVM of its own with it present (the surefire
 * execution "valkyrienskies-present" in mod/pom.xml sets -Dvalkyrienskies=present).
 */
class ValkyrienSkiesShipsTest extends GameSession {
    /**
     * Any value but "present", or no property at all, runs these tests as if the ship mod were
     * absent.
     */
    static final boolean SHIP_MOD = "present".equals(System.getProperty("valkyrienskies"));

    static {
        // Marks the mod before any test body runs, because VsCompat looks it up only once per JVM.
        if (SHIP_MOD) Mods.hostMarkPresent("valkyrienskies");
    }

    /**
     * Gives one item and places it on the top face of ground, so the new block is the one above
     * ground.
     */
    private BlockPos placeOn(BlockPos ground, String itemId) {
        game.give(game.player(), itemId, 1);
        game.place(game.player(), ground, Direction.UP);
        return ground.m_7918_(0, 1, 0);
    }

    /**
     * Ticks one at a time so the first missile is caught as soon as it appears; null if none
     * exists after maxTicks ticks.
     */
    private MissileEntity firstMissile(int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            game.tick(1);
            for (Entity e : game.level().m_8583_()) if (e instanceof MissileEntity missile) return missile;
        }
        return null;
    }

    @Test
    void shipRadarAndLauncherKeepWorldPositionsShareTheShipAndLaunchFromWhereTheShipIs() {
        ServerLevel level = game.level();
        Ship ship = SHIP_MOD ? VSGameUtilsKt.hostAddShip(level, new Vec3(40, 0, 24)) : null;
        // Without the ship mod the blocks go straight to world 40, 0, 24, so both runs check the
        // same world positions.
        BlockPos origin = SHIP_MOD ? ship.hostShipyardOrigin() : new BlockPos(40, 0, 24);
        BlockPos radar = placeOn(origin.m_7918_(2, 63, 2), "guidedmissiles:radar");
        BlockPos launcher = placeOn(origin.m_7918_(6, 63, 2), "guidedmissiles:launcher");
        game.give(game.player(), "guidedmissiles:missile_tier_1", 1);
        game.useOn(game.player(), launcher, Direction.NORTH);
        game.tick(40);

        // Saved records hold world positions (the ship's origin shows at 40, 0, 24) and the ship's id.
        long shipId = SHIP_MOD ? ship.getId() : VsCompat.NO_SHIP;
        RadarSavedData.RadarRecord radarRecord = RadarSavedData.get(level).getRadar(level, radar);
        LauncherSavedData.LauncherRecord launcherRecord = LauncherSavedData.get(level).getLauncher(level, launcher);
        // Ground at origin plus (2, 63, 2) is (42, 63, 26). The radar sits one above it, and its
        // centre adds 0.5 on each axis: (42.5, 64.5, 26.5). The launcher is 4 further in x, which
        // gives 46.5.
        assertEquals(new Vec3(42.5, 64.5, 26.5), radarRecord.worldCenter());
        assertEquals(shipId, radarRecord.shipId());
        assertEquals(new Vec3(46.5, 64.5, 26.5), launcherRecord.worldCenter());
        assertEquals(shipId, launcherRecord.shipId());

        // The radar's network "fleet" has no launcher: on a ship its list falls back to the launcher on the same ship.
        game.useOn(game.player(), radar, Direction.NORTH);
        game.tick(2);
        Minecraft client = game.client();
        AbstractWidget networkBox = client.f_91080_.hostFindWidget("Network");
        // Clicking 4 pixels inside the box focuses it before typing.
        client.hostClick(networkBox.hostX() + 4, networkBox.hostY() + 4, 0);
        client.hostKey(65, 2); // Ctrl+A: the typed id replaces the old one
        client.hostType("fleet");
        client.hostClickWidget("Salvar");
        game.tick(2);
        assertTrue(client.hostDrawnText().contains(SHIP_MOD ? "battery #1 / 1 linked" : "no battery / 0 linked"), client.hostDrawnText()::toString);

        // The ship moves on; the missile leaves from the launcher's muzzle where the ship is now (2 blocks above its centre).
        if (SHIP_MOD) ship.hostMoveTo(new Vec3(60, 0, 24));
        client.hostClick(520, 270, 1);
        client.hostClickWidget("Lancar");
        client.hostClickWidget("Confirmar");
        MissileEntity missile = firstMissile(60);
        if (SHIP_MOD) {
            // The ship moved 20 in x (from 40 to 60), so the launcher centre at 46.5 becomes 66.5,
            // and the muzzle 2 above 64.5 is 66.5.
            assertEquals(new Vec3(66.5, 66.5, 26.5), missile.m_20182_());
        } else {
            assertNull(missile);
        }
    }

    @Test
    void shipRadarAlertZoneIsScannedWhereTheShipIsNow() {
        // Skips rather than fails in the default run.
        assumeTrue(SHIP_MOD, "needs the ship mod");
        Ship ship = VSGameUtilsKt.hostAddShip(game.level(), new Vec3(40, 0, 24));
        BlockPos radar = placeOn(ship.hostShipyardOrigin().m_7918_(2, 63, 2), "guidedmissiles:radar");
        game.tick(40);
        game.useOn(game.player(), radar, Direction.NORTH);
        game.tick(2);
        game.client().hostClickWidget("Alertas");
        game.client().hostClickWidget("Adicionar radar");

        // The ship sails 260 blocks east; a player standing on its deck there is inside the radar-centred zone.
        ship.hostMoveTo(new Vec3(300, 0, 24));
        // Radar centre x 42.5 plus the 260 blocks sailed is 302.5, and z stays 26.5, so Alex
        // stands in the radar's column.
        ServerPlayer alex = game.join("Alex", new Vec3(302.5, 64, 26.5));
        game.tick(30);
        assertTrue(alex.hostReceived.stream().anyMatch(AlertZoneWarningPacket.class::isInstance));
    }

    @Test
    void shipRadarTerminalReopensWithTheNetworkItSavedAfterTheShipMoves() {
        assumeTrue(SHIP_MOD, "needs the ship mod");
        Ship ship = VSGameUtilsKt.hostAddShip(game.level(), new Vec3(-80, 0, 50));
        BlockPos radar = placeOn(ship.hostShipyardOrigin().m_7918_(2, 63, 2), "guidedmissiles:radar");
        game.tick(20);
        game.useOn(game.player(), radar, Direction.NORTH);
        game.tick(2);
        Minecraft client = game.client();
        client.hostClickWidget("Network");
        client.hostKey(65, 2);
        client.hostType("navio");
        client.hostClickWidget("Salvar");
        // Key 256 (GLFW Escape) closes the terminal, so the next right-click opens it anew.
        client.hostKey(256);
        game.tick(2);
        assertEquals("navio", ((RadarBlockEntity) game.level().m_7702_(radar)).getNetworkId());

        // The ship sails on, still in view: its chunk reaches the client, so the terminal shows what the server holds.
        ship.hostMoveTo(new Vec3(-40, 0, 90));
        game.tick(20);
        game.useOn(game.player(), radar, Direction.NORTH);
        game.tick(2);
        assertEquals("navio", ((EditBox) client.f_91080_.hostFindWidget("Network")).m_94155_());
        assertEquals("navio", ((RadarBlockEntity) game.level().m_7702_(radar)).getNetworkId());
    }
}
