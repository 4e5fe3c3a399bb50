/*
 * Container menu for a launcher block that holds no slots and only carries the launcher's block
 * entity to the screen. The buffer constructor resolves that entity from a sent position, and the
 * main constructor casts it.
 */
package com.dorrevio.guidedmissiles.client.gui;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
import com.dorrevio.guidedmissiles.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LauncherMenu extends AbstractContainerMenu {
    public final LauncherBlockEntity blockEntity;

    public LauncherMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
        // Reads a block position from the buffer and looks it up in the player's level; any entity
        // other than a LauncherBlockEntity makes the cast in the next constructor throw.
        this(id, inv, inv.f_35978_.m_9236_().m_7702_(extraData.m_130135_()));
    }

    public LauncherMenu(int id, Inventory inv, BlockEntity entity) {
        super(ModMenus.LAUNCHER_MENU.get(), id);
        this.blockEntity = (LauncherBlockEntity) entity;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Delegates to the inherited check, using the launcher block at the block entity's own
        // level and position.
        return m_38889_(ContainerLevelAccess.m_39289_(blockEntity.m_58904_(), blockEntity.m_58899_()), player, ModBlocks.LAUNCHER_BLOCK.get());
    }
}
