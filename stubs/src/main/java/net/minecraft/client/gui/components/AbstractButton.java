// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
}
