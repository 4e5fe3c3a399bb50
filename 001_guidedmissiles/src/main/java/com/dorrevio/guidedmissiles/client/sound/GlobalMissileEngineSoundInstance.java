/*
 * One engine sound for the client that follows whichever missile is nearest the local player
 * instead of one sound per missile. Each tick it scans every entity in the client level, keeps the
 * nearest MissileEntity, and eases pitch and volume toward targets derived from its speed,
 * distance and terminal phase. With no missile left, volume decays each tick and m_119609_ is
 * called once it falls below 0.01; a missing level or player ends it at once.
 */
package com.dorrevio.guidedmissiles.client.sound;

import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class GlobalMissileEngineSoundInstance extends AbstractTickableSoundInstance {
    private static final float MAX_ENGINE_DISTANCE = 320.0F;

    private final float volumeScale;
    private final float pitchBias;
    private final float launchPitchVariance;

    private float smoothedVolume;
    private float smoothedPitch = 0.92F;

    public GlobalMissileEngineSoundInstance() {
        this(ModSounds.MISSILE_FLIGHT.get(), 1.0F, 0.0F);
    }

    public GlobalMissileEngineSoundInstance(SoundEvent soundEvent, float volumeScale, float pitchBias) {
        super(soundEvent, SoundSource.PLAYERS, Minecraft.m_91087_().f_91073_.f_46441_);
        this.volumeScale = volumeScale;
        this.pitchBias = pitchBias;
        // Drawn once per instance from the sound's random source, giving a fixed pitch offset in
        // [-0.08, 0.08).
        this.launchPitchVariance = (this.f_235066_.m_188501_() - 0.5F) * 0.16F;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119582_ = true;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119573_ = 0.0F;
        this.f_119574_ = 0.92F;
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            m_119609_();
            return;
        }

        LocalPlayer player = mc.f_91074_;
        MissileEntity nearest = null;
        double bestDistanceSqr = Double.MAX_VALUE;

        // Linear scan over all entities; because the comparison is strict, a tie keeps the missile
        // found first.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof MissileEntity missile)) {
                continue;
            }

            double distanceSqr = player.m_20280_(missile);
            if (distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr;
                nearest = missile;
            }
        }

        if (nearest == null) {
            // Each tick keeps 82% of the volume, so from 1.0 it drops below 0.01 after 24 ticks
            // and the sound ends.
            smoothedVolume = Mth.m_14179_(0.18F, smoothedVolume, 0.0F);
            this.f_119573_ = smoothedVolume;
            if (smoothedVolume < 0.01F) {
                m_119609_();
            }
            return;
        }

        float distance = (float) Math.sqrt(bestDistanceSqr);
        // Squared falloff: at 160 of 320 units the factor is 0.5², 0.25; at 320 or beyond it is 0.
        float distanceFactor = 1.0F - Mth.m_14036_(distance / MAX_ENGINE_DISTANCE, 0.0F, 1.0F);
        distanceFactor *= distanceFactor;

        float speed = (float) nearest.m_20184_().m_82553_();
        // With no bias or variance, a speed of 2 gives 0.94 + 0.16 = 1.10; results are held to
        // 0.72..1.26.
        float targetPitch = Mth.m_14036_(0.94F + this.pitchBias + this.launchPitchVariance + speed * 0.08F, 0.72F, 1.26F);
        smoothedPitch = Mth.m_14179_(0.16F, smoothedPitch, targetPitch);
        this.f_119574_ = smoothedPitch;

        // The floor and the terminal boost apply only inside MAX_ENGINE_DISTANCE, so a missile
        // beyond it targets zero volume.
        float baseAudible = distance < MAX_ENGINE_DISTANCE ? 0.035F : 0.0F;
        float terminalBoost = nearest.isTerminalPhase() && distance < MAX_ENGINE_DISTANCE ? 0.28F : 0.0F;
        float targetVolume = (baseAudible + terminalBoost + distanceFactor * 1.65F) * this.volumeScale;

        // The cap scales with volumeScale: at scale 1 the target can reach 0.035 + 0.28 + 1.65 =
        // 1.965 but is held at 1.85.
        this.smoothedVolume = Mth.m_14179_(0.28F, this.smoothedVolume, Mth.m_14036_(targetVolume, 0.0F, 1.85F * this.volumeScale));
        this.f_119573_ = this.smoothedVolume;
    }
}
