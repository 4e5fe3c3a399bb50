// Stand-in for Minecraft's net.minecraft.world.food.FoodData, written from the mod's calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    /** getFoodLevel(). */
    public int m_38702_() { return foodLevel; }

    /** getSaturationLevel(). */
    public float m_38722_() { return saturationLevel; }
}
