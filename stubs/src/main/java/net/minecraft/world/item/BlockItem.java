// Stand-in for Minecraft's net.minecraft.world.item.BlockItem, written from the mod's calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockItem extends Item {
    private static final Map<Block, BlockItem> BY_BLOCK = new IdentityHashMap<>();

    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block hostBlock() { return block; }

    /** The item of a block (the first BlockItem made for it; vanilla blocks get theirs from VanillaItems), or null. */
    public static BlockItem hostByBlock(Block block) {
        BlockItem item = BY_BLOCK.get(block);
        if (item == null) {
            standin.VanillaItems.hostBootstrap();
            item = BY_BLOCK.get(block);
        }
        return item;
    }

    /**
     * useOn(context): places the block like vanilla: at the clicked block if it can be replaced, else beside it on the
     * clicked face; refused outside the build height, where the target cannot be replaced, or when the block's
     * getStateForPlacement answers null. Then setBlock (flags 11), setPlacedBy, and one item used up unless creative.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = place.m_43725_();
        BlockPos pos = place.m_8083_();
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) return InteractionResult.PASS;
        if (!place.hostCanPlace()) return InteractionResult.PASS;
        BlockState state = block.m_5573_(place);
        if (state == null) return InteractionResult.PASS;
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.PASS;
        Player player = place.m_43723_();
        ItemStack stack = place.m_43722_();
        BlockState placed = level.m_8055_(pos);
        if (placed != null && placed.m_60713_(block)) block.m_6402_(level, pos, placed, player, stack);
        if (player == null || !player.m_7500_()) stack.hostShrink(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public String hostDescriptionId() {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
        return key == null ? super.hostDescriptionId() : "block." + key.m_135827_() + "." + key.m_135815_();
    }

    @Override
    public Component hostDescription() { return Component.m_237115_(hostDescriptionId()); }
}
