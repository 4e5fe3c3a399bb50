// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage, written from the mod's calls.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * This stub ignores useCalloc and always starts with zeroed pixels. The game's NativeImage
     * allocates uncleared native memory when the flag is false.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** setPixelRGBA(x, y, abgr). */
    public void m_84988_(int x, int y, int abgr) {
        checkOpen();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside the " + width + "x" + height + " image");
        }
        pixels[x + y * width] = abgr;
    }

    /** Host: the ABGR value at (x, y). */
    public int hostPixel(int x, int y) {
        checkOpen();
        return pixels[x + y * width];
    }

    public int hostWidth() { return width; }

    public int hostHeight() { return height; }

    public boolean hostClosed() { return pixels == null; }

    private void checkOpen() {
        if (pixels == null) throw new IllegalStateException("image is closed");
    }

    @Override
    public void close() { pixels = null; }
}
