// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions, written from the mod's calls.
package net.minecraft.world.entity;

public class EntityDimensions {
    private final float width;
    private final float height;
    /**
     * Never read here; in Minecraft, fixed dimensions ignore scaling.
     */
    private final boolean fixed;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.width = width;
        this.height = height;
        this.fixed = fixed;
    }

    public float hostWidth() { return width; }

    public float hostHeight() { return height; }
}
