// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Host: what pressing the button does. */
    public abstract void hostPress();

    @Override
    protected void hostOnClick(double mouseX, double mouseY) { hostPress(); }

    /** Enter, space or keypad enter press a focused button. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) return false;
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            hostPress();
            return true;
        }
        return false;
    }

    @Override
    protected void hostRenderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280137_(Minecraft.m_91087_().f_91062_, hostMessage(), hostX() + hostWidth / 2, hostY() + (hostHeight - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
