// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named render type; two with the same name are the same type. */
public abstract class RenderType {
    private static final RenderType LINES = new RenderType("lines") {};

    private final String name;

    protected RenderType(String name) { this.name = name; }

    /** lines(). */
    public static RenderType m_110504_() { return LINES; }

    /** entityTranslucentEmissive(texture). */
    public static RenderType m_234338_(ResourceLocation texture) { return new RenderType("entity_translucent_emissive[" + texture + "]") {}; }

    @Override
    public boolean equals(Object o) { return o instanceof RenderType other && other.name.equals(name); }

    @Override
    public int hashCode() { return name.hashCode(); }

    @Override
    public String toString() { return name; }
}
