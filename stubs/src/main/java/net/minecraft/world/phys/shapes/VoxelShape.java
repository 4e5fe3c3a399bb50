// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape, written from the mod's calls.
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
    /** isEmpty(). */
    public boolean m_83281_() { return true; }
}
