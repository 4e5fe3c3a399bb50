// Stand-in for Minecraft's net.minecraft.client.particle.SpriteSet, written from the mod's calls.
package net.minecraft.client.particle;

public interface SpriteSet {
}
