// The host's vanilla items the mod never names: air (the item of an empty stack), a stick, and the item of every
// vanilla block ("minecraft:<block>"), so a player can hold and place them.
package standin;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class VanillaItems {
    private VanillaItems() {}

    /** "minecraft:air": the item of an empty stack. */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    /** "minecraft:stick": a plain item. */
    public static final Item STICK = register("stick", new Item(new Item.Properties()));

    private static boolean blocksDone;

    static {
        hostBootstrap();
    }

    private static <T extends Item> T register(String name, T item) {
        ForgeRegistries.ITEMS.hostRegister(new ResourceLocation("minecraft", name), item);
        return item;
    }

    /** Registers a BlockItem for each vanilla block that has none yet (not air, fire or fluids). */
    public static synchronized void hostBootstrap() {
        if (blocksDone) return;
        blocksDone = true;
        List<Block> skip = List.of(Blocks.f_50016_, Blocks.f_50083_, Blocks.f_49990_, Blocks.f_49991_);
        List<Block> blocks = new ArrayList<>();
        for (Block block : ForgeRegistries.BLOCKS) blocks.add(block);
        for (Block block : blocks) {
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
            if (key == null || !"minecraft".equals(key.m_135827_()) || skip.contains(block)) continue;
            if (ForgeRegistries.ITEMS.containsKey(key)) continue;
            // Vanilla gives some blocks no item; here each unskipped block gets one.
            register(key.m_135815_(), new BlockItem(block, new Item.Properties()));
        }
    }

    /** The item registered under "minecraft:<name>" (e.g. "stone", "dirt", "stick"), or null. */
    public static Item hostByName(String name) {
        hostBootstrap();
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", name));
    }
}
