// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen, written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener, Renderable {
    private final Component title;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    /** minecraft (null before init). */
    protected Minecraft f_96541_;
    /** width. */
    public int f_96543_;
    /** height. */
    public int f_96544_;
    /** font. */
    protected Font f_96547_;

    protected Screen(Component title) { this.title = title; }

    public Component hostTitle() { return title; }

    /** Host: init(minecraft, width, height): sets the fields, clears the widgets and runs the screen's init. */
    public void hostInit(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        renderables.clear();
        children.clear();
        hostSetFocused(null);
        dragging = false;
        m_7856_();
    }

    /** Host: tick(), once per client tick while open. */
    public void hostTick() {}

    /** Host: shouldCloseOnEsc(). */
    public boolean hostShouldCloseOnEsc() { return true; }

    /** Host: isPauseScreen(): a plain screen pauses a single-player game. */
    public boolean hostIsPauseScreen() { return true; }

    /** Host: the screen's input children, in order. */
    public List<GuiEventListener> hostChildren() { return children; }

    public GuiEventListener hostFocused() { return focused; }

    /** Host: a visible widget labelled with this text, or null. */
    public AbstractWidget hostFindWidget(String label) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget w && w.f_93624_ && w.hostMessage().equals(label)) return w;
        }
        return null;
    }

    /** Host: setFocused(child): unfocuses the previous child. */
    public void hostSetFocused(GuiEventListener child) {
        if (focused == child) {
            if (child != null) child.m_93692_(true);
            return;
        }
        if (focused != null) focused.m_93692_(false);
        focused = child;
        if (child != null) child.m_93692_(true);
    }

    /** addRenderableWidget(widget). */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** setInitialFocus(listener). */
    protected void m_264313_(GuiEventListener listener) { hostSetFocused(listener); }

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
        for (Renderable r : new ArrayList<>(renderables)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** keyPressed: Escape closes, Tab moves the focus, anything else goes to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && hostShouldCloseOnEsc()) {
            m_7379_();
            return true;
        }
        if (keyCode == 258) {
            focusNext((modifiers & 1) != 0);
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    private void focusNext(boolean backwards) {
        List<GuiEventListener> candidates = new ArrayList<>();
        for (GuiEventListener c : children) {
            if (!(c instanceof AbstractWidget w) || (w.f_93624_ && w.f_93623_)) candidates.add(c);
        }
        if (candidates.isEmpty()) return;
        int i = candidates.indexOf(focused);
        int next = i < 0 ? (backwards ? candidates.size() - 1 : 0) : Math.floorMod(i + (backwards ? -1 : 1), candidates.size());
        hostSetFocused(candidates.get(next));
    }

    /** charTyped: sent to the focused child. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /** mouseClicked: the first child that takes the click gets the focus. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                hostSetFocused(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    /** mouseReleased: ends dragging and tells the focused child. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    /** mouseDragged: to the focused child while dragging with the left button. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: to the child under the mouse. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.hostIsMouseOver(mouseX, mouseY)) return child.m_6050_(mouseX, mouseY, delta);
        }
        return false;
    }

    /** removed(). */
    public void m_7861_() {}

    @Override
    public void m_93692_(boolean focused) {}

    @Override
    public boolean m_93696_() { return false; }
}
