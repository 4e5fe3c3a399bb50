// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener, written from the mod's calls.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseClicked(mouseX, mouseY, button). */
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    /** mouseReleased(mouseX, mouseY, button). */
    default boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    /** mouseDragged(mouseX, mouseY, button, dragX, dragY). */
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    /** mouseScrolled(mouseX, mouseY, delta). */
    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** keyPressed(keyCode, scanCode, modifiers). */
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }

    /** charTyped(codePoint, modifiers). */
    default boolean m_5534_(char codePoint, int modifiers) { return false; }

    /** setFocused(focused). */
    void m_93692_(boolean focused);

    /** isFocused(). */
    boolean m_93696_();

    /** Host: the point is over this listener (what vanilla calls isMouseOver). */
    default boolean hostIsMouseOver(double mouseX, double mouseY) { return false; }
}
