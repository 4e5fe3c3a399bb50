// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource, written from the mod's calls.
package net.minecraft.world.damagesource;

public class DamageSource {
    private final String msgId;

    public DamageSource(String msgId) { this.msgId = msgId; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
