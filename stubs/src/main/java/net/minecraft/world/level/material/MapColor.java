// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor, written from the mod's calls.
package net.minecraft.world.level.material;

public class MapColor {
    /** METAL. */
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);

    private final int id;
    /** col: RGB. */
    public final int f_283871_;

    private MapColor(int id, int col) {
        this.id = id;
        this.f_283871_ = col;
    }
}
