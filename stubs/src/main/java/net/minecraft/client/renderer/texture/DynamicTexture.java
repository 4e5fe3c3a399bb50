// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Keeps its image in memory; an upload only counts. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        m_117985_();
    }

    /** upload(). */
    public void m_117985_() {
        if (pixels == null || pixels.hostClosed()) throw new IllegalStateException("Trying to upload a closed texture");
        uploads++;
    }

    public NativeImage hostImage() { return pixels; }

    public int hostUploads() { return uploads; }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
