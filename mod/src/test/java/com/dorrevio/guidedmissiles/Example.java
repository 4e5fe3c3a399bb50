/*
 * Plays a short single-player game and prints what the world ends up holding. The player places a
 * radar and a launcher on the flat ground, loads the launcher with one tier-1 missile and lets 200
 * ticks pass. It then prints the blocks and block entities at both positions and what
 * RadarSavedData and LauncherSavedData hold for the level. Last, it uses the radar to open its
 * terminal and prints the open screen and every line of drawn text, then stops the game.
 */
package com.dorrevio.guidedmissiles;

import com.dorrevio.guidedmissiles.world.LauncherSavedData;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import standin.Game;

/** The example: the host's part of a short single-player game with the mod, printing what the world holds. */
public final class Example {
    public static void main(String[] args) throws Exception {
        Game game = Game.start(Files.createTempDirectory("guidedmissiles-example"));
        // The radar is placed against the top face of this ground block, which is why it ends up
        // one block higher at radarPos.
        BlockPos ground = new BlockPos(0, 63, 3);
        BlockPos radarPos = new BlockPos(0, 64, 3);
        BlockPos launcherPos = new BlockPos(3, 64, 3);

        game.give(game.player(), "guidedmissiles:radar", 1);
        game.place(game.player(), ground, Direction.UP);
        game.give(game.player(), "guidedmissiles:launcher", 1);
        // Same pattern for the launcher: placed on (3, 63, 3), it stands at launcherPos (3, 64,
        // 3).
        game.place(game.player(), new BlockPos(3, 63, 3), Direction.UP);
        game.give(game.player(), "guidedmissiles:missile_tier_1", 1);
        // Using the launcher while holding the missile item loads it, the way LaunchingTest's
        // battery helper loads its launchers.
        game.useOn(game.player(), launcherPos, Direction.NORTH);
        game.tick(200);

        ServerLevel level = game.level();
        for (BlockPos pos : new BlockPos[] {radarPos, launcherPos}) {
            BlockEntity blockEntity = level.m_7702_(pos);
            System.out.println("block at " + pos + ": " + level.m_8055_(pos));
            // A position without a block entity prints "none" rather than failing on the
            // hostSaveFull call.
            System.out.println("  block entity: " + (blockEntity == null ? "none" : blockEntity.getClass().getName()
                    + " " + blockEntity.hostSaveFull()));
        }
        for (RadarSavedData.RadarRecord radar : RadarSavedData.get(level).getActiveRadars(level)) {
            System.out.println("saved radar: " + radar);
        }
        // String concatenation prints "null" if getRadar returns null for this position.
        System.out.println("saved radar at " + radarPos + ": " + RadarSavedData.get(level).getRadar(level, radarPos));
        for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(level).getLaunchers(level)) {
            System.out.println("saved launcher: " + launcher);
        }

        game.useOn(game.player(), radarPos, Direction.NORTH);
        game.tick(5);
        System.out.println("open screen: " + game.client().f_91080_);
        System.out.println("the terminal shows:");
        for (String line : game.client().hostDrawnText()) {
            System.out.println("  " + line);
        }
        game.stop();
    }
}
