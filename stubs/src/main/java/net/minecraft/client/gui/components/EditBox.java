// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue(text). */
    public void m_94144_(String text) {
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** getValue(). */
    public String m_94155_() { return value; }

    /** setMaxLength(length). */
    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    /** keyPressed(keyCode, scanCode, modifiers). */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }

    /** charTyped(codePoint, modifiers). */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) { return false; }
}
