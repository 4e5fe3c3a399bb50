// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private final Properties properties;

    public BlockBehaviour(Properties properties) { this.properties = properties; }

    /** use(state, level, pos, player, hand, hit). */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** getDirectSignal(state, level, pos, direction). */
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    /** getSignal(state, level, pos, direction). */
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    /** onRemove(oldState, level, pos, newState, movedByPiston). */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {}

    /** getRenderShape(state). */
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    /** isSignalSource(state). */
    public boolean m_7899_(BlockState state) { return false; }

    public static class Properties {
        private MapColor mapColor;
        private float destroyTime;
        private float explosionResistance;
        private boolean requiresCorrectToolForDrops;

        private Properties() {}

        /** of(). */
        public static Properties m_284310_() { return new Properties(); }

        /** mapColor(color). */
        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** strength(value): hardness = resistance. */
        public Properties m_60978_(float strength) {
            this.destroyTime = strength;
            this.explosionResistance = strength;
            return this;
        }

        /** requiresCorrectToolForDrops(). */
        public Properties m_60999_() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values, BiFunction<Block, Map<Property<?>, Comparable<?>>, BlockState> factory) {
            super(owner, values, factory);
        }

        /** is(tag). */
        public boolean m_204336_(TagKey<Block> tag) { return false; }

        /** canBeReplaced(). */
        public boolean m_247087_() { return m_60795_(); }

        /** getMapColor(level, pos). */
        public MapColor m_284242_(BlockGetter level, BlockPos pos) { return null; }

        /** is(block). */
        public boolean m_60713_(Block block) { return owner == block; }

        /** getBlock(). */
        public Block m_60734_() { return owner; }

        /** isFaceSturdy(level, pos, face). */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return false; }

        /** isAir(). */
        public boolean m_60795_() { return owner == Blocks.f_50016_; }

        /** getCollisionShape(level, pos). */
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return null; }

        /** getFluidState(). */
        public FluidState m_60819_() { return null; }
    }
}
