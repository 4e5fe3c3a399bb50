// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** A fixed 1920x1080 window at GUI scale 2: the GUI is 960x540. */
public class Window {
    /**
     * Fixed here; vanilla's window size and GUI scale change at run time.
     */
    public static final int HOST_GUI_SCALE = 2;
    public static final int HOST_WIDTH = 1920;
    public static final int HOST_HEIGHT = 1080;

    /** getWindow(): the GLFW handle. */
    public long m_85439_() { return 1L; }

    /** getGuiScaledWidth(). */
    public int m_85445_() { return HOST_WIDTH / HOST_GUI_SCALE; }

    /** getGuiScaledHeight(). */
    public int m_85446_() { return HOST_HEIGHT / HOST_GUI_SCALE; }
}
