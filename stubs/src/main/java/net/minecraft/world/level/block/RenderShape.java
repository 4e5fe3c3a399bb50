// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape, written from the mod's calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
