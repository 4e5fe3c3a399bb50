// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager, written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Plays nothing: records what starts, what plays and what stops. A sound requested at volume 0 does not start
 * (unless it can start silent); a tickable sound ticks once per unpaused client tick until it is stopped; a one-shot
 * sound plays for one tick.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> stopped = new ArrayList<>();
    private final List<SoundInstance> skipped = new ArrayList<>();

    /** play(sound). */
    public void m_120367_(SoundInstance sound) {
        if (sound instanceof AbstractSoundInstance s && s.hostVolume() <= 0.0F && !s.hostCanStartSilent()) {
            skipped.add(sound);
            return;
        }
        playing.add(sound);
        played.add(sound);
    }

    /** Host: tick(paused): ticks the tickable sounds, ends the stopped ones and last tick's one-shots. */
    public void hostTick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) tickable.m_7788_();
                if (tickable.m_7801_()) end(sound);
            } else if (!(sound instanceof AbstractSoundInstance s && s.hostLooping())) {
                end(sound);
            }
        }
    }

    private void end(SoundInstance sound) {
        playing.remove(sound);
        stopped.add(sound);
    }

    /** Host: stopAll(). */
    public void hostStopAll() {
        stopped.addAll(playing);
        playing.clear();
    }

    /** Host: the sounds playing now. */
    public List<SoundInstance> hostPlaying() { return playing; }

    /** Host: every sound that started, in order. */
    public List<SoundInstance> hostPlayed() { return played; }

    /** Host: every sound that ended, in order. */
    public List<SoundInstance> hostStopped() { return stopped; }

    /** Host: sounds asked to play at volume 0 that never started. */
    public List<SoundInstance> hostSkipped() { return skipped; }

    /** Host: the sound event ids of hostPlayed(). */
    public List<ResourceLocation> hostPlayedIds() {
        List<ResourceLocation> ids = new ArrayList<>();
        for (SoundInstance s : played) ids.add(s instanceof AbstractSoundInstance a ? a.hostLocation() : null);
        return ids;
    }
}
