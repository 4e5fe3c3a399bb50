// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    public interface Output {
        /** accept(item): add the item to the tab being built. */
        void m_246326_(ItemLike item);
    }
}
