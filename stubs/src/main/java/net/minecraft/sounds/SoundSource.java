// Stand-in for Minecraft's net.minecraft.sounds.SoundSource, written from the mod's calls.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    PLAYERS,
    AMBIENT
}
