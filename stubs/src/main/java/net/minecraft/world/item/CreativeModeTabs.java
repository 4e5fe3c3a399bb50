// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    /** REDSTONE_BLOCKS. */
    public static final ResourceKey<CreativeModeTab> f_257028_ =
            new ResourceKey<>(new ResourceLocation("minecraft", "creative_mode_tab"), new ResourceLocation("minecraft", "redstone_blocks"));
}
