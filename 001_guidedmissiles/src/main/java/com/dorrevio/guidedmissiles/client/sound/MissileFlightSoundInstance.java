/*
 * Positional engine sound bound to one missile: each tick it moves to the missile's position,
 * derives pitch from speed and volume from the missile's distance to the local player, and eases
 * both toward those targets. It calls m_119609_ once the missile reports m_213877_, and while
 * there is no player it holds volume at zero without ending.
 */
package com.dorrevio.guidedmissiles.client.sound;

import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class MissileFlightSoundInstance extends AbstractTickableSoundInstance {
    private static final float MAX_AUDIBLE_DISTANCE = 196.0F;

    private final MissileEntity missile;
    private float smoothedVolume = 0.0F;
    private float smoothedPitch = 0.85F;
    private int age = 0;

    public MissileFlightSoundInstance(MissileEntity missile) {
        super(ModSounds.MISSILE_FLIGHT.get(), SoundSource.PLAYERS, missile.m_9236_().m_213780_());
        this.missile = missile;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119582_ = false;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        this.f_119573_ = 0.0F;
        this.f_119574_ = 0.92F;
        this.f_119575_ = (float) missile.m_20185_();
        this.f_119576_ = (float) missile.m_20186_();
        this.f_119577_ = (float) missile.m_20189_();
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        if (this.missile.m_213877_()) {
            m_119609_();
            return;
        }

        // Position is copied before the player check, so the sound keeps following the missile
        // even on ticks when volume is zeroed.
        this.f_119575_ = (float) this.missile.m_20185_();
        this.f_119576_ = (float) this.missile.m_20186_();
        this.f_119577_ = (float) this.missile.m_20189_();

        this.age++;

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            this.f_119573_ = 0.0F;
            return;
        }

        float speed = (float) this.missile.m_20184_().m_82553_();
        // A still missile sits at 0.92; a speed of 3.25 or more reaches the 1.18 ceiling.
        float targetPitch = Mth.m_14036_(0.92F + speed * 0.08F, 0.92F, 1.18F);
        this.smoothedPitch = Mth.m_14179_(0.16F, this.smoothedPitch, targetPitch);
        this.f_119574_ = this.smoothedPitch;

        Vec3 missilePos = this.missile.m_20182_();
        float distance = (float) player.m_20182_().m_82554_(missilePos);
        float distanceFactor = 1.0F - Mth.m_14036_(distance / MAX_AUDIBLE_DISTANCE, 0.0F, 1.0F);
        distanceFactor *= distanceFactor;

        // age is already incremented, so the fade is 0.2 on the first tick and full from the
        // fifth.
        float fadeIn = Mth.m_14036_(this.age / 5.0F, 0.0F, 1.0F);
        float speedFactor = Mth.m_14036_(speed / 2.5F, 0.6F, 1.0F);
        float nearBoost = distance < 24.0F ? 1.25F : 1.0F;
        // Stepped floor of 0.16 under 120 units, 0.035 up to 196, none beyond; at 12 units with
        // speed 2.5 and the fade complete the target is (1 − 12/196)² × 1.75 × 1.25 + 0.16 ≈ 2.09.
        float baseAudible = distance < 120.0F ? 0.16F : (distance < MAX_AUDIBLE_DISTANCE ? 0.035F : 0.0F);
        float targetVolume = distanceFactor * fadeIn * speedFactor * 1.75F * nearBoost + baseAudible * fadeIn;

        this.smoothedVolume = Mth.m_14179_(0.22F, this.smoothedVolume, targetVolume);
        this.f_119573_ = this.smoothedVolume;
    }
}
