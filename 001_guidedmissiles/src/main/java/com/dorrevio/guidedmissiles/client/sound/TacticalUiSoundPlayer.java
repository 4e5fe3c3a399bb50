/*
 * Client-side player for tactical interface audio with two independent channels: at most one
 * exclusive sound held in activeLoop, and a short sequenced cue kept as cueSteps with a cursor and
 * a delay. Callers start sounds through the static play methods, while tick() must run every
 * client tick to expire the held sound and play cue steps one at a time. Scheduling a cue replaces
 * any cue in progress, the inside alert cancels it, and a missing level clears both channels.
 */
package com.dorrevio.guidedmissiles.client.sound;

import com.dorrevio.guidedmissiles.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class TacticalUiSoundPlayer {
    private static ActiveLoop activeLoop;
    private static CueStep[] cueSteps = new CueStep[0];
    /**
     * -1 means no cue is running; otherwise it is the index of the next step to play.
     */
    private static int cueIndex = -1;
    private static int cueDelay;

    private TacticalUiSoundPlayer() {
    }

    public static void playExclusiveLoop(SoundEvent sound, float volume, int maxTicks) {
        playExclusiveLoop(sound, volume, maxTicks, maxTicks);
    }

    public static void playExclusiveLoop(SoundEvent sound, float volume, int maxTicks, int ignoredLoopIntervalTicks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || sound == null) {
            return;
        }

        // The same sound already held gets its volume and lifetime refreshed in place instead of
        // restarting; any other sound replaces the current one.
        if (activeLoop != null && activeLoop.matches(sound)) {
            activeLoop.refresh(volume, maxTicks);
            return;
        }

        stopActive();
        activeLoop = new ActiveLoop(sound, volume, maxTicks);
        mc.m_91106_().m_120367_(activeLoop);
    }

    public static void playExclusiveUntilStopped(SoundEvent sound, float volume) {
        // With Integer.MAX_VALUE ticks the sound effectively ends only through a stop call or a
        // missing level.
        playExclusiveLoop(sound, volume, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static void playTargetSelectedCue() {
        scheduleCue(
            new CueStep(SoundEvents.f_12208_.m_203334_(), 0.78F, 0.62F, 2),
            new CueStep(SoundEvents.f_12167_.m_203334_(), 0.46F, 0.74F, 2),
            new CueStep(SoundEvents.f_12208_.m_203334_(), 0.64F, 0.82F, 0)
        );
    }

    public static void playProtectedAreaCue(boolean inside) {
        // Inside plays one alert at once and cancels any pending cue; outside schedules a two-step
        // cue.
        if (inside) {
            playUiAlertCue(1.0F, 1.0F);
        } else {
            scheduleCue(
                new CueStep(SoundEvents.f_12209_.m_203334_(), 0.50F, 0.78F, 3),
                new CueStep(SoundEvents.f_12167_.m_203334_(), 0.36F, 1.12F, 0)
            );
        }
    }

    public static void playAbortCue() {
        scheduleCue(
            new CueStep(SoundEvents.f_12208_.m_203334_(), 0.86F, 0.50F, 2),
            new CueStep(SoundEvents.f_12208_.m_203334_(), 0.78F, 0.44F, 3),
            new CueStep(SoundEvents.f_12209_.m_203334_(), 0.70F, 0.38F, 0)
        );
    }

    private static void playUiAlertCue(float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        // Clearing the cue keeps pending steps from playing over the alert.
        cueIndex = -1;
        cueSteps = new CueStep[0];
        mc.m_91106_().m_120367_(
            SimpleSoundInstance.m_119766_(
                ModSounds.UI_ALERT_WARNING.get(),
                pitch,
                volume
            )
        );
    }

    private static void scheduleCue(CueStep... steps) {
        // Index 0 with zero delay makes the first step play on the next tick().
        cueSteps = steps == null ? new CueStep[0] : steps;
        cueIndex = 0;
        cueDelay = 0;
    }

    public static boolean isPlaying(SoundEvent sound) {
        // m_7801_ is checked as well, so a held sound that has already ended no longer counts as
        // playing.
        return activeLoop != null && activeLoop.matches(sound) && !activeLoop.m_7801_();
    }

    public static void stopIfPlaying(SoundEvent sound) {
        if (isPlaying(sound)) {
            stopActive();
        }
    }

    public static void stopActive() {
        if (activeLoop != null) {
            activeLoop.stopImmediately();
            activeLoop = null;
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            stopActive();
            cueIndex = -1;
            cueSteps = new CueStep[0];
            return;
        }

        // Expiry is checked here too, because the sound's own tick ends it but leaves activeLoop
        // set.
        if (activeLoop != null && activeLoop.shouldFinish()) {
            stopActive();
        }

        tickCue(mc);
    }

    private static void tickCue(Minecraft mc) {
        if (cueIndex < 0 || mc.f_91073_ == null || cueSteps.length == 0) {
            return;
        }

        // Traced for the target-selected cue: step one plays on tick 1, its gap of 2 counts down
        // on ticks 2 and 3, step two plays on tick 4, and step three on tick 7.
        if (cueDelay > 0) {
            cueDelay--;
            return;
        }

        CueStep step = cueSteps[cueIndex];
        mc.m_91106_().m_120367_(
            SimpleSoundInstance.m_119766_(
                step.sound(),
                step.pitch(),
                step.volume()
            )
        );

        cueIndex++;
        if (cueIndex >= cueSteps.length) {
            cueIndex = -1;
            cueSteps = new CueStep[0];
        } else {
            // A gap of zero still waits one tick, so two steps never play on the same tick.
            cueDelay = Math.max(1, step.gapTicks());
        }
    }

    /**
     * One step of a cue; gapTicks is the wait after this step before the next one plays.
     */
    private record CueStep(
        net.minecraft.sounds.SoundEvent sound,
        float volume,
        float pitch,
        int gapTicks
    ) {
    }

    /**
     * Exclusive sound without attenuation whose lifetime is counted in its own ticks: refresh
     * resets age to zero, and it ends once age reaches maxTicks.
     */
    private static final class ActiveLoop extends AbstractTickableSoundInstance {
        private final net.minecraft.sounds.SoundEvent sound;
        private int age;
        private int maxTicks;

        private ActiveLoop(net.minecraft.sounds.SoundEvent sound, float volume, int maxTicks) {
            super(sound, SoundSource.PLAYERS, Minecraft.m_91087_().f_91073_.f_46441_);
            this.sound = sound;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119573_ = volume;
            this.f_119574_ = 1.0F;
            // At least one tick, so zero or negative lengths still give a finite lifetime.
            this.maxTicks = Math.max(1, maxTicks);
        }

        private boolean matches(net.minecraft.sounds.SoundEvent other) {
            // Either the same object or an equal m_11660_ value counts as a match, so separately
            // obtained instances of one event are treated as the same sound.
            return this.sound == other || this.sound.m_11660_().equals(other.m_11660_());
        }

        private void refresh(float newVolume, int newMaxTicks) {
            this.f_119573_ = newVolume;
            this.maxTicks = Math.max(1, newMaxTicks);
            this.age = 0;
        }

        @Override
        public void m_7788_() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || this.shouldFinish()) {
                this.stopImmediately();
                return;
            }

            this.age++;
        }

        private boolean shouldFinish() {
            return this.age >= this.maxTicks;
        }

        private void stopImmediately() {
            this.m_119609_();
        }
    }
}
