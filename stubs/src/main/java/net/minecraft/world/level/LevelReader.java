// Stand-in for Minecraft's net.minecraft.world.level.LevelReader, written from the mod's calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter, LevelHeightAccessor {
}
