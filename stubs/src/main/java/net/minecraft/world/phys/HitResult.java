// Stand-in for Minecraft's net.minecraft.world.phys.HitResult, written from the mod's calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    private final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    /** getType(). */
    public abstract Type m_6662_();

    /** getLocation(). */
    public Vec3 m_82450_() { return location; }

    /**
     * Lacks Minecraft's ENTITY value.
     */
    public enum Type {
        MISS,
        BLOCK
    }
}
