// Stand-in for Minecraft's net.minecraft.client.gui.Font, written from the mod's calls.
package net.minecraft.client.gui;

public class Font {
    /** width(text) in pixels. */
    public int m_92895_(String text) { return text == null ? 0 : text.length() * 6; }

    /** plainSubstrByWidth(text, maxWidth): the longest prefix that fits. */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / 6));
        return text.substring(0, chars);
    }
}
