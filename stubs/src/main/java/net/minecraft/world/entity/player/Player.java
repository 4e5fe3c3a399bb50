// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
    }

    /** getGameProfile(). */
    public GameProfile m_36316_() { return gameProfile; }

    /** getFoodData(). */
    public FoodData m_36324_() { return foodData; }

    /** getInventory(). */
    public Inventory m_150109_() { return inventory; }

    /** displayClientMessage(message, actionBar). */
    public void m_5661_(Component message, boolean actionBar) {}

    /** isCreative(). */
    public boolean m_7500_() { return false; }
}
