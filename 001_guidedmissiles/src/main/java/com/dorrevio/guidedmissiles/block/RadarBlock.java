/*
 * A radar block whose block entity decides its redstone output and who may open its terminal. The
 * player who places the block claims the terminal; if it is still unowned, the next player to use
 * it claims it. A player who fails canAccessTerminal gets a message naming the owner instead of
 * the screen. Removing the block deletes its position from RadarSavedData, and the ticker forwards
 * to RadarBlockEntity.tick.
 */
package com.dorrevio.guidedmissiles.block;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.registry.ModBlockEntities;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class RadarBlock extends BaseEntityBlock {
    public RadarBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override public boolean m_7899_(BlockState state) { return true; }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        BlockEntity be = level.m_7702_(pos);
        // Full strength 15 while the radar's alert is powered, otherwise 0; a missing or foreign
        // block entity at pos also yields 0.
        return be instanceof RadarBlockEntity radar && radar.isAlertPowered() ? 15 : 0;
    }

    @Override
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Both power methods return the same value, whatever the direction.
        return this.m_6378_(state, level, pos, direction);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RadarBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_()) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof RadarBlockEntity radar && player instanceof ServerPlayer serverPlayer) {
                // Ownership is claimed before the access check, so an unowned radar is taken by
                // whoever uses it first.
                if (!radar.hasTerminalOwner()) radar.claimTerminalOwner(serverPlayer);
                if (!radar.canAccessTerminal(serverPlayer)) {
                    // A blank owner name is replaced by a generic fallback in the message.
                    String owner = radar.getTerminalOwnerName().isBlank() ? "outro jogador" : radar.getTerminalOwnerName();
                    serverPlayer.m_5661_(Component.m_237113_("Radar protegido por " + owner + ". Peça para entrar na whitelist."), true);
                    // Ends the interaction without opening the screen, and without the client-side
                    // success result used below.
                    return InteractionResult.CONSUME;
                }
                NetworkHooks.openScreen(serverPlayer, radar, pos);
            }
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only a Player placer claims ownership, and only on the server; other placers leave the
        // terminal unowned until first use.
        if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof RadarBlockEntity radar) radar.claimTerminalOwner(player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Unlike the launcher, nothing is dropped here; only the saved-data entry is removed, and
        // only on a ServerLevel.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) RadarSavedData.get(serverLevel).remove(level, pos);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The lambda casts be to RadarBlockEntity, relying on the type match made against
        // RADAR_BLOCK_ENTITY.
        return m_152132_(type, ModBlockEntities.RADAR_BLOCK_ENTITY.get(), (l, p, s, be) -> RadarBlockEntity.tick(l, p, s, (RadarBlockEntity) be));
    }
}
