// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect, written from the mod's calls.
package net.minecraft.world.effect;

public class MobEffect {
    protected MobEffect() {}
}
