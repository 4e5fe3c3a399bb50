// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    private final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** stillValid(access, player, block): the block is still there and the player within 8 blocks of its centre. */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        Level level = access.hostLevel();
        BlockPos pos = access.hostPos();
        if (level == null || pos == null || player == null) return true;
        BlockState state = level.m_8055_(pos);
        if (state == null || !state.m_60713_(block)) return false;
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    /** stillValid(player). */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack(player, slotIndex). */
    public abstract ItemStack m_7648_(Player player, int slotIndex);

    /** The menu's type (null for the player's own inventory menu). */
    public MenuType<?> hostMenuType() { return menuType; }

    /** The container id the server and client share for this menu. */
    public int hostContainerId() { return containerId; }
}
