// Stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext, written from the mod's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final BlockHitResult hitResult;

    /** A player's right-click with the stack in that hand on the block hit. */
    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemStack = itemStack;
        this.hitResult = hitResult;
    }

    /** getClickedFace(). */
    public Direction m_43719_() { return hitResult.hostDirection(); }

    /** getItemInHand(). */
    public ItemStack m_43722_() { return itemStack; }

    /** getPlayer() (nullable). */
    public Player m_43723_() { return player; }

    /** getLevel(). */
    public Level m_43725_() { return level; }

    /** getClickedPos(). */
    public BlockPos m_8083_() { return hitResult.hostBlockPos(); }

    public InteractionHand hostHand() { return hand; }

    public BlockHitResult hostHitResult() { return hitResult; }
}
