// Stand-in for Minecraft's net.minecraft.world.item.Item, written from the mod's calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; }

    /** useOn(context). */
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    /** use(level, player, hand). */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.hostPass(player.m_21120_(hand));
    }

    /** appendHoverText(stack, level, tooltip, flag). */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    public int hostMaxStackSize() { return maxStackSize; }

    /** The registry id, or null while unregistered. */
    public ResourceLocation hostKey() { return ForgeRegistries.ITEMS.getKey(this); }

    /** The translation key of the item's name, "item.<namespace>.<path>". */
    public String hostDescriptionId() {
        ResourceLocation key = hostKey();
        return key == null ? "item.unregistered" : "item." + key.m_135827_() + "." + key.m_135815_();
    }

    /** The item's default name. */
    public Component hostDescription() { return Component.m_237115_(hostDescriptionId()); }

    /** The registry path, e.g. "missile_tier_3" (the mod parses it). */
    @Override
    public String toString() {
        ResourceLocation key = hostKey();
        return key == null ? "unregistered_item@" + Integer.toHexString(System.identityHashCode(this)) : key.m_135815_();
    }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties() {}

        /** stacksTo(max). */
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }
    }
}
