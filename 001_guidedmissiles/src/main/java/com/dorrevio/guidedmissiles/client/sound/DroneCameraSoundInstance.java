/*
 * Sound without attenuation that runs while SpyCameraController reports an active camera; each
 * tick it calls m_119609_ once the client level is gone or the controller turns inactive, and
 * requestStop ends it on demand.
 */
package com.dorrevio.guidedmissiles.client.sound;

import com.dorrevio.guidedmissiles.client.spy.SpyCameraController;
import com.dorrevio.guidedmissiles.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class DroneCameraSoundInstance extends AbstractTickableSoundInstance {
    public DroneCameraSoundInstance() {
        // Reads the random source from the client level, so construction needs a loaded level.
        super(ModSounds.DRONE_CAMERA.get(), SoundSource.PLAYERS, Minecraft.m_91087_().f_91073_.f_46441_);
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119582_ = true;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119573_ = 0.72F;
        this.f_119574_ = 1.0F;
    }

    @Override
    public void m_7788_() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !SpyCameraController.isActive()) {
            m_119609_();
        }
    }

    public void requestStop() {
        m_119609_();
    }
}
