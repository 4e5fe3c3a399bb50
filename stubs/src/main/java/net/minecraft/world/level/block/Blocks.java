// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    /** AIR. */
    public static final Block f_50016_ = new Block(BlockBehaviour.Properties.m_284310_());
    /** WATER. */
    public static final Block f_49990_ = new Block(BlockBehaviour.Properties.m_284310_());
    /** LAVA. */
    public static final Block f_49991_ = new Block(BlockBehaviour.Properties.m_284310_());
    /** FIRE. */
    public static final Block f_50083_ = new Block(BlockBehaviour.Properties.m_284310_());
    /** DIRT. */
    public static final Block f_50493_ = new Block(BlockBehaviour.Properties.m_284310_());
}
