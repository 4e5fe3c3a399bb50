/*
 * Registers the menu types for the radar and launcher screens.
 */
package com.dorrevio.guidedmissiles.registry;

import com.dorrevio.guidedmissiles.client.gui.LauncherMenu;
import com.dorrevio.guidedmissiles.client.gui.RadarMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.RegistryObject;

public class ModMenus {

    /**
     * IForgeMenuType.create expects a factory taking a window id, the player inventory and an
     * extra data buffer, so RadarMenu and LauncherMenu need a constructor of that shape.
     */
    public static final RegistryObject<MenuType<RadarMenu>> RADAR_MENU =
            ModRegistries.MENUS.register("radar_menu", () -> IForgeMenuType.create(RadarMenu::new));

    public static final RegistryObject<MenuType<LauncherMenu>> LAUNCHER_MENU =
            ModRegistries.MENUS.register("launcher_menu", () -> IForgeMenuType.create(LauncherMenu::new));
}
