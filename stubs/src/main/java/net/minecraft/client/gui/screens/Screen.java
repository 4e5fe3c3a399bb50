// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen, written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener, Renderable {
    private final Component title;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    /** minecraft (null before init). */
    protected Minecraft f_96541_;
    /** width. */
    public int f_96543_;
    /** height. */
    public int f_96544_;
    /** font. */
    protected Font f_96547_;

    protected Screen(Component title) { this.title = title; }

    /** addRenderableWidget(widget). */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** setInitialFocus(listener). */
    protected void m_264313_(GuiEventListener listener) { this.focused = listener; }

    /** renderBackground(graphics). */
    public void m_280273_(GuiGraphics graphics) {}

    /** onClose(). */
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    /** init(). */
    protected void m_7856_() {}

    /** render(graphics, mouseX, mouseY, partialTick). */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) { return false; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** removed(). */
    public void m_7861_() {}

    @Override
    public void m_93692_(boolean focused) {}

    @Override
    public boolean m_93696_() { return false; }
}
