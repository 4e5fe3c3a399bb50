// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private static final VoxelShape EMPTY_SHAPE = new VoxelShape() {};
    private static final VoxelShape FULL_SHAPE = new VoxelShape() {
        @Override
        public boolean m_83281_() { return false; }
    };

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

    /** onRemove(oldState, level, pos, newState, movedByPiston): a block entity goes when its block does. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (this instanceof EntityBlock && !state.m_60713_(newState.m_60734_())) level.hostRemoveBlockEntity(pos);
    }

    /** getRenderShape(state). */
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    /** isSignalSource(state). */
    public boolean m_7899_(BlockState state) { return false; }

    /** Host: how long the block takes to break (hardness). */
    public float hostDestroyTime() { return properties.destroyTime; }

    /** Host: how well the block stands explosions. */
    public float hostExplosionResistance() { return properties.explosionResistance; }

    public static class Properties {
        private MapColor mapColor = MapColor.hostNone;
        private float destroyTime;
        private float explosionResistance;
        private boolean requiresCorrectToolForDrops;
        private boolean air;
        private boolean replaceable;
        private boolean noCollision;
        private FluidState fluid = FluidState.hostEmpty;
        private final Set<TagKey<Block>> tags = new HashSet<>();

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

        /** Host: hardness and explosion resistance apart. */
        public Properties hostStrength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        /** Host: the block is air (nothing there: replaceable, no collision). */
        public Properties hostAir() {
            this.air = true;
            return hostReplaceable().hostNoCollision();
        }

        /** Host: placing a block may overwrite this one. */
        public Properties hostReplaceable() {
            this.replaceable = true;
            return this;
        }

        /** Host: entities and rays go through it. */
        public Properties hostNoCollision() {
            this.noCollision = true;
            return this;
        }

        /** Host: the block is a fluid source. */
        public Properties hostFluid() {
            this.fluid = FluidState.hostSource;
            return hostReplaceable().hostNoCollision();
        }

        /** Host: the block belongs to this tag. */
        public Properties hostTag(TagKey<Block> tag) {
            tags.add(tag);
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values, BiFunction<Block, Map<Property<?>, Comparable<?>>, BlockState> factory) {
            super(owner, values, factory);
        }

        private Properties props() { return ((BlockBehaviour) owner).properties; }

        /** is(tag). */
        public boolean m_204336_(TagKey<Block> tag) { return props().tags.contains(tag); }

        /** canBeReplaced(). */
        public boolean m_247087_() { return props().replaceable; }

        /** getMapColor(level, pos). */
        public MapColor m_284242_(BlockGetter level, BlockPos pos) { return props().mapColor; }

        /** is(block). */
        public boolean m_60713_(Block block) { return owner == block; }

        /** getBlock(). */
        public Block m_60734_() { return owner; }

        /** isFaceSturdy(level, pos, face): every block here is a full cube or nothing. */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return !props().noCollision; }

        /** isAir(). */
        public boolean m_60795_() { return props().air; }

        /** getCollisionShape(level, pos). */
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return props().noCollision ? EMPTY_SHAPE : FULL_SHAPE; }

        /** getFluidState(). */
        public FluidState m_60819_() { return props().fluid; }

        /** Host: a full solid cube (what collision, heightmaps and sturdy faces go by). */
        public boolean hostSolid() { return !props().noCollision; }
    }
}
