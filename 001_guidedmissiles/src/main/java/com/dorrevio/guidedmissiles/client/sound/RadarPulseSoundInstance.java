/*
 * Sound anchored at the centre of a radar block and audible only within 15 units of the local
 * player. Each tick it checks that the level and a block entity at the stored position still
 * exist, calling m_119609_ if not, then eases volume toward a squared falloff of distance.
 * getRadarPos and requestStop let an owner match this sound to a block and end it.
 */
package com.dorrevio.guidedmissiles.client.sound;

import com.dorrevio.guidedmissiles.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RadarPulseSoundInstance extends AbstractTickableSoundInstance {
    private static final float MAX_DISTANCE = 15.0F;
    private static final float MAX_VOLUME = 0.72F;

    private final BlockPos radarPos;
    private float smoothedVolume;

    public RadarPulseSoundInstance(BlockPos radarPos) {
        super(ModSounds.RADAR_PULSE.get(), SoundSource.BLOCKS, Minecraft.m_91087_().f_91073_.f_46441_);
        this.radarPos = radarPos.m_7949_();
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119582_ = false;
        this.f_119573_ = 0.0F;
        this.f_119574_ = 1.0F;
        // The source sits at the block centre, offset by 0.5 on each axis.
        this.f_119575_ = radarPos.m_123341_() + 0.5F;
        this.f_119576_ = radarPos.m_123342_() + 0.5F;
        this.f_119577_ = radarPos.m_123343_() + 0.5F;
    }

    public BlockPos getRadarPos() {
        return radarPos;
    }

    public void requestStop() {
        this.m_119609_();
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            m_119609_();
            return;
        }

        BlockEntity blockEntity = mc.f_91073_.m_7702_(radarPos);
        if (blockEntity == null || blockEntity.m_58901_()) {
            m_119609_();
            return;
        }

        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            this.f_119573_ = 0.0F;
            return;
        }

        float distanceSqr = (float) player.m_20275_(radarPos.m_252807_().f_82479_, radarPos.m_252807_().f_82480_, radarPos.m_252807_().f_82481_);
        // At 7.5 units normalized is 0.5, giving a target of 0.25 × 0.72 = 0.18; at 15 units or
        // more the target is 0.
        float normalized = 1.0F - Mth.m_14036_((float) Math.sqrt(distanceSqr) / MAX_DISTANCE, 0.0F, 1.0F);
        float targetVolume = normalized * normalized * MAX_VOLUME;
        // Closes 14% of the gap per tick, so volume changes gradually as the player moves.
        this.smoothedVolume = Mth.m_14179_(0.14F, this.smoothedVolume, targetVolume);
        this.f_119573_ = this.smoothedVolume;
        this.f_119574_ = 1.0F;
    }
}
