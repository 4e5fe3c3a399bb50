// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics, written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** Draws nothing; keeps every string it was asked to draw (the host reads them as the frame's text). */
public class GuiGraphics {
    private final List<String> text = new ArrayList<>();
    private int scissorDepth;

    /** Host: the strings drawn through this context, in order. */
    public List<String> hostText() { return text; }

    /** Host: records a string a widget or the HUD draws. */
    public void hostRecord(String s) {
        if (s != null && !s.isEmpty()) text.add(s);
    }

    /** fill(x1, y1, x2, y2, argb). */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {}

    /** drawString(font, text, x, y, argb, dropShadow): the end x. */
    public int m_280056_(Font font, String s, int x, int y, int argb, boolean dropShadow) {
        hostRecord(s);
        return x + font.m_92895_(s) + (dropShadow ? 1 : 0);
    }

    /** drawCenteredString(font, text, centerX, y, argb). */
    public void m_280137_(Font font, String s, int centerX, int y, int argb) { hostRecord(s); }

    /** fillGradient(x1, y1, x2, y2, argbTop, argbBottom). */
    public void m_280024_(int x1, int y1, int x2, int y2, int argbTop, int argbBottom) {}

    /** renderOutline(x, y, width, height, argb). */
    public void m_280637_(int x, int y, int width, int height, int argb) {}

    /** enableScissor(x1, y1, x2, y2). */
    public void m_280588_(int x1, int y1, int x2, int y2) { scissorDepth++; }

    /** disableScissor(). */
    public void m_280618_() {
        if (scissorDepth == 0) throw new IllegalStateException("Scissor stack underflow");
        scissorDepth--;
    }

    /** blit(texture, x, y, u, v, width, height, texWidth, texHeight). */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}
}
