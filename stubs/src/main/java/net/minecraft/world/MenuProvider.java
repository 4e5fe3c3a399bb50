// Stand-in for Minecraft's net.minecraft.world.MenuProvider, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    /** getDisplayName(): the menu title. */
    Component m_5446_();
}
