// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    /** Ticks a dead entity stays in the level before it is removed (KILLED). */
    public static final int HOST_DEATH_TICKS = 20;

    private float health;
    private float absorption;
    private float lastHurt;
    private boolean dead;
    private DamageSource lastDamageSource;
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();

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
        this.health = m_21233_();
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) health = (float) tag.m_128459_("Health");
        absorption = (float) tag.m_128459_("AbsorptionAmount");
        f_20916_ = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128347_("Health", health);
        tag.m_128347_("AbsorptionAmount", absorption);
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        hostLivingTick();
    }

    /** What a living entity does each tick after the base tick: timers, effects, dying, and falling/moving. */
    protected void hostLivingTick() {
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) f_20916_--;
        if (!effects.isEmpty()) effects.values().removeIf(e -> !e.hostTick());
        Level level = m_9236_();
        if (level == null || level.f_46443_) return;
        if (health <= 0.0F) {
            f_20919_++;
            if (f_20919_ >= HOST_DEATH_TICKS && !m_213877_() && hostRemovedWhenDead()) m_142687_(RemovalReason.KILLED);
            return;
        }
        if (hostHasPhysics()) {
            Vec3 motion = m_20184_();
            if (!hostNoGravity()) motion = motion.m_82520_(0.0, -0.08, 0.0);
            m_20256_(motion);
            m_6478_(MoverType.SELF, motion);
            m_20101_();
            Vec3 after = m_20184_();
            double friction = m_20096_() ? 0.546 : 0.91;
            m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction);
        }
    }

    @Override
    protected void hostOutOfWorld() { m_6469_(m_9236_().m_269111_().m_269341_(), 4.0F); }

    /** Whether the server moves this entity by its motion and gravity each tick (players are moved by the host). */
    protected boolean hostHasPhysics() { return true; }

    /** Whether a dead entity leaves the level after its death ticks (players stay until they respawn). */
    protected boolean hostRemovedWhenDead() { return true; }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    /** isDeadOrDying(). */
    public boolean hostIsDeadOrDying() { return health <= 0.0F; }

    /** Whether this entity ignores the source (creative players, for sources that do not bypass invulnerability). */
    public boolean hostIsInvulnerableTo(DamageSource source) { return false; }

    /** hurt(source, amount): server only; absorption first, then health; within the invulnerable time only the part above the last hit counts. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Level level = m_9236_();
        if (level == null || level.f_46443_ || m_213877_() || dead || health <= 0.0F) return false;
        if (source == null || Float.isNaN(amount) || hostIsInvulnerableTo(source)) return false;
        if (amount < 0.0F) amount = 0.0F;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            hostApplyDamage(amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            hostApplyDamage(amount);
            f_20916_ = 10;
        }
        lastDamageSource = source;
        if (health <= 0.0F) m_6667_(source);
        return true;
    }

    private void hostApplyDamage(float amount) {
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        amount -= absorbed;
        if (amount > 0.0F) m_21153_(health - amount);
    }

    /** The source of the last damage taken, or null. */
    public DamageSource hostLastDamageSource() { return lastDamageSource; }

    /** setItemInHand(hand, stack). */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    /** getItemInHand(hand). */
    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    /** setHealth(health). */
    public void m_21153_(float health) {
        if (Float.isNaN(health)) return;
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    /** getMainHandItem(). */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    /** getOffhandItem(). */
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** getHealth(). */
    public float m_21223_() { return health; }

    /** getMaxHealth(). */
    public float m_21233_() { return 20.0F; }

    /** getAbsorptionAmount(). */
    public float m_6103_() { return absorption; }

    /** setAbsorptionAmount(amount). */
    public void m_7911_(float amount) { this.absorption = Float.isNaN(amount) ? 0.0F : Math.max(0.0F, amount); }

    /** die(source): the entity is dead; it leaves the level after its death ticks. */
    public void m_6667_(DamageSource source) {
        if (m_213877_() || dead) return;
        dead = true;
        lastDamageSource = source;
    }

    /** Whether die() ran. */
    public boolean hostIsDead() { return dead; }

    /** kill(): generic-kill damage of any amount, which spares nobody. */
    @Override
    public void m_6074_() {
        Level level = m_9236_();
        if (level != null) m_6469_(level.m_269111_().hostGenericKill(), Float.MAX_VALUE);
    }

    /** Back to life at full health (a player's respawn). */
    public void hostRevive() {
        dead = false;
        health = m_21233_();
        absorption = 0.0F;
        f_20919_ = 0;
        f_20916_ = 0;
        effects.clear();
        hostSetFireTicks(0);
    }

    /** addEffect(effect): adds it, or strengthens/lengthens the one already there; true if anything changed. */
    public boolean m_7292_(MobEffectInstance effect) {
        if (effect == null || dead) return false;
        MobEffectInstance current = effects.get(effect.hostEffect());
        if (current == null) {
            effects.put(effect.hostEffect(), new MobEffectInstance(effect.hostEffect(), effect.hostDuration(), effect.hostAmplifier()));
            return true;
        }
        return current.hostUpdate(effect);
    }

    public boolean hostHasEffect(MobEffect effect) { return effects.containsKey(effect); }

    /** The active instance of the effect, or null. */
    public MobEffectInstance hostGetEffect(MobEffect effect) { return effects.get(effect); }

    public Collection<MobEffectInstance> hostActiveEffects() { return Collections.unmodifiableCollection(new ArrayList<>(effects.values())); }

    public void hostRemoveEffect(MobEffect effect) { effects.remove(effect); }
}
