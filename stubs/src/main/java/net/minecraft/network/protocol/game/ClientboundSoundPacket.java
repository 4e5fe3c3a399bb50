// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final double x;
    private final double y;
    private final double z;
    private final float volume;
    private final float pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    /** Host: the sound. */
    public Holder<SoundEvent> hostSound() { return sound; }

    /** Host: the sound category. */
    public SoundSource hostSource() { return source; }

    /** Host: where it plays (x). */
    public double hostX() { return x; }

    /** Host: where it plays (y). */
    public double hostY() { return y; }

    /** Host: where it plays (z). */
    public double hostZ() { return z; }

    /** Host: the volume. */
    public float hostVolume() { return volume; }

    /** Host: the pitch. */
    public float hostPitch() { return pitch; }

    /** Host: the random seed. */
    public long hostSeed() { return seed; }
}
