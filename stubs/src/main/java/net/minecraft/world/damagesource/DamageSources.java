// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources, written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    private final DamageSource fellOutOfWorld = new DamageSource("outOfWorld", null, true, false, false);
    private final DamageSource genericKill = new DamageSource("genericKill", null, true, false, false);
    private final DamageSource magic = new DamageSource("magic");
    private final DamageSource generic = new DamageSource("generic");
    private final DamageSource inFire = new DamageSource("inFire", null, false, true, false);
    private final DamageSource onFire = new DamageSource("onFire", null, false, true, false);
    private final DamageSource lava = new DamageSource("lava", null, false, true, false);

    /**
     * Takes no arguments and holds fixed sources, unlike Minecraft, whose DamageSources is built
     * from a registry access and looks up its damage types there.
     */
    public DamageSources() {}

    /** fellOutOfWorld(). */
    public DamageSource m_269341_() { return fellOutOfWorld; }

    /** magic(). */
    public DamageSource m_269425_() { return magic; }

    public DamageSource hostGeneric() { return generic; }

    public DamageSource hostGenericKill() { return genericKill; }

    public DamageSource hostInFire() { return inFire; }

    public DamageSource hostOnFire() { return onFire; }

    public DamageSource hostLava() { return lava; }

    /** Explosion damage, caused by the exploding entity (or its igniter), which may be null. */
    public DamageSource hostExplosion(Entity source) { return new DamageSource("explosion", source, false, false, true); }

    /** A player's or mob's melee hit. */
    public DamageSource hostAttack(Entity attacker) { return new DamageSource(attacker instanceof net.minecraft.world.entity.player.Player ? "player" : "mob", attacker, false, false, false); }
}
