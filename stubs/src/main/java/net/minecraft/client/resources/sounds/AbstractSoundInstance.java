// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final SoundSource source;

    /** volume. */
    protected float f_119573_ = 1.0F;
    /** pitch. */
    protected float f_119574_ = 1.0F;
    /** x. */
    protected double f_119575_;
    /** y. */
    protected double f_119576_;
    /** z. */
    protected double f_119577_;
    /** looping. */
    protected boolean f_119578_;
    /** delay. */
    protected int f_119579_;
    /** attenuation. */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative. */
    protected boolean f_119582_;
    /** random. */
    protected final RandomSource f_235066_;

    /**
     * Keeps the SoundEvent itself and reads its id only when asked, so a null event is accepted
     * here; Minecraft's constructor takes the event's location at once and fails on null.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.f_235066_ = random;
    }

    public SoundEvent hostSound() { return sound; }

    public ResourceLocation hostLocation() { return sound == null ? null : sound.m_11660_(); }

    public SoundSource hostSource() { return source; }

    public float hostVolume() { return f_119573_; }

    public float hostPitch() { return f_119574_; }

    public double hostX() { return f_119575_; }

    public double hostY() { return f_119576_; }

    public double hostZ() { return f_119577_; }

    public boolean hostLooping() { return f_119578_; }

    public int hostDelay() { return f_119579_; }

    public SoundInstance.Attenuation hostAttenuation() { return f_119580_; }

    public boolean hostRelative() { return f_119582_; }

    /** Host: canStartSilent(): an instance at volume 0 does not start unless this is true. */
    public boolean hostCanStartSilent() { return m_7784_(); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + hostLocation() + ", volume " + f_119573_ + ", pitch " + f_119574_ + "]";
    }
}
