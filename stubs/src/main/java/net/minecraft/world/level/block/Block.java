// Stand-in for Minecraft's net.minecraft.world.level.block.Block, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    /** stateDefinition. */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.m_7926_(builder);
        this.f_49792_ = new StateDefinition<>(builder, BlockState::new);
        this.m_49959_(this.f_49792_.m_61090_());
    }

    /** registerDefaultState(state). */
    protected final void m_49959_(BlockState state) { this.defaultBlockState = state; }

    /** defaultBlockState(). */
    public BlockState m_49966_() { return defaultBlockState; }

    /** getStateForPlacement(context) (nullable). */
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    /** setPlacedBy(level, pos, state, placer, stack). */
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    /** createBlockStateDefinition(builder). */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    @Override
    public String toString() { return "Block{" + net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this) + "}"; }
}
