// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * Holds a widget's bounds, label and active, visible and focus flags, and routes clicks to
 * hostOnClick. Unlike Minecraft, the position here is fixed at construction, with no setters.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    private final int x;
    private final int y;
    protected final int hostWidth;
    protected final int hostHeight;
    private Component message;
    private boolean focused;

    /** active: takes input. */
    public boolean f_93623_ = true;
    /** visible: renders and takes input. */
    public boolean f_93624_ = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.hostWidth = width;
        this.hostHeight = height;
        this.message = message;
    }

    public int hostX() { return x; }

    public int hostY() { return y; }

    public int hostWidth() { return hostWidth; }

    public int hostHeight() { return hostHeight; }

    /** Host: the label as plain text. */
    public String hostMessage() { return message == null ? "" : message.getString(); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) hostRenderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected void hostRenderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /** setMessage(message). */
    public void m_93666_(Component message) { this.message = message; }

    /** setFocused(focused). */
    @Override
    public void m_93692_(boolean focused) { this.focused = focused; }

    /** isFocused(). */
    @Override
    public boolean m_93696_() { return focused; }

    @Override
    public boolean hostIsMouseOver(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + hostWidth && mouseY < y + hostHeight;
    }

    protected boolean hostIsValidClickButton(int button) { return button == 0; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, which plays the button click sound here before onClick, this stub
        // plays no sound.
        if (hostIsValidClickButton(button) && hostIsMouseOver(mouseX, mouseY)) {
            hostOnClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * Minecraft calls onRelease for a valid button before returning true; this stub has no release
     * or drag hook and only reports whether the button is valid.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { return hostIsValidClickButton(button); }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return hostIsValidClickButton(button); }

    protected void hostOnClick(double mouseX, double mouseY) {}
}
