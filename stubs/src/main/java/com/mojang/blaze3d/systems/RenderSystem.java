// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem, written from the mod's calls.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static void enableBlend() {}
    public static void disableDepthTest() {}
    public static void enableDepthTest() {}
}
