// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics, written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** fill(x1, y1, x2, y2, argb). */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {}

    /** drawString(font, text, x, y, argb, dropShadow): the end x. */
    public int m_280056_(Font font, String text, int x, int y, int argb, boolean dropShadow) {
        return x + (font == null ? 0 : font.m_92895_(text));
    }

    /** drawCenteredString(font, text, centerX, y, argb). */
    public void m_280137_(Font font, String text, int centerX, int y, int argb) {}

    /** fillGradient(x1, y1, x2, y2, argbTop, argbBottom). */
    public void m_280024_(int x1, int y1, int x2, int y2, int argbTop, int argbBottom) {}

    /** renderOutline(x, y, width, height, argb). */
    public void m_280637_(int x, int y, int width, int height, int argb) {}

    /** enableScissor(x1, y1, x2, y2). */
    public void m_280588_(int x1, int y1, int x2, int y2) {}

    /** disableScissor(). */
    public void m_280618_() {}

    /** blit(texture, x, y, u, v, width, height, texWidth, texHeight). */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}
}
