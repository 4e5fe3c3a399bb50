// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens, written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Screen factories per menu type; registered once per JVM during client setup, like the mods. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** register(menuType, factory); public through Forge's access transformer. */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
    }

    /** Host: the screen for a menu the server opened, or null when its type has no registered screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Screen hostCreate(MenuType<?> type, AbstractContainerMenu menu, Inventory inventory, Component title) {
        ScreenConstructor constructor = SCREENS.get(type);
        return constructor == null ? null : constructor.create(menu, inventory, title);
    }

    // U is bounded by Screen only (vanilla: Screen & MenuAccess<T>): with the intersection bound javac cannot
    // infer the descriptor for the mod's implicit lambdas (ClientModEvents); m_96206_ keeps the full bound.
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
