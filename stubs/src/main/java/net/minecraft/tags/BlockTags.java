// Stand-in for Minecraft's net.minecraft.tags.BlockTags, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    /** LEAVES. */
    public static final TagKey<Block> f_13035_ = new TagKey<>(new ResourceLocation("minecraft", "leaves"));
}
