// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor, written from the mod's calls.
package net.minecraft.world.level.material;

public class MapColor {
    /** METAL. */
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);
    public static final MapColor hostNone = new MapColor(0, 0);
    public static final MapColor hostGrass = new MapColor(1, 0x7FB238);
    public static final MapColor hostSand = new MapColor(2, 0xF7E9A3);
    public static final MapColor hostFire = new MapColor(4, 0xFF0000);
    public static final MapColor hostPlant = new MapColor(7, 0x007C00);
    public static final MapColor hostDirt = new MapColor(10, 0x976D4D);
    public static final MapColor hostStone = new MapColor(11, 0x707070);
    public static final MapColor hostWater = new MapColor(12, 0x4040FF);
    public static final MapColor hostWood = new MapColor(13, 0x8F7748);
    public static final MapColor hostBlack = new MapColor(29, 0x191919);
    public static final MapColor hostDeepslate = new MapColor(59, 0x646464);

    private final int id;
    /** col: RGB. */
    public final int f_283871_;

    /**
     * Unlike Minecraft, the id is neither checked to lie in 0 to 63 nor stored in a lookup table
     * by id.
     */
    private MapColor(int id, int col) {
        this.id = id;
        this.f_283871_ = col;
    }
}
