// Stand-in for Forge's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay, written from the mod's calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    EXPERIENCE_BAR("experience_bar");

    private final ResourceLocation id;

    VanillaGuiOverlay(String id) { this.id = new ResourceLocation("minecraft", id); }

    /** id(). */
    public ResourceLocation id() { return id; }
}
