package com.dorrevio.guidedmissiles;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** A fresh single-player game for each test, on the stand-in host. */
abstract class GameSession {
    /**
     * JUnit gives every test its own directory, so no saved world state carries over between
     * tests.
     */
    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() {
        game = Game.start(dir);
    }

    /**
     * This runs even when the test fails, so each game is stopped before the next one starts.
     */
    @AfterEach
    void stop() {
        game.stop();
    }

    /** The player places the block item on the flat ground at x, z; the block stands at y 64. */
    BlockPos placeOnGround(ServerPlayer who, String itemId, int x, int z) {
        game.give(who, itemId, 1);
        // For example, x 3 and z 3 click the top of (3, 63, 3), and the method answers (3, 64, 3).
        game.place(who, new BlockPos(x, 63, z), Direction.UP);
        return new BlockPos(x, 64, z);
    }

    BlockPos placeOnGround(String itemId, int x, int z) {
        return placeOnGround(game.player(), itemId, x, z);
    }
}
