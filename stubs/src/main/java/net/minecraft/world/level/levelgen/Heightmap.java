// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap, written from the mod's calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING_NO_LEAVES
    }
}
