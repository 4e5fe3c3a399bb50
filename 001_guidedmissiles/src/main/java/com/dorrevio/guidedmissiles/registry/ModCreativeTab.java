/*
 * Adds this mod's blocks, the tablet and eight missile items to one creative tab when that tab's
 * contents are built.
 */
package com.dorrevio.guidedmissiles.registry;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;

public class ModCreativeTab {

    /**
     * The class holds only a static listener, so no instances are made.
     */
    private ModCreativeTab() {
    }

    public static void addToRedstoneTab(BuildCreativeModeTabContentsEvent event) {
        // The listener fires for every tab and returns early unless the key is f_257028_, so no
        // other tab gets these entries.
        if (event.getTabKey() != CreativeModeTabs.f_257028_) {
            return;
        }

        event.m_246326_(ModBlocks.RADAR_BLOCK.get());
        event.m_246326_(ModBlocks.LAUNCHER_BLOCK.get());
        // Blocks come through ModBlocks and the rest through ModItems. A new missile tier must
        // also be added here to appear in the tab.
        event.m_246326_(ModItems.RADAR_TABLET.get());
        event.m_246326_(ModItems.MISSILE_TIER_1.get());
        event.m_246326_(ModItems.MISSILE_TIER_2.get());
        event.m_246326_(ModItems.MISSILE_TIER_3.get());
        event.m_246326_(ModItems.MISSILE_TIER_4.get());
        event.m_246326_(ModItems.MISSILE_TIER_5.get());
        event.m_246326_(ModItems.MISSILE_TIER_6.get());
        event.m_246326_(ModItems.MISSILE_TIER_7.get());
        event.m_246326_(ModItems.MISSILE_TIER_8.get());
    }
}
