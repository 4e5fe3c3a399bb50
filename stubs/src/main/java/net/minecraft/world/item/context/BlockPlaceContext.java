// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext, written from the mod's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Placement at the clicked block when it can be replaced, else at its neighbour on the clicked face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        BlockPos clicked = hitResult.hostBlockPos();
        BlockState there = level.m_8055_(clicked);
        this.replaceClicked = there != null && there.m_247087_();
        Direction face = hitResult.hostDirection();
        this.placePos = replaceClicked ? clicked : clicked.m_7918_(face.m_122429_(), face.m_122430_(), face.m_122431_());
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.hostHand(), context.m_43722_(), context.hostHitResult());
    }

    /** getClickedPos(): where the block goes. */
    @Override
    public BlockPos m_8083_() { return placePos; }

    /** Whether the block may go there: the target can be replaced. */
    public boolean hostCanPlace() {
        if (replaceClicked) return true;
        BlockState target = m_43725_().m_8055_(placePos);
        return target == null || target.m_247087_();
    }
}
