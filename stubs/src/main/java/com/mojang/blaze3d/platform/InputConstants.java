// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants, written from the mod's calls.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

public class InputConstants {
    /** isKeyDown(window, glfwKey): the key is held on the host's keyboard (see Minecraft.hostPressKey / hostHoldKey). */
    public static boolean m_84830_(long window, int key) {
        return Minecraft.m_91087_().hostIsKeyDown(key);
    }
}
