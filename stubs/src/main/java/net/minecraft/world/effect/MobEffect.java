// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect, written from the mod's calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    MobEffect(String name) { this.name = name; }

    /** The effect's id path, e.g. "blindness". */
    public String hostName() { return name; }

    @Override
    public String toString() { return name; }
}
