// Stand-in for Minecraft's net.minecraft.client.gui.Font, written from the mod's calls.
package net.minecraft.client.gui;

/** Every character is 6 px wide (5 px glyph + 1 px spacing); a line is 9 px high. */
public class Font {
    public static final int HOST_CHAR_WIDTH = 6;
    public static final int HOST_LINE_HEIGHT = 9;

    /** width(text) in pixels. */
    public int m_92895_(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * HOST_CHAR_WIDTH; }

    /** plainSubstrByWidth(text, maxWidth): the longest prefix that fits. */
    public String m_92834_(String text, int maxWidth) {
        if (text == null) return "";
        int chars = Math.max(0, maxWidth / HOST_CHAR_WIDTH);
        if (chars >= text.codePointCount(0, text.length())) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
