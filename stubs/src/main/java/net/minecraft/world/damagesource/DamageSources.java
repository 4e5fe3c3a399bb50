// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources, written from the mod's calls.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource fellOutOfWorld = new DamageSource("outOfWorld");
    private final DamageSource magic = new DamageSource("magic");

    /** fellOutOfWorld(). */
    public DamageSource m_269341_() { return fellOutOfWorld; }

    /** magic(). */
    public DamageSource m_269425_() { return magic; }
}
