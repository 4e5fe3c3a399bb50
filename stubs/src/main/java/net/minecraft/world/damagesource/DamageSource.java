// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource, written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity entity;
    private final boolean bypassesInvulnerability;
    private final boolean fire;
    private final boolean explosion;

    public DamageSource(String msgId) { this(msgId, null, false, false, false); }

    public DamageSource(String msgId, Entity entity, boolean bypassesInvulnerability, boolean fire, boolean explosion) {
        this.msgId = msgId;
        this.entity = entity;
        this.bypassesInvulnerability = bypassesInvulnerability;
        this.fire = fire;
        this.explosion = explosion;
    }

    /** The damage kind, e.g. "magic", "outOfWorld", "explosion". */
    public String hostMsgId() { return msgId; }

    /** The entity that caused the damage, or null. */
    public Entity hostEntity() { return entity; }

    /** Hurts creative players too (out of world, generic kill). */
    public boolean hostBypassesInvulnerability() { return bypassesInvulnerability; }

    public boolean hostIsFire() { return fire; }

    public boolean hostIsExplosion() { return explosion; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
