// Stand-in for Forge's net.minecraftforge.event.BuildCreativeModeTabContentsEvent, written from the mod's calls.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    /** getTabKey(). */
    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    /** accept(item): a stack of one of it joins the tab. */
    @Override
    public void m_246326_(ItemLike item) { entries.add(new ItemStack(item)); }

    /** Host: what the tab was given, in order. */
    public List<ItemStack> hostEntries() { return Collections.unmodifiableList(entries); }
}
