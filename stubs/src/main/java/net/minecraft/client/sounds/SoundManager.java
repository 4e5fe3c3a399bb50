// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager, written from the mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** play(sound). */
    public void m_120367_(SoundInstance sound) {}
}
