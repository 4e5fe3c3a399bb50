// Stand-in for Minecraft's net.minecraft.world.entity.MoverType, written from the mod's calls.
package net.minecraft.world.entity;

public enum MoverType {
    /**
     * Only SELF exists here; Minecraft has more mover types.
     */
    SELF
}
