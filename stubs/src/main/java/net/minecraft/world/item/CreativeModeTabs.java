// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs, written from the mod's calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    /** REDSTONE_BLOCKS. */
    public static final ResourceKey<CreativeModeTab> f_257028_ = key("redstone_blocks");
    /** Two more vanilla tabs, so a mod's tab listener sees more than one tab being built. */
    public static final ResourceKey<CreativeModeTab> hostBuildingBlocks = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> hostToolsAndUtilities = key("tools_and_utilities");

    private static ResourceKey<CreativeModeTab> key(String name) {
        return new ResourceKey<>(new ResourceLocation("minecraft", "creative_mode_tab"), new ResourceLocation("minecraft", name));
    }

    /** The vanilla tabs whose contents are built at load (BuildCreativeModeTabContentsEvent each). */
    public static List<ResourceKey<CreativeModeTab>> hostAll() { return List.of(hostBuildingBlocks, f_257028_, hostToolsAndUtilities); }
}
