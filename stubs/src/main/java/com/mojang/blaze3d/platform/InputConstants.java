// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants, written from the mod's calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** isKeyDown(window, glfwKey). */
    public static boolean m_84830_(long window, int key) { return false; }
}
