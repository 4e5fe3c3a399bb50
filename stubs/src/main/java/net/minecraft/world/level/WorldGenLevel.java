// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel, written from the mod's calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
}
