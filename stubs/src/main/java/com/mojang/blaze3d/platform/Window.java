// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window, written from the mod's calls.
package com.mojang.blaze3d.platform;

public class Window {
    /** getWindow(): the GLFW handle. */
    public long m_85439_() { return 0L; }
    /** getGuiScaledWidth(). */
    public int m_85445_() { return 0; }
    /** getGuiScaledHeight(). */
    public int m_85446_() { return 0; }
}
