/*
 * Builds the radar container menu around a RadarBlockEntity. The buffer constructor reads a
 * position and an optional tag. It first looks for a radar already at that position in the level
 * reached through inv.f_35978_. If there is none, it builds a detached RadarBlockEntity at that
 * position from the ModBlocks.RADAR_BLOCK default state, hands it that level and loads the tag
 * into it.
 */
package com.dorrevio.guidedmissiles.client.gui;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
import com.dorrevio.guidedmissiles.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RadarMenu extends AbstractContainerMenu {
    public final RadarBlockEntity blockEntity;

    public RadarMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
        this(id, inv, resolveRadar(inv, extraData));
    }

    public RadarMenu(int id, Inventory inv, BlockEntity blockEntity) {
        super(ModMenus.RADAR_MENU.get(), id);
        // The cast throws ClassCastException for a non-null block entity of another type. A null
        // is stored as is, and m_6875_ then returns false.
        this.blockEntity = (RadarBlockEntity) blockEntity;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return blockEntity != null && !blockEntity.m_58901_();
    }

    private static BlockEntity resolveRadar(Inventory inv, FriendlyByteBuf extraData) {
        BlockPos pos = extraData.m_130135_();
        // A tag is read only when bytes remain after the position, so a buffer holding only the
        // position leaves the fallback radar unloaded.
        CompoundTag remoteData = extraData.readableBytes() > 0 ? extraData.m_130260_() : null;

        BlockEntity localBlockEntity = inv.f_35978_.m_9236_().m_7702_(pos);
        if (localBlockEntity instanceof RadarBlockEntity radar) {
            return radar;
        }

        RadarBlockEntity remoteRadar = new RadarBlockEntity(pos, ModBlocks.RADAR_BLOCK.get().m_49966_());
        remoteRadar.m_142339_(inv.f_35978_.m_9236_());
        if (remoteData != null) {
            remoteRadar.m_142466_(remoteData);
        }

        return remoteRadar;
    }
}
