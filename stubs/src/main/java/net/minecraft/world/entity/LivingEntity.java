// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private float absorption;
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;

    /** hurtTime. */
    public int f_20916_;
    /** deathTime. */
    public int f_20919_;
    /** yBodyRot. */
    public float f_20883_;
    /** yBodyRotO. */
    public float f_20884_;
    /** yHeadRot. */
    public float f_20885_;
    /** yHeadRotO. */
    public float f_20886_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    /** setItemInHand(hand, stack). */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    /** getItemInHand(hand). */
    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    /** setHealth(health). */
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }

    /** getMainHandItem(). */
    public ItemStack m_21205_() { return mainHand; }

    /** getOffhandItem(). */
    public ItemStack m_21206_() { return offHand; }

    /** getHealth(). */
    public float m_21223_() { return health; }

    /** getMaxHealth(). */
    public float m_21233_() { return 20.0F; }

    /** getAbsorptionAmount(). */
    public float m_6103_() { return absorption; }

    /** setAbsorptionAmount(amount). */
    public void m_7911_(float amount) { this.absorption = Math.max(0.0F, amount); }

    /** die(source). */
    public void m_6667_(DamageSource source) {}

    /** addEffect(effect). */
    public boolean m_7292_(MobEffectInstance effect) { return false; }
}
