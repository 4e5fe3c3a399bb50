// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState, written from the mod's calls.
package net.minecraft.world.level.material;

public class FluidState {
    /** Host: no fluid. */
    public static final FluidState hostEmpty = new FluidState(true);
    /** Host: a fluid source (water, lava). */
    public static final FluidState hostSource = new FluidState(false);

    private final boolean empty;

    private FluidState(boolean empty) { this.empty = empty; }

    /** isEmpty(). */
    public boolean m_76178_() { return empty; }
}
