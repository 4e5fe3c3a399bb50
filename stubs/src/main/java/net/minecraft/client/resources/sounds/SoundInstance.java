// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance, written from the mod's calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    /** canStartSilent(): an instance asked to play at volume 0 starts only if this is true. */
    default boolean m_7784_() { return false; }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
