// Stand-in for Minecraft's net.minecraft.world.Containers, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import standin.ItemDrop;

public class Containers {
    /** dropItemStack(level, x, y, z, stack): the stack spills as dropped items (at most a max stack each) with a small random toss. */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        if (level == null || level.f_46443_ || stack == null || stack.m_41619_()) return;
        java.util.Random random = new java.util.Random();
        ItemStack left = stack.m_41777_();
        stack.m_41764_(0);
        while (!left.m_41619_()) {
            // Capped at the max stack size; Minecraft splits 10 to 30 per drop with no cap.
            int n = Math.min(left.m_41613_(), Math.max(1, Math.min(left.hostMaxStackSize(), 10 + random.nextInt(21))));
            ItemStack part = left.hostCopyWithCount(n);
            left.hostShrink(n);
            ItemDrop drop = new ItemDrop(level, Math.floor(x) + 0.125 + random.nextDouble() * 0.75, Math.floor(y) + 0.125 + random.nextDouble() * 0.75,
                    Math.floor(z) + 0.125 + random.nextDouble() * 0.75, part);
            drop.m_20256_(new Vec3(random.nextGaussian() * 0.05, random.nextGaussian() * 0.05 + 0.2, random.nextGaussian() * 0.05));
            level.m_7967_(drop);
        }
    }
}
