/*
 * Adds the mod's blocks, tablet and missiles to one creative tab while that tab's contents event
 * is being built. The method returns at once for every tab except the one whose key matches the
 * constant checked first. It then hands each registered entry to the event in the order written
 * here.
 */
package com.dorrevio.guidedmissiles.registry;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;

public class ModCreativeTab {

    private ModCreativeTab() {}

    public static void addToRedstoneTab(BuildCreativeModeTabContentsEvent event) {
        // This is a reference comparison on the tab key, and any other tab gets nothing from this
        // method.
        if (event.getTabKey() != CreativeModeTabs.f_257028_) return;

        // Blocks
        event.m_246326_(ModBlocks.RADAR_BLOCK.get());
        // Each get() reads a filled registry entry, so this handler only works once the block and
        // item registers have run, which is true by the time creative tab contents are built.
        event.m_246326_(ModBlocks.LAUNCHER_BLOCK.get());

        // Tablet
        event.m_246326_(ModItems.RADAR_TABLET.get());

        // Missiles
        event.m_246326_(ModItems.MISSILE_TIER_1.get());
        // The missiles are passed in the listed order, tiers first and then the special kinds, so
        // reordering these lines reorders them in the tab.
        event.m_246326_(ModItems.MISSILE_TIER_2.get());
        event.m_246326_(ModItems.MISSILE_TIER_3.get());
        event.m_246326_(ModItems.MISSILE_TIER_4.get());
        event.m_246326_(ModItems.MISSILE_TIER_5.get());
        event.m_246326_(ModItems.MISSILE_TIER_6.get());
        event.m_246326_(ModItems.MISSILE_TIER_7.get());
        event.m_246326_(ModItems.MISSILE_TIER_8.get());
        event.m_246326_(ModItems.MISSILE_TIER_9.get());
        event.m_246326_(ModItems.MISSILE_HELLFIRE.get());
        event.m_246326_(ModItems.MISSILE_BUNKER_BUSTER.get());
        event.m_246326_(ModItems.MISSILE_CLUSTER.get());
        event.m_246326_(ModItems.MISSILE_INCENDIARY.get());
        event.m_246326_(ModItems.MISSILE_CHEMICAL_SMOKE.get());
    }
}
