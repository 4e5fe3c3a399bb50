/*
 * A launcher block with FACING and OPEN state properties; its block entity holds a missile in slot
 * 0 of an item handler. Using the block with an item inserts a copy and leaves the remainder in
 * the hand. Using it with an empty hand pulls the stored stack out, or opens the launcher screen
 * if the slot is empty. On server-side removal it drops the stored stack and deletes the position
 * from LauncherSavedData. A ticker is supplied only for the launcher block-entity type.
 */
package com.dorrevio.guidedmissiles.block;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.registry.ModBlockEntities;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class LauncherBlock extends BaseEntityBlock {

    /**
     * Both properties must be added in the state builder below, or setting them on the default
     * state in the constructor would fail.
     */
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public LauncherBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.UP)
                .m_61124_(OPEN, false));
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LauncherBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Any other block-entity type gets null, so only the launcher entity ticks. No side is
        // checked here, so tick must cope with client levels too.
        if (type == ModBlockEntities.LAUNCHER_BLOCK_ENTITY.get()) return (l, p, s, be) -> LauncherBlockEntity.tick(l, p, s, (LauncherBlockEntity) be);
        return null;
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING, OPEN); }

    @Nullable @Override public BlockState m_5573_(BlockPlaceContext context) {
        // OPEN always starts false on placement, and FACING takes context.m_43719_() rather than
        // the default UP.
        return this.m_49966_().m_61124_(FACING, context.m_43719_()).m_61124_(OPEN, false);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Quando o bloco é quebrado/substituído: dropa o míssil armazenado + remove do SavedData
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            // The block entity is read before the super call at the end of this method, so its
            // stack can still be pulled out.
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof LauncherBlockEntity launcher) {
                launcher.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                    // Extracting up to the slot limit empties the whole slot in one call. The
                    // stack is then dropped at the block centre, offset 0.5 on each axis.
                    ItemStack stored = handler.extractItem(0, handler.getSlotLimit(0), false);
                    if (!stored.m_41619_()) {
                        Containers.m_18992_(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stored);
                    }
                });
            }
            if (level instanceof ServerLevel serverLevel) {
                // Skipping this would leave the saved data listing a launcher position that no
                // longer holds a launcher.
                LauncherSavedData.get(serverLevel).remove(level, pos);
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    // Mão cheia: insere o item no lançador. Mão vazia: retira o míssil armazenado ou, se não houver, abre a GUI.
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Every inventory change happens only on the server.
        if (!level.m_5776_()) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof LauncherBlockEntity launcher) {
                ItemStack heldItem = player.m_21120_(hand);
                launcher.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                    if (!heldItem.m_41619_()) {
                        // insertItem returns what did not fit, and the hand is set to that. A
                        // partly full slot leaves the excess in the player's hand, and a full slot
                        // leaves the hand unchanged.
                        ItemStack remaining = handler.insertItem(0, heldItem.m_41777_(), false);
                        player.m_21008_(hand, remaining);
                    } else {
                        // Takes up to 64 from slot 0; only when that comes back empty does the
                        // player get the launcher screen.
                        ItemStack extracted = handler.extractItem(0, 64, false);
                        if (!extracted.m_41619_()) {
                            player.m_21008_(hand, extracted);
                        } else {
                            NetworkHooks.openScreen((ServerPlayer) player, launcher, pos);
                        }
                    }
                });
            }
        }
        // The same result is returned whether or not any handler or block entity was found.
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
