// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> implements IForgeMenuType<T> {
    private final IContainerFactory<T> factory;

    public MenuType(IContainerFactory<T> factory) { this.factory = factory; }
}
