// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY. */
    public static final int f_118083_ = 655360;
}
