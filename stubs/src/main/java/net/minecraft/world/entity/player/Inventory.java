// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory, written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items: 36 main and hotbar slots. */
    public final NonNullList<ItemStack> f_35974_ = new NonNullList<>(new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_)), ItemStack.f_41583_) {};
    /** offhand. */
    public final NonNullList<ItemStack> f_35976_ = new NonNullList<>(new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_)), ItemStack.f_41583_) {};
    /** player. */
    public final Player f_35978_;

    public Inventory(Player player) { this.f_35978_ = player; }
}
