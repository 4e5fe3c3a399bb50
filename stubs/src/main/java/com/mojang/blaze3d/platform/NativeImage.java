// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage, written from the mod's calls.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** setPixelRGBA(x, y, abgr). */
    public void m_84988_(int x, int y, int abgr) {
        if (pixels != null && x >= 0 && y >= 0 && x < width && y < height) pixels[x + y * width] = abgr;
    }

    @Override
    public void close() { pixels = null; }
}
