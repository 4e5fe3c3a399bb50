// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState, written from the mod's calls.
package net.minecraft.world.level.material;

public class FluidState {
    /** isEmpty(). */
    public boolean m_76178_() { return true; }
}
