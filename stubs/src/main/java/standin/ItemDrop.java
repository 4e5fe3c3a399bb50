// The host's dropped item: the entity Containers.dropItemStack spawns ("minecraft:item"); it holds a stack, falls,
// and disappears after five minutes.
package standin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike vanilla's item entity, this one never merges with nearby drops and keeps no pickup delay,
 * and on the ground it slows by a fixed 0.6 instead of the friction of the block below.
 */
public class ItemDrop extends Entity {
    public static final int LIFETIME = 6000;

    private ItemStack stack = ItemStack.f_41583_;
    private int age;

    public ItemDrop(EntityType<? extends ItemDrop> type, Level level) { super(type, level); }

    public ItemDrop(Level level, double x, double y, double z, ItemStack stack) {
        this(Mobs.ITEM, level);
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        this.stack = stack;
    }

    public ItemStack stack() { return stack; }

    public void setStack(ItemStack stack) { this.stack = stack; }

    @Override
    public void m_8119_() {
        hostBaseTick();
        Vec3 motion = m_20184_();
        if (!hostNoGravity()) motion = motion.m_82520_(0.0, -0.04, 0.0);
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        double friction = m_20096_() ? 0.6 * 0.98 : 0.98;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction);
        if (!m_9236_().f_46443_ && (++age >= LIFETIME || stack.m_41619_())) m_146870_();
    }

    @Override
    public String hostName() { return stack.m_41619_() ? "Item" : stack.m_41786_().getString(); }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {
        stack = ItemStack.hostOf(tag.m_128469_("Item"));
        age = tag.m_128451_("Age");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Item", stack.hostSave());
        tag.m_128405_("Age", age);
    }
}
