/*
 * Places a radar or launcher on the ground, uses it from its north face and runs two game ticks.
 * It then checks what the client shows: the radar's terminal bound to that block, or the
 * launcher's screen with its title. For a second player who joins, it checks that no menu opens
 * and that a single action-bar message arrives.
 */
package com.dorrevio.guidedmissiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorrevio.guidedmissiles.client.gui.LauncherScreen;
import com.dorrevio.guidedmissiles.client.gui.RadarScreen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;


/** Right-clicks on the mod's blocks open their screens on the client, and only for those allowed. */
class TerminalOpeningTest extends GameSession {

    @Test
    void rightClickOnRadarOpensItsTerminal() {
        BlockPos radar = placeOnGround("guidedmissiles:radar", 0, 3);
        game.useOn(game.player(), radar, Direction.NORTH);
        game.tick(2);

        // f_91080_ is the client's open screen; assertInstanceOf fails on null or on another
        // screen type, and returns the screen cast.
        RadarScreen screen = assertInstanceOf(RadarScreen.class, game.client().f_91080_);
        assertEquals(radar, screen.hostMenu().blockEntity.m_58899_());
    }

    @Test
    void emptyHandOnEmptyLauncherOpensLauncherScreen() {
        BlockPos launcher = placeOnGround("guidedmissiles:launcher", 3, 3);
        game.useOn(game.player(), launcher, Direction.NORTH);
        game.tick(2);

        LauncherScreen screen = assertInstanceOf(LauncherScreen.class, game.client().f_91080_);
        assertEquals("Launcher", screen.hostTitle().getString());
    }

    @Test
    void strangerIsRefusedWithActionBarMessage() {
        BlockPos radar = placeOnGround("guidedmissiles:radar", 0, 3);
        // A second player, distinct from game.player(), standing beside the radar.
        ServerPlayer stranger = game.join("Alex", new Vec3(2.5D, 64.0D, 3.5D));
        game.useOn(stranger, radar, Direction.NORTH);
        game.tick(2);

        assertNull(standin.Network.lastMenu(stranger));
        // Exactly one action-bar line must arrive, so a repeated refusal would also fail.
        assertEquals(List.of("Radar protegido por Dev. Peça para entrar na whitelist."), stranger.hostActionBar);
    }
}
