// Stand-in for Minecraft's net.minecraft.world.level.ItemLike, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public interface ItemLike {
    /** The item this stands for: itself, or a block's item (null if the block has none). */
    default Item hostAsItem() {
        if (this instanceof Item item) return item;
        // Minecraft gives air here, not null.
        if (this instanceof Block block) return BlockItem.hostByBlock(block);
        return null;
    }
}
