// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    private int x;
    private int y;
    private int width;
    private int height;
    private Component message;
    private boolean focused;

    /** active. */
    public boolean f_93623_ = true;
    /** visible. */
    public boolean f_93624_ = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /** setMessage(message). */
    public void m_93666_(Component message) { this.message = message; }

    /** setFocused(focused). */
    @Override
    public void m_93692_(boolean focused) { this.focused = focused; }

    /** isFocused(). */
    @Override
    public boolean m_93696_() { return focused; }
}
